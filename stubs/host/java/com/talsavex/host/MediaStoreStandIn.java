// Host piece standing in for the device's MediaStore provider (authority "media") and its media
// scanner: audio media, playlists and playlist members over an in-memory SQLite database. Album
// art: none (the files carry only an ID3v1 tag), so the default openFile throws
// FileNotFoundException as MediaStore does for an album without art.
package com.talsavex.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class MediaStoreStandIn extends ContentProvider {

    private static final String TAG = "MediaStoreStandIn";

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int PLAYLISTS = 3;
    private static final int PLAYLIST_ID = 4;
    private static final int MEMBERS = 5;
    private static final int MEMBER_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members/#", MEMBER_ID);
    }

    private SQLiteDatabase db;

    /**
     * Registers the provider for "media" and the scanner receiver on the running application.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The platform's media scanner does its work in a background service after this
                // broadcast. Here the row is written synchronously while the broadcast is
                // delivered, so it can be queried as soon as the receiver has run.
                scan(context.getContentResolver(), new File(intent.getData().getPath()));
            }
        }, filter);
    }

    /**
     * Adds a device song directly; returns its audio id.
     */
    public static long addSong(String path, String title, String artist, String album) {
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Media.EXTERNAL_CONTENT_URI, song(path, title, artist, album));
        return ContentUris.parseId(uri);
    }

    /**
     * What the scanner does with a file: title, artist and album from the ID3v1 tag (the file
     * name and "<unknown>" without one); a path already known is updated.
     */
    static void scan(ContentResolver cr, File file) {
        String path = file.getAbsolutePath();
        // Only an ID3v1 tag is read here, whereas the platform's scanner also reads ID3v2 and
        // other formats' metadata and fills in the duration. The duration stays at the column
        // default of 0 here.
        String[] tag = readTag(file);
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        ContentValues values = song(path, tag == null || tag[0].isEmpty() ? name : tag[0],
                tag == null || tag[1].isEmpty() ? MediaStore.UNKNOWN_STRING : tag[1],
                tag == null || tag[2].isEmpty() ? MediaStore.UNKNOWN_STRING : tag[2]);
        Log.d(TAG, "scan " + path + " " + values);
        if (cr.update(Media.EXTERNAL_CONTENT_URI, values, Media.DATA + " = ?", new String[] { path }) == 0) {
            cr.insert(Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static ContentValues song(String path, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.TITLE, title);
        values.put(Media.ARTIST, artist);
        values.put(Media.ALBUM, album);
        return values;
    }

    /**
     * ID3v1: the last 128 bytes, "TAG", then title, artist and album of 30 bytes each.
     */
    private static String[] readTag(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.length() < 128) {
                return null;
            }
            byte[] tag = new byte[128];
            raf.seek(raf.length() - 128);
            raf.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            return new String[] { field(tag, 3), field(tag, 33), field(tag, 63) };
        } catch (IOException e) {
            Log.d(TAG, "readTag " + file + " " + e);
            return null;
        }
    }

    private static String field(byte[] tag, int offset) {
        int end = offset;
        while (end < offset + 30 && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // These columns are a subset of the platform's audio table. A projection, selection or
        // sort naming another MediaStore audio column, such as track or year, fails here with an
        // SQLite error, whereas the platform answers it. is_music is 1 for every row here, while
        // the platform's scanner clears it for files in ringtone, notification and alarm folders.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                + " duration INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, date_added INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        // Members are read with the columns of their songs, as MediaStore gives them.
        db.execSQL("CREATE VIEW members_view AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data,"
                + " a.title AS title, a.artist AS artist, a.artist_id AS artist_id, a.album AS album,"
                + " a.album_id AS album_id, a.duration AS duration, a.is_music AS is_music,"
                + " a.date_added AS date_added FROM members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE TRIGGER audio_deleted AFTER DELETE ON audio"
                + " BEGIN DELETE FROM members WHERE audio_id = old._id; END");
        db.execSQL("CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists"
                + " BEGIN DELETE FROM members WHERE playlist_id = old._id; END");
        return true;
    }

    /**
     * Table, where clause and arguments for a uri: the ids in the path become parameters ahead of
     * the caller's.
     */
    private static class Target {
        String table;
        String where;
        String[] args;

        Target(String table, String column, String value, String selection, String[] selectionArgs) {
            this.table = table;
            if (column == null) {
                where = selection;
                args = selectionArgs;
                return;
            }
            where = column + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            int n = selectionArgs == null ? 0 : selectionArgs.length;
            args = new String[n + 1];
            args[0] = value;
            if (n > 0) {
                System.arraycopy(selectionArgs, 0, args, 1, n);
            }
        }
    }

    private static Target target(Uri uri, boolean read, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case MEDIA:
                return new Target("audio", null, null, selection, selectionArgs);
            case MEDIA_ID:
                return new Target("audio", "_id", last, selection, selectionArgs);
            case PLAYLISTS:
                return new Target("playlists", null, null, selection, selectionArgs);
            case PLAYLIST_ID:
                return new Target("playlists", "_id", last, selection, selectionArgs);
            case MEMBERS:
                return new Target(read ? "members_view" : "members", "playlist_id",
                        uri.getPathSegments().get(3), selection, selectionArgs);
            case MEMBER_ID:
                return new Target(read ? "members_view" : "members", "_id", last, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri, true, selection, selectionArgs);
        Cursor c = db.query(t.table, projection, t.where, t.args, null, null, sortOrder,
                uri.getQueryParameter("limit"));
        // Every write notifies its uri, which lies under the volume uri.
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://" + MediaStore.AUTHORITY + "/" + uri.getPathSegments().get(0)));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        String table;
        values = new ContentValues(values);
        if (match == MEDIA) {
            table = "audio";
            values.put(Media.ALBUM_ID, idFor(Media.ALBUM, Media.ALBUM_ID, values.getAsString(Media.ALBUM)));
            values.put(Media.ARTIST_ID, idFor(Media.ARTIST, Media.ARTIST_ID, values.getAsString(Media.ARTIST)));
            if (!values.containsKey(Media.DATE_ADDED)) {
                values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            }
        } else if (match == PLAYLISTS) {
            table = "playlists";
        } else if (match == MEMBERS) {
            table = "members";
            values.put("playlist_id", Long.valueOf(uri.getPathSegments().get(3)));
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insert(table, null, values);
        Log.d(TAG, "insert " + uri + " " + id);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The id of an album or artist already known by that name, or a new one.
     */
    private long idFor(String column, String idColumn, String value) {
        return DatabaseUtils.longForQuery(db, "SELECT ifnull((SELECT " + idColumn + " FROM audio WHERE "
                + column + " = ? LIMIT 1), (SELECT ifnull(max(" + idColumn + "), 0) + 1 FROM audio))",
                new String[] { String.valueOf(value) });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, false, selection, selectionArgs);
        int rows = db.update(t.table, values, t.where, t.args);
        Log.d(TAG, "update " + uri + " " + rows);
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, false, selection, selectionArgs);
        int rows = db.delete(t.table, t.where, t.args);
        Log.d(TAG, "delete " + uri + " " + rows);
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type here, unlike the platform's MediaStore, which returns a MIME
        // type such as vnd.android.cursor.dir/audio for the audio media list.
        return null;
    }
}
