/*
 * Small helpers that total the bytes in a directory tree and render a byte count with a unit
 * suffix.
 */
package com.zendavex.common;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件操作工具包
 */
public class FileUtils {

	/**
	 * 获取目录及其子目录中所有文件的大小（字节）
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		// listFiles returns null on an I/O error or when listing is not permitted, and that case
		// counts as zero bytes.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					dirSize += file.length();
				} else if (file.isDirectory()) {
					dirSize += getDirSize(file);
				}
			}
		}
		return dirSize;
	}

	/**
	 * 转换文件大小，如 1536 显示为 1.50KB
	 */
	public static String formatFileSize(long fileS) {
		// "#.00" always prints two decimals but drops a zero integer part, so 512 gives "512.00B"
		// and 0 gives ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		if (fileS < 1024) {
			return df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		}
		return df.format((double) fileS / 1073741824) + "G";
	}
}
