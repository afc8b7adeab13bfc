package com.talsavex.util.http;

import android.util.Log;

import com.talsavex.util.error.WSError;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the web service APIs.
 */
public class Caller {
	private static final String TAG = "Caller";

	/**
	 * Returns the response body; a failed connection or a status other than 200 throws WSError.
	 */
	public static String doGet(String url) throws WSError {
		Log.d(TAG, "doGet " + url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the request. Connection failures throw IOException here and
			// leave as WSError.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new WSError("HTTP " + code + " " + url);
			}
			InputStream is = connection.getInputStream();
			try {
				// The body is decoded as UTF-8 whatever charset the response declares.
				return IOUtils.toString(is, "UTF-8");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new WSError(e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the non-200 throw.
				connection.disconnect();
			}
		}
	}
}
