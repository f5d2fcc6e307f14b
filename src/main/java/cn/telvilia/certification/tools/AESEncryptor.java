/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode. encrypt and decrypt both build their
 * Cipher through cipher, so text encrypted with one seed decrypts only with that same seed. The
 * hex helpers give the string form in both directions, and toHex is also used by DigestHelper. A
 * fresh random IV on every call makes two encryptions of the same text differ.
 */
package cn.telvilia.certification.tools;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密：密钥由安全码经SHA-256取前16字节得到，密文为随机IV加密文的十六进制字符串
 */
public class AESEncryptor {

	/**
	 * The result is 32 hex digits of IV plus two digits per ciphertext byte, and PKCS5 padding
	 * always adds 1 to 16 bytes: a 5-byte text pads to 16 bytes and gives 32 + 32 = 64 digits,
	 * while a 16-byte text pads to 32 bytes and gives 96.
	 */
	public static String encrypt(String seed, String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(text.getBytes("UTF-8"));
		return toHex(iv) + toHex(data);
	}

	/**
	 * Reverses encrypt: the first 32 hex digits are read back as the IV and the rest as
	 * ciphertext. Input of fewer than 16 bytes makes arraycopy throw, and a wrong seed or altered
	 * text makes doFinal throw or return different text.
	 */
	public static String decrypt(String seed, String text) throws Exception {
		byte[] all = toBytes(text);
		byte[] iv = new byte[16];
		System.arraycopy(all, 0, iv, 0, 16);
		byte[] data = cipher(Cipher.DECRYPT_MODE, seed, iv).doFinal(all, 16, all.length - 16);
		return new String(data, "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = new byte[16];
		// The key is the first 16 of the 32 SHA-256 bytes, so AES runs with a 128-bit key, and a
		// given seed always yields the same key.
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 0, key, 0, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/** 小写十六进制，每字节两位 */
	static String toHex(byte[] bytes) {
		// %02x formats a Byte as unsigned, so -1 becomes ff and 10 becomes 0a. The method is
		// package-private so that DigestHelper can reuse it.
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] toBytes(String hex) {
		// Odd-length input loses its last digit because length / 2 rounds down, and a pair that is
		// not hex throws NumberFormatException; for example "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
