/*
 * Checked exception that only passes a detail message to its superclass.
 */
package com.selrinia.account.util;

public class CancelledException extends Exception {

    public CancelledException(String detailMessage) {
        super(detailMessage);
    }
}
