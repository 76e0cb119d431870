/*
 * Base for the Robolectric tests: it restarts and resets StubServer before each test, records
 * every screen it opens so they are torn down afterwards, and offers the steps a user takes, from
 * signing in to picking a More item. The app answers on background threads, so every check goes
 * through waitFor or runFor, which keep idling the main looper while real time passes. Screens are
 * opened by following the intents the app starts, which nextStarted takes from the application's
 * started-activity queue.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.server.StubServer;
import com.yw.mk.rsgps.activity.Login;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Base of the tests: the stand-in server from its data file, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Tab indices on Login's tab host.
	 */
	public static final int TAB_PLATE = 0, TAB_ACCOUNT = 1;
	/**
	 * Map types are 1-based: signIn selects spinner position mapType - 1, so BAIDU is position 1.
	 */
	public static final int GOOGLE = 1, BAIDU = 2;

	/** The screens a test opened; they are paused and destroyed after it, so their timers stop. */
	private static List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		// start runs before reset on every test, so state a previous test added does not carry
		// over.
		StubServer.start();
		StubServer.reset();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> c : opened) {
			try {
				// Pause, stop, destroy, in the order Android tears a screen down; a screen the
				// test already ended throws and is skipped.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already paused or destroyed by the test itself
			}
		}
		opened.clear();
	}

	/** Runs the main looper until cond holds (the app's requests answer on other threads). */
	public static void waitFor(String what, Callable<Boolean> cond) {
		// Gives up after 15 s of wall time. Each round idles the main looper so posted answers
		// run, then sleeps 20 ms so the request threads can progress.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by cond fails at once, with what as the message.
			throw new AssertionError(what, e);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the app's clock run for ms while answers arrive. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Each round advances the looper clock by 50 ms while only about 20 ms of real time
			// passes, so delayed posts run ahead of the wall clock; runFor(1500) makes at most 75
			// rounds.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(cls, null);
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// Registered before setup, so even a screen whose setup fails is torn down by
		// closeScreens.
		opened.add(c);
		return c.setup().get();
	}

	/** Waits for the next screen the app starts and returns its intent. */
	public static Intent nextStarted() {
		final Intent[] found = new Intent[1];
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call consumes one
				// started screen.
				found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Opens the screen an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) throws Exception {
		// The class comes from the intent's component, so only explicit intents can be followed.
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static String toast() {
		// Idles first so a toast posted to the main looper has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity a, int resId) {
		return a.getString(resId);
	}

	public static Dialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Makes the phone look like one with Google Maps, as Login checks. */
	public static void installGoogleMaps() {
		for (String name : new String[] { "com.google.android.gms", "com.google.android.apps.maps" }) {
			install(name);
		}
	}

	public static void install(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = name;
		// Only the package names are set, enough for the package manager to list the package as
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Fills Login's tab, name, password and map type, and taps the login button. */
	public static Login signIn(int tab, String name, String pass, int mapType) {
		Login login = open(Login.class);
		login.getTabHost().setCurrentTab(tab);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(mapType - 1);
		// Lets the spinner's selection reach Login before the fields are filled and login is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		((Button) login.findViewById(R.id.button_login)).performClick();
		return login;
	}

	/** Signs in and opens the tracking screen Login starts. */
	public static Activity signInAndTrack(int tab, String name, String pass, int mapType) throws Exception {
		// GOOGLE needs the map packages present, so they are installed before signing in.
		if (mapType == GOOGLE) installGoogleMaps();
		signIn(tab, name, pass, mapType);
		return follow(nextStarted());
	}

	/** Taps More (the tracking screen's left button), then the item with this label; returns what it starts. */
	public static Intent moreItem(Activity tracking, int label) throws Exception {
		tracking.findViewById(R.id.btn_left).performClick();
		Activity more = follow(nextStarted());
		GridView gv = (GridView) more.findViewById(R.id.gv);
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			if (((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.tv)).getText().toString().equals(more.getString(label))) {
				// Position and id are both i; the intent of the screen it starts is returned, not
				// opened.
				gv.performItemClick(null, i, i);
				return nextStarted();
			}
		}
		throw new AssertionError("no More item " + more.getString(label));
	}

	/** How often the server has been asked method. */
	public static int count(String method) {
		return Collections.frequency(StubServer.calls(), method);
	}

	public static void waitForCalls(final String method, final int n) {
		waitFor(n + " " + method, new Callable<Boolean>() {
			public Boolean call() {
				return count(method) >= n;
			}
		});
	}

	/** Every text a screen shows, in view order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not VISIBLE is skipped with all its children; buttons count too, since
		// they are TextViews.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static void check(String what, boolean cond) {
		assertTrue(what, cond);
	}
}
