/*
 * Robolectric tests run the app from its launcher activity through the tab pager, Top songs
 * paging, the Top artists grid and artist screen, action-bar search with its suggestions, and VK
 * sign-in, polling with Start.waitFor until background work reaches the views. Expected titles and
 * row order come from the "songs" array of /catalogue.json, read by index. After each test, settle
 * waits for RemoteImageView fetches to drain so their results land in the same test.
 * apiErrorAndUnreachableServer points the vk.api.url system property at a closed port and calls
 * Start.host() in a finally block.
 */
package com.talsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavex.activity.ArtistActivity;
import com.talsavex.activity.MainActivity;
import com.talsavex.activity.SearchResultActivity;
import com.talsavex.activity.SplashscreenActivity;
import com.talsavex.activity.VkAuthorizedActivity;
import com.talsavex.fragments.TopArtists;
import com.talsavex.host.Start;
import com.talsavex.model.Artist;
import com.talsavex.model.Track;
import com.vk.sdk.VKSdk;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Catalogue, search and VK sign-in, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {

	/**
	 * The exact list the Top artists grid must show, compared with assertEquals, so both the ten
	 * names and their order must match.
	 */
	private static final List<String> ARTISTS = Arrays.asList("Quillon Dray", "Saffron Tideway", "Lumen Kade",
			"DJ Ferrowave", "Nightjar Assembly", "Kestrel Vane", "Ilsa Marrowby", "Otto Brimwell Trio",
			"Tumbleweed Parade", "Pale Orchard Choir");
	/**
	 * Robolectric's application; shadowOf(app) holds the queue of started activities that
	 * nextStarted drains.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * RemoteImageView's LoadImage runs on AsyncTask.THREAD_POOL_EXECUTOR and posts onPostExecute
	 * to the main looper, so both the pool's active count and the looper must be idle; the cast is
	 * needed because getActiveCount belongs to ThreadPoolExecutor.
	 */
	@After
	public void settle() throws Exception {
		// image fetches of this run finish here, not in the next test's looper
		Start.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Row i of any list is checked against entry i of this array, so the app's lists must keep
	 * catalogue order.
	 */
	private static JSONArray catalogue() throws Exception {
		// getResourceAsStream returns null when the resource is missing, which makes readAllBytes
		// throw; try-with-resources closes the stream either way.
		try (java.io.InputStream in = CatalogueTest.class.getResourceAsStream("/catalogue.json")) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("songs");
		}
	}

	/**
	 * Waits for a grid whose adapter has at least one row, then looks it up again because the
	 * lambda cannot return the view; callers cast to ListView when they need header counts.
	 */
	private static AbsListView grid(Activity a) throws Exception {
		Start.waitFor(() -> {
			AbsListView g = a.findViewById(R.id.grid);
			return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0;
		});
		return a.findViewById(R.id.grid);
	}

	/**
	 * Reads the TextView with the given id inside a row or other view; a non-TextView id throws
	 * ClassCastException.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Scrolls to the end and waits until the next page has been delivered (even an empty one). */
	private static void scrollToEnd(AbsListView list) throws Exception {
		// One-element array so the anonymous observer can set the flag; any onChanged counts, even
		// one that adds no rows, so the unreachable-server case can still wait on it while the
		// count stays 20.
		final boolean[] changed = {false};
		DataSetObserver o = new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		};
		list.getAdapter().registerDataSetObserver(o);
		// Jumping to the last position brings the end of the list into view, which is what asks
		// for the next page.
		list.setSelection(list.getCount() - 1);
		Start.waitFor(() -> changed[0]);
		// Unregistered so later adapter changes in the same test don't reach a dead flag.
		list.getAdapter().unregisterDataSetObserver(o);
		assertTrue("page delivered", changed[0]);
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so the assignment inside the
	 * lambda keeps the one it took instead of asking twice.
	 */
	private Intent nextStarted() throws Exception {
		final Intent[] i = {null};
		Start.waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull("an activity was started", i[0]);
		return i[0];
	}

	/**
	 * shown is the toast count read before the action; the wait needs at least one more, and the
	 * assert then requires exactly one more, so a second toast from the same action fails.
	 */
	private static String toastAfter(int shown) throws Exception {
		Start.waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("one toast", shown + 1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	// Splash for a second, then the main screen: four tabs in step with the pager, bar hidden
	@Test
	public void launchShowsSplashThenFourTabsInStepWithPager() throws Exception {
		SplashscreenActivity.IS_FIREST_RUN = true; // a new process
		Start.host();
		// The package manager's launch intent, so the following check proves the manifest names
		// the splash as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashscreenActivity.class, launch).setup().get();
		assertEquals(SplashscreenActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(splash.findViewById(R.id.splashlayout));
		// Idling 900 ms then 200 ms more brackets the switch: no activity may start before 900 ms,
		// and MainActivity must be started by 1100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull("splash still shows", shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Built from the very intent the splash started, so its extras reach the main screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ActionBar bar = main.getActionBar();
		List<String> titles = new ArrayList<>();
		// Titles come from each tab's custom view (tab_title), not from Tab.getText.
		for (int i = 0; i < bar.getTabCount(); i++)
			titles.add(text(bar.getTabAt(i).getCustomView(), R.id.tab_title));
		assertEquals(Arrays.asList("Top songs", "Top artists", "Downloaded", "Playlist"), titles);
		assertEquals(View.GONE, main.findViewById(R.id.playerBar).getVisibility());
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// Each change is posted through the main looper, so idle() runs before the other side is
		// read; this checks tab-to-pager, and setCurrentItem(3) checks pager-to-tab.
		bar.getTabAt(2).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tab -> pager", 2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pager -> tab", 3, bar.getSelectedNavigationIndex());

		// A second MainActivity built with SWITCH_TO_TAB set to 1 must open with both pager and
		// tab on page 1.
		Intent toTab = new Intent(app, MainActivity.class).putExtra(MainActivity.SWITCH_TO_TAB, 1);
		MainActivity second = Robolectric.buildActivity(MainActivity.class, toTab).setup().get();
		assertEquals(1, ((ViewPager) second.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, second.getActionBar().getSelectedNavigationIndex());
	}

	// Numbered rows in catalogue order with genre, artist, download button; the end loads the next page
	@Test
	public void topSongsNumberedInOrderAndPaged() throws Exception {
		Activity main = Start.launch();
		ListView list = (ListView) grid(main);
		JSONArray songs = catalogue();
		// The first page holds 20 songs; scrolling to the end must make it 40.
		assertEquals(20, list.getCount());
		View first = list.getChildAt(0);
		assertEquals("1. Paper Satellites", text(first, R.id.title));
		assertEquals("Pop", text(first, R.id.album));
		assertEquals("Quillon Dray", text(first, R.id.desc));
		assertEquals(View.VISIBLE, first.findViewById(R.id.download).getVisibility());
		assertEquals("2. Neon Estuary", text(list.getChildAt(1), R.id.title));
		// Polls until the first row's image has the artist's colour in its top-left pixel, which
		// happens only after the background fetch has posted its bitmap.
		Start.waitFor(() -> pixel(list.getChildAt(0).findViewById(R.id.remoteImage)) == colour("quillon-dray"));
		assertEquals(colour("quillon-dray"), pixel(list.getChildAt(0).findViewById(R.id.remoteImage)));

		scrollToEnd(list);
		assertEquals(40, list.getCount());
		// Every one of the 40 rows must carry catalogue song i's title, so the second page is
		// appended after the first with nothing dropped or repeated.
		for (int i = 0; i < 40; i++)
			assertEquals(songs.getJSONObject(i).getString("title"), ((Track) list.getItemAtPosition(i)).getName());
		// setSelection only asks for the scroll; the wait lets layout put position 39 on screen,
		// and the row's "40." shows numbering is position plus one.
		list.setSelection(39);
		Start.waitFor(() -> list.getLastVisiblePosition() == 39);
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals("40. Porch Light Dub", text(last, R.id.title));
		assertEquals("Reggae", text(last, R.id.album));
	}

	// Each artist once (catalogue repeats them, with "(feat. ...)" and "(Club Mix)" variants);
	// a tap opens the artist screen with only that artist's songs and its Last.fm image
	@Test
	public void topArtistsOnceAndTapOpensArtistScreen() throws Exception {
		MainActivity main = (MainActivity) Start.launch();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// One-element arrays so the polling lambda can hand back the grid and its fragment.
		final AbsListView[] g = {null};
		final TopArtists[] top = {null};
		// Scans the support fragment manager each poll for a TopArtists fragment that already has
		// a view.
		Start.waitFor(() -> {
			for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof TopArtists && f.getView() != null)
					g[0] = (top[0] = (TopArtists) f).getView().findViewById(R.id.grid);
			return g[0] != null && g[0].getCount() > 0;
		});
		// the short grid asks for the second page (songs 21-40, only repeats) at once
		Start.waitFor(() -> top[0].getCountItems() == 20 && !top[0].getLoaderManager().hasRunningLoaders());
		// The wait also needs no running loader, so the second page's load has ended before the
		// names are read.
		assertEquals(20, top[0].getCountItems());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < g[0].getCount(); i++)
			names.add(((Artist) g[0].getItemAtPosition(i)).getName());
		// Exact equality: ten names, none repeated despite the repeated artists and variant titles
		// in the catalogue.
		assertEquals(ARTISTS, names);

		// getChildAt(index) matches the adapter position only while the grid shows from position
		// 0; position and id are both passed as the index.
		int kestrel = names.indexOf("Kestrel Vane");
		g[0].performItemClick(g[0].getChildAt(kestrel), kestrel, kestrel);
		Intent open = nextStarted();
		assertEquals(ArtistActivity.class.getName(), open.getComponent().getClassName());
		// Builds the artist screen from the intent the tap started, so it gets whatever artist
		// extras the grid put in.
		Activity artist = Robolectric.buildActivity(ArtistActivity.class, open).setup().get();
		ListView songs = (ListView) grid(artist);
		List<String> titles = new ArrayList<>();
		// Starts after the header rows so the header isn't read as a Track; every remaining row
		// must belong to the tapped artist, in the listed order.
		for (int i = songs.getHeaderViewsCount(); i < songs.getCount(); i++) {
			Track t = (Track) songs.getItemAtPosition(i);
			assertEquals("Kestrel Vane", t.getArtistName());
			titles.add(t.getName());
		}
		assertEquals(Arrays.asList("Iron Meridian", "Talons of Rust", "Black Feather Engine", "Anvil Sky"), titles);
		// Looked up from the decor view so the title is found wherever the screen places it.
		assertEquals("Kestrel Vane", text(artist.getWindow().getDecorView(), R.id.title));

		View header = artist.findViewById(R.id.image);
		Start.waitFor(() -> pixel(header) == colour("kestrel-vane"));
		// Compared as hex strings so a mismatch reports readable colours.
		assertEquals(Integer.toHexString(colour("kestrel-vane")), Integer.toHexString(pixel(header)));
	}

	/** The stand-in Last.fm paints each artist's image in one colour made from its name. */
	private static int colour(String slug) {
		// Each channel is 64 plus one byte of the name's hash masked with 0xbf, so it lies in
		// 64..255: a masked byte of 0 gives 64, one of 0xbf gives 255; Color.rgb sets alpha to
		// 255.
		int h = slug.hashCode();
		return Color.rgb(64 + (h & 0xbf), 64 + ((h >> 8) & 0xbf), 64 + ((h >> 16) & 0xbf));
	}

	/**
	 * Returns 0 when the view holds no BitmapDrawable; that value has alpha 0, so it can never
	 * equal an opaque colour() and the waits keep polling.
	 */
	private static int pixel(View image) {
		Drawable d = ((android.widget.ImageView) image).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}

	// Search from the action bar; a second submit waits; nothing found; the query is offered again
	@Test
	public void searchFromActionBar() throws Exception {
		MainActivity main = (MainActivity) Start.launch();
		int toasts = ShadowToast.shownToastCount();
		// Two submits in a row: the second arrives while the first search runs, and exactly one
		// toast, the please-wait message, must follow.
		main.onQueryTextSubmit("kestrel");
		main.onQueryTextSubmit("kestrel");
		assertEquals(app.getString(R.string.msg_please_wait_while_searching), toastAfter(toasts));
		Intent results = nextStarted();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		SearchResultActivity sr = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
		ListView list = (ListView) grid(sr);
		// Four results, all by the searched artist, numbered from 1 like the top list.
		assertEquals(4, list.getCount());
		for (int i = 0; i < 4; i++)
			assertEquals("Kestrel Vane", ((Track) list.getItemAtPosition(i)).getArtistName());
		assertEquals("1. Iron Meridian", text(list.getChildAt(0), R.id.title));

		toasts = ShadowToast.shownToastCount();
		// An unmatched query gives this literal toast and no new screen.
		sr.onQueryTextSubmit("zzzz");
		assertEquals("Nothing found", toastAfter(toasts));
		sr.onQueryTextSubmit("lemon"); // on the results screen the list is swapped in place
		// Polls the same grid id, since the results screen swaps its list in place rather than
		// starting a new activity.
		Start.waitFor(() -> ((AbsListView) sr.findViewById(R.id.grid)).getCount() == 1);
		assertEquals("Lemon Weather", ((Track) grid(sr).getItemAtPosition(0)).getName());

		// what the search box asks the provider for while "e" is typed ("zzzz" found nothing)
		Uri suggest = Uri.parse("content://com.talsavex.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// Cleared on each poll because waitFor runs the lambda repeatedly.
		final List<String> offered = new ArrayList<>();
		Start.waitFor(() -> {
			offered.clear();
			// The typed text goes in selectionArgs with null selection; the cursor is closed by
			// try-with-resources.
			try (Cursor c = app.getContentResolver().query(suggest, null, null, new String[] {"e"}, null)) {
				while (c.moveToNext())
					offered.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
			return offered.size() == 2;
		});
		// Sorted because the provider's order is not checked, only the two earlier queries it
		// offers.
		java.util.Collections.sort(offered);
		assertEquals(Arrays.asList("kestrel", "lemon"), offered);
	}

	// The stand-in token is saved under VK_ACCESS_TOKEN; VkAuthorizedActivity then runs
	// audio.getPopular and shows the JSON as a toast
	@Test
	public void vkTokenSavedAndAuthorizedScreenShowsPopularJson() throws Exception {
		Start.launch();
		// Start.launch has signed in; the token is saved under VK_ACCESS_TOKEN and must equal the
		// SDK's current token.
		String token = PreferenceManager.getDefaultSharedPreferences(app).getString("VK_ACCESS_TOKEN", null);
		assertNotNull(token);
		assertEquals(VKSdk.getAccessToken().accessToken, token);

		// the saved token is kept: a new main screen signs in no more
		Robolectric.buildActivity(MainActivity.class).setup();
		// Counted before VkAuthorizedActivity starts so toastAfter sees only its toast.
		int toasts = ShadowToast.shownToastCount();
		Robolectric.buildActivity(VkAuthorizedActivity.class).setup();
		// The toast text must parse as a JSON object whose "response" array lists songs in
		// catalogue order, checked by title per index.
		JSONArray shown = new JSONObject(toastAfter(toasts)).getJSONArray("response");
		JSONArray songs = catalogue();
		assertTrue(shown.length() > 0);
		for (int i = 0; i < shown.length(); i++)
			assertEquals(songs.getJSONObject(i).getString("title"), shown.getJSONObject(i).getString("title"));
		// Neither the second main screen nor the authorized screen may replace the saved token.
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("VK_ACCESS_TOKEN", null));
	}

	// VK API error (blank query rejected by the server) and an unreachable server: the message
	// shows, nothing opens, the next search runs, the list keeps its rows
	@Test
	public void apiErrorAndUnreachableServer() throws Exception {
		MainActivity main = (MainActivity) Start.launch();
		ListView list = (ListView) grid(main);
		int toasts = ShadowToast.shownToastCount();
		// A blank query reaches the server; its error text must contain "q is undefined" in any
		// case and no screen opens.
		main.onQueryTextSubmit("   ");
		String msg = toastAfter(toasts);
		assertTrue(msg, msg.toLowerCase(Locale.ROOT).contains("q is undefined"));
		assertNull(shadowOf(app).getNextStartedActivity());

		int closed;
		// Binding to port 0 yields a free port; closing the socket at once leaves nothing
		// listening, so connections there are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// Points the VK API base URL at the closed port.
		System.setProperty("vk.api.url", "http://127.0.0.1:" + closed + "/method/");
		try {
			// Two rounds: the second search must still run after the first failed, each showing
			// exactly one toast that is neither please-wait nor nothing-found.
			for (int round = 0; round < 2; round++) {
				toasts = ShadowToast.shownToastCount();
				main.onQueryTextSubmit("kestrel");
				msg = toastAfter(toasts);
				assertNotEquals(app.getString(R.string.msg_please_wait_while_searching), msg);
				assertNotEquals(app.getString(R.string.msg_nothing_found), msg);
			}
			assertNull(shadowOf(app).getNextStartedActivity());
			// With the server unreachable the page request still notifies the adapter, but the
			// list keeps its 20 rows.
			scrollToEnd(list);
			assertEquals(20, list.getCount());
		} finally {
			// In finally so it runs even when an assertion above fails.
			Start.host();
		}
	}
}
