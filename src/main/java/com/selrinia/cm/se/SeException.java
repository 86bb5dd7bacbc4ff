/*
 * Status codes for a missing secure element connection and a general secure element failure.
 */
package com.selrinia.cm.se;

public interface SeException {

    short SE_NO_CONNECTION = 0x6f80;
    short SE_EXCEPTION = 0x6f81;
}
