/*
 * Turns a string into a hex token with two digits per UTF-8 byte, reusing the 12-byte key from its
 * start every 12 bytes. Empty data gives an empty string, and null data throws
 * NullPointerException.
 */
package jp.co.lornemex.android.btc.util;

import java.nio.charset.StandardCharsets;

/**
 * Makes the token the game sends with its data: the data's UTF-8 bytes XOR-ed with a repeating
 * key, written as lowercase hex.
 */
public class XorWithData {
	private static final byte[] KEY = "lornemex-btc".getBytes(StandardCharsets.UTF_8);

	public static String GetToken(String data) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		StringBuilder token = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking keeps negative bytes in 0 to 255. For example, byte 0x41 with key byte 'l'
			// (0x6c) gives 0x2d, written "2d".
			int b = (bytes[i] ^ KEY[i % KEY.length]) & 0xff;
			token.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return token.toString();
	}
}
