/*
 * Tests live tracking on the Baidu map screen DeviceTracking, along with its drawer, the panorama
 * screen and Navigation, signing in through AppTest and reading device data from StubServer.
 * phoneAt sets the phone's position on the shadowed LocationManager, and a screen picks it up on
 * its next fix, which the tests reach by idling the main looper about 10 s. Helpers wrap text
 * reads as Callables for waitFor and find the device popup among the MapView's children. They also
 * run the exit dialog, whose service stop and process kill are both recorded by Robolectric
 * shadows.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.fw.gps.server.StubServer;
import com.yw.mk.rsgps.activity.*;
import com.yw.mk.rsgps.service.Alert;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class TrackingBaiduTest extends AppTest {

	/** The phone's GPS position, as the Baidu client and LocationManager read it. */
	static Location phoneAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Only the last known location is set and no listener is called, so a screen sees it only
		// when it next asks.
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return l;
	}

	static LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Reads the view at each call, so waitFor sees text that arrives later, and a prefix match
	 * lets long popup or address text pass on its opening words.
	 */
	static Callable<Boolean> starts(final TextView v, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return v.getText().toString().startsWith(text);
			}
		};
	}

	static Callable<Boolean> shows(Activity a, int id, String text) {
		return starts((TextView) a.findViewById(id), text);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles the main looper so the click's posted work has run, then looks the view up again
		// for visibility checks.
		shadowOf(Looper.getMainLooper()).idle();
		return a.findViewById(id);
	}

	/** The popup (has tv_title) among the map's child views, or null. */
	static View popup(MapView m) {
		// Only the popup holds a tv_title; the marker is child 0, which popupStaysHidden and the
		// icon check rely on.
		for (int i = 0; i < m.getChildCount(); i++) {
			if (m.getChildAt(i).findViewById(R.id.tv_title) != null) return m.getChildAt(i);
		}
		return null;
	}

	static PolylineOptions line(BaiduMap map) {
		// Exactly one overlay is required because each redraw replaces the line rather than adding
		// a second one.
		assertEquals(1, map.getOverlays().size());
		return (PolylineOptions) map.getOverlays().get(0).getOptions();
	}

	/** Steps the drawer's slide (Robolectric draws no frames). */
	static void settle(DrawerLayout drawer) {
		// 40 steps of 16 ms, 640 ms in all, with computeScroll advancing the drawer's settling
		// slide one step each time.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** Back → the exit dialog; confirm stops the Alert service and kills the process (shadowed). */
	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.sure_to_exit), shadowOf(d).getMessage().toString());
		// Confirming stops the Alert service and kills the process, and idling runs that work
		// before the checks.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStopped();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	static void assertStopped() {
		// Takes the next stopped service from the application's record, so each stop can be
		// checked once and a later call sees the next one.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(Alert.class.getName(), stopped.getComponent().getClassName());
	}

	/** Navigation asks for the Baidu map app, then hands it the way once the app is installed. */
	static void naviOpensBaiduMapOnceInstalled(Activity a) {
		click(a, R.id.btn_navi);
		// Before the Baidu map app is installed the button only toasts; after install, the started
		// Intent targets that package.
		assertEquals("要实现人车导航，请先安装百度地图", toast());
		install("com.baidu.BaiduMap");
		click(a, R.id.btn_navi);
		assertEquals("com.baidu.BaiduMap", nextStarted().getPackage());
	}

	static Callable<Boolean> redrawn(final BaiduMap map, final Overlay before) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares the overlay by identity, since a redraw puts a new object in place even
				// when its points are unchanged.
				return map.getOverlays().size() == 1 && map.getOverlays().get(0) != before;
			}
		};
	}

	/**
	 * Tapping the popup hides it through later refreshes (the refresh button of a model 72 fetches at
	 * once), which still redraw the line; tapping the marker shows it again, and it stays.
	 */
	static void popupStaysHidden(Activity a, MapView m) {
		View pop = popup(m);
		pop.performClick();
		// Passes 0 and 1 refresh with the popup hidden, pass 2 taps the marker to bring it back,
		// and pass 3 refreshes again, after which the same view must still be shown.
		for (int n = 0; n < 4; n++) {
			long t0 = System.currentTimeMillis();
			Overlay before = m.getMap().getOverlays().get(0);
			if (n == 2) m.getChildAt(0).performClick(); // the marker
			else click(a, R.id.btn_refresh_loc);
			waitFor("refresh " + n, redrawn(m.getMap(), before));
			// A refresh that waited for the countdown instead of fetching at once would overrun
			// this 5 s bound.
			assertTrue("refresh fetches at once", System.currentTimeMillis() - t0 < 5000);
			assertEquals(n < 2 ? null : pop, popup(m));
		}
	}

	@Test
	public void baiduTrackingShowsDeviceDistanceAndControls() throws Exception {
		phoneAt(22.5400, 114.0500);
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		Intent tracking = nextStarted();
		long t0 = System.currentTimeMillis();
		final Activity a = follow(tracking);
		MapView m = (MapView) a.findViewById(R.id.bmapsView);
		BaiduMap map = m.getMap();
		waitFor("the address", shows(a, R.id.textView_address, "Car A:Shenzhen Grand Theatre"));
		// The first fetch must come at once, within 8 s of opening, not after a countdown.
		assertTrue("fetched at once", System.currentTimeMillis() - t0 < 8000);
		// Set offline only after the first answer, so the popup still reads Stopped and only a
		// later fetch reports Offline.
		StubServer.setOnline(1001, false);
		assertEquals("[Car A, Status: Stopped \nSpeed:0.0Km/h\t\t\tHeading:North\nPosition by: GPS\n"
				+ "Stopped for: 1h 30min\nTime: 2024-05-02 10:10:00]", texts(popup(m)).toString());
		assertEquals(R.drawable.car_stationary_n, shadowOf(((ImageView) m.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// The phone is at 22.5400,114.0500 and the car at 22.5310,114.1020. 0.009° of latitude is
		// about 1.0 km and 0.052° of longitude here about 5.3 km, about 5.4 km in all, shown in
		// whole kilometres as 5km.
		assertEquals("Distance to the device: 5km", shown(a, R.id.textView_distance));
		assertEquals(Color.rgb(0, 255, 51), line(map).getColor());
		// Point 0 of the line is the device and point 1 is the phone.
		assertEquals(22.5310, line(map).getPoints().get(0).latitude, 1e-9);
		assertEquals(22.5400, line(map).getPoints().get(1).latitude, 1e-9);
		// the user walks up to the car: the next fix (scan span 10 s) gives metres and moves the line
		phoneAt(22.5330, 114.1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The phone is now 0.002° south and 0.002° west of the car, about 300 m, so the text
		// switches to three-digit metres.
		assertTrue(shown(a, R.id.textView_distance).matches("Distance to the device: [1-9]\\d\\dm"));
		assertEquals(22.5330, line(map).getPoints().get(1).latitude, 1e-9);

		// Zooms in until the button disables at the map's maximum, with the cap of 30 ending the
		// loop if it never disables.
		for (int i = 0; i < 30 && a.findViewById(R.id.button_zoomin).isEnabled(); i++) click(a, R.id.button_zoomin);
		assertEquals(map.getMaxZoomLevel(), map.getMapStatus().zoom, 0);
		for (int i = 0; i < 30 && a.findViewById(R.id.button_zoomout).isEnabled(); i++) click(a, R.id.button_zoomout);
		assertEquals(map.getMinZoomLevel(), map.getMapStatus().zoom, 0);
		// At the minimum only zoom-out is disabled, so zoom-in can be used again.
		assertTrue(a.findViewById(R.id.button_zoomin).isEnabled());
		click(a, R.id.checkBox_maptype);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		click(a, R.id.checkBox_maptype);
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
		// Centres on the device at 114.1020 with zoom 15, and btn_mlocat then centres on the phone
		// at 114.1000.
		click(a, R.id.btn_watchlocat);
		assertEquals(114.1020, map.getMapStatus().target.longitude, 1e-9);
		assertEquals(15, map.getMapStatus().zoom, 0);
		click(a, R.id.btn_mlocat);
		assertEquals(114.1000, map.getMapStatus().target.longitude, 1e-9);
		naviOpensBaiduMapOnceInstalled(a);

		// model 150: refresh sends CR and toasts the answer (offline now)
		click(a, R.id.btn_refresh_loc);
		waitFor("the CR answer", new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(R.string.device_offline).equals(toast());
			}
		});
		// The command the server received is CR followed by a space.
		assertEquals("CR ", StubServer.lastCommand());
		// the countdown (ticks each second from resume) fetches again about 10 s later
		waitFor("the next fetch", starts((TextView) popup(m).findViewById(R.id.textcache), "Status: Offline"));
		// The offline fetch comes no earlier than 8.5 s after the screen opened, in line with the
		// countdown.
		assertTrue(System.currentTimeMillis() - t0 >= 8500);
	}

	@Test
	public void baiduRefreshFetchesAtOnceAndTappedPopupStaysHidden() throws Exception {
		phoneAt(23.1300, 113.3300);
		Activity a = signInAndTrack(TAB_PLATE, "B1002", "1002", BAIDU);
		MapView m = (MapView) a.findViewById(R.id.bmapsView);
		waitFor("the address", shows(a, R.id.textView_address, "Truck B:Zhujiang New Town"));
		// Index 0 of the popup's texts is the title and index 1 its body.
		assertTrue(texts(popup(m)).get(1).startsWith("Status: Moving ACC on\nSpeed:58.0Km/h\t\t\tHeading:Southeast"));
		popupStaysHidden(a, m);
	}

	@Test
	public void drawerScreenRowsLogoutAndExit() throws Exception {
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		// Drops the tracking intent the sign-in started, since the screen is opened through open
		// instead.
		nextStarted();
		Activity a = open(DeviceTracking.class);
		waitFor("the address", shows(a, R.id.textView_address, "Car A:Shenzhen Grand Theatre"));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View left = a.findViewById(R.id.left_drawer);
		click(a, R.id.btn_left);
		settle(drawer);
		// The same button opens and closes the drawer.
		assertTrue(drawer.isDrawerOpen(left));
		click(a, R.id.btn_left);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(left));
		int[] rows = { R.id.rl_device_list, R.id.rl_monitor, R.id.rl_history, R.id.rl_fence, R.id.rl_mileage_count,
				R.id.rl_tape, R.id.rl_msg, R.id.rl_dmsg, R.id.rl_alarm, R.id.rl_setting, R.id.rl_device_info, R.id.rl_pwd,
				R.id.btn_panoview, R.id.btn_right };
		Class<?>[] screens = { DeviceList.class, Monitoring.class, DeviceHistory.class, DeviceZone.class, MileageCount.class,
				VoiceComm.class, Message.class, DeviceMessage.class, AlarmSet.class, CommandNew.class, DeviceInfo.class,
				Password.class, PanoView.class, CommandNew.class };
		// rows and screens are parallel arrays: each row's tap must start the screen at the same
		// index. btn_right reaches CommandNew just as rl_setting does.
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, click(a, rows[i]).getVisibility());
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// Exit runs first, but its process kill is only recorded by the shadow, so the activity
		// can still be driven through logout.
		back(a);
		click(a, R.id.rl_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStopped();
		// Logout stops the Alert service, starts Login and finishes the tracking screen.
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void drawerScreenForDeviceLoginHidesRowsAndTappedPopupStaysHidden() throws Exception {
		phoneAt(23.1300, 113.3300);
		signIn(TAB_PLATE, "B1002", "1002", BAIDU);
		nextStarted();
		Activity a = open(DeviceTracking.class);
		MapView m = (MapView) a.findViewById(R.id.bmapsView);
		waitFor("the address", shows(a, R.id.textView_address, "Truck B:Zhujiang New Town"));
		// A plate sign-in hides the account-wide rows, while rl_tape stays for this device; C1003
		// in the Google tests hides it.
		for (int id : new int[] { R.id.rl_device_list, R.id.rl_monitor, R.id.rl_msg }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tape).getVisibility());
		assertEquals("Truck B", texts(popup(m)).get(0));
		popupStaysHidden(a, m);
		naviOpensBaiduMapOnceInstalled(a);
	}

	@Test
	public void panoViewShowsTheDevicesPositionAndExitStopsAlert() throws Exception {
		Activity a = signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU);
		click(a, R.id.btn_panoview);
		Activity pano = follow(nextStarted());
		final PanoramaView view = (PanoramaView) pano.findViewById(R.id.panoramaView);
		waitFor("the panorama", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the panorama is set at the device's latitude, 22.5310.
				return view.getPanoramaLatitude() == 22.5310;
			}
		});
		assertEquals(114.1020, view.getPanoramaLongitude(), 0);
		click(pano, R.id.button_back);
		// The back button finishes the panorama screen, leaving the tracking screen to exit
		// through its dialog.
		assertTrue(pano.isFinishing());
		back(a);
	}

	@Test
	public void navigationBaiduWaitsForFixThenSearchesOnTheWeb() throws Exception {
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		nextStarted();
		Activity n = open(Navigation.class);
		click(n, R.id.button_hospital);
		// Without a fix the search buttons only toast and start nothing.
		assertEquals("等待定位,请稍候再试", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		phoneAt(22.5, 114.25);
		// Ten seconds cover the scan span, after which the fix at 22.5,114.25 is taken and
		// announced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("定位完成", toast());
		click(n, R.id.button_bank);
		Intent i = nextStarted();
		// The fix goes into location as lat,lng, together with a 1500 m radius and the Baidu
		// coordinate type.
		String url = "http://api.map.baidu.com/place/search?query=Bank&location=22.5,114.25&coord_type=bd09ll&radius=1500&output=html";
		assertEquals(url, i.getStringExtra("url"));
		Activity web = follow(i);
		assertEquals("Bank", shown(web, R.id.textView_Title));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void navigationGoogleSearchesAtTheFixOnceKnown() throws Exception {
		installGoogleMaps();
		signIn(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		nextStarted();
		Activity n = open(Navigation.class);
		click(n, R.id.button_hotel);
		// Before any fix, the Google search URL carries only the query.
		assertEquals("https://www.google.com/maps/search/Hotel/", nextStarted().getStringExtra("url"));
		// simulateLocation hands the fix to registered listeners at once, so no idling is needed
		// before the toast.
		shadowOf(lm()).simulateLocation(phoneAt(22.5, 114.25));
		assertEquals("定位完成", toast());
		click(n, R.id.button_hotel);
		Activity web = follow(nextStarted());
		assertEquals("Hotel", shown(web, R.id.textView_Title));
		// With a fix, the URL adds @lat,lng and zoom 13.5.
		assertEquals("https://www.google.com/maps/search/Hotel/@22.5,114.25,13.5z", web.getIntent().getStringExtra("url"));
	}
}
