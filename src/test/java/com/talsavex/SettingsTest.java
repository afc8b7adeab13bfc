/*
 * Tests of the settings screen, the side menu, the rate dialog, the inactivity reminder, the
 * update check and the ad banner, each run against a freshly launched main screen. launch() starts
 * the app and waits until the song grid has rows. next() pops the latest recorded activity start,
 * and the preferences the app keeps ("voter", "voted", "theme_color") are read and preset through
 * the default shared preferences. Theme colours are checked by drawing real views into bitmaps,
 * which needs the native graphics mode, and searching for one exact pixel value.
 */
package com.talsavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;


import com.talsavex.activity.AboutAppActivity;
import com.talsavex.activity.CreatePlaylistActivity;
import com.talsavex.activity.FBLikeActivity;
import com.talsavex.activity.MainActivity;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.activity.SplashscreenActivity;
import com.talsavex.autoupdate.AutoUpdateService;
import com.talsavex.host.ServiceRunner;
import com.talsavex.host.Start;
import com.talsavex.host.StandInServer;
import com.talsavex.host.MediaStoreStandIn;
import com.talsavex.settings.Settings;
import com.talsavex.settings.SettingsActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, side menu, rate dialog, reminder, update check, ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Opaque ARGB green that the green theme must paint somewhere in each checked view.
	 */
	private static final int GREEN = 0xFF4CAF50;
	/**
	 * Store link that the rate entry, the rate dialog and the update notification must all open.
	 */
	private static final String MARKET = "market://details?id=com.talsavex";

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so files made here
	 * never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void greenThemeRestartsIntoGreenBarsCirclesAndSeekBars() throws Exception {
		SettingsActivity set = openSettings(launch());
		// Choosing a theme finishes settings and restarts the app through the splash screen with
		// CLEAR_TOP.
		set.findViewById(R.id.themeGreen).performClick();
		assertTrue(set.isFinishing());
		Intent restart = next();
		assertEquals(SplashscreenActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		MainActivity main = launch();
		// The action bar container is a framework view, so its id is looked up by name in the
		// android package.
		assertTrue(shows(main.getWindow().getDecorView().findViewById(
				main.getResources().getIdentifier("action_bar_container", "id", "android")), GREEN));
		ListView grid = (ListView) main.findViewById(R.id.grid);
		// Builds a new view for row 0 from the adapter, since the click needs only some view for
		// the row.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next()).setup().get();
		assertTrue(shows(player.findViewById(R.id.play_pause), GREEN));
		assertTrue(shows(player.findViewById(R.id.seekBar), GREEN));
		AboutAppActivity lyrics = Robolectric.buildActivity(AboutAppActivity.class,
				new Intent(ctx, AboutAppActivity.class).putExtra(AboutAppActivity.EXTRA_TEXT, "la")).setup().get();
		assertTrue(shows(lyrics.findViewById(R.id.closeSec), GREEN));
		CreatePlaylistActivity create = Robolectric.buildActivity(CreatePlaylistActivity.class).setup().get();
		assertTrue(shows(create.findViewById(R.id.createButton), GREEN));
	}

	@Test
	public void deviceMusicOnListsTheDeviceSongsInTheDownloadedTabAfterRestart() throws Exception {
		MainActivity main = launch();
		openSettings(main).findViewById(R.id.phoneMusic).performClick();
		// The setting takes effect after a restart, so main is destroyed and launched again.
		new Instrumentation().callActivityOnDestroy(main);
		MainActivity again = launch();
		// The song is added only on the device side, so it can appear only if the Downloaded tab
		// reads device music.
		MediaStoreStandIn.addSong(tmp.newFile("d.mp3").getPath(), "Device Only Song", "Nobody", "Home");
		pick(again, R.id.menuDownloadedSec);
		Predicate<View> song = v -> v instanceof TextView
				&& "Device Only Song".equals(((TextView) v).getText().toString());
		Start.waitFor(() -> find(again.getWindow().getDecorView(), song) != null);
		assertNotNull(find(again.getWindow().getDecorView(), song));
	}

	@Test
	public void newDownloadFolderReceivesTheNextDownload() throws Exception {
		MainActivity main = launch();
		SettingsActivity set = openSettings(main);
		File dir = tmp.newFolder("NewMusic");
		EditText folder = (EditText) set.findViewById(R.id.musicFolder);
		String def = folder.getText().toString();
		folder.setText(dir.getPath());
		set.findViewById(R.id.saveFolder).performClick();
		ListView grid = (ListView) main.findViewById(R.id.grid);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.download).performClick();
		ServiceRunner.runStarted();
		// Waits until a file with content exists, so a file that is created but not yet written
		// does not pass.
		Start.waitFor(() -> dir.list().length > 0 && dir.listFiles()[0].length() > 0);
		assertEquals(1, dir.list().length);
		// a blank folder goes back to the default one
		folder.setText("  ");
		set.findViewById(R.id.saveFolder).performClick();
		assertEquals(def, folder.getText().toString());
		assertEquals(def, Settings.instance.getMusicFolder(ctx));
	}

	@Test
	public void sideMenuOpensAndEachEntryDoesItsJob() throws Exception {
		MainActivity main = launch();
		idle();
		// The menu key opens the side menu and onKeyDown reports it as handled; the menu action
		// item below closes it again.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(main.findViewById(R.id.menuSongsSec).isShown());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_menuMain));
		assertFalse(main.findViewById(R.id.menuSongsSec).isShown());

		int[] tabs = { R.id.menuArtistSec, R.id.menuDownloadedSec, R.id.menuFavoriteSec, R.id.menuSongsSec };
		// Page index expected for each entry in turn. The last entry, songs, returns to page 0, so
		// the loop also checks a move back.
		int[] pages = { 1, 2, 3, 0 };
		for (int i = 0; i < tabs.length; i++) {
			pick(main, tabs[i]);
			assertEquals(pages[i], main.getSupportActionBar().getSelectedTab().getPosition());
			assertEquals(pages[i], ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		}
		// a collapsed search item keeps its box out of the action bar
		assertNull(find(main.getWindow().getDecorView(), v -> v instanceof SearchView));
		pick(main, R.id.menuSearchSec);
		// The search entry must expand the search box and close the side menu.
		assertFalse(((SearchView) find(main.getWindow().getDecorView(), v -> v instanceof SearchView)).isIconified());
		assertFalse(main.findViewById(R.id.menuSongsSec).isShown());

		pick(main, R.id.menuSettingsSec);
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		pick(main, R.id.menuFacebookSec);
		// The Facebook entry opens a screen whose web view loads Settings.FB_LIKE_URL.
		FBLikeActivity fb = Robolectric.buildActivity(FBLikeActivity.class, next()).setup().get();
		assertEquals(Settings.FB_LIKE_URL, shadowOf((WebView) fb.findViewById(R.id.fbWebView)).getLastLoadedUrl());
		pick(main, R.id.menuRateSec);
		Intent rate = next();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(MARKET, rate.getDataString());
		pick(main, R.id.menuShareAppSec);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text must carry the store link's details part.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.talsavex"));
	}

	@Test
	public void thirdLaunchOffersRatingCancelAsksAgainVoteOpensMarketAndStops() throws Exception {
		launch();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No dialog after two launches; the third launch is the first to ask for a rating.
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Cancel closes the dialog, starts nothing and keeps the stored launch count at 3, so a
		// later launch asks again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(next());
		assertEquals(3, prefs().getInt("voter", 0));

		launch();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Voting opens the store and stores voted=true, after which no launch shows the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MARKET, next().getDataString());
		assertTrue(prefs().getBoolean("voted", false));
		// Clears the remembered dialog so that a null below means no new dialog was shown.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelOnTheFifthLaunchStopsTheRateDialog() throws Exception {
		// A stored count of 4 makes the next launch the fifth; cancelling there must also store
		// voted=true.
		prefs().edit().putInt("voter", 4).commit();
		launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("voted", false));
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void closingMainSchedulesReminderFiringShowsItAndBootSchedulesAgain() throws Exception {
		MainActivity main = launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Read before destroy so the trigger time can be checked against now plus the reminder
		// delay, within one minute.
		long now = System.currentTimeMillis();
		new Instrumentation().callActivityOnDestroy(main);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long days = Duration.ofDays(Settings.NOTIFICATION_TIME_IN_DAYS).toMillis();
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - days) < 60000);

		// Fires the alarm's pending intent by hand; the receiver must post the reminder and leave
		// no alarm behind.
		alarm.operation.send();
		idle();
		Notification n = shadowOf(notifications()).getNotification(1765354);
		assertNotNull(n);
		assertEquals(ctx.getString(R.string.notification_you_not_use_app_over),
				shadowOf(n).getContentTitle().toString());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// A boot broadcast must schedule the reminder again.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// restartNotify with false must leave exactly one alarm, and with true none.
		Settings.restartNotify(ctx, false);
		assertEquals(1, alarms.getScheduledAlarms().size());
		Settings.restartNotify(ctx, true);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void newerVersionOnTheServerGivesTheUpdateNotificationSameVersionNone() throws Exception {
		StandInServer server = Start.host();
		try {
			// The server reports code 1 first, then 2; the asserts require no notification for 1
			// and one for 2.
			server.setUpdateVersionCode(1);
			launch();
			assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
			server.setUpdateVersionCode(2);
			launch();
			List<Notification> all = shadowOf(notifications()).getAllNotifications();
			assertEquals(1, all.size());
			Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(MARKET, open.getDataString());
		} finally {
			// Sets code 1 back even on failure, so later tests that use the same server get no
			// update notification.
			server.setUpdateVersionCode(1);
		}
	}

	@Test
	public void unreachableUpdateServerGivesNoNotification() throws Exception {
		Start.host();
		// Saves the proxy port, binds a socket to a free port and closes it, and points the proxy
		// there, so the update request finds no listener and fails to connect.
		String port = System.getProperty("http.proxyPort");
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			ctx.startService(new Intent(ctx, AutoUpdateService.class));
			ServiceRunner.runStarted();
			assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		} finally {
			// Restores the proxy port for the tests that run after this one.
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void adsAndAnalyticsRunAndShowNothing() throws Exception {
		MainActivity main = launch();
		ViewGroup banner = (ViewGroup) main.findViewById(R.id.banner);
		// The banner gets one child view, yet stays hidden, as checked next.
		assertEquals(1, banner.getChildCount());
		// an unfilled banner leaves its place hidden
		assertEquals(View.GONE, banner.getVisibility());
		// Waits past a minute of simulated time; the ad and analytics code must start no activity
		// and show no dialog or notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNull(next());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void unknownThemeNameFallsBackToPink() throws Exception {
		// An unknown theme name must give the pink bar colour and a checked pink option in
		// settings.
		prefs().edit().putString("theme_color", "orange").commit();
		MainActivity main = launch();
		assertTrue(shows(main.getWindow().getDecorView().findViewById(
				main.getResources().getIdentifier("action_bar_container", "id", "android")), 0xFFE91E63));
		assertTrue(((android.widget.RadioButton) openSettings(main).findViewById(R.id.themePink)).isChecked());
	}

	private static MainActivity launch() throws Exception {
		final MainActivity main = (MainActivity) Start.launch();
		Start.waitFor(() -> {
			ListView grid = (ListView) main.findViewById(R.id.grid);
			return grid != null && grid.getCount() > 0;
		});
		return main;
	}

	private static SettingsActivity openSettings(MainActivity main) {
		// Settings opens from the options menu item; the screen is built from the recorded start.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settingsMain));
		return Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
	}

	/** Opens the side menu when closed and taps the entry. */
	private static void pick(MainActivity main, int entry) {
		// Opens the side menu only when the entry is missing or hidden, because the menu key also
		// closes an open menu.
		if (main.findViewById(entry) == null || !main.findViewById(entry).isShown())
			main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.findViewById(entry).performClick();
		idle();
	}

	/** Runs what is due on the main looper, including the next frame (the action bar's menu). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private NotificationManager notifications() {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Draws the view and tells whether any pixel has this colour. */
	private static boolean shows(View v, int colour) {
		// Bitmap of the view's laid-out size; the pixel test is exact, so blended edge shades do
		// not count.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == colour)
					return true;
		return false;
	}

	/** The first shown view in the tree the test accepts. */
	private static View find(View v, Predicate<View> test) {
		// Depth-first search that also enters hidden groups, yet their children never match
		// because isShown checks every ancestor.
		if (v.isShown() && test.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}
}
