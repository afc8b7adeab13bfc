/*
 * Robolectric tests tap a Top songs row's download button and run the download and delete services
 * by hand with ServiceRunner.runStarted, then check the file in the music folder, rows in
 * AppProvider's download table, DownloadManager's registry, the button's background resource and
 * the notification whose id is the track id. download waits until the service either posts a "100
 * %" notification or one with a Retry action, and the button stops spinning. Failures are made by
 * a broken audio URL, a music folder that is a plain file, and a file already at the target path.
 * Deletion goes through a long press, the confirm dialog and DownloadDeleteService.
 */
package com.talsavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavex.activity.PlayerActivity;
import com.talsavex.database.AppProvider;
import com.talsavex.download.DownloadDeleteService;
import com.talsavex.download.DownloadManager;
import com.talsavex.download.DownloadService;
import com.talsavex.fragments.Downloaded;
import com.talsavex.fragments.DownloadedMedia;
import com.talsavex.fragments.SqlFragment;
import com.talsavex.fragments.TopSongs;
import com.talsavex.host.MediaStoreStandIn;
import com.talsavex.host.ServiceRunner;
import com.talsavex.host.Start;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Downloading from a Top songs row and the Downloaded tab, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The list of the first page fragment of the given class, once it has rows. */
	static ListView grid(final Activity main, final Class<?> cls, final int min) throws Exception {
		// One-element array so the polling lambda can return the list it found.
		final ListView[] g = new ListView[1];
		// Rescans on each poll; if several fragments of the class have views, the last one wins,
		// and the wait ends only once its list has at least min rows.
		Start.waitFor(() -> {
			for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
				if (cls.isInstance(f) && f.getView() != null)
					g[0] = f.getView().findViewById(R.id.grid);
			return g[0] != null && g[0].getCount() >= min;
		});
		assertNotNull(g[0]);
		return g[0];
	}

	/** Lays the list out (as a frame would) and returns the row view of the position. */
	static View row(ListView g, int pos) {
		// Exact 480×3000 measure and layout so the rows exist as children; without it getChildAt
		// may return null.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 480, 3000);
		// Converts the adapter position to a child index; null if that position isn't laid out.
		return g.getChildAt(pos - g.getFirstVisiblePosition());
	}

	static int icon(View v) {
		// The drawable resource the button's background was made from; the download button shows
		// ic_download, ic_rest while working, ic_check when done.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static Notification note(String trackId) {
		// Notifications are posted with the track id as their int id, so a non-numeric id throws
		// NumberFormatException.
		return nm().getNotification(Integer.parseInt(trackId));
	}

	static String title(Notification n) {
		// Null for no notification; a missing title becomes the string "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** The final notification of a finished download: 100 %. */
	static boolean finished(Notification n) {
		// Compares the info text with "100 %", with its space.
		return n != null && "100 %".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));
	}

	static File expected(Track t) {
		// The path a finished download must have: <music folder>/<artist>_-_<song>.mp3, e.g.
		// artist A and song B give A_-_B.mp3.
		return new File(Settings.instance.getMusicFolder(app()), t.getArtistName() + "_-_" + t.getName() + ".mp3");
	}

	static int rows(String trackId) {
		// Counts download-table rows for the track id and closes the cursor before returning.
		Cursor c = app().getContentResolver().query(AppProvider.DOWNLOAD_URI, null, "track_id = ?", new String[] { trackId }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Taps the download button of a Top songs row and runs the service until it has broadcast. */
	static Track download(ListView songs, int pos, final boolean ok) throws Exception {
		// The Track is read from the adapter before the tap, so the caller can check it
		// afterwards.
		final Track t = (Track) songs.getAdapter().getItem(pos);
		View button = row(songs, pos).findViewById(R.id.download);
		button.performClick();
		// The tap shows ic_rest and starts the spin animation at once, before the service runs.
		assertEquals(R.drawable.ic_rest, icon(button));
		assertNotNull("spins", button.getAnimation());
		// Runs the service the tap started; nothing happens until this call.
		ServiceRunner.runStarted();
		// in the foreground under a notification id of its own (0 is refused)
		assertNull(nm().getNotification(0));
		// Success waits for the "100 %" notification, failure for one carrying actions (Retry);
		// either way the row is laid out again each poll and its button must have stopped
		// spinning.
		Start.waitFor(() -> (ok ? finished(note(t.getId())) : note(t.getId()) != null && note(t.getId()).actions != null)
				&& row(songs, pos).findViewById(R.id.download).getAnimation() == null);
		return t;
	}

	@Test
	public void downloadFromTopSongsShowsCheckAndSurvivesRestart() throws Exception {
		Activity main = Start.launch();
		ListView songs = grid(main, TopSongs.class, 3);
		Track t = download(songs, 0, true);
		assertTrue(expected(t).getPath(), expected(t).isFile());
		assertEquals(R.drawable.ic_check, icon(row(songs, 0).findViewById(R.id.download)));
		Notification n = note(t.getId());
		assertEquals(t.getName(), title(n));
		// The notification opens MainActivity on tab 2, the Downloaded tab.
		assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("switch_to_tab", -1));
		// the service stops once done: only the song's notification stays
		Start.waitFor(() -> {
			// Runs services started meanwhile on each poll, so the service's own foreground
			// notification can go away.
			ServiceRunner.runStarted();
			return nm().size() == 1;
		});
		assertEquals(1, nm().size());
		// the player shows the check too
		songs.performItemClick(row(songs, 0), 0, 0);
		main.findViewById(R.id.playerBar).performClick();
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		Activity p = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
		assertEquals(R.drawable.ic_check, icon(p.findViewById(R.id.downloadButton)));
		// restart: a new registry filled from the database by the new main screen
		DownloadManager.createInstance(app());
		final ListView again = grid(Start.launch(), TopSongs.class, 3);
		Start.waitFor(() -> DownloadManager.getInstance().isFound(t));
		// getView with a null convertView builds fresh rows; only the downloaded song shows the
		// check, the next one ic_download.
		assertEquals(R.drawable.ic_check, icon(again.getAdapter().getView(0, null, again).findViewById(R.id.download)));
		assertEquals(R.drawable.ic_download, icon(again.getAdapter().getView(1, null, again).findViewById(R.id.download)));
	}

	@Test
	public void failedUrlGivesRetryThatStartsAgain() throws Exception {
		Activity main = Start.launch();
		ListView songs = grid(main, TopSongs.class, 3);
		Track t = (Track) songs.getAdapter().getItem(1);
		// Changes the file name in the audio URL so the fetch fails for this song only.
		t.setAudioDownload(t.getAudioDownload().replace(".mp3", "_gone.mp3"));
		download(songs, 1, false);
		assertEquals(R.drawable.ic_download, icon(row(songs, 1).findViewById(R.id.download)));
		assertFalse(expected(t).exists());
		// A failed download leaves no table row and no registry entry.
		assertEquals(0, rows(t.getId()));
		assertFalse(DownloadManager.getInstance().isFound(t));
		Notification n = note(t.getId());
		assertEquals(app().getString(R.string.notification_fail_to_load_file), title(n));
		assertEquals(app().getString(R.string.notification_retry_load_file), n.actions[0].title.toString());
		// a later failure keeps this Retry working
		Track later = (Track) songs.getAdapter().getItem(2);
		// A second song fails as well, under its own notification id.
		later.setAudioDownload(later.getAudioDownload().replace(".mp3", "_gone.mp3"));
		download(songs, 2, false);
		// the retry action starts the download of that song again; it fails again
		n.actions[0].actionIntent.send();
		// Peeked, not taken, so runStarted can still run it; the intent carries the first song's
		// id in TRACK_ID.
		Intent retry = shadowOf(app()).peekNextStartedService();
		assertEquals(DownloadService.class.getName(), retry.getComponent().getClassName());
		assertEquals(t.getId(), retry.getStringExtra(DownloadService.TRACK_ID));
		ServiceRunner.runStarted();
		// A new Notification object for the same id with actions proves the retry ran and failed
		// again.
		Start.waitFor(() -> note(t.getId()) != n && note(t.getId()).actions != null);
		assertNotSame(n, note(t.getId()));
		assertEquals(app().getString(R.string.notification_fail_to_load_file), title(note(t.getId())));
	}

	@Test
	public void retryAfterAFailedDownloadFinishesIt() throws Exception {
		Activity main = Start.launch();
		final ListView songs = grid(main, TopSongs.class, 3);
		String music = Settings.instance.getMusicFolder(app());
		// A plain file used as the music folder, so the download cannot write under it.
		File notADir = new File(app().getCacheDir(), "file");
		Files.write(notADir.toPath(), "x".getBytes());
		Settings.instance.setMusicFolder(notADir.getPath());
		final Track t = download(songs, 0, false);
		assertEquals(R.drawable.ic_download, icon(row(songs, 0).findViewById(R.id.download)));
		// The folder is restored before Retry, so the second run can succeed.
		Settings.instance.setMusicFolder(music);
		note(t.getId()).actions[0].actionIntent.send();
		ServiceRunner.runStarted();
		Start.waitFor(() -> finished(note(t.getId())) && icon(row(songs, 0).findViewById(R.id.download)) == R.drawable.ic_check);
		assertTrue(expected(t).isFile());
		// Exactly one row after the retry, not one per attempt.
		assertEquals(1, rows(t.getId()));
		assertEquals(R.drawable.ic_check, icon(row(songs, 0).findViewById(R.id.download)));
	}

	@Test
	public void existingFileIsKeptAndTheDownloadFails() throws Exception {
		Activity main = Start.launch();
		ListView songs = grid(main, TopSongs.class, 3);
		Track t = (Track) songs.getAdapter().getItem(2);
		File f = expected(t);
		// A file with other content already sits at the target path; the download must fail and
		// leave it byte for byte.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "mine".getBytes());
		download(songs, 2, false);
		assertEquals("mine", new String(Files.readAllBytes(f.toPath())));
		assertEquals(0, rows(t.getId()));
		assertEquals(R.drawable.ic_download, icon(row(songs, 2).findViewById(R.id.download)));
	}

	@Test
	public void downloadedTabPlaysAndDeletes() throws Exception {
		Activity main = Start.launch();
		Track t = download(grid(main, TopSongs.class, 3), 0, true);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// Tab 2 shows the Downloaded fragment, whose list must hold the one finished song.
		final ListView list = grid(main, Downloaded.class, 1);
		assertEquals(1, list.getCount());
		assertEquals(t.getName(), ((TextView) row(list, 0).findViewById(R.id.desc)).getText().toString());
		list.performItemClick(row(list, 0), 0, 0);
		Track playing = App.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		// Clicking plays the local file by its absolute path, not the remote URL.
		assertEquals(expected(t).getAbsolutePath(), playing.getPath());
		assertTrue(playing.isLocal());
		deleteRow(list, 0, t.getName());
		// The row goes once the delete service has removed the file, the table row and the
		// registry entry.
		Start.waitFor(() -> list.getCount() == 0);
		assertEquals(0, list.getCount());
		assertEquals(0, rows(t.getId()));
		assertFalse(expected(t).exists());
		assertFalse(DownloadManager.getInstance().isFound(t));
	}

	// the Uri that the provider gives a new row is a download Uri that finds the row
	@Test
	public void newRowUriFindsTheRow() {
		ContentValues v = new ContentValues();
		// Only track_id is set; querying the Uri insert returns must find that same row.
		v.put("track_id", 77);
		Cursor c = app().getContentResolver().query(app().getContentResolver().insert(AppProvider.DOWNLOAD_URI, v), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(77, c.getInt(c.getColumnIndex("track_id")));
		c.close();
	}

	@Test
	public void deleteOfARowNoLongerInTheDatabaseKeepsTheFile() throws Exception {
		Activity main = Start.launch();
		Track t = download(grid(main, TopSongs.class, 3), 0, true);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		ListView list = grid(main, Downloaded.class, 1);
		// Opens the delete dialog for the row before the row is removed from under it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		// the row goes away (another delete) while the dialog is open
		app().getContentResolver().delete(AppProvider.DOWNLOAD_URI, "track_id = ?", new String[] { t.getId() });
		confirm();
		// The delete service finds no row, so the file and the registry entry stay.
		assertTrue(expected(t).exists());
		assertTrue(DownloadManager.getInstance().isFound(t));
	}

	@Test
	public void deviceMusicTabPlaysAndRemoves() throws Exception {
		// Set before launch so the Downloaded tab shows device music through DownloadedMedia.
		Settings.instance.setPhoneMusicInDownloaded(true);
		Activity main = Start.launch();
		// Two songs added to the MediaStore after launch; the list must pick both up.
		MediaStoreStandIn.addSong("/sdcard/Music/a.mp3", "Harbour Lights", "Dev Artist", "Dev Album");
		MediaStoreStandIn.addSong("/sdcard/Music/b.mp3", "Second Wind", "Dev Artist", "Dev Album");
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		final ListView list = grid(main, DownloadedMedia.class, 2);
		assertEquals(2, list.getCount());
		String first = ((TextView) row(list, 0).findViewById(R.id.desc)).getText().toString();
		// Clicks row 1 so the played track is not simply the first row; its name must match that
		// row's text.
		list.performItemClick(row(list, 1), 1, 0);
		Track playing = App.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		assertTrue(playing.getPath().startsWith("/sdcard/Music/"));
		assertEquals(((TextView) row(list, 1).findViewById(R.id.desc)).getText().toString(), playing.getName());
		deleteRow(list, 0, first);
		Start.waitFor(() -> list.getCount() == 1);
		assertEquals(1, list.getCount());
		// The deleted song's title no longer matches any MediaStore row.
		Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title = ?", new String[] { first }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	/** OK in the latest dialog (its click goes through the main looper); runs the service it starts. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click posted to the main looper, which starts the delete service.
		shadowOf(Looper.getMainLooper()).idle();
		// Peeked so runStarted can still run it; it must be DownloadDeleteService.
		Intent started = shadowOf(app()).peekNextStartedService();
		assertEquals(DownloadDeleteService.class.getName(), started.getComponent().getClassName());
		ServiceRunner.runStarted();
	}

	/** Long press, check the question, confirm, run DownloadDeleteService. */
	static void deleteRow(ListView list, int pos, String name) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog text is the msg_delete_track string, a space, then the row's name.
		assertEquals(app().getString(R.string.msg_delete_track) + " " + name, shadowOf(d).getMessage().toString());
		confirm();
	}
}
