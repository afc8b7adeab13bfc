/*
 * Tests of the Playlist tab and of adding the playing song to a device playlist from the player's
 * favourite button, including the refusals and error toasts. The static helpers chain: play() taps
 * a row and opens the player, favourite() opens the add screen from it, and addTo() picks the
 * first playlist there and returns the toast that follows. Playlists are made through the content
 * resolver at Playlists.EXTERNAL_CONTENT_URI, and device songs through MediaStoreStandIn.addSong.
 * Row lookup, grid loading and downloads come from helpers imported statically from DownloadTest.
 */
package com.talsavex;

import static com.talsavex.DownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavex.activity.AddToPlaylistActivity;
import com.talsavex.activity.CreatePlaylistActivity;
import com.talsavex.activity.MainActivity;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.database.SqlRequest;
import com.talsavex.download.DownloadManager;
import com.talsavex.fragments.Playlist;
import com.talsavex.fragments.TopSongs;
import com.talsavex.host.MediaStoreStandIn;
import com.talsavex.host.Start;
import com.talsavex.model.Track;
import com.talsavex.settings.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Playlist tab and adding to a playlist from the player, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row and opens the player from the mini player bar. */
	static PlayerActivity play(Activity main, ListView songs, int pos) {
		// Passes id 0; the handler is expected not to depend on the row id.
		songs.performItemClick(row(songs, pos), pos, 0);
		main.findViewById(R.id.playerBar).performClick();
		// The bar's click is recorded by main's shadow, not launched, so the player is built from
		// that intent.
		Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
	}

	/** The favourite button; returns the add screen it opens. */
	static AddToPlaylistActivity favourite(PlayerActivity player) {
		player.findViewById(R.id.favorite).performClick();
		Intent i = shadowOf(player).getNextStartedActivity();
		// Fails fast if the button opened something other than the add screen.
		assertEquals(AddToPlaylistActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(AddToPlaylistActivity.class, i).setup().get();
	}

	/** Taps the first playlist of the add screen; returns the toast it ends with. */
	static String addTo(final AddToPlaylistActivity add) throws Exception {
		final ListView list = add.findViewById(R.id.grid);
		// Playlists load asynchronously, so the tap waits until at least one row exists.
		Start.waitFor(() -> list.getCount() > 0);
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		// Adding ends by finishing the screen, and the result toast is read after that.
		Start.waitFor(() -> add.isFinishing());
		assertTrue(add.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	static String title(ListView list, int pos) {
		return ((TextView) row(list, pos).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void favouriteAddsTheDownloadedSongToANewPlaylist() throws Exception {
		Activity main = Start.launch();
		ListView songs = grid(main, TopSongs.class, 3);
		Track t = download(songs, 0, true);
		PlayerActivity player = play(main, songs, 0);
		AddToPlaylistActivity add = favourite(player);
		final ListView lists = add.findViewById(R.id.grid);
		idle();
		// A fresh install has no playlists, so the add screen starts empty.
		assertEquals(0, lists.getCount());
		// "new": an empty name is refused, "Road" is created and listed
		add.findViewById(R.id.newButton).performClick();
		Intent create = shadowOf(add).getNextStartedActivity();
		CreatePlaylistActivity c = Robolectric.buildActivity(CreatePlaylistActivity.class, create).setup().get();
		// With an empty name the screen must refuse with a toast and stay open.
		c.findViewById(R.id.createButton).performClick();
		assertEquals(c.getString(R.string.msg_playlist_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		((EditText) c.findViewById(R.id.playlistName)).setText("Road");
		c.findViewById(R.id.createButton).performClick();
		assertTrue(c.isFinishing());
		// The add screen must pick up the new playlist without being reopened.
		Start.waitFor(() -> lists.getCount() == 1);
		assertEquals("Road", title(lists, 0));
		// The toast reads the song name, a space, then the message: the first add succeeds.
		assertEquals(t.getName() + " " + c.getString(R.string.msg_insert_into_playlist), addTo(add));
		// A second add of the same song through a new add screen must report that it is already
		// there.
		assertEquals(t.getName() + " " + c.getString(R.string.msg_cannot_insert_into_playlist_already_exist),
				addTo(favourite(player)));
	}

	@Test
	public void favouriteOnASongNotDownloadedOffersTheDownload() throws Exception {
		Activity main = Start.launch();
		ListView songs = grid(main, TopSongs.class, 3);
		Track t = (Track) songs.getAdapter().getItem(1);
		PlayerActivity player = play(main, songs, 1);
		player.findViewById(R.id.favorite).performClick();
		// A song that is not downloaded opens no add screen; the test expects a dialog instead.
		assertNull(shadowOf(player).getNextStartedActivity());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(player.getString(R.string.msg_need_download_file) + " " + t.getName(), shadowOf(d).getMessage().toString());
		// The positive button must queue the song in the download manager and start the download
		// service.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(DownloadManager.getInstance().isFound(t));
		assertEquals("com.talsavex.action.dowload_track", shadowOf(App.getInstance()).peekNextStartedService().getAction());
	}

	@Test
	public void addingASongMissingFromTheDeviceIsRefused() throws Exception {
		Start.launch();
		ContentValues v = new ContentValues();
		v.put(Playlists.NAME, "Road");
		App.getInstance().getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, v);
		// Names a song the device does not hold, so the add must be refused even though a playlist
		// exists.
		Intent i = new Intent(App.getInstance(), AddToPlaylistActivity.class).putExtra("track_names", "Nowhere Song");
		AddToPlaylistActivity add = Robolectric.buildActivity(AddToPlaylistActivity.class, i).setup().get();
		assertEquals("Nowhere Song " + add.getString(R.string.msg_cannot_insert_into_playlist), addTo(add));
	}

	@Test
	public void playlistTabOpensPlaysRemovesClearsAndDeletes() throws Exception {
		Activity main = Start.launch();
		MediaStoreStandIn.addSong("/sdcard/Music/a.mp3", "Harbour Lights", "Dev Artist", "Dev Album");
		MediaStoreStandIn.addSong("/sdcard/Music/b.mp3", "Second Wind", "Dev Artist", "Dev Album");
		ContentValues v = new ContentValues();
		v.put(Playlists.NAME, "Road");
		Uri road = main.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, v);
		// The new playlist's id is the last segment of the returned uri.
		long id = Long.parseLong(road.getLastPathSegment());
		SqlRequest.addToPlaylist(main, "Harbour Lights", id);
		SqlRequest.addToPlaylist(main, "Second Wind", id);

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		ListView list = grid(main, Playlist.class, 1);
		assertEquals(1, list.getCount());
		assertEquals("Road", title(list, 0));
		// The flag is false while the tab lists playlists and true while it lists one playlist's
		// songs.
		assertFalse(MainActivity.isPlaylistCurrent);
		// open it, play the second song, Back
		open(list, 0);
		assertTrue(MainActivity.isPlaylistCurrent);
		assertEquals(2, list.getCount());
		assertEquals("Harbour Lights", title(list, 0));
		open(list, 1);
		Track playing = App.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		assertEquals("Second Wind", playing.getName());
		// Playing from a playlist uses the device file path given to MediaStoreStandIn.
		assertEquals("/sdcard/Music/b.mp3", playing.getPath());
		// Back inside a playlist returns to the playlist list instead of closing main.
		back(main);
		assertFalse(main.isFinishing());
		assertFalse(MainActivity.isPlaylistCurrent);
		assertEquals("Road", title(list, 0));
		// a long press on a song removes it
		open(list, 0);
		// A long press on a song row removes that song from the playlist.
		longPress(list, 0);
		assertEquals(1, list.getCount());
		assertEquals("Second Wind", title(list, 0));
		back(main);
		// clear: the playlist stays, empty
		longPress(list, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		assertEquals(1, list.getCount());
		open(list, 0);
		assertEquals(0, list.getCount());
		back(main);
		// delete: the playlist is gone
		longPress(list, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals(0, list.getCount());
	}

	static void open(ListView list, int pos) {
		list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
		idle();
	}

	static void longPress(ListView list, int pos) {
		// Calls the long-click listener directly with the row's view and id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getAdapter().getItemId(pos));
		idle();
	}

	static void back(Activity main) {
		main.onBackPressed();
		idle();
	}
}
