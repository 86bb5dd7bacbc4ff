/*
 * Unchecked failure that ends the activity when the user declines to turn NFC on.
 */
package com.selrinia.access.ui.nfc;

public class NfcOffException extends RuntimeException {
}
