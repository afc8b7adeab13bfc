/*
 * Static helpers over two content sources: the app's download table, reached through its content
 * provider, and the platform media store for audio tracks and playlists. Download rows are written
 * with the track state stored as its enum ordinal, updated by track id, and read back at startup
 * into the download manager's map. The playlist helpers look up a track's media id by title,
 * reject duplicates and append it with a computed play order, returning a string resource id for
 * the message to show.
 */
package com.talsavex.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.talsavex.R;
import com.talsavex.download.DownloadManager;
import com.talsavex.download.DownloadState;
import com.talsavex.model.Track;

import org.apache.commons.lang3.StringUtils;

public class SqlRequest {

	private static final String TAG = "SqlRequest";

	/**
	 * track_id is UNIQUE in the table, so a second insert for the same track makes the provider's
	 * insert return no row and this returns false. track_path is left unset here and filled in
	 * later by updateDownloadState.
	 */
	public static boolean addDownload(Context ctx, Track track) {
		ContentValues values = new ContentValues();
		values.put("track_id", track.getId());
		values.put("track_name", track.getName());
		values.put("track_duration", track.getDuration());
		values.put("track_audio", track.getAudio());
		values.put("track_audiodownload", track.getAudioDownload());
		values.put("album_id", track.getAlbumId());
		values.put("album_name", track.getAlbumName());
		values.put("album_image", track.getAlbumImage());
		values.put("artist_name", track.getArtistName());
		values.put("artist_id", track.getArtistId());
		// The state is stored as its ordinal, so reordering the enum constants changes the meaning
		// of rows already saved.
		values.put("state", track.getState().ordinal());

		Uri uri = ctx.getContentResolver().insert(AppProvider.DOWNLOAD_URI, values);
		return uri != null;
	}

	/**
	 * The provider's single-item update filters on track_id, not _id, so the appended number must
	 * be the track id; a non-numeric id throws NumberFormatException from Integer.valueOf.
	 */
	public static int updateDownloadState(Context ctx, Track track) {
		String id = track.getId();
		ContentValues values = new ContentValues();
		values.put("track_path", track.getPath());
		values.put("state", track.getState().ordinal());
		Uri uri = ContentUris.withAppendedId(AppProvider.DOWNLOAD_URI, Integer.valueOf(id));
		int cnt = ctx.getContentResolver().update(uri, values, null, null);
		return cnt;
	}

	/**
	 * Reads every download row and restores into the download manager only tracks whose state is
	 * neither NOT_START nor FAIL, e.g. a finished or running download.
	 */
	public static void initDownload(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = cr.query(AppProvider.DOWNLOAD_URI,
				null,
				null,
				null,
				null);

		if (cursor.moveToFirst()) {
			do {
				String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
				int state = cursor.getInt(cursor.getColumnIndex("state")); 
				// The stored integer is the ordinal written by addDownload and
				// updateDownloadState.
				DownloadState ds = DownloadManager.getInstance().getState(state);
				if (ds != DownloadState.NOT_START && ds != DownloadState.FAIL) {
					Track track = new Track();
					track.setId(trackId);
					track.setState(ds);
					track.setPath(cursor.getString(cursor.getColumnIndex("track_path")));
					track.setDuration(cursor.getInt(cursor.getColumnIndex("track_duration")));
					track.setName(cursor.getString(cursor.getColumnIndex("track_name")));
					track.setAudioDownload(cursor.getString(cursor.getColumnIndex("track_audiodownload")));
					track.setAudio(cursor.getString(cursor.getColumnIndex("track_audio")));
					DownloadManager.getInstance().addToDownloadMap(trackId, track);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Deletes through the provider by track id, since its single-item delete matches track_id; a
	 * null or non-numeric id returns false without touching the table.
	 */
	public static boolean deleteTrack(Context ctx, String trackId) {
		if (trackId != null) {
			try {
				long id = Long.valueOf(trackId);
				Uri uri = ContentUris.withAppendedId(AppProvider.DOWNLOAD_URI, id);
				int cnt = ctx.getContentResolver().delete(uri, null, null);
				Log.d(TAG, "delete, count = " + cnt);
				return cnt > 0;

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	public static boolean deleteMediaTrack(Context ctx, String id) {
		int rows = ctx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { id });
		Log.d(TAG, "media delete track " + rows);
		return rows > 0 ? true : false;
	}
	
	/**
	 * Removes every media store playlist whose name equals the given name, not just the first.
	 */
	public static boolean deletePlaylist(Context ctx, String name) {
		int rows = ctx.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
		                                                  MediaStore.Audio.Playlists.NAME + "=?", 
		                                                  new String[] { name });
		Log.d(TAG, "media delete plylist " + rows);
		return rows > 0 ? true : false;
	}
	
	/**
	 * Removes all members with that audio id from the playlist; true when at least one row went.
	 */
	public static boolean deleteTrackFromPlaylist(Context ctx, String id, Long playlistId) {
	    final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
	    int rows = ctx.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID 
	                   + " = ?", new String[] { id });
	    Log.d(TAG, "media remove song from palylist " + rows);
	    return rows > 0;
	}

	/**
	 * Returns null when the resolver is null or the provider throws UnsupportedOperationException.
	 */
	public static Cursor query(Context context,
			Uri uri,
			String[] projection,
			String selection, 
			String[] selectionArgs, 
			String sortOrder,
			int limit) {
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}

			// A limit of zero or less leaves the uri unchanged; e.g. 20 appends limit=20 as a
			// query parameter for the provider to read.
			if (limit > 0) {
				uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
			}

			c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
		}

		return c;
	}

	public static Cursor query(final Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	}

	/**
	 * A null selection deletes every member row, leaving an empty playlist.
	 */
	public static void clearPlaylist(final Context context, final int plid) { 
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid); 
		context.getContentResolver().delete(uri, null, null); 
	}

	/**
	 * Finds the first media row whose title equals trackName, then returns the already-exists
	 * message if the playlist holds that audio id, else delegates to the private overload; no
	 * title match gives the cannot-insert message.
	 */
	public static int addToPlaylist(Context context, String trackName, long playlistId) {
		int msg = R.string.msg_cannot_insert_into_playlist;
		Log.d("|||", "addToPlaylist " + trackName);

		final String[] projection = {BaseColumns._ID, MediaStore.Audio.Media.DATA};
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				MediaStore.Audio.Media.TITLE + "=?",
				new String[]{trackName},
				null
				);
		if (cursor != null && cursor.moveToFirst()) {
			//get columns
			int idx = cursor.getColumnIndex(BaseColumns._ID);
			int audioId = cursor.getInt(idx);
			cursor.close();

			Log.d("|||", "addToPlaylist " + audioId);

			final String[] cols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }; 
			final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			cursor = context.getContentResolver().query(uri, cols,
					null, null, null);
			Log.d("|||", "addToPlaylist " + (cursor == null));
			if (cursor != null && cursor.moveToFirst()) {
				do {
					idx = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
					int oldAudioId = cursor.getInt(idx);
					if (oldAudioId == audioId) {
						cursor.close();
						return R.string.msg_cannot_insert_into_playlist_already_exist;
					}
				} while (cursor.moveToNext());
				cursor.close();
				// Reached only after the whole member list was scanned without a match.
				msg = addToPlaylist(context, audioId, playlistId); 
				return msg;
			}
			if (cursor != null)
				cursor.close();
			// An empty playlist or a null member cursor skips the duplicate check and inserts
			// directly.
			msg = addToPlaylist(context, audioId, playlistId); 
			Log.d("|||", "addToPlaylist cursor 2 null");
		} else {
			if (cursor != null)
				cursor.close();
			Log.d("|||", "addToPlaylist cursor 1 null");
		}

		return msg;
	}

	/**
	 * Strips each listed character wherever it appears, e.g. "a:b?.mp3" becomes "ab.mp3".
	 */
	private static String cleanFilename(String fileName) {
		String[] forbiddenSymbols = new String[]{"<", ">", ":", "\"", "/", "\\", "|", "?", "*"};
		for (String forbiddenSymbol : forbiddenSymbols) {
			fileName = StringUtils.replace(fileName, forbiddenSymbol, "");
		}
		return fileName;
	} 

	/**
	 * Returns the success message only when the count query yields a row and the insert returns a
	 * uri.
	 */
	private static int addToPlaylist(Context context, int audioId, long playlistId) {
		// Count the tracks already in the playlist
		final String[] cols = new String[] {"count(*)"}; 
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId); 
		Cursor cur = context.getContentResolver().query(uri, cols, null, null, null); 

		if (cur != null && cur.moveToFirst()) {
			cur.moveToFirst(); 
			final int base = cur.getInt(0); 
			cur.close();

			ContentValues values = new ContentValues(); 
			// Play order is the current member count plus the audio id, e.g. 3 members and audio
			// id 42 give 45.
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base + audioId));
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
			Uri uriRes = context.getContentResolver().insert(uri, values);

			if (uriRes != null) {
				return R.string.msg_insert_into_playlist;
			}
		}
		return R.string.msg_cannot_insert_into_playlist;
	} 

	public static Long getAlbumId(Context context, String filePath) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {MediaStore.Audio.Media.ALBUM_ID};
		String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
		String[] selectionArgs = { filePath };
		// A path the media store has not indexed gives null. Without wildcards, LIKE behaves mostly
		// like equality.
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		int columnIndex = cursor.getColumnIndex(projection[0]);
		Long album_id = cursor.getLong(columnIndex);
		cursor.close();
		return album_id;
	}

}
