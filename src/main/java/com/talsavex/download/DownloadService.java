/*
 * Runs track downloads in the foreground on a single worker thread, one task per start command.
 * Each DownloadTask records the download in SQL, fetches the file and updates both DownloadManager
 * and the database with the outcome. It then broadcasts ACTION_DONE with a result code and
 * replaces its per-track notification with a finished or failed one. While the download runs, a
 * separate thread posts simulated progress to the same notification. The task and that thread
 * share the isDoneLoading flag and the task's lock.
 */
package com.talsavex.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talsavex.R;
import com.talsavex.activity.MainActivity;
import com.talsavex.database.SqlRequest;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.http.DownloadFile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download service
 * 
 */
public class DownloadService extends Service {
	public final static String ACTION_DOWNLOAD_TRACK = "com.talsavex.action.dowload_track";
	/**
	 * This action is sent to refresh the loading notification before downloading again.
	 */
	public final static String ACTION_DOWNLOAD_TRACK_RETRY = "com.talsavex.action.dowload_track_retry";
	public final static String ACTION_DONE = "com.talsavex.action.done";

	public final static String TRACK_ID = "track_id";
	public final static String TRACK = "track_parcelable"; // put track parcelable in intent
	

	/**
	 * Id of the foreground notification; per-track notifications use the numeric track id instead.
	 */
	private static final int NOTIFICATION_ID = 1000;

	private static final String TAG = "DownloadService";
	public static final String RESULT_CODE = "result_code";

	/**
	 * notify sends RESULT_OK on success and RESULT_CANCELLED on any failure.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCELLED = 2;
	public static final int RESULT_ERROR = 3;

	private ExecutorService executor;
	private NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// With one thread, downloads run strictly in the order their start commands arrive, and
		// later ones wait in the queue.
		executor = Executors.newFixedThreadPool(1);
		Log.d(TAG, "DownloadService.onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts the running task and discards queued ones.
		executor.shutdownNow();
		Log.d(TAG, "DownloadService.onDestroy");
	}
	
	/**
	 * Overwritten by every start command and used only for logging and the retry notification id.
	 */
	private String trackId;
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			Track track;

			String action = intent.getAction();
			Log.d(TAG, "DownloadService.onStart - " + action);
			if (action.equals(ACTION_DOWNLOAD_TRACK)) {
				trackId = intent.getStringExtra(TRACK_ID);
				track = intent.getParcelableExtra(TRACK);
				// startForeground needs a notification, so an empty one is posted under
				// NOTIFICATION_ID for each download request.
				Notification notification = new Notification(R.drawable.ic_download, "",
						System.currentTimeMillis());
				startForeground(NOTIFICATION_ID, notification);
					if (track != null){
						executor.execute(new DownloadTask(track,  startId));
						Log.d(TAG, "DownloadService.onStartCommand id " + trackId+ " url " +track.getAudioDownload());
					}
				
			}else if (action.equals(ACTION_DOWNLOAD_TRACK_RETRY)){
				trackId = intent.getStringExtra(TRACK_ID);
				// The track id must parse as an int. This id matches the one DownloadTask uses, so
				// the loading notification replaces that track's failure notification.
				int notifyId = Integer.valueOf(trackId);			
				track = intent.getParcelableExtra(TRACK);
				Notification notification = createNotificationLoading(track);
				mNotificationManager.notify(notifyId, notification);	                
				startForeground(NOTIFICATION_ID, notification);
				if (track != null){				    
					executor.execute(new DownloadTask(track, startId));
					Log.d(TAG, "DownloadService.onStartCommand id " + trackId+ " url " +track.getAudioDownload());
				}
			}
		}

		// If the process is killed, the service is not restarted and queued downloads are lost.
		return  Service.START_NOT_STICKY	;
		
	}
	
	/**
	 * Builds the "wait" notification shown while a download is queued, with its large icon from
	 * CachUtil looked up by artist name.
	 */
	public Notification createNotificationLoading(Track track) {
		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		String tName = track.getName();
		Bitmap imageLarge = CachUtil.getBitmapFromUrl(track.getArtistName());
		builder.setLargeIcon(imageLarge);
		builder.setSmallIcon(R.drawable.ic_download);
		builder.setContentTitle(getString(R.string.notification_wait));
        builder.setContentText(tName);
		notification = builder.build();
		return notification;
	}

	/**
	 * One download. The int form of the track id serves as its notification id, and startId lets
	 * stopSelf stop the service only after the latest request.
	 */
	private class DownloadTask implements Runnable {
		private Track track;
		private int startId;	
		private int  trackId;
		/**
		 * Written by notify and read by the progress thread, so it is volatile.
		 */
		private volatile boolean isDoneLoading;
		public DownloadTask(Track track, int startId) {
			this.track = track;
			this.startId = startId;
			trackId = Integer.valueOf(track.getId());
		}

		@Override
		public void run() {
			// Posting progress 0 also starts the simulated-progress thread, because
			// createNotification launches it.
			mNotificationManager.notify(trackId, createNotification(0, trackId));
			boolean isDeleteSQLRow = false;
			boolean isSuccess;

			// sql
			  isSuccess = SqlRequest.addDownload(DownloadService.this, track);
			// If the SQL insert fails, no file is fetched and the row is not deleted; the failure
			// is still reported.
			if  (isSuccess) {
				DownloadFile downloadFile = new DownloadFile(DownloadService.this,
						track);
				isSuccess = downloadFile.startDownload();
				if (isSuccess) {
					track.setState(DownloadState.FINISHED);
					track.setPath(downloadFile.getDownloadedPath());
					Log.d(TAG, " success download file");
				} else {
					// On failure the row and the map entry are both removed, so
					// DownloadManager.proccess accepts the track again.
					isDeleteSQLRow = true;// delete row sql
					track.setState(DownloadState.FAIL);					
					Log.d(TAG, " error download file");
				}
				// sql
				updateDownloadState(track, isDeleteSQLRow);
				// send broadcast
				notify(isSuccess);
			}else{				
				updateDownloadState(track, false);
				// send broadcast
				notify(false);
				Log.d(TAG, " error sql addDownload");
			}				
			// The service stops once the last download it was started for is done.
			stopSelf(startId);
		}

		/**
		 * A media scan is requested only when the path names an existing file, which also marks
		 * the track local. DownloadManager is updated before the database.
		 */
		private void updateDownloadState(Track track, boolean isDeleteSQLRow) {
			String path = track.getPath();
			if (!TextUtils.isEmpty(path)) {
				File f = new File(path);
				if (f.exists()) {
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(f);
					mediaScanIntent.setData(contentUri);
					DownloadService.this.sendBroadcast(mediaScanIntent);
                    track.setLocal(true);
				}

			}

			DownloadManager downloadManager = DownloadManager.getInstance();
			if (downloadManager != null) {
				downloadManager.updateTrackState(track, isDeleteSQLRow);
			}
			if (isDeleteSQLRow) {
				SqlRequest.deleteTrack(DownloadService.this, track.getId());
			} else {
				SqlRequest.updateDownloadState(DownloadService.this, track);
			}
		}
        /**
         * Broadcasts ACTION_DONE, then posts the final notification under trackId, replacing the
         * progress one.
         */
        private void notify(boolean isSuccess){
        	// Setting the flag first stops the simulated progress thread before the final
        	// notification replaces its own; the lock keeps a progress post from coming after it.
        	synchronized (this) {
        		isDoneLoading = true;
        	}
            if (isSuccess) {
                DownloadService.this.sendBroadcast(new Intent(ACTION_DONE).putExtra(RESULT_CODE, RESULT_OK));
            } else {
                DownloadService.this.sendBroadcast(new Intent(ACTION_DONE).putExtra(RESULT_CODE, RESULT_CANCELLED));
            }
            mNotificationManager.notify(trackId, createNotification(isSuccess, trackId));
        }
        
		/**
		 * Each call starts a new progress thread, and the returned notification carries no
		 * progress bar yet.
		 */
		public Notification createNotification(int progress, final int notifyId) {
			final Notification notification;
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
			String tName = track.getName();
			Bitmap imageLarge = CachUtil.getBitmapFromUrl(track.getArtistName());
			builder.setLargeIcon(imageLarge);
			builder.setSmallIcon(R.drawable.ic_download);
			builder.setContentTitle(tName);
				builder.setAutoCancel(true);
				// simulated progress, advanced every 3 seconds until loading is done
				Thread progressThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Twenty steps of 5, one every 3 seconds: 95% is posted about 57 seconds
						// in, and the bar then stays there until notify replaces it.
						for (int incr = 0; incr <= 95; incr += 5) {
							if (!isDoneLoading) {
								builder.setContentInfo(incr + " %");
								builder.setProgress(100, incr, false);
								synchronized (DownloadTask.this) {
									// notify sets the flag while holding this same lock, so after
									// it has done so no progress post can follow.
									if (!isDoneLoading)
										mNotificationManager.notify(notifyId, builder.build());
								}
								try {
									Thread.sleep(3 * 1000);
								} catch (InterruptedException e) {
									// An interrupt only cuts the current wait short; the loop goes
									// on to the next step.
									Log.d(TAG, "sleep failure");
								}
							} else {
								return;
							}

						}
					}
				});
				progressThread.start();
			notification = builder.build();
			return notification;
		}

		/**
		 * Success links to MainActivity; failure adds a retry action that restarts this service.
		 */
		public Notification createNotification(boolean isFinished, int id){
			PlayerEngine player =App.getInstance().getPlayerEngineInterface();
			Notification notification;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);
			player.getPlaylist();
			String tName =track.getName();
			String albumName = track.getAlbumName();
			Bitmap imageLarge = CachUtil.getBitmapFromUrl(track.getArtistName());
			builder.setLargeIcon(imageLarge);
			builder.setSmallIcon(R.drawable.ic_download);
            if (isFinished) {
                builder.setContentInfo("100 %");
                builder.setContentTitle(tName);
                builder.setContentText(albumName);
                builder.setAutoCancel(true);
                // Tapping the finished notification opens MainActivity at tab 2 (Downloaded),
                // reusing an existing instance.
                Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class)
                        .putExtra(MainActivity.SWITCH_TO_TAB, 2);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 is used for every finished notification, and their intents are
                // identical, so they share one PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);
                builder.setContentIntent(contentIntent);
				}else {
					builder.setContentTitle(getString(R.string.notification_fail_to_load_file));
					builder.setContentText(tName);
					Intent retryIntent = new Intent(DownloadService.this,DownloadService.class).putExtra(TRACK_ID,track.getId()).putExtra(TRACK, track);
					// The retry carries the track and ACTION_DOWNLOAD_TRACK, so it takes the same
					// branch as a first download.
					retryIntent.setAction(ACTION_DOWNLOAD_TRACK);
					// Using the track id as the request code gives each track its own
					// PendingIntent, and FLAG_CANCEL_CURRENT replaces that track's older one.
					PendingIntent retryPendingIntent = PendingIntent.getService(DownloadService.this, id, retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					builder.addAction(R.drawable.ic_download, getString(R.string.notification_retry_load_file), retryPendingIntent);
				}
				notification = builder.build();			
			return notification;
		}

	}

}
