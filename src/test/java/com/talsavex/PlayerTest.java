/*
 * Robolectric tests that drive the app's song list, mini player bar and player screen, and check
 * the results against the player engine held by App.getInstance(). Each test first calls start(),
 * which fills the main and grid fields that row(), tapRow() and openPlayer() then read. Simulated
 * time moves only through idle(), so playback progress, button holds and song ends all come from
 * idle calls of set lengths. Robolectric records started activities without launching them:
 * started() takes the recorded intent, and open() builds the activity from it so its extras
 * arrive. restartApp() attaches a new App to the same base context to act as a new process over
 * the same stored state.
 */
package com.talsavex;

import static org.junit.Assert.*;
import static com.talsavex.media.player.Playlist.PlaylistPlaybackMode.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.talsavex.activity.*;
import com.talsavex.download.DownloadState;
import com.talsavex.host.*;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.media.player.Playlist;
import com.talsavex.media.player.Playlist.PlaylistPlaybackMode;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Main activity from the latest start(); each start() replaces it, so helpers always act on
	 * the newest launch.
	 */
	private Activity main;
	/**
	 * Assigned inside start()'s wait condition, so it stays null until the main layout has a grid.
	 */
	private AbsListView grid;

	@Test
	public void tapOnThirdRowPlaysItAndBarWalksTheRotatedList() throws Exception {
		start();
		// The queue built from this tap begins at row 2 and runs 2, 3, 4, …, then 0 and 1.
		tapRow(2);
		assertTrue(engine().isPlaying());
		assertEquals(View.VISIBLE, main.findViewById(R.id.playerBar).getVisibility());
		assertBar(row(2));
		assertEquals(R.drawable.ic_player_pause, icon(main, R.id.play_pauseBar));
		click(main, R.id.nextBar);
		assertBar(row(3));
		// the list starts at the tapped row: rows 0 and 1 come last
		click(main, R.id.previousBar);
		// From row 3 the first press goes back to row 2, the queue's head, and the second steps
		// before the head to the queue's last entry, row 1.
		click(main, R.id.previousBar);
		assertBar(row(1));
		// The first pass pauses, so playing is false, and the second resumes; the bar icon must
		// match the engine state after each click.
		for (boolean playing : new boolean[] { false, true }) {
			click(main, R.id.play_pauseBar);
			assertEquals(playing, engine().isPlaying());
			assertEquals(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play, icon(main, R.id.play_pauseBar));
		}
	}

	@Test
	public void playerScreenShowsTheSongSeeksSkipsAndReportsStreamErrors() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		Track t = row(2);
		assertEquals(t.getName(), song(p));
		assertEquals(t.getArtistName(), text(p, R.id.artistName));
		assertEquals(Helper.secondsToString(t.getDuration()), text(p, R.id.secondTime));
		// Three simulated seconds of playback; the check below allows one second either way
		// because it reads the m:ss label.
		idle(3000);
		assertEquals(3, elapsed(p), 1);
		// the seek bar moves playback
		SeekBar seek = p.findViewById(R.id.seekBar);
		seek.setProgress(20);
		// Sends a cancel touch after the progress change. The expected 21 is the progress of 20
		// plus the one second idled, so the bar's progress counts seconds here.
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		idle(1000);
		assertEquals(21, elapsed(p), 1);
		click(p, R.id.play_pause);
		// While paused, two idle seconds must leave the elapsed label at 21.
		idle(2000);
		assertEquals(R.drawable.play, icon(p, R.id.play_pause));
		assertEquals(21, elapsed(p), 1);
		click(p, R.id.play_pause);
		assertEquals(R.drawable.pause, icon(p, R.id.play_pause));
		// a swipe of the cover skips
		((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(2);
		idle(0);
		assertEquals(row(4).getName(), song(p));
		((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(0);
		idle(0);
		// a tap on next/prev skips, holding seeks within the song
		touch(p.findViewById(R.id.next), 50);
		assertEquals(row(3).getName(), song(p));
		touch(p.findViewById(R.id.previous), 50);
		assertEquals(t.getName(), song(p));
		touch(p.findViewById(R.id.next), 1600);
		assertEquals(t.getName(), song(p));
		idle(1000);
		// The hold has moved playback forward within the song, so after one more second the label
		// is at least 15.
		assertTrue(elapsed(p) >= 15);
		// a stream that cannot be opened
		ShadowMediaPlayer.addException(DataSource.toDataSource(row(3).getAudio()), new IOException("stream down"));
		touch(p.findViewById(R.id.next), 50);
		assertEquals(p.getString(R.string.msg_stream_error), ShadowToast.getTextOfLatestToast());
		assertFalse(engine().isPlaying());
		assertEquals(R.drawable.play, icon(p, R.id.play_pause));
	}

	@Test
	public void shareOffersTheDownloadedFile() throws Exception {
		start();
		Track t = row(2);
		// The grid's children hold only the visible rows, so the row index is offset by the first
		// visible position.
		grid.getChildAt(2 - grid.getFirstVisiblePosition()).findViewById(R.id.download).performClick();
		ServiceRunner.runStarted();
		// The download finishes off the main thread, so the test polls the track state instead of
		// idling a fixed time.
		Start.waitFor(() -> t.getState() == DownloadState.FINISHED);
		assertEquals(DownloadState.FINISHED, t.getState());
		tapRow(2);
		PlayerActivity p = openPlayer();
		click(p, R.id.share);
		// The share button starts a chooser, and the real send intent sits inside its
		// EXTRA_INTENT.
		Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.length() > 0);
		// Compares canonical paths so that relative parts or links in either path cannot cause a
		// false mismatch.
		assertEquals(new File(t.getPath()).getCanonicalPath(), shared.getCanonicalPath());
	}

	// the player's download button follows the song shown: hidden without an address, back for the
	// next song, and a tap on a downloaded song starts nothing
	@Test
	public void downloadButtonFollowsTheShownSong() throws Exception {
		start();
		Track done = row(3);
		DownloadTest.row((ListView) grid, 3).findViewById(R.id.download).performClick();
		ServiceRunner.runStarted();
		Start.waitFor(() -> done.getState() == DownloadState.FINISHED);
		// Clearing row 1's download address is what should hide the download button when row 1 is
		// shown.
		row(1).setAudioDownload(null);
		tapRow(1);
		PlayerActivity p = openPlayer();
		View button = p.findViewById(R.id.downloadButton);
		assertEquals(View.GONE, button.getVisibility());
		// Skips to row 2, which has an address, so the button is back.
		touch(p.findViewById(R.id.next), 50);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Second skip lands on row 3, which was downloaded above; a click on it must start no
		// service.
		touch(p.findViewById(R.id.next), 50);
		assertEquals(done.getName(), song(p));
		button.performClick();
		assertNull(shadowOf(app()).peekNextStartedService());
	}

	@Test
	public void lyricsActionShowsTheTextOrSaysNoneIsAvailable() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		click(p, R.id.albums);
		// Waits until the lyrics screen's start is recorded, since open() needs that intent.
		Start.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		AboutAppActivity about = open(AboutAppActivity.class);
		assertEquals(catalogueText(row(2).getName()), text(about, R.id.descApp));
		assertEquals(row(2).getName(), text(about, R.id.title));
		// the fourth song has no lyrics
		touch(p.findViewById(R.id.next), 50);
		// Checks that the precondition for the no-lyrics branch holds: the catalogue has no text
		// for row 3.
		assertNull(catalogueText(row(3).getName()));
		click(p, R.id.albums);
		assertEquals(p.getString(R.string.msg_lyrics_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void artistActionOpensTheCurrentSongsArtist() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		click(p, R.id.artists);
		// The artist screen receives the song's artist in the "artist_name" extra; the test then
		// builds that screen from the same intent.
		Intent i = started(ArtistActivity.class.getName());
		assertEquals(row(2).getArtistName(), i.getStringExtra("artist_name"));
		Activity artist = Robolectric.buildActivity(ArtistActivity.class, i).setup().get();
		// The artist's songs load asynchronously; the set must then hold one name only.
		Start.waitFor(() -> !artists(artist).isEmpty());
		assertEquals(Collections.singleton(row(2).getArtistName()), artists(artist));
	}

	@Test
	public void equalizerSlidersSetTheRunningBandsAndAreKeptOverARestart() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		click(p, R.id.equalizer);
		CustomEqualizerActivity eq = open(CustomEqualizerActivity.class);
		Equalizer running = App.getInstance().getMyEqualizer();
		short bands = running.getNumberOfBands();
		// Lower bound of the band level range. Slider progress is an offset from it, so band 1 at
		// progress 500 should run at min + 500.
		short min = running.getBandLevelRange()[0];
		assertTrue(bands > 0);
		for (short b = 0; b < bands; b++) {
			bar(eq, b).setProgress(400 * b + 100);
			assertEquals(min + 400 * b + 100, running.getBandLevel(b));
		}
		// New App instance; the levels must come back from storage into a new Equalizer object.
		restartApp();
		Equalizer again = App.getInstance().getMyEqualizer();
		assertNotSame(running, again);
		eq = Robolectric.buildActivity(CustomEqualizerActivity.class).setup().get();
		for (short b = 0; b < bands; b++) {
			assertEquals(min + 400 * b + 100, again.getBandLevel(b));
			assertEquals(400 * b + 100, bar(eq, b).getProgress());
			// each slider draws its own level
			LayerDrawable d = (LayerDrawable) bar(eq, b).getProgressDrawable();
			// A level drawable spans 0 to 10000, so progress 500 on a bar with max 3000 would give
			// (int)(10000 × 500 / 3000) = 1666.
			assertEquals((int) (10000f * (400 * b + 100) / bar(eq, b).getMax()), d.findDrawableByLayerId(android.R.id.progress).getLevel());
		}
	}

	@Test
	public void restartShowsTheLastQueueWithoutPlaying() throws Exception {
		start();
		tapRow(2);
		click(main, R.id.nextBar);
		Track current = row(3);
		int size = engine().getPlaylist().size();
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Runs main through pause, stop and destroy in that order, as a real close does, before
		// the new App is created.
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		in.callActivityOnDestroy(main);
		restartApp();
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.playerBar).getVisibility());
		assertBar(current);
		assertEquals(R.drawable.ic_player_play, icon(main, R.id.play_pauseBar));
		assertFalse(engine().isPlaying());
		assertEquals(size, engine().getPlaylist().size());
		// The queue began at row 2 and one next press moved it on, so row 3 is index 1 and must
		// still be selected.
		assertEquals(1, engine().getPlaylist().getSelectedIndex());
		click(main, R.id.play_pauseBar);
		assertTrue(engine().isPlaying());
		assertEquals(current.getName(), engine().getPlaylist().getSelectedTrack().getName());
	}

	@Test
	public void shuffleAndRepeatCycleTheirModesAndIcons() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		Set<Track> before = new HashSet<Track>(engine().getPlaylist().getPlaylistCopy());
		int sh = R.id.shuffle, rp = R.id.repeat;
		// Each step is the button to click and the mode expected afterwards. Shuffle toggles the
		// SHUFFLE half and repeat toggles the REPEAT half, so from NORMAL the eight steps cross
		// every edge of the four-mode square and end at NORMAL.
		Object[][] steps = { { sh, SHUFFLE }, { rp, SHUFFLE_AND_REPEAT },
				{ sh, REPEAT }, { rp, NORMAL }, { rp, REPEAT },
				{ sh, SHUFFLE_AND_REPEAT }, { rp, SHUFFLE }, { sh, NORMAL } };
		for (Object[] step : steps) {
			click(p, (Integer) step[0]);
			PlaylistPlaybackMode mode = (PlaylistPlaybackMode) step[1];
			// Reads the two flags from the enum name: SHUFFLE_AND_REPEAT gives both, REPEAT only
			// repeat, NORMAL neither.
			boolean shuffle = mode.name().startsWith("SHUFFLE"), repeat = mode.name().endsWith("REPEAT");
			assertEquals(mode, engine().getPlaybackMode());
			assertEquals(repeat, engine().getPlaylist().isRepeat());
			assertEquals(shuffle ? R.drawable.shuffle_active : R.drawable.shuffle_inactive, icon(p, sh));
			assertEquals(repeat ? R.drawable.repeat_active : R.drawable.repeat_inactive, icon(p, rp));
		}
		// shuffling keeps the songs; the screen then plays the new first one
		Playlist pl = engine().getPlaylist();
		assertEquals(before, new HashSet<Track>(pl.getPlaylistCopy()));
		assertEquals(0, pl.getSelectedIndex());
		assertEquals(pl.getSelectedTrack().getName(), song(p));
		assertTrue(engine().isPlaying());
		// the queue's own shuffle keeps the current song selected
		pl.select(pl.size() / 2);
		Track current = pl.getSelectedTrack();
		pl.shuffle();
		assertSame(current, pl.getSelectedTrack());
		// a screen opened again shows the mode's icons
		engine().setPlaybackMode(SHUFFLE_AND_REPEAT);
		p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		assertEquals(R.drawable.shuffle_active, icon(p, sh));
		assertEquals(R.drawable.repeat_active, icon(p, rp));
	}

	@Test
	public void songEndMovesOnAndTheListEndsAsTheModeSays() throws Exception {
		start();
		tapRow(2);
		PlayerActivity p = openPlayer();
		// each song lasts as long as its file says (the catalogue's duration)
		idle(row(2).getDuration() * 1000L + 1000);
		assertEquals(1, engine().getPlaylist().getSelectedIndex());
		assertEquals(row(3).getName(), song(p));
		int last = engine().getPlaylist().size() - 1;
		// For each mode, plays the last entry to its end. The repeat modes must wrap to index 0
		// and keep playing; the other modes stay on the last entry and stop, with the play icon
		// shown.
		for (PlaylistPlaybackMode mode : PlaylistPlaybackMode.values()) {
			engine().setPlaybackMode(mode);
			engine().skipTo(last);
			engine().play();
			idle(engine().getPlaylist().getSelectedTrack().getDuration() * 1000L + 1000);
			boolean wraps = mode == REPEAT || mode == SHUFFLE_AND_REPEAT;
			assertEquals(mode.name(), wraps ? 0 : last, engine().getPlaylist().getSelectedIndex());
			assertEquals(mode.name(), wraps, engine().isPlaying());
			assertEquals(mode.name(), wraps ? R.drawable.pause : R.drawable.play, icon(p, R.id.play_pause));
			assertEquals(engine().getPlaylist().getSelectedTrack().getName(), song(p));
		}
	}

	// helpers

	/** The app from its start, with the Top songs rows loaded. */
	private void start() throws Exception {
		main = Start.launch();
		// More than four rows so that row(4), used in the tests, exists.
		Start.waitFor(() -> (grid = main.findViewById(R.id.grid)) != null && grid.getCount() > 4);
	}

	private Track row(int i) {
		return (Track) grid.getItemAtPosition(i);
	}

	private void tapRow(int i) {
		// Works only for a visible row, since getChildAt is given the index among visible
		// children.
		grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
		// Idling zero time runs the tasks that the click posted to the main looper.
		idle(0);
	}

	private PlayerActivity openPlayer() {
		click(main, R.id.playerBar);
		return open(PlayerActivity.class);
	}

	private static <T extends Activity> T open(Class<T> c) {
		// Builds the activity from its recorded intent so that it gets the same extras as in a
		// real launch.
		T a = Robolectric.buildActivity(c, started(c.getName())).setup().get();
		idle(0);
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
	}

	/** The next started activity whose class or action is this one. */
	private static Intent started(String name) {
		Intent i;
		// Each call consumes recorded starts. Those that do not match are dropped, so a later
		// lookup cannot find them.
		while ((i = shadowOf(app()).getNextStartedActivity()) != null)
			if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError("not started: " + name);
	}

	/** A new process: a new App on the same storage. */
	private static void restartApp() {
		App fresh = new App();
		// attachBaseContext is protected, so reflection calls it. The new App then shares the old
		// one's base context and therefore its files and preferences.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app().getBaseContext()));
		fresh.onCreate();
	}

	private void assertBar(Track t) {
		assertEquals(t.getName(), text(main, R.id.titleSong));
		assertEquals(t.getArtistName(), text(main, R.id.titleArtist));
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static PlayerEngine engine() {
		return App.getInstance().getPlayerEngineInterface();
	}

	/**
	 * The up event carries holdMs as its event time, and the looper idles that long between the
	 * events, so 50 reads as a tap and 1600 as a hold.
	 */
	private static void touch(View v, long holdMs) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(holdMs);
		v.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
	}

	private static void idle(long ms) {
		// Runs every main-looper task due within the given span; 0 runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a, int id) {
		// Compares resource ids, not pixels: the shadow records which drawable resource the image
		// was created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String song(Activity p) {
		return text(p, R.id.songName);
	}

	private static int elapsed(Activity p) {
		String time = text(p, R.id.firstTime);
		int colon = time.indexOf(':');
		// Parses an "m:ss" label into seconds, so "1:05" gives 65.
		return Integer.parseInt(time.substring(0, colon)) * 60 + Integer.parseInt(time.substring(colon + 1));
	}

	private static SeekBar bar(Activity eq, int band) {
		// the rows follow the layout's hidden close view
		return ((LinearLayout) eq.findViewById(R.id.containerRows)).getChildAt(band + 1).findViewById(R.id.seekBar);
	}

	/** The artists of the songs a screen lists. */
	private static Set<String> artists(Activity a) {
		AbsListView list = a.findViewById(R.id.grid);
		Set<String> names = new HashSet<String>();
		// A screen with no grid gives an empty set, and rows that are not tracks are skipped.
		for (int k = 0; list != null && k < list.getCount(); k++)
			if (list.getItemAtPosition(k) instanceof Track)
				names.add(((Track) list.getItemAtPosition(k)).getArtistName());
		return names;
	}

	/** The lyrics the catalogue gives this song, null for none. */
	private static String catalogueText(String title) throws Exception {
		// Reads the catalogue.json resource from the test classpath.
		JSONArray songs = new JSONObject(new String(PlayerTest.class.getResourceAsStream("/catalogue.json").readAllBytes(), "UTF-8")).getJSONArray("songs");
		for (int i = 0; i < songs.length(); i++)
			if (songs.getJSONObject(i).getString("title").equals(title))
				return songs.getJSONObject(i).optString("text", null);
		throw new AssertionError("not in the catalogue: " + title);
	}
}
