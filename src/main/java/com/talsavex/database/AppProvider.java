package com.talsavex.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AppProvider extends ContentProvider {

	private static final String TAG = "AppProvider";
	
	public static final String AUTHORITY = "com.talsavex.remotedownloadmusic_provider";

	/**
	 * Uris for favorites and playlists exist, but only the download paths are handled below; the
	 * others throw IllegalArgumentException.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/");
	public static final Uri DOWNLOAD_URI = Uri.parse("content://"+AUTHORITY+"/" + "download");
	public static final Uri PLAYLIST_URI = Uri.parse("content://"+AUTHORITY+"/" + "playlist");
	public static final Uri FAVORITE_URI = Uri.parse("content://"+AUTHORITY+"/" + "favorite");

	public static final int ALL_FAVORITE = 1;
	public static final int SINGLE_FAVORITE = 2;
	public static final int ALL_PLAYLIST = 3;
	public static final int SINGLE_PLAYLIST = 4;
	public static final int ALL_DOWNLOAD = 5;
	public static final int SINGLE_DOWNLOAD = 6;

	public static final String PATH_FAVORITE = "favorite";
	public static final String PATH_PLAYLIST = "playlist";
	public static final String PATH_DOWNLOAD = "download";

	/* Database settings */
	private static final String TABLE_SEARCH_SUGGESTATION = "search_suggestation";
	private static final String TABLE_FAVORITES = "favorites";
	private static final String TABLE_PLAYLIST = "playlist";
	private static final String TABLE_DOWNLOAD = PATH_DOWNLOAD;

	/** Columns */
	public static final String KEY_DATA = SearchManager.SUGGEST_COLUMN_TEXT_1; // and _id

	/** Table ROWS */
	private static final String TRACK_ID = "track_id";

	/** The match for the incoming URI depends on whether the URI is intended
	 * for all items, or only a single item. */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** The URI matcher. */
	static {
		sUriMatcher.addURI(AUTHORITY, PATH_FAVORITE, ALL_FAVORITE);
		// "#" matches only numeric segments, so a single-item Uri must end in a number.
		sUriMatcher.addURI(AUTHORITY, PATH_FAVORITE+"/#", SINGLE_FAVORITE);

		sUriMatcher.addURI(AUTHORITY, PATH_PLAYLIST, ALL_PLAYLIST);
		sUriMatcher.addURI(AUTHORITY, PATH_PLAYLIST+"/#", SINGLE_PLAYLIST);

		sUriMatcher.addURI(AUTHORITY, PATH_DOWNLOAD, ALL_DOWNLOAD);
		sUriMatcher.addURI(AUTHORITY, PATH_DOWNLOAD+"/#", SINGLE_DOWNLOAD);
	}

	/**
	 * Declared after the static block, but it does not depend on the matcher.
	 */
	private static final HashMap<String,String> mColumnMap = buildColumnMap();

	@Override
	public String getType(Uri uri) {
		// Only download Uris have a MIME type; all others throw.
		switch (sUriMatcher.match(uri)) {
		case ALL_DOWNLOAD:
			return "vnd.android.cursor.dir/vnd.example.all_download";
		case SINGLE_DOWNLOAD:
			return "vnd.android.cursor.item/vnd.example.single_download";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int cnt;
		String tbl = "";

		switch (sUriMatcher.match(uri)) {
		case ALL_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			break;
		case SINGLE_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			String id = uri.getLastPathSegment();
			// The Uri's last segment is matched against track_id, not the _id primary key, and is
			// ANDed with any caller selection.
			if (TextUtils.isEmpty(selection)) {
				selection = TRACK_ID + " = " + id;
			} else {
				selection += " AND " + TRACK_ID + " = " + id;
			}
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		//get the DB manager and perform the delete
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		cnt = db.delete(tbl, selection, selectionArgs);

		// Observers of the given Uri are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return cnt;
	}

	/* Database object and database helper object */
	private AppDB mDatabase;
	
	@Override
	public boolean onCreate() {
		Log.d(TAG, "on create DB");
		mDatabase = new AppDB(getContext());
		return true;
	}

	/** This is the method used by clients to add to the database */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri newRowUri = null;

		// Make sure that the fields are all set
		if (values == null) {
			// Null values are rejected before the database is opened.
			throw new NullPointerException();
		}

		//get the DB manager and add db
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		String tbl = "";

		switch (sUriMatcher.match(uri)) {
		case ALL_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			break;
		case SINGLE_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		// SQLite returns -1 on failure, for example a duplicate track_id, which violates its
		// UNIQUE constraint; null is returned then.
		long rowId = db.insert(tbl, null, values);

		// If the insert succeeded, notify observers and return the URI
		if (rowId>0) {
			// Creates a URI with the new row ID appended to it.
			newRowUri = ContentUris.withAppendedId(DOWNLOAD_URI, rowId);

			// Notifies all interested parties of the change
			getContext().getContentResolver().notifyChange(newRowUri, null);
			Log.d(TAG, "INSERTED");
		} else {
			Log.d(TAG, "NOT INSERTED");
		}

		return newRowUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		//create a query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String tbl = "";

		//err check the Uri and add the appropriate where clause by building it out
		switch (sUriMatcher.match(uri)) {
		case ALL_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			break;
		case SINGLE_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			String id = uri.getLastPathSegment();
			// Unlike delete and update, a single-item query filters on the _id primary key, not
			// track_id, so the Uri that insert returns finds its row.
			qb.appendWhere("_id =" + id);
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		qb.setTables(tbl);

		//get the DB manager and perform the query
		SQLiteDatabase db = mDatabase.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// The cursor is registered on the request Uri, so notifyChange on that Uri tells it to
		// reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int cnt;

		String tbl = "";

		switch (sUriMatcher.match(uri)) {
		case ALL_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			break;
		case SINGLE_DOWNLOAD:
			tbl = TABLE_DOWNLOAD;
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				selection = TRACK_ID + " = " + id;
			} else {
				selection += " AND " + TRACK_ID + " = " + id;
			}
			break;
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		//get the DB manager and perform the update
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		cnt = db.update(tbl, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return cnt;
	}

	/**
	 * Returns null, never an empty cursor, when nothing matches; on a match the cursor is already
	 * at its first row.
	 */
	private Cursor querySearch(String selection, String[] selectionArgs, String[] columns) {
		/* The SQLiteBuilder provides a map for all possible columns requested to
		 * actual columns in the database, creating a simple column alias mechanism
		 * by which the ContentProvider does not need to know the real column names
		 */
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_SEARCH_SUGGESTATION);
		builder.setProjectionMap(mColumnMap);

		Cursor cursor = builder.query(mDatabase.getReadableDatabase(),
				columns, selection, selectionArgs, null, null, null);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	/**
	 * Handle requests for a single record from the
	 * ContentProvider, identified by the row id.
	 */
	public Cursor getRecord(String rowId, String[] columns) {
		String selection = "rowid = ?";
		String[] selectionArgs = new String[] {rowId};

		return querySearch(selection, selectionArgs, columns);
	}

	/**
	 * Handle requests for a parameter from a SearchManager query.
	 */
	public Cursor getRecordMatches(String query, String[] columns) {
		String selection = KEY_DATA + " MATCH ?";
		// The trailing "*" makes MATCH a prefix search; for example "rock" also finds "rocker".
		String[] selectionArgs = new String[] {query+"*"};

		return querySearch(selection, selectionArgs, columns);
	}

	/**
	 * Builds a map for all columns that may be requested, which will be given to the
	 * SQLiteQueryBuilder. This is a good way to define aliases for column names, but must include
	 * all columns, even if the value is the key. This allows the ContentProvider to request
	 * columns without knowing exactly which ones are requested, e.g. by the SearchManager.
	 * @return Map from column names to actual column names
	 */
	private static HashMap<String,String> buildColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(KEY_DATA, KEY_DATA);
		// Aliasing rowid to _id gives cursor adapters and SearchManager the _id column they need.
		map.put("_id", "rowid AS " +
				"_id");
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		return map;
	}

	/**
	 * This creates/opens the database.
	 */
	private static class AppDB extends SQLiteOpenHelper {

		public static final String DATABASE_NAME = "remotedownloadmusic";
		public static final int DATABASE_VERSION = 1;

		public AppDB(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "on create table");

			// track_id is UNIQUE, so adding the same track twice makes insert fail instead of
			// duplicating the row.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD +
					" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "track_id INTEGER UNIQUE, "
					+ "track_name VARCHAR, "
					+ "track_path VARCHAR, "
					+ "track_duration INTEGER, "
					+ "track_audio VARCHAR, "
					+ "track_audiodownload VARCHAR, "
					+ "album_id INTEGER, "
					+ "album_name VARCHAR, "
					+ "album_image VARCHAR, "
					+ "artist_name VARCHAR, "
					+ "artist_id VARCHAR, "
					+ "state INTEGER, " 
					+ "date_added DATETIME DEFAULT CURRENT_TIMESTAMP"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "on upgrade table");
			// Any version change drops the download table, so stored download state is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			onCreate(db);
		}
	}
}
