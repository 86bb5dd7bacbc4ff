/*
 * Unchecked failure raised when performAction is given an action it does not handle.
 */
package com.selrinia.access.ui.nfc;

public class InvalidNfcActionException extends RuntimeException {
}
