/*
 * Locates cached bitmap files in a fixed folder on external storage and creates that folder when
 * it is missing. A key is turned into a file name by appending ".dat", and the file is decoded
 * into a bitmap.
 */
package com.talsavex.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class CachUtil {

	public static final String VK_DIR = "Android/data/com.talsavex";
	
	/**
	 * Returns <external storage>/Android/data/com.talsavex/dat0. mkdirs creates any missing
	 * parents, then mkdir adds the last level.
	 */
	public static String getDirectory(String filename) {
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		String dir = extStorageDirectory+"/"+VK_DIR;
		
		File myNewFolder = new File(dir);
		myNewFolder.mkdirs();
			
		dir = dir +"/dat0";
		File myNewFolder2 = new File(dir);
		myNewFolder2.mkdir();
		
		return dir;
	}

	public static Bitmap getBitmapFromUrl(String artistName) {
		Bitmap bitmap = null;
		if(!TextUtils.isEmpty(artistName)) {
			String filename = convertUrlToFileName(artistName);
			String dir = getDirectory(filename);
			String pathFileName = dir+"/"+filename;
			// Yields null when the key is empty or when decodeFile cannot read the file, for
			// example because it does not exist.
			bitmap = BitmapFactory.decodeFile(pathFileName);
		}
		return bitmap;
	}

	/**
	 * Convert URL to filename
	 * */
	public static String convertUrlToFileName(String url) {
		String filename = url;
		filename += ".dat";
		return filename;
	}
}
