/*
 * Encrypts request text and decrypts replies with DES, using a key built from the first and last
 * four characters of an access key. The cipher is requested by algorithm name only, so the
 * provider's default mode and padding apply. decrypt expects Base64 text and decodes it with
 * Base64.decodeBase64 first. Every checked failure is printed and returned as null, which callers
 * have to handle.
 */
package net.talveto.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密解密方案
 *
 */
public final class DesCipher {

	/**
	 * 使用指定的Key对原文字串进行DES加密
	 * @param string	原文字串
	 * @param key	加密Key
	 * @return	加密后的字节数组
	 */
	public static byte[] encrypt(String string, String key) {
		
		try {
			// key.getBytes() uses the platform default charset. The eight ASCII characters from
			// abbreviateKey give eight bytes, which is the DES key size.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			
			byte[] tmp = string.getBytes("utf-8");
			
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			return cipher.doFinal(tmp);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 使用指定的Key对Base64字串进行DES解密
	 * @param value	Base64字串
	 * @param key	解密Key
	 * @return	包含原文字串的字节数组
	 */
	public static byte[] decrypt(String value, String key) {
		
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			
			// Input that is too short, or empty after invalid characters are dropped, decodes to
			// an empty array.
			byte[] tmp = Base64.decodeBase64(value);
			
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			
			return cipher.doFinal(tmp);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * key 截取前4位和Key后4位，期间不得有空白符
	 * @param key	Access Key
	 * @return	摘要
	 */
	public static String abbreviateKey(String key) {
		StringBuffer keys = new StringBuffer();
		
		// The key needs at least four characters, or substring throws
		// StringIndexOutOfBoundsException. "abcd1234wxyz" gives "abcdwxyz", and a short key
		// overlaps: "abcdef" gives "abcdcdef".
		keys.append(key.substring(0, 4));
		keys.append(key.substring(key.length() - 4));
		
		return keys.toString();
	}
}
