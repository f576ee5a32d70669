/*
 * Turns a phone number into Base64 text and back with AES. Both methods build a new Cipher on
 * every call from the fixed key's ASCII bytes, so they share no state.
 */
package com.torvano.im.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通讯录号码的加密/解密 (AES/ECB/PKCS5Padding, Base64 文本); 服务器使用同一个密钥
 */
public class QEncodeUtil {
	private static final String KEY = "TorvanoImPhoneKy";// 16 字节
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String aesEncrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
		// NO_WRAP keeps the output on one line, and Decrypt decodes with the same flag.
		return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String Decrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
		return new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)), "UTF-8");
	}
}
