/*
 * Keeps a process-wide, in-memory registry of tracks that are downloading or downloaded, keyed by
 * track id and held in a concurrent map. createInstance must run before getInstance returns
 * anything but null. proccess registers a track as LOADING and starts DownloadService with it.
 * That service later reports the outcome through updateTrackState, and DownloadDeleteService calls
 * remove once a track's row is deleted. UI code reads the map back through isFound,
 * setDownloadState and the name lookups.
 */
package com.talsavex.download;

import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.talsavex.R;
import com.talsavex.model.Track;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private final Application ctx;
	/**
	 * Shared between the UI thread and the service's worker thread, hence the concurrent map.
	 */
	private ConcurrentHashMap<String, Track> downloadMap;
	private static volatile DownloadManager instance;

	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * The constructor publishes itself as the singleton, so a second createInstance call replaces
	 * the instance and drops its map.
	 */
	private DownloadManager(Application app) {
		instance = this;
		ctx = app;
		downloadMap = new ConcurrentHashMap<String, Track>();
		Log.d(TAG, "DownloadManager create");
	}

	/**
	 * An id still in the map, whether loading or finished, makes this a no-op. A failed download
	 * is removed by updateTrackState, so it can be started again.
	 */
	public void proccess(Track track, ImageButton ib, RotateAnimation rotateAnim) {
		Log.d(TAG, track.getAudioDownload());
		if (!isFound(track)) {
			ib.setBackgroundResource(R.drawable.ic_rest);
			ib.startAnimation(rotateAnim);
			track.setState(DownloadState.LOADING);
			String trackId = track.getId();
			downloadMap.putIfAbsent(trackId, track);
			Intent intent = new Intent(DownloadService.ACTION_DOWNLOAD_TRACK);
			intent.putExtra(DownloadService.TRACK_ID, trackId);
			intent.putExtra(DownloadService.TRACK, track);
			Log.d(TAG, "DownloadManager proccess: id " + trackId+ " url" +track.getAudioDownload());
			ctx.startService(intent);
		}
	}

	public boolean isFound(Track track) {
		return downloadMap.containsKey(track.getId());
	}

	public static void createInstance(Application app) {
		new DownloadManager(app);
	}

	/**
	 * Adds the track to the download map unless its state is NOT_START.
	 */
	public void addToDownloadMap(String id, Track downloadTrack) {
		DownloadState state = downloadTrack.getState();
		// putIfAbsent keeps the first track stored for an id, so a later call with the same id
		// changes nothing.
		if (state != DownloadState.NOT_START) {
			downloadMap.putIfAbsent(id, downloadTrack);
		}
	}

	public Track getFromDownloadMap(String trackId) {
		return downloadMap.get(trackId);
	}

	/**
	 * Set Track download state
	 */
	public DownloadState setDownloadState(Track track) {
		// The stored state is copied onto the given track: an id not in the map sets NOT_START,
		// and a stored FINISHED track sets FINISHED.
		DownloadState result = DownloadState.NOT_START;

		Track storedTrack = downloadMap.get(track.getId());
		if (storedTrack != null) {
			result = storedTrack.getState();
		}
		track.setState(result);
		return result;
	}

	public Track remove(String trackId) {
		return downloadMap.remove(trackId);
	}
	
	

	/**
	 * Maps 1 to LOADING, 2 to FINISHED and 3 to FAIL; any other value, 0 included, gives
	 * NOT_START.
	 */
	public DownloadState getState(int state) {
		DownloadState result = DownloadState.NOT_START;
		switch (state) {
		case 1:
			result = DownloadState.LOADING;
			break;
		case 2:
			result = DownloadState.FINISHED;
			break;
		case 3:
			result = DownloadState.FAIL;
			break;
		}
		return result;
	}

	public void updateTrackState(Track track, boolean isDeleteSQLRow) {
		if (isDeleteSQLRow) {
			downloadMap.remove(track.getId());
		} else {
			Track storedTrack = downloadMap.get(track.getId());
			if (storedTrack != null) {
				storedTrack.setState(track.getState());
				String path = track.getPath();
				// A null path keeps the path already stored, so a failure report cannot erase it.
				if (path != null) {
					storedTrack.setPath(path);
				}
			} else {
				// A retry from the notification does not pass through proccess: its result is kept here.
				addToDownloadMap(track.getId(), track);
			}
		}
	}

	/**
	 * Linear scan with an exact, case-sensitive name comparison.
	 */
	public boolean isFoundByName(Track track) {
		boolean result = false;
		for (Map.Entry<String, Track> element : downloadMap.entrySet()) {
			if (element.getValue().getName().equals(track.getName())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Keys are lower-cased names, so tracks whose names differ only in case collapse to one entry.
	 */
	public Map<String, Track> getMapByName(){
		Map<String, Track> map = new HashMap<String, Track>();
		for (Map.Entry<String, Track> element : downloadMap.entrySet()) {
			map.put(element.getValue().getName().toLowerCase(), element.getValue());
		}
		return map;
	}
	
	public Track getTrack(String trackId){
		return downloadMap.get(trackId);
	}
}
