/*
 * Downloads a track's audio URL into the configured music folder, using a file name built from the
 * artist and the title, and records the outcome. startDownload is the only method that changes
 * state. It builds the target name, copies the URL to the file with Commons IO, then stores the
 * absolute path and the success flag that the getters return.
 */
package com.talsavex.util.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsavex.model.Track;
import com.talsavex.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DownloadFile {

	private Context ctx;
	private String urlString;
	private String downloadedPath;
	private boolean isSuccess;
	private String fileName;
	private int fileSize;
	private int downloadedSize;
	/**
	 * Appended to every target name, so the saved file always carries an .mp3 extension whatever
	 * the URL returns.
	 */
	private String fileFormat = ".mp3";
	private Track track;
	
	private static final String TAG = "DownloadFile";

	public DownloadFile(Context ctx, Track track) {
		this.urlString = track.getAudioDownload();
		this.fileName = track.getName();
		this.ctx = ctx;
		this.track = track;
	}

	/**
	 * Returns false for an empty URL, for an existing target file, or for any I/O error. It
	 * returns true only when a new copy leaves a file on disk.
	 */
	public Boolean startDownload() {
		if(TextUtils.isEmpty(urlString)) {
			return false;
		}
		String path = gePathDestination();
		// cleanFilename rewrites the fileName field itself, adding the artist prefix and the
		// extension each time it runs.
		cleanFilename();

		try {
			File destination = new File(path, fileName);
			// An existing file is not overwritten, and the call then ends with false.
			if(!destination.exists()) {
				URL url = new URL(urlString);
				FileUtils.copyURLToFile(url, destination);
				if(destination.exists()) {					
					downloadedPath  = destination.getAbsolutePath();
					Log.d(TAG, "file: "+destination.getAbsolutePath()+"\n exists");
					isSuccess = true;
					return true;
				} else {
					Log.d(TAG, "file: "+destination.getAbsolutePath()+"\n NOT exists");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void cleanFilename() {
		// XML entities such as "&amp;" are turned into plain characters before reserved ones are
		// stripped.
		String finaName = StringEscapeUtils.unescapeXml(fileName);

		this.fileName = removeReservedChars(finaName);
		
		// The artist name is stripped of reserved characters but not unescaped. For example,
		// artist "A:B" and title "Go &amp; Stop?" give "AB_-_Go & Stop.mp3".
		fileName = removeReservedChars(track.getArtistName())+"_-_"+fileName+fileFormat;
		Log.d(TAG, "Directory: \n finaName "+fileName);		
		
	}

	private static String removeReservedChars(String name) {
		// Characters that common file systems reject in names; each occurrence is deleted, not
		// replaced.
		String[] list = new String[] { "<", ">", ":", "\"", "/", "\\", "|", "?", "*" };
		String result = name;
		for (String reserved : list) {
			result = StringUtils.replace(result, reserved, "");
		}
		return result;
	}

	private String gePathDestination() {
		return Settings.instance.getMusicFolder(ctx);
	}

	public String getUrlString() {
		return urlString;
	}

	/**
	 * Return Total size of file
	 * */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Return size of downloaded file
	 * */
	public int getDownloadedSize() {
		return downloadedSize;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public String getDownloadedPath() {
		return downloadedPath;
	}	
}
