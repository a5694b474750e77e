/*
 * Hashes UTF-8 text with MD5 and formats each digest byte as two lowercase hex digits; masking
 * with 0xff stops negative bytes from sign-extending.
 */
package com.zalnovex.common;

import java.security.MessageDigest;

public class MD5 {

	/** @return 32位小写十六进制的MD5值 */
	public String getCode(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
