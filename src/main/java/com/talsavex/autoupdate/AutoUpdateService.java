/*
 * Checks in the background for a newer app version. The handler compares the installed version
 * code with the one the update server reports. When the server's code is larger, it posts a
 * notification that opens the app's store page. IntentService runs onHandleIntent on a worker
 * thread, so the blocking HTTP call does not hold up the UI.
 */
package com.talsavex.autoupdate;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talsavex.R;
import com.talsavex.settings.Settings;
import com.talsavex.util.adnroid.PackageUtils;
import com.talsavex.util.error.WSError;
import com.talsavex.util.http.Caller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by MainActivity at each start: asks the update server for the newest version code and,
 * when it is above the installed one, posts a notification that opens the market page.
 */
public class AutoUpdateService extends IntentService {

	private static final String TAG = "AutoUpdateService";
	/**
	 * A fixed id, so a later check replaces the earlier notification instead of adding a second
	 * one.
	 */
	private static final int NOTIFICATION_ID = 1765355;

	public AutoUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int installed = PackageUtils.getVersionCode(this);
		int latest = getLatestVersionCode();
		Log.d(TAG, "installed " + installed + ", latest " + latest);
		// A failed check yields -1, which cannot exceed a real version code, so nothing is posted.
		// For example, installed 12 with latest 13 notifies, and latest 12 does not.
		if (latest > installed)
			showNotification();
	}

	/**
	 * Returns -1 when the server cannot be read.
	 */
	private int getLatestVersionCode() {
		try {
			// Expects a JSON object with an int field version_code; a missing field or a
			// non-numeric value throws JSONException and ends in -1.
			return new JSONObject(Caller.doGet(Settings.UPDATE_URL)).getInt("version_code");
		} catch (WSError e) {
			Log.d(TAG, "update check failed: " + e);
		} catch (JSONException e) {
			Log.d(TAG, "bad answer: " + e);
		}
		return -1;
	}

	private void showNotification() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, market, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_download);
		builder.setContentTitle(getString(R.string.update_available_title));
		builder.setContentText(getString(R.string.update_available_text));
		builder.setContentIntent(contentIntent);
		// Tapping the notification also removes it.
		builder.setAutoCancel(true);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
