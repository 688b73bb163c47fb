/*
 * Provides recursive deletion, whole-stream copying and UTF-8 text reading. Each of these except
 * deletion is built on copy, which reads 8 KB at a time and closes both streams in a finally
 * block.
 */
package cn.com.fentara.android.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类（文本均为 UTF-8）
 */
public class FileUtils {

	/**
	 * 删除文件或整个目录
	 */
	public static void delete(File file) {
		// A missing or null file is ignored, so deleting the same path twice does no harm.
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for a plain file, so only directories recurse. Children are
		// removed first because a directory must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static String readTextFile(File file) throws IOException {
		return readTextInputStream(new FileInputStream(file));
	}

	public static String readTextInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), "UTF-8");
	}

	public static void copyFile(File source, File target) throws IOException {
		copy(new FileInputStream(source), new FileOutputStream(target));
	}

	/**
	 * 复制流的全部内容，完成后关闭两个流
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			// The loop stops when read returns -1 at the end of the stream.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
