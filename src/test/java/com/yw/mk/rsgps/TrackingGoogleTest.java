/*
 * Tests the Google map tracking screens: DeviceTrackingGNew, reached by signing in, and the drawer
 * screen DeviceTrackingG, opened directly, along with their shared exit dialog. StreetGeocoder
 * replaces Geocoder for every test here, so addresses come from the coordinates asked and can be
 * switched to none. placePhone sets the phone's last known fix, which a screen reads on its next
 * location pass. tracked waits for the first marker and address before any assertion, and frames
 * draws frames so the drawer's slide can finish. Device data and call counts come from StubServer
 * through the AppTest helpers.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fw.gps.server.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.yw.mk.rsgps.activity.*;
import com.yw.mk.rsgps.service.Alert;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Live tracking on the Google map (DeviceTrackingGNew), the drawer screen DeviceTrackingG and their exit dialog. */
@Config(shadows = TrackingGoogleTest.StreetGeocoder.class)
public class TrackingGoogleTest extends AppTest {

	/** Android's Geocoder answering a street made from the coordinates it is asked about, or null where it finds none. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * Static because the test cannot reach the shadow instance, and volatile because the
		 * lookup may run on a thread other than the test's.
		 */
		static volatile boolean findsNone;
		static volatile int asked;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Counts every lookup, including those that find nothing, and the null-address test
			// waits on this count.
			asked++;
			if (findsNone) return null;
			Address a = new Address(Locale.US);
			// The coordinates print through Double.toString, so 22.531 and 114.102 give Road at
			// 22.531,114.102, the text the tests compare.
			a.setAddressLine(0, "Road at " + lat + "," + lng);
			return Collections.singletonList(a);
		}
	}

	/** The phone's own position, as the map's my-location layer reads it. */
	private static void placePhone(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static GoogleMap map(Activity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}


	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}


	private static int icon(Activity a) {
		// The resource id the refresh button's drawable was made from, which tells which refresh
		// mode the device model gets.
		return shadowOf(((ImageButton) a.findViewById(R.id.btn_refresh_loc)).getDrawable()).getCreatedFromResId();
	}

	/** Waits until the screen's marker is drawn and the address looked up; returns the marker. */
	private static Marker tracked(final Activity t) {
		final GoogleMap map = map(t);
		waitFor("the marker and the address", new Callable<Boolean>() {
			public Boolean call() {
				// Requires the address to contain Road, so it never finishes when StreetGeocoder
				// finds nothing; the null test waits on the lookup count instead.
				return map.getMarkers().size() == 1 && shown(t, R.id.textView_address).contains("Road");
			}
		});
		return map.getMarkers().get(0);
	}

	/** Draws the screen's frames for ms of its clock, as the display would (Robolectric draws none): the drawer slides. */
	private static void frames(Activity a, int ms) {
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// ms / 16 frames of 16 ms each, so 1000 gives 62 frames or 992 ms. Each draw moves the
		// drawer's animation one step.
		for (int i = 0; i < ms / 16; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	private static void confirm(boolean yes) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// yes picks the positive button and no picks the negative one.
		d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog();
	}

	@Test
	public void googleTrackingShowsTheDeviceItsAddressAndTheWayToIt() throws Exception {
		placePhone(22.5490, 114.1020); // 0.018 degrees north of Car A's last point: about 2 km
		Activity t = signInAndTrack(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		assertTrue(t instanceof DeviceTrackingGNew);
		GoogleMap map = map(t);
		Marker car = tracked(t);
		// Counted once the first fetch is in, so waitForCalls below sees the countdown's fetch.
		int fetched = count("GetTracking");
		assertTrue(shown(t, R.id.textView_timeout).matches("Refresh in \\d+ s"));
		assertEquals("Car A", shown(t, R.id.textView_Title));
		// The lookup is asked about the device's own point, 22.531,114.102.
		assertEquals("Car A:Road at 22.531,114.102", shown(t, R.id.textView_address));
		assertEquals(22.531, car.getPosition().latitude, 1e-9);
		assertEquals("Status: Stopped \nSpeed:0.0Km/h\t\t\tHeading:" + t.getString(R.string.course_n)
				+ "\nPosition by: GPS\nStopped for: 1h 30min\nTime: 2024-05-02 10:10:00", car.getTitle());
		assertEquals(Arrays.asList("Car A", car.getTitle()), texts(car.getInfoWindowView()));
		// 0.018° of latitude is about 2.0 km, shown in whole kilometres.
		assertEquals("Distance to the device: 2km", shown(t, R.id.textView_distance));

		// the countdown fetches again after 10 s
		waitForCalls("GetTracking", fetched + 1);
		// the phone moves to 333 m from the device: the next fix gives metres and a new line
		placePhone(22.5340, 114.1020);
		// Gives the screen time for its next location pass. 22.534 − 22.531 = 0.003° of latitude,
		// about 333 m.
		runFor(3500);
		assertEquals("Distance to the device: 333m", shown(t, R.id.textView_distance));
		// The newest line runs from the device, point 0, to the phone, point 1.
		Polyline line = map.getPolylines().get(map.getPolylines().size() - 1);
		assertTrue(line.isVisible());
		assertEquals(22.531, line.getPoints().get(0).latitude, 1e-9);
		assertEquals(22.534, line.getPoints().get(1).latitude, 1e-9);
		assertEquals("each new line replaces the last", 1, map.getPolylines().size());

		t.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		t.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		t.findViewById(R.id.btn_mlocat).performClick();
		// btn_mlocat centres on the phone at 22.534, and btn_watchlocat on the device at 22.531.
		assertEquals(22.534, map.getCameraPosition().target.latitude, 1e-9);
		t.findViewById(R.id.btn_watchlocat).performClick();
		assertEquals(22.531, map.getCameraPosition().target.latitude, 1e-9);

		// model 150: the refresh button shows the command icon, sends CR, and the answer's code shows its toast
		assertEquals(R.drawable.btn_send_command, icon(t));
		// Set offline only now, so the earlier fetches still drew the device.
		StubServer.setOnline(1001, false);
		t.findViewById(R.id.btn_refresh_loc).performClick();
		// The command goes out through SendCommandByAPP, and the toast follows the answer's
		// offline code.
		waitForCalls("SendCommandByAPP", 1);
		waitFor("the offline toast", new Callable<Boolean>() {
			public Boolean call() {
				return "The device is offline".equals(toast());
			}
		});
	}

	/** A geocoder that finds nothing answers null: both tracking screens go on without an address. */
	@Test
	public void addressLookupFindingNothingLeavesTheScreensRunning() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from any thread, so a crash in a background lookup fails
		// the test instead of going unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		StreetGeocoder.findsNone = true;
		// Reset because the count is static and carries over from earlier tests.
		StreetGeocoder.asked = 0;
		try {
			Activity gnew = signInAndTrack(TAB_ACCOUNT, "demo", "123456", GOOGLE);
			Activity drawer = open(DeviceTrackingG.class);
			// Waits for one lookup per screen; tracked is not used because it waits for an address
			// that never comes.
			waitFor("both lookups", () -> StreetGeocoder.asked >= 2);
			// Leaves time for the null answer to be handled after the lookup returns.
			runFor(500);
			assertEquals(Collections.emptyList(), crashes);
			for (Activity t : new Activity[] { gnew, drawer }) {
				assertEquals(1, map(t).getMarkers().size());
			}
		} finally {
			// Restored in finally, so later tests get addresses and normal crash handling even
			// when an assertion here fails.
			StreetGeocoder.findsNone = false;
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void lbsFixNearTheUserSnapsToHimAndOtherModelsRefreshByFetching() throws Exception {
		placePhone(22.5420, 114.0500); // 220 m from Watch E's LBS fix
		Activity t = signInAndTrack(TAB_PLATE, "E1005", "1005", GOOGLE);
		GoogleMap map = map(t);
		Marker watch = tracked(t);
		assertEquals("Status: Stopped ACC off\nSpeed:0.0Km/h\t\t\tHeading:" + t.getString(R.string.course_e)
				+ "\nPosition by: LBS\nStopped for: 0min\nTime: 2024-05-02 09:00:00", watch.getTitle());
		assertEquals("Watch E:Road at 22.54,114.05", shown(t, R.id.textView_address));
		// an LBS fix within 500 m is drawn at the user, with no line
		assertEquals("The device is nearby", shown(t, R.id.textView_distance));
		// The marker sits at the phone's 22.542, not at the fix's 22.54, because 0.002° is about
		// 222 m, under 500 m.
		assertEquals(22.542, watch.getPosition().latitude, 1e-9);
		// Lines may stay on the map while hidden, so each one is checked.
		for (Polyline p : map.getPolylines()) {
			assertTrue(!p.isVisible());
		}
		// farther than 500 m: back at its own position, in metres, with the line
		placePhone(22.5460, 114.0500);
		// 22.546 − 22.54 = 0.006°, about 667 m, which is over 500 m.
		runFor(3500);
		assertEquals("Distance to the device: 667m", shown(t, R.id.textView_distance));
		assertEquals(22.54, watch.getPosition().latitude, 1e-9);
		assertTrue(map.getPolylines().get(map.getPolylines().size() - 1).isVisible());

		// This model gets the plain refresh icon and refreshes by fetching, unlike model 150's
		// command icon.
		assertEquals(R.drawable.btn_relat, icon(t));
		// a refresh fetches at once, with the loading dialog the countdown's fetches do not show
		final Dialog before = dialog();
		int fetched = count("GetTracking");
		t.findViewById(R.id.btn_refresh_loc).performClick();
		waitFor("the loading dialog", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != before;
			}
		});
		waitForCalls("GetTracking", fetched + 1);
		// This model's refresh sends no command.
		assertEquals(0, count("SendCommandByAPP"));
	}

	@Test
	public void drawerRowsOpenTheirScreensAndLogoutReturnsToLogin() throws Exception {
		installGoogleMaps();
		signIn(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		nextStarted();
		Activity t = open(DeviceTrackingG.class);
		tracked(t);
		assertEquals("Car A", shown(t, R.id.textView_Title));
		DrawerLayout drawer = (DrawerLayout) t.findViewById(R.id.drawer_layout);
		t.findViewById(R.id.btn_left).performClick();
		// One second of frames lets the slide finish, and the same button closes the drawer again.
		frames(t, 1000);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		t.findViewById(R.id.btn_left).performClick();
		frames(t, 1000);
		assertTrue(!drawer.isDrawerOpen(Gravity.START));

		int[] rows = { R.id.rl_device_list, R.id.rl_monitor, R.id.rl_history, R.id.rl_fence, R.id.rl_mileage_count,
				R.id.rl_tape, R.id.rl_msg, R.id.rl_dmsg, R.id.rl_alarm, R.id.rl_setting, R.id.rl_device_info, R.id.rl_pwd };
		Class<?>[] screens = { DeviceList.class, MonitoringG.class, DeviceHistory.class, DeviceZone.class, MileageCount.class,
				VoiceComm.class, Message.class, DeviceMessage.class, AlarmSet.class, CommandNew.class, DeviceInfo.class, Password.class };
		// Parallel arrays: row i must start screens[i], with MonitoringG in place of Monitoring
		// here. Each started screen is followed so it is also built.
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, t.findViewById(rows[i]).getVisibility());
			t.findViewById(rows[i]).performClick();
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			follow(next);
		}

		t.findViewById(R.id.rl_logout).performClick();
		assertEquals("Log out?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(true);
		// Confirming stops the Alert service, then Login starts and the tracking screen finishes.
		assertEquals(Alert.class.getName(), shadowOf(t).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(t.isFinishing());
	}

	@Test
	public void deviceLoginHidesTheAccountRowsAndTapeFollowsTheModel() throws Exception {
		installGoogleMaps();
		signIn(TAB_PLATE, "C1003", "1003", GOOGLE);
		nextStarted();
		Activity t = open(DeviceTrackingG.class);
		// For C1003 rl_tape is hidden too, unlike B1002 on the Baidu screen, so the tape row
		// depends on the device model.
		for (int id : new int[] { R.id.rl_device_list, R.id.rl_monitor, R.id.rl_msg, R.id.rl_tape }) {
			assertEquals(View.GONE, t.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, t.findViewById(R.id.rl_history).getVisibility());
	}

	@Test
	public void backAsksBeforeExitingAndConfirmStopsTheAlertService() throws Exception {
		Activity gnew = signInAndTrack(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		Activity drawer = open(DeviceTrackingG.class);
		for (Activity t : new Activity[] { gnew, drawer }) {
			int pid = android.os.Process.myPid();
			// Cleared on each pass so that wasKilled reflects only this screen's exit.
			ShadowProcess.clearKilledProcesses();
			// Each tracking screen starts the Alert service when it opens.
			assertEquals(Alert.class.getName(), shadowOf(t).getNextStartedService().getComponent().getClassName());
			t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("Exit the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Declining leaves the service running and the process alive.
			confirm(false);
			assertNull(shadowOf(t).getNextStoppedService());
			t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			confirm(true);
			assertEquals(Alert.class.getName(), shadowOf(t).getNextStoppedService().getComponent().getClassName());
			assertTrue(ShadowProcess.wasKilled(pid));
		}
	}
}
