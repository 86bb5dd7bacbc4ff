/*
 * Unchecked failure raised when a read tag is the wrong or an unsupported card.
 */
package com.selrinia.access.ui.nfc;

public class IncorrectDeviceException extends RuntimeException {
}
