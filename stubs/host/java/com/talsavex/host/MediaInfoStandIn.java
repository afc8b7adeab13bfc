/*
 * Host piece for runs and tests (not app code): stands in for the media files' own information.
 * Robolectric's ShadowMediaPlayer plays no audio and needs to be told, for each data source, how
 * long it lasts and how long it takes to prepare. install() answers for every source the player
 * opens: it reads the source's last 128 bytes (a local file, or the body of an http GET) and takes
 * the length from the ID3v1 comment "len=<seconds>" (as StandInServer writes it); a source without
 * one lasts DURATION_MS. Every source is prepared at once.
 */
package com.talsavex.host;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaInfoStandIn {

	private static final String TAG = "MediaInfoStandIn";
	private static final Pattern LEN = Pattern.compile("len=(\\d{1,6})");

	/** A song whose media gives no length lasts this long, in milliseconds. */
	public static final int DURATION_MS = 30000;

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				// duration, preparation delay
				return new MediaInfo(duration(ReflectionHelpers.getField(dataSource, "dataSource")), 0);
			}
		});
	}

	/** ID3v1: the last 128 bytes, "TAG" first, the 30-byte comment at offset 97. */
	private static int duration(String source) {
		try {
			byte[] tag = tail(source);
			if (tag.length == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
				Matcher m = LEN.matcher(new String(tag, 97, 30, StandardCharsets.ISO_8859_1));
				if (m.find()) {
					return Integer.parseInt(m.group(1)) * 1000;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "duration " + source + " " + e);
		}
		return DURATION_MS;
	}

	private static byte[] tail(String source) throws IOException {
		byte[] all;
		if (source.startsWith("http://") || source.startsWith("https://")) {
			HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
			try (InputStream in = c.getInputStream()) {
				all = in.readAllBytes();
			} finally {
				c.disconnect();
			}
		} else {
			try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
				all = new byte[(int) Math.min(raf.length(), 128)];
				raf.seek(raf.length() - all.length);
				raf.readFully(all);
			}
		}
		return Arrays.copyOfRange(all, Math.max(0, all.length - 128), all.length);
	}
}
