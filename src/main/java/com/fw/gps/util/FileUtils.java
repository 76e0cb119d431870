/*
 * Creates and fills files under the app's internal files directory, whose absolute path with a
 * trailing slash is captured once at construction. Each method joins that prefix to the given name
 * by plain concatenation. write2SDFromInput copies a stream into a new file in 4 KB chunks.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private String SDPATH;

	public FileUtils() {
		// 应用内部文件目录
		SDPATH = Application.getContext().getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * 得到存储目录
	 */
	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 在存储目录下创建文件
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 在存储目录下创建目录
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到存储目录中
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			// path and fileName are joined with no separator, so path needs a trailing '/' for the
			// file to land inside the new directory; e.g. 'apk/' and 'a.apk' give files/apk/a.apk.
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];// 每次存储 4K
			int temp;
			// The input is read to its end but not closed here; closing it is left to the caller.
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// After an IOException the result is null, so no partly written file passes for a saved one.
		return file;
	}
}
