package com.talsavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start harness (host piece, not app code): runs the app under Robolectric as a device would.
 * It starts the stand-in server, registers the host pieces, launches the manifest's launcher
 * activity, lets the splash pass, waits for the Top songs rows, prints what the screen shows and
 * writes target/screen.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w560dp-h720dp")
public class Start {

	private static StandInServer server;

	@Test
	public void start() throws Exception {
		final Activity main = launch();
		waitFor(() -> {
			AbsListView grid = main.findViewById(com.talsavex.R.id.grid);
			return grid != null && grid.getCount() > 0;
		});

		View root = main.getWindow().getDecorView();
		System.out.println("screen: " + main.getClass().getSimpleName());
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen.png", "target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screen.png");
	}

	/** Starts (once) the stand-in server and registers the host pieces in this run's application. */
	public static StandInServer host() {
		if (server == null)
			server = StandInServer.start();
		server.install();
		MediaStoreStandIn.install();
		MediaInfoStandIn.install();
		return server;
	}

	/**
	 * Starts the app as the launcher does: the manifest's launcher activity, then, once the splash
	 * has passed, the activity it started; runs the services the app started.
	 */
	public static Activity launch() throws Exception {
		host();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(app).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ServiceRunner.runStarted();
		return main;
	}

	/** Idles the main looper in a bounded loop while background work (HTTP) finishes. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the texts of the shown views, indented by depth. */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), v instanceof AbsListView ? indent + "| " : indent);
	}
}
