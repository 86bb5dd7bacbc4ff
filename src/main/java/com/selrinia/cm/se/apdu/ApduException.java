/*
 * Status codes for failing to open a logical channel and for an invalid card cryptogram.
 */
package com.selrinia.cm.se.apdu;

public interface ApduException {
    short APDU_CANT_OPEN_LC = 0x6FA0;
    short APDU_CARD_CRYPTOGRAM_INVALID = 0x6FB0;
}
