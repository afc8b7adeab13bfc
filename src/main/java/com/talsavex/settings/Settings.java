/*
 * Keeps fixed app constants and a single settings object that reads and writes the default
 * SharedPreferences. init must run before any getter or setter, because prefs stays null until it
 * does. Every setter commits synchronously. Theme lookups turn the stored colour name into colour
 * resource ids. restartNotify handles the repeating reminder alarm that is built on
 * TimeNotification.
 */
package com.talsavex.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;

import com.talsavex.R;
import com.talsavex.timer_notify.TimeNotification;

import java.util.concurrent.TimeUnit;

/**
 * App constants and user settings. The instance exists before any context is attached, so activity
 * field initialisers can use it; App.onCreate calls init once to load the preferences.
 */
public class Settings {

	private static final String TAG = "Settings";

	/**
	 * Created when the class loads. It is shared by every screen and by App.
	 */
	public static Settings instance = new Settings();

	public static final boolean TEST_MODE = false;
	public static final String TEST_DEVICE_ID = "";
	public static final String[] ADMOB_SMALL_BANNERS_IDS = { "ca-app-pub-0000000000000000/0000000000" };
	// VK page size
	public static final int ITEMS_COUNT = 20;
	public static final int ALBUM_COVER_SIZE = 300;
	public static final int NOTIFICATION_TIME_IN_DAYS = 3;
	// answers {"version_code":N}
	public static final String UPDATE_URL = "http://update.talsavex.com/version";
	public static final String FB_LIKE_URL = "https://www.facebook.com/talsavex";

	public static final String THEME_PINK = "pink";
	public static final String THEME_PURPLE = "purple";
	public static final String THEME_CYAN = "cyan";
	public static final String THEME_GREEN = "green";
	public static final String THEME_BLUE = "blue";

	private static final String KEY_THEME_COLOR = "theme_color";
	private static final String KEY_PHONE_MUSIC = "phone_music_in_downloaded";
	private static final String KEY_MUSIC_FOLDER = "music_folder";

	private SharedPreferences prefs;

	/**
	 * Uses the application context, so the preferences do not keep an activity reachable.
	 */
	public void init(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	public String getThemeColor(Context ctx) {
		return prefs.getString(KEY_THEME_COLOR, THEME_PINK);
	}

	public void setThemeColor(String color) {
		// commit writes to disk before returning. A restart that follows right after, as in
		// SettingsActivity, therefore sees the new value.
		prefs.edit().putString(KEY_THEME_COLOR, color).commit();
	}

	/**
	 * Background colour of the dialog bars. Called from field initialisers, so the context is not
	 * used.
	 */
	public int getThemeColorID(Context ctx) {
		// Lower-casing lets "Purple" match as well. A missing or unrecognised name falls through
		// to pink.
		String color = prefs.getString(KEY_THEME_COLOR, THEME_PINK).toLowerCase();
		if (color.equals(THEME_PURPLE))
			return R.color.theme_purple;
		else if (color.equals(THEME_CYAN))
			return R.color.theme_cyan;
		else if (color.equals(THEME_GREEN))
			return R.color.theme_green;
		else if (color.equals(THEME_BLUE))
			return R.color.theme_blue;
		return R.color.theme_pink;
	}

	/**
	 * Uses the same name mapping as getThemeColorID, but to the light shades.
	 */
	public int getThemeColorLightID(Context ctx) {
		String color = prefs.getString(KEY_THEME_COLOR, THEME_PINK).toLowerCase();
		if (color.equals(THEME_PURPLE))
			return R.color.theme_purple_light;
		else if (color.equals(THEME_CYAN))
			return R.color.theme_cyan_light;
		else if (color.equals(THEME_GREEN))
			return R.color.theme_green_light;
		else if (color.equals(THEME_BLUE))
			return R.color.theme_blue_light;
		return R.color.theme_pink_light;
	}

	public void initTheme(Activity activity, ActionBar actionBar) {
		// Resolves the colour resource id to an ARGB value before wrapping it in a drawable.
		int color = activity.getResources().getColor(getThemeColorID(activity));
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	public boolean isPhoneMusicInDownloaded(Context ctx) {
		return prefs.getBoolean(KEY_PHONE_MUSIC, false);
	}

	public void setPhoneMusicInDownloaded(boolean value) {
		prefs.edit().putBoolean(KEY_PHONE_MUSIC, value).commit();
	}

	public String getMusicFolder(Context ctx) {
		// With no stored folder, the public Music directory path is computed again on every call.
		return prefs.getString(KEY_MUSIC_FOLDER,
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
	}

	/**
	 * An empty path goes back to the default folder.
	 */
	public void setMusicFolder(String path) {
		// Removing the key, rather than storing an empty string, is what makes getMusicFolder
		// return the default again.
		if (path == null || path.length() == 0)
			prefs.edit().remove(KEY_MUSIC_FOLDER).commit();
		else
			prefs.edit().putString(KEY_MUSIC_FOLDER, path).commit();
	}

	/**
	 * Drops the pending reminder and, unless cancelOnly, schedules it again
	 * NOTIFICATION_TIME_IN_DAYS days from now. The PendingIntent is built like the one
	 * TimeNotification cancels after it fires.
	 */
	public static void restartNotify(Context ctx, boolean cancelOnly) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, TimeNotification.class);
		// Request code 0 and an intent equal to the earlier one give a matching PendingIntent, so
		// cancel removes the pending alarm and repeated calls do not stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		am.cancel(pendingIntent);
		if (!cancelOnly) {
			// NOTIFICATION_TIME_IN_DAYS of 3 gives 259,200,000 ms.
			long interval = TimeUnit.DAYS.toMillis(NOTIFICATION_TIME_IN_DAYS);
			// The first reminder fires one full interval from now and then repeats every interval.
			// RTC_WAKEUP wakes the device at those wall-clock times.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
			Log.d(TAG, "reminder in " + NOTIFICATION_TIME_IN_DAYS + " days");
		}
	}
}
