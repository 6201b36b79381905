/*
 * Persists license values in the default SharedPreferences, encrypting each value before writing
 * and decrypting it on read. encryptString derives a 16-byte AES key from fixed key text and
 * stores the cipher bytes as Base64; decryptString reverses those steps. Long values are stored as
 * decimal strings. Storage and crypto failures are swallowed: reads return the default and writes
 * are dropped.
 */
package com.velrelor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseProperties implements Serializable {
	protected SharedPreferences mSharedPrefs;

	public LicenseProperties(Context context) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setProperty(Context context, final String key, final String value) {
		setSharedPrefString(context, key, value);
	}

	public String getProperty(Context context, final String key, final String defValue) {
		return getSharedPrefString(context, key, defValue);
	}

	public void setProperty(Context context, final String key, final long value) {
		setSharedPrefString(context, key, Long.toString(value));
	}

	public long getProperty(Context context, final String key, final long defValue) {
		// Text that decrypts to a non-number makes Long.valueOf throw NumberFormatException, which
		// is not caught here.
		return Long.valueOf(getSharedPrefString(context, key, Long.toString(defValue)));
	}

	protected String getSharedPrefString(Context context, String key, String defValue) {
		String ret = defValue;
		try {
			// A missing key reads as "", treated as absent, so defValue is returned without
			// decrypting.
			String value = mSharedPrefs.getString(key, "");
			if (value.length() > 0) {
				// Any decode or decrypt failure, such as data written with another key, also
				// leaves ret at defValue.
				ret = decryptString(context, value);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	protected void setSharedPrefString(Context context, String key, String value) {
		try {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString(key, encryptString(context, value));
			// commit writes synchronously; if encryption throws, nothing is put and the old value
			// stays.
			editor.commit();
		} catch (Exception e) {
		}
	}

	protected static String getCryptKey(Context context) {
		// The text ignores context, so every call yields the same key and earlier values stay
		// readable.
		String cryptKeyId = "none";
		String ret = "[" + cryptKeyId + "]mmjCryptKey";
		return ret;
	}

	/**
	 * 文字列を暗号化
	 *
	 * @param str
	 *            暗号化したい文字列
	 * @return 暗号化した文字列
	 */
	public static String encryptString(Context context, String str) throws Exception {
		String keyStr = getCryptKey(context);
		byte[] key = getRawKey(keyStr.getBytes());
		byte[] resultBytes = encrypt(key, str.getBytes());
		String resultStr = Base64.encodeToString(resultBytes, Base64.DEFAULT);
		return resultStr;
	}

	/**
	 * 文字列を復号
	 *
	 * @param str
	 *            復号したい文字列
	 * @return 復号した文字列
	 */
	public static String decryptString(Context context, String str) throws Exception {
		String keyStr = getCryptKey(context);
		byte[] key = getRawKey(keyStr.getBytes());
		byte[] encryptedRaw = Base64.decode(str.getBytes(), Base64.DEFAULT);
		byte[] resultBytes = decrypt(key, encryptedRaw);
		// Uses the platform default charset, matching getBytes in encryptString.
		String resultStr = new String(resultBytes);
		return resultStr;
	}

	/**
	 * Repeats the seed to the 16-byte AES-128 key size, adding each index to the seed byte at
	 * index modulo seed length; with a 3-byte seed, byte 4 is seed[1] + 4, wrapped to a byte.
	 */
	private static byte[] getRawKey(byte[] seed) throws Exception {
		byte[] ret = new byte[16];
		for (int nn = 0; nn < (ret.length); nn++) {
			ret[nn] = (byte) ((seed[nn % (seed.length)] + nn) & 0xFF);
		}
		return ret;
	}

	// デバッグ用
	private static String bytesToString(byte[] byte_data) {
		String ret = "";
		for (int nn = 0; nn < byte_data.length; nn++) {
			ret += String.format("%02x", byte_data[nn]);
		}
		return ret;
	}

	/**
	 * 暗号化
	 *
	 * @param raw
	 *            生暗号化用バイト列
	 * @param plain
	 *            暗号化したいバイト列
	 * @return 暗号化したバイト列
	 */
	private static byte[] encrypt(byte[] raw, byte[] plain) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// "AES" alone uses the provider's default mode and padding, so decrypt must request the
		// same string.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(plain);
		return encrypted;
	}

	/**
	 * 復号
	 *
	 * @param raw
	 *            生暗号化用バイト列
	 * @param encrypted
	 *            復号したいバイト列
	 * @return 復号したバイト列
	 */
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
}
