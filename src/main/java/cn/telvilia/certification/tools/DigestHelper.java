/*
 * Hashes a file's bytes with MD5 and returns the digest in the same lowercase hex form that
 * AESEncryptor.toHex produces.
 */
package cn.telvilia.certification.tools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestHelper {

	/**
	 * 计算文件的MD5
	 * 
	 * @param path
	 *            文件路径
	 * @return 32位小写十六进制的MD5，文件无法读取时为空字符串
	 */
	public static String check(String path) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of file, which ends the loop, so an empty file still yields
			// the 32-digit MD5 of no bytes.
			while ((count = is.read(buffer)) > 0) {
				md5.update(buffer, 0, count);
			}
			is.close();
			// Calls the package-private AESEncryptor.toHex, so this class must stay in the tools
			// package.
			return AESEncryptor.toHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
