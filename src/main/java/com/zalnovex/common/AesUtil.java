/*
 * Wraps one AES cipher that the constructor sets up once for either direction. aesEncrypt runs a
 * full doFinal on each call, which returns the cipher to its initialized state, so one instance
 * can encrypt several texts in turn with the same key and IV.
 */
package com.zalnovex.common;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，密文为Base64文本
 */
public class AesUtil {

	private final Cipher mCipher;

	/**
	 * @param mode Cipher.ENCRYPT_MODE(1) 或 Cipher.DECRYPT_MODE(2)
	 */
	public AesUtil(byte[] key, byte[] iv, int mode) throws Exception {
		// key and iv are zero-padded (or cut) to 16 bytes: AES-128 key, 16-byte CBC IV.
		mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		mCipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"),
				new IvParameterSpec(Arrays.copyOf(iv, 16)));
	}

	public String aesEncrypt(String text) throws Exception {
		return Base64.encodeToString(mCipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
