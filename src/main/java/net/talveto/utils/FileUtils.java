/*
 * Small file helpers behind the image cache. One copies a stream to a path only when nothing
 * exists there yet, and the other opens a path for reading only when it exists. Errors are printed
 * rather than thrown, so callers see them as a missing file or a null stream.
 */
package net.talveto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作工具类
 *
 */
public final class FileUtils {
	
	public final static boolean exists(String filePathName){
		File saveFile = new File(filePathName);
		if(saveFile.exists()){
			return true;
		}
		return false;
	}
	
	public final static void saveStreamToFile(String filePathName, InputStream inputStream) {
		// An existing file is never overwritten. The input stream is left unread and open for the
		// caller to close.
		if(exists(filePathName) || inputStream == null){
			return;
		}
		File saveFile = null;
		FileOutputStream outputStream = null;
		int len = 0;
		try {
			saveFile = new File(filePathName);
			outputStream = new FileOutputStream(saveFile);
			byte[] buffer = new byte[1024];
			while((len = inputStream.read(buffer)) != -1){
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is deleted after a read or write error, so a later exists()
			// check does not treat it as cached.
			saveFile.delete();
		}finally{
			try {
				if(outputStream != null){
				outputStream.close();
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be opened. The caller owns the returned
	 * stream and must close it.
	 */
	public final static InputStream openInputStream(String filePathName){
		FileInputStream inputStream = null;
		if(exists(filePathName)){
			File file = new File(filePathName);
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}
}
