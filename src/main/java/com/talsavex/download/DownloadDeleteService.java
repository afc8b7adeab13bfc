package com.talsavex.download;

import android.app.IntentService;
import android.content.Intent;

import com.talsavex.database.SqlRequest;

import java.io.File;

/**
 * Deletes a downloaded track off the main thread; the file on disk is removed only after its
 * database row is gone.
 */
public class DownloadDeleteService extends IntentService {
	private static final String TAG = "DownloadDeleteService";
	public static final String TRACK_ID = "trackId";
	public static final String TRACK_PATH = "trackPath";
	public static final String MEDIA_STORE = "track_media_store"; //if check deleteMediaTrack set true

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public DownloadDeleteService(String name) {
		super("DownloadDeleteService");
	}

	/**
	 * Default Service constructor
	 */
	public DownloadDeleteService() {
		super("DownloadDeleteService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String trackId = intent.getStringExtra(TRACK_ID);
		String trackPath = intent.getStringExtra(TRACK_PATH);
		boolean isMediaStore = intent.getBooleanExtra(MEDIA_STORE, false);
		boolean isSuccess;
        // Without the MEDIA_STORE extra the track counts as an app download, so it also leaves the
        // in-memory download map.
        if (!isMediaStore) {
            isSuccess = SqlRequest.deleteTrack(getApplicationContext(), trackId);
            if (isSuccess) {
                DownloadManager dm = DownloadManager.getInstance();
                if (dm != null) {
                    dm.remove(trackId);
                }
            }
        } else {
            isSuccess = SqlRequest.deleteMediaTrack(getApplicationContext(), trackId);
        }

		// A failed row delete keeps the file, so the database and disk stay in step.
		if (isSuccess) {
			if (trackPath != null) {
				new File(trackPath).delete();
			}
		}
	}
}
