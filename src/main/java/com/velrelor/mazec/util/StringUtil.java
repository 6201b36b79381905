/*
 * Hashes the UTF-8 bytes of a string with MD5 and spells the 16-byte digest as 32 lowercase hex
 * digits.
 */
package com.velrelor.mazec.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

	/**
	 * MD5ハッシュ値を返す
	 * @param str 文字列 (UTF-8でハッシュ化)
	 * @return 小文字16進数のハッシュ値
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask turns the signed byte into 0 to 255, so -1 prints as ff; %02x pads
				// small values, so 10 prints as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only wraps the checked exception for
			// callers.
			throw new IllegalStateException(e);
		}
	}
}
