/*
 * Holds the one-byte codes used with the card: status codes found in replies, codes for local
 * transport failures, and command codes, plus statusToString for naming a status. Statuses and
 * commands share one byte space and several values coincide, so a byte's meaning depends on
 * whether it was sent or received.
 */
package com.selrinia.cm.mifare.desfire;

/**
 * Low level Desfire commands.
 */
public abstract class DesfireConstants {
  /**
   * These two codes have no case in statusToString, so they print as unknown, e.g. "UNKNOWN
   * status: 6".
   */
  public static final byte WRITE_SIZE_FAILURE = 0x06;
  public static final byte WRITE_CHECK_FAILURE = 0x07;

  /**
   * Values of 0x80 and above need the (byte) cast because Java bytes are signed; 0x9D, for
   * example, is stored as -99.
   */
  public static final byte OPERATION_OK = (byte) 0x00;
  public static final byte NO_CHANGES = (byte) 0x0C;
  public static final byte OUT_OF_EEPROM_ERROR = (byte) 0x0E;
  public static final byte ILLEGAL_COMMAND_CODE = (byte) 0x1C;
  public static final byte INTEGRITY_ERROR = (byte) 0x1E;
  public static final byte NO_SUCH_KEY = (byte) 0x40;
  public static final byte LENGTH_ERROR = (byte) 0x7E;
  public static final byte PERMISSION_DENIED = (byte) 0x9D;
  public static final byte PARAMETER_ERROR = (byte) 0x9E;
  public static final byte APPLICATION_NOT_FOUND = (byte) 0xA0;
  public static final byte APPL_INTEGRITY_ERROR = (byte) 0xA1;
  public static final byte AUTHENTICATION_ERROR = (byte) 0xAE;
  /**
   * ADDITIONAL_FRAME is both a reply status meaning more frames follow and the command byte that
   * requests the next frame, which is how DesfireVersion.read uses it.
   */
  public static final byte ADDITIONAL_FRAME = (byte) 0xAF;
  public static final byte BOUNDARY_ERROR = (byte) 0xBE;
  public static final byte PICC_INTEGRITY_ERROR = (byte) 0xC1;
  public static final byte COMMAND_ABORTED = (byte) 0xCA;
  public static final byte PICC_DISABLED_ERROR = (byte) 0xCD;
  public static final byte COUNT_ERROR = (byte) 0xCE;
  public static final byte DUPLICATE_ERROR = (byte) 0xDE;
  public static final byte EEPROM_ERROR = (byte) 0xEE;
  public static final byte FILE_NOT_FOUND = (byte) 0xF0;
  public static final byte FILE_INTEGRITY_ERROR = (byte) 0xF1;
  public static final byte CRYPTO_ERROR = (byte) 0xF6;
  public static final byte NOT_SUPPORTED_ERROR = (byte) 0xF7;
  public static final byte SERIOUS_ERROR = (byte) 0xF8;

  // transport errors
  public static final byte IO_ERROR = (byte) 0xF5;
  public static final byte CRC_MISMATCH_ERROR = (byte) 0xF4;
  /**
   * CmacCalculator throws this code for any failure while computing a MAC or its subkeys.
   */
  public static final byte MAC_MISMATCH_ERROR = (byte) 0xF3;
  public static final byte NO_CONNECTION_ERROR = (byte) 0xF2;

  // authentication commands
  public static final byte AUTHENTICATE = (byte) 0x0A;
  public static final byte AUTHENTICATE_ISO = (byte) 0x1A;
  public static final byte AUTHENTICATE_AES = (byte) 0xAA;

  // common command codes
  public static final byte GET_VERSION = (byte) 0x60;

  //On Application-Level
  public static final byte SELECT_APPLICATION = (byte) 0x5A;
  /**
   * SELECT is a second name for the same byte as SELECT_APPLICATION.
   */
  public static final byte SELECT = (byte) 0x5A;
  public static final byte FORMAT_PICC = (byte) 0xFC;
  public static final byte GET_APPLICATION_IDS = (byte) 0x6A;
  public static final byte GET_DF_NAMES = 0x6D;
  /**
   * Shares 0xCA with the COMMAND_ABORTED status.
   */
  public static final byte CREATE_APPLICATION = (byte) 0xCA;
  public static final byte DELETE_APPLICATION = (byte) 0xDA;
  public static final byte GET_KEY_VERSION = (byte) 0x64;

  //On File-Level
  public static final byte GET_FILE_IDS = (byte) 0x6F;
  public static final byte GET_CARD_UID = (byte) 0x51;
  public static final byte GET_ISO_FILE_IDS = (byte) 0x61;
  /**
   * Shares 0xCD with PICC_DISABLED_ERROR; CREATE_LINEAR_RECORD_FILE below likewise shares 0xC1
   * with PICC_INTEGRITY_ERROR.
   */
  public static final byte CREATE_STD_DATA_FILE = (byte) 0xCD;
  public static final byte CREATE_BACKUP_DATA_FILE = (byte) 0xCB;
  public static final byte CREATE_VALUE_FILE = (byte) 0xCC;
  public static final byte CREATE_LINEAR_RECORD_FILE = (byte) 0xC1;
  public static final byte CREATE_CYCLIC_RECORD_FILE = (byte) 0xC0;
  public static final byte READ_DATA = (byte) 0xBD;
  public static final byte WRITE_DATA = (byte) 0x3D;
  public static final byte GET_VALUE = (byte) 0x6C;
  /**
   * CREDIT and LIMITED_CREDIT reuse the bytes of NO_CHANGES and ILLEGAL_COMMAND_CODE.
   */
  public static final byte CREDIT = (byte) 0x0C;
  public static final byte DEBIT = (byte) 0xDC;
  public static final byte LIMITED_CREDIT = (byte) 0x1C;
  public static final byte WRITE_RECORD = (byte) 0x3B;
  public static final byte READ_RECORDS = (byte) 0xBB;
  public static final byte CLEAR_RECORD_FILE = (byte) 0xEB;
  public static final byte COMMIT_TRANSACTION = (byte) 0xC7;
  public static final byte ABORT_TRANSACTION = (byte) 0xA7;
  public static final byte DELETE_FILE = (byte) 0xDF;
  /**
   * GET_FILE_SETTINGS shares 0xF5 with the IO_ERROR transport code.
   */
  public static final byte GET_FILE_SETTINGS = (byte) 0xF5;
  public static final byte CHANGE_FILE_SETTINGS = (byte) 0x5F;
  public static final byte GET_APPLICATION_KEY_SETTINGS = (byte) 0x45;
  public static final byte CHANGE_KEY = (byte) 0xC4;
  public static final byte CHANGE_KEY_SETTINGS = (byte) 0x54;
  public static final byte SET_CONFIGURATION = 0x5C;

  public static final byte FREE_MEMORY = 0x6E;

  /**
   * Maps a status byte to its constant name. A byte that matches a command but no status falls to
   * the default, which prints the signed decimal value, e.g. GET_VERSION 0x60 gives "UNKNOWN
   * status: 96" and 0x9A gives "UNKNOWN status: -102".
   */
  public static String statusToString(byte status) {
    // Switching on a byte works because every label is a compile-time byte constant. All labels
    // are distinct values, as the switch requires, so adding a case equal to an existing label
    // would not compile.
    switch (status) {
      case OPERATION_OK:
        return "OPERATION_OK";
      case NO_CHANGES:
        return "NO_CHANGES";

      case OUT_OF_EEPROM_ERROR:
        return "OUT_OF_EEPROM_ERROR";
      case ILLEGAL_COMMAND_CODE:
        return "ILLEGAL_COMMAND_CODE";
      case INTEGRITY_ERROR:
        return "INTEGRITY_ERROR";
      case NO_SUCH_KEY:
        return "NO_SUCH_KEY";
      case LENGTH_ERROR:
        return "LENGTH_ERROR";

      case PERMISSION_DENIED:
        return "PERMISSION_DENIED";
      case PARAMETER_ERROR:
        return "PARAMETER_ERROR";
      case APPLICATION_NOT_FOUND:
        return "APPLICATION_NOT_FOUND";
      case APPL_INTEGRITY_ERROR:
        return "APPL_INTEGRITY_ERROR";
      case AUTHENTICATION_ERROR:
        return "AUTHENTICATION_ERROR";
      case ADDITIONAL_FRAME:
        return "ADDITIONAL_FRAME";
      case BOUNDARY_ERROR:
        return "BOUNDARY_ERROR";
      case PICC_INTEGRITY_ERROR:
        return "PICC_INTEGRITY_ERROR";
      case COMMAND_ABORTED:
        return "COMMAND_ABORTED";
      case PICC_DISABLED_ERROR:
        return "PICC_DISABLED_ERROR";
      case COUNT_ERROR:
        return "COUNT_ERROR";
      case DUPLICATE_ERROR:
        return "DUPLICATE_ERROR";
      case EEPROM_ERROR:
        return "EEPROM_ERROR";
      case FILE_NOT_FOUND:
        return "FILE_NOT_FOUND";
      case FILE_INTEGRITY_ERROR:
        return "FILE_INTEGRITY_ERROR";
      case NO_CONNECTION_ERROR:
        return "NO_CONNECTION_ERROR";
      case CRC_MISMATCH_ERROR:
        return "CRC_MISMATCH_ERROR";
      case MAC_MISMATCH_ERROR:
        return "MAC_MISMATCH_ERROR";
      case IO_ERROR:
        return "IO_ERROR";
      case CRYPTO_ERROR:
        return "CRYPTO_ERROR";
      case NOT_SUPPORTED_ERROR:
        return "NOT_SUPPORTED_ERROR";
      case SERIOUS_ERROR:
        return "SERIOUS_ERROR";
      default:
        return "UNKNOWN status: " + status;
    }
  }
}
