package com.selrinia.cm.utils;

/**
 * This class provides various utility methods related to converting to and from Hex strings
 */
public class HexUtils {

	/**
	 * Turn the given bytes buffer into a hex representation
	 *
	 * @param bytes Bytes buffer to convert
	 *
	 * @return The hex representation
	 */
	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes.length);
	}

	/**
	 * Turn the given bytes buffer into a hex representation. A max number of bytes to parse can be given.
	 *
	 * @param bytes    Bytes buffer to convert
	 * @param maxBytes The max number of bytes to convert
	 *
	 * @return The hex representation
	 */
	public static String bytesToHex(byte[] bytes, int maxBytes) {
		// A maxBytes above the buffer length is capped, so a large value simply converts the whole
		// buffer.
		maxBytes = Math.min(bytes.length, maxBytes);
		char[] hexChars = new char[maxBytes * 2];
		for (int j = 0; j < maxBytes; j++) {
			// Masking turns the signed byte into 0..255. For example, (byte) 0xAB is -85, becomes
			// 171, and is written as "AB".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = ByteUtils.HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = ByteUtils.HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Transform the Hexadecimal representation of bytes into a byte buffer.
	 *
	 * @param s String hex representation
	 *
	 * @return Raw bytes of the given hex representation
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Odd-length input drops the last character: "ABC" gives the single byte 0xAB.
		for (int i = 0; i < len - 1; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
			                      + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * This method adds a space after every second character of a hex string, making it more readable.
	 * It can also add a newline after every n bytes, if bytesPerLine is set.
	 *
	 * @param hex          String to format
	 * @param bytesPerLine Number of bytes to display per line, 0 will display a single line.
	 *
	 * @return The formatted hex string
	 */
	public static String formatHex(String hex, int bytesPerLine) {
		StringBuilder builder = new StringBuilder();

		int charCount = 0;
		char[] chars = hex.toCharArray();
		int charLength = chars.length;
		for (char c : chars) {
			builder.append(c);
			charCount++;

			// A separator follows only a complete pair, and never the final one.
			if (charCount % 2 != 0 || charCount >= charLength) {
				continue;
			}

			// Each byte takes three characters ("AB "), so a line ends when length + 1 is a
			// multiple of bytesPerLine * 3. With bytesPerLine 2, "AABBCC" becomes "AA BB\nCC".
			if (bytesPerLine > 0 && (builder.length() + 1) % (bytesPerLine * 3) == 0) {
				builder.append("\n");
			}
			else {
				builder.append(" ");
			}
		}

		return builder.toString();
	}
}
