package com.talsavex.settings;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talsavex.download.DownloadManager;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.media.player.PlayerEngineImpl;
import com.talsavex.media.player.PlayerEngineListener;
import com.talsavex.media.player.Playlist;
import com.talsavex.media.player.Playlist.PlaylistPlaybackMode;
import com.talsavex.model.Track;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.vk.VkAPI;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Application: sets up settings, the VK API, caches and downloads, and holds the one player
 * engine, its listener, the equalizer on the player's audio session and the kept play queue.
 */
public class App extends Application {

	public static final String TAG = "App";
	// Ads are on; an ad that does not fill shows nothing.
	private static final boolean SHOW_BANNERS = true;
	/**
	 * Kept in the app's private files directory; openFileOutput and getFileStreamPath resolve it
	 * to the same file.
	 */
	private static final String PLAYLIST_FILE = "playlist.dat";
	private static final String KEY_EQUALIZER = "equalizer_settings";

	/**
	 * Set in onCreate, so it is null before the Application is created.
	 */
	private static App instance;

	public enum PlayerClass {
		TRACK
	}

	private PlayerEngineImpl mPlayerEngine;
	private PlayerClass mPlayerClass;
	private Equalizer mEqualizer;
	private Equalizer.Settings mEqualizerSettings;

	public static App getInstance() {
		return instance;
	}

	public static boolean isShowBanners() {
		return SHOW_BANNERS;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Settings getters read preferences that stay null until init, so this runs before
		// anything that reads settings.
		Settings.instance.init(this);
		VkAPI.init(this);
		ChashManager.init(this);
		DownloadManager.createInstance(this);
		// initEqualizer needs the engine's audio session id, and restorePlaylist hands the queue
		// to the engine, so the engine is created before both.
		mPlayerEngine = new PlayerEngineImpl();
		initEqualizer();
		restorePlaylist();
	}

	public PlayerEngine getPlayerEngineInterface() {
		return mPlayerEngine;
	}

	/** The one listener of the engine; null detaches it. */
	public void setPlayerEngineListener(PlayerEngineListener listener) {
		mPlayerEngine.setListener(listener);
	}

	public void setPlayerClass(PlayerClass playerClass) {
		mPlayerClass = playerClass;
	}

	/**
	 * Saves the play queue (tracks, selected index, mode) for the next start; no queue removes the
	 * saved one.
	 */
	public void persistPlaylist() {
		Playlist playlist = mPlayerEngine.getPlaylist();
		if (playlist == null) {
			// delete returns false when no file exists; that case needs no handling.
			getFileStreamPath(PLAYLIST_FILE).delete();
			return;
		}
		Parcel parcel = Parcel.obtain();
		try {
			// Written as tracks, selected index, mode name; restorePlaylist reads back in this
			// order.
			parcel.writeTypedList(playlist.getPlaylistCopy());
			parcel.writeInt(playlist.getSelectedIndex());
			// The mode is saved by name, so reordering PlaylistPlaybackMode keeps saved files
			// readable. Renaming a constant makes valueOf throw on restore, and the queue is
			// dropped.
			parcel.writeString(playlist.getPlaylistPlaybackMode().name());
			// MODE_PRIVATE replaces any earlier file instead of appending to it.
			FileOutputStream out = openFileOutput(PLAYLIST_FILE, MODE_PRIVATE);
			out.write(parcel.marshall());
			out.close();
			Log.d(TAG, "persistPlaylist " + playlist.size());
		} catch (IOException e) {
			Log.e(TAG, "persistPlaylist", e);
		} finally {
			parcel.recycle();
		}
	}

	/** Gives the engine the queue persistPlaylist saved, without playing it. */
	private void restorePlaylist() {
		File file = getFileStreamPath(PLAYLIST_FILE);
		if (!file.exists()) {
			return;
		}
		Parcel parcel = Parcel.obtain();
		try {
			byte[] data = FileUtils.readFileToByteArray(file);
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is moved back to the
			// start before reading.
			parcel.setDataPosition(0);
			ArrayList<Track> tracks = parcel.createTypedArrayList(Track.CREATOR);
			Playlist playlist = new Playlist();
			playlist.addTracks(tracks);
			playlist.select(parcel.readInt());
			playlist.setPlaylistPlaybackMode(PlaylistPlaybackMode.valueOf(parcel.readString()));
			// An empty saved list opens nothing, so the engine starts without a queue.
			if (!playlist.isEmpty()) {
				mPlayerEngine.openPlaylist(playlist);
			}
			Log.d(TAG, "restorePlaylist " + playlist.size());
		} catch (Exception e) {
			// an unreadable file gives no queue
			Log.e(TAG, "restorePlaylist", e);
		} finally {
			parcel.recycle();
		}
	}

	/** Attaches the equalizer to the player's audio session with the kept band levels. */
	private void initEqualizer() {
		// Priority 0 is the normal priority.
		mEqualizer = new Equalizer(0, mPlayerEngine.getAudioSessionId());
		Equalizer.Settings settings = getEqualizerSettigns();
		// Only bands present both in the saved settings and on this device are set. E.g. 5 saved
		// bands and 6 device bands set bands 0 to 4.
		short bands = (short) Math.min(settings.numBands, mEqualizer.getNumberOfBands());
		for (short band = 0; band < bands; band++) {
			mEqualizer.setBandLevel(band, settings.bandLevels[band]);
		}
		mEqualizer.setEnabled(true);
	}

	public boolean isEqualizerRunning() {
		// Set by initEqualizer during onCreate.
		return mEqualizer != null;
	}

	public Equalizer getMyEqualizer() {
		return mEqualizer;
	}

	/**
	 * The kept band levels; flat (every band at 0 mB) until some are saved.
	 */
	public Equalizer.Settings getEqualizerSettigns() {
		if (mEqualizerSettings == null) {
			String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_EQUALIZER, null);
			if (saved != null) {
				// The string is the form written by Settings.toString in updateEqualizerSettings,
				// and this constructor parses it back.
				mEqualizerSettings = new Equalizer.Settings(saved);
			} else {
				mEqualizerSettings = new Equalizer.Settings();
				mEqualizerSettings.curPreset = -1;
				// Reads mEqualizer, so the first call must come after initEqualizer creates it.
				mEqualizerSettings.numBands = mEqualizer.getNumberOfBands();
				// A new short array holds only zeros, so every band starts at the flat level.
				mEqualizerSettings.bandLevels = new short[mEqualizerSettings.numBands];
			}
		}
		return mEqualizerSettings;
	}

	/** Keeps these band levels in the preferences. */
	public void updateEqualizerSettings(Equalizer.Settings settings) {
		mEqualizerSettings = settings;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(KEY_EQUALIZER, settings.toString());
		// commit writes synchronously before returning.
		editor.commit();
	}
}
