/*
 * Produces the hex MD5 of a whole file. The file is memory-mapped read-only and fed to
 * MessageDigest in a single update, and the 16-byte digest becomes 32 uppercase hex characters. A
 * missing file or a failure yields "".
 */
package com.brabefen.baselibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * 计算文件的 MD5 值
	 *
	 * @param file 文件
	 * @return 文件不存在或读取失败时返回空字符串
	 */
	public static String getFileMD5(File file) {
		if (!file.exists())
			return "";

		MessageDigest digest;
		FileInputStream in = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			FileChannel channel = in.getChannel();
			// Maps the whole length at once, so an empty file maps zero bytes.
			MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			digest.update(byteBuffer);
			String md5 = bytes2Hex(digest.digest());
			try {
				in.close();
			} catch (IOException ignored) {
			}
			return md5;
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ignored) {
			}
		}
		return "";
	}

	/**
	 * 字节数组转 16 进制字符串
	 *
	 * @param src 字节
	 */
	public static String bytes2Hex(byte[] src) {
		char[] res = new char[src.length << 1];
		char[] hexDigits = new char[]{
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		int j = 0;
		for (int i = 0; i < src.length; i++) {
			// Each byte yields two characters, high nibble first, and the 0x0F mask removes sign
			// extension. For example, byte 0xAB (-85) promotes to 0xFFFFFFAB, >>>4 gives
			// 0x0FFFFFFA, and masking leaves 0xA; the low nibble gives 0xB, so the output is AB.
			res[j++] = hexDigits[src[i] >>> 4 & 0x0F];
			res[j++] = hexDigits[src[i] & 0x0F];
		}

		return new String(res);
	}

}
