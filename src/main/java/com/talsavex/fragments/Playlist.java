/*
 * One ListView switches between two cursor adapters: the device's MediaStore playlists and the
 * members of the chosen playlist. playlistId tells which one shows, and it decides what a tap or a
 * long press does. showSongs pushes an empty back stack entry, and onBackStackChanged switches
 * back once that entry is popped. reload re-queries whichever view is current; it runs after every
 * edit and on resume. MainActivity.isPlaylistCurrent mirrors whether the songs are showing.
 */
package com.talsavex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.Playlists.Members;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsavex.R;
import com.talsavex.activity.MainActivity;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.database.SqlRequest;
import com.talsavex.download.DownloadState;
import com.talsavex.model.Track;

import java.util.ArrayList;

/**
 * Tab 3: the device's MediaStore playlists. A tap opens that playlist's songs in the same list; an
 * empty back stack entry lets the activity's default Back handling return to the playlists.
 */
public class Playlist extends BaseFragment implements FragmentManager.OnBackStackChangedListener {

    private ListView list;
    private SimpleCursorAdapter playlistsAdapter;
    private SimpleCursorAdapter songsAdapter;
    /**
     * The open playlist, -1 while the playlists show.
     */
    private long playlistId = -1;
    /**
     * Back stack entries below the one showSongs pushes.
     */
    private int backStackCount;

    public Playlist() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        list = (ListView) rootView.findViewById(R.id.grid);
        // Both adapters start without a cursor and with flags 0, so they do not watch the
        // provider; reload supplies and refreshes their cursors.
        playlistsAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_playlist, null,
                new String[] { Playlists.NAME }, new int[] { R.id.title }, 0);
        songsAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_playlist_song, null,
                new String[] { Members.TITLE, Members.ARTIST }, new int[] { R.id.title, R.id.desc }, 0);
        list.setAdapter(playlistsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the playlists view the row id is the playlist's _id, which showSongs opens.
                // In the songs view the tapped row's cursor is the adapter's cursor moved to that
                // position.
                if (playlistId == -1) {
                    showSongs(id);
                } else {
                    loadTracks(position, (Cursor) parent.getItemAtPosition(position));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (playlistId == -1) {
                    showPlaylistMenu(id, cursor.getString(cursor.getColumnIndex(Playlists.NAME)));
                } else {
                    // Removes the song from the open playlist by its audio id, then re-queries at
                    // once because the adapter does not observe the provider.
                    SqlRequest.deleteTrackFromPlaylist(getActivity(),
                            cursor.getString(cursor.getColumnIndex(Members.AUDIO_ID)), playlistId);
                    reload();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // Registered once per view here and removed in onDestroyView.
        getFragmentManager().addOnBackStackChangedListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playlists made or filled on other screens show up when the tab comes back.
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getFragmentManager().removeOnBackStackChangedListener(this);
        // Leaving the view clears the flag and drops both cursors; changeCursor also closes the
        // old one.
        MainActivity.isPlaylistCurrent = false;
        playlistsAdapter.changeCursor(null);
        songsAdapter.changeCursor(null);
    }

    @Override
    public void onBackStackChanged() {
        // Back popped the entry pushed in showSongs.
        if (playlistId != -1 && getFragmentManager().getBackStackEntryCount() <= backStackCount) {
            playlistId = -1;
            MainActivity.isPlaylistCurrent = false;
            list.setAdapter(playlistsAdapter);
            reload();
        }
    }

    private void showSongs(long id) {
        log("showSongs " + id);
        playlistId = id;
        MainActivity.isPlaylistCurrent = true;
        // Saved before pushing, so onBackStackChanged can tell when this entry is gone.
        backStackCount = getFragmentManager().getBackStackEntryCount();
        // The transaction changes no fragment; it only gives Back an entry to pop.
        getFragmentManager().beginTransaction().addToBackStack(null).commit();
        list.setAdapter(songsAdapter);
        reload();
    }

    private void reload() {
        if (playlistId == -1) {
            // Lists the external volume's playlists in the platform's default sort order.
            playlistsAdapter.changeCursor(SqlRequest.query(getActivity(), Playlists.EXTERNAL_CONTENT_URI,
                    null, null, null, Playlists.DEFAULT_SORT_ORDER));
        } else {
            // The members of one playlist come from that playlist's own URI on the external
            // volume.
            songsAdapter.changeCursor(SqlRequest.query(getActivity(),
                    Members.getContentUri("external", playlistId), null, null, null,
                    Members.DEFAULT_SORT_ORDER));
        }
    }

    private void showPlaylistMenu(final long id, final String name) {
        CharSequence[] items = { getString(R.string.playlist_clear), getString(R.string.playlist_delete) };
        new AlertDialog.Builder(getActivity())
                .setTitle(name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is clear and item 1 is delete, matching the order of the items
                        // array.
                        if (which == 0) {
                            SqlRequest.clearPlaylist(getActivity(), (int) id);
                        } else {
                            SqlRequest.deletePlaylist(getActivity(), name);
                        }
                        reload();
                    }
                })
                .show();
    }

    /**
     * Plays the open playlist from the tapped song; every row is added in order, so the position
     * indexes the list.
     */
    private void loadTracks(int position, Cursor cursor) {
        // Builds one Track per row, each marked local and finished, with its DATA path as the file
        // to play.
        ArrayList<Track> playList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Track p = new Track();
                p.setLocal(true);
                p.setId(cursor.getString(cursor.getColumnIndex(Members.AUDIO_ID)));
                p.setName(cursor.getString(cursor.getColumnIndex(Members.TITLE)));
                p.setArtistName(cursor.getString(cursor.getColumnIndex(Members.ARTIST)));
                p.setArtistId(cursor.getString(cursor.getColumnIndex(Members.ARTIST_ID)));
                p.setAlbumName(cursor.getString(cursor.getColumnIndex(Members.ALBUM)));
                p.setAlbumId(cursor.getString(cursor.getColumnIndex(Members.ALBUM_ID)));
                p.setPath(cursor.getString(cursor.getColumnIndex(Members.DATA)));
                // MediaStore duration is in milliseconds, Track keeps seconds.
                p.setDuration(cursor.getInt(cursor.getColumnIndex(Members.DURATION)) / 1000);
                p.setState(DownloadState.FINISHED);
                playList.add(p);
            } while (cursor.moveToNext());
        }
        PlayerActivity.launch(getActivity(), playList, position, this);
    }
}
