/*
 * Opens the More grid from a live tracking screen and checks which items each kind of login gets
 * and that every item starts a screen declared in the manifest. It also checks the screens behind
 * several items. track signs in and builds the tracking activity with an ActivityController, so
 * tests can pause and resume it; more taps that screen's left button and follows the More it
 * starts. labels reads item texts from the grid adapter, and tap and opened click items by their
 * position in that list. Changes saved through the server, such as a device name or a password,
 * hold for later requests in the same test.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.server.StubServer;
import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.activity.DeviceInfo;
import com.yw.mk.rsgps.activity.Login;
import com.yw.mk.rsgps.activity.More;
import com.yw.mk.rsgps.activity.Password;
import com.yw.mk.rsgps.activity.UserInfo;
import com.yw.mk.rsgps.activity.Web;
import com.yw.mk.rsgps.service.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More menu, DeviceList, DeviceInfo, UserInfo, Password, Web and logout. */
public class MoreTest extends AppTest {

	/** Signs in and keeps the tracking screen Login starts, so it can be paused and resumed. */
	static ActivityController<Activity> track(int tab, String name, String pass, int map) throws Exception {
		// Google tracking needs Google Maps installed before sign-in, or Login refuses it.
		if (map == GOOGLE) installGoogleMaps();
		signIn(tab, name, pass, map);
		Intent intent = nextStarted();
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		// setup brings the activity up to resumed, and the returned controller can pause and
		// resume it later.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Taps the tracking screen's left button and opens the More it starts. */
	static More more(Activity tracking) throws Exception {
		tracking.findViewById(R.id.btn_left).performClick();
		return (More) follow(nextStarted());
	}

	/**
	 * Builds each grid cell through the adapter and reads its R.id.tv text, in grid order.
	 */
	static List<String> labels(More more) {
		GridView gv = (GridView) more.findViewById(R.id.gv);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			out.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.tv)).getText().toString());
		}
		return out;
	}

	static void tap(More more, int labelRes) {
		GridView gv = (GridView) more.findViewById(R.id.gv);
		// Finds the item by its shown text; a missing label fails the assertion instead of
		// clicking index -1.
		int i = labels(more).indexOf(more.getString(labelRes));
		assertTrue("item " + more.getString(labelRes), i >= 0);
		gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
	}

	/** Taps every item but logout and send SMS: each must start its screen, declared in the manifest. */
	static List<String> opened(More more) {
		List<String> out = new ArrayList<String>();
		for (String label : labels(more)) {
			// Logout opens a confirm dialog rather than a screen, as the logout test shows, so it
			// is skipped here together with send SMS.
			if (label.equals(more.getString(R.string.logout)) || label.equals(more.getString(R.string.send_sms))) continue;
			GridView gv = (GridView) more.findViewById(R.id.gv);
			int i = labels(more).indexOf(label);
			gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
			Intent intent = nextStarted();
			// resolveActivity gives null for a class missing from the manifest, which fails the
			// item by its label.
			assertTrue(label, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null);
			// Entries read label>Class with the .activity. part removed, for example
			// History>DeviceHistory.
			out.add(label + ">" + intent.getComponent().getShortClassName().replace(".activity.", ""));
		}
		return out;
	}

	@Test
	public void moreForAccountLogin() throws Exception {
		for (int map : new int[] { BAIDU, GOOGLE }) {
			More more = more(track(TAB_ACCOUNT, "demo", "123456", map).get());
			// Only the monitoring screen differs between the two maps.
			String monitor = map == BAIDU ? "Monitoring" : "MonitoringG";
			assertEquals("[SIM card>QueryWLK, Devices>DeviceList, Monitoring>" + monitor + ", History>DeviceHistory,"
					+ " Geofence>DeviceZone, Recording>VoiceComm, Mileage>MileageCount, Alarms>Message,"
					+ " Device messages>DeviceMessage, Alarm settings>AlarmSet, Device settings>CommandNew,"
					+ " Device info>DeviceInfo, Change password>Password]", opened(more).toString());
			assertTrue(labels(more).contains("Send SMS") && labels(more).contains("Log out"));
		}
	}

	@Test
	public void moreForPlateLogin() throws Exception {
		// Plate login gets a shorter list, without device list, monitoring, recording or alarms.
		More more = more(track(TAB_PLATE, "C1003", "1003", BAIDU).get());
		assertEquals("[SIM card>QueryWLK, History>DeviceHistory, Geofence>DeviceZone, Mileage>MileageCount,"
				+ " Device messages>DeviceMessage, Alarm settings>AlarmSet, Device settings>CommandNew,"
				+ " Device info>DeviceInfo, Change password>Password]", opened(more).toString());
		// model 72 is one the code names for the tape item
		more = more(track(TAB_PLATE, "B1002", "1002", BAIDU).get());
		// The B1002 device has model 72, which adds the tape item, and the screen it starts gets
		// from set to tape.
		tap(more, R.string.tape);
		assertEquals("tape", nextStarted().getStringExtra("from"));
	}

	@Test
	public void sendSmsOpensWebWithSmsUrl() throws Exception {
		final More more = more(track(TAB_ACCOUNT, "demo", "123456", BAIDU).get());
		final Intent[] started = new Intent[1];
		// The item is tapped again on every poll until it starts an activity.
		waitFor("the sms url", new Callable<Boolean>() {
			public Boolean call() {
				tap(more, R.string.send_sms);
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// The expected URL is sms.html on the port of the server StubServer runs.
		String url = "http://127.0.0.1:" + StubServer.start() + "/sms.html";
		assertEquals(url, started[0].getStringExtra("url"));
		Web web = (Web) follow(started[0]);
		assertEquals("Send SMS", ((TextView) web.findViewById(R.id.textView_Title)).getText().toString());
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void deviceListSelectsTheTrackedDevice() throws Exception {
		ActivityController<Activity> tracking = track(TAB_ACCOUNT, "demo", "123456", BAIDU);
		final TextView address = (TextView) tracking.get().findViewById(R.id.textView_address);
		waitFor("Car A's address", new Callable<Boolean>() {
			public Boolean call() {
				return address.getText().toString().equals("Car A:Shenzhen Grand Theatre");
			}
		});
		More more = more(tracking.get());
		tap(more, R.string.DeviceList);
		// Tracking is paused while the list is open and resumed after the choice, so resume picks
		// up the newly selected device.
		tracking.pause();
		Activity list = follow(nextStarted());
		ListView lv = (ListView) list.findViewById(R.id.listView);
		// Row 1 is the second device, 1002.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(1002, AppData.GetInstance(list).getSelectedDevice());
		assertEquals("GT72", AppData.GetInstance(list).getSelectedModelName());
		tracking.resume();
		waitFor("Truck B polled", new Callable<Boolean>() {
			public Boolean call() {
				return address.getText().toString().equals("Truck B:Zhujiang New Town");
			}
		});
		assertEquals("Truck B", ((TextView) tracking.get().findViewById(R.id.textView_Title)).getText().toString());
	}

	/**
	 * Polls a TextView until its text equals the given string.
	 */
	static void waitText(final Activity a, final int id, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) a.findViewById(id)).getText().toString().equals(text);
			}
		});
	}

	static void waitToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Clears toasts, so a later waitToast for the same text cannot pass on this one.
		ShadowToast.reset();
	}

	@Test
	public void deviceInfoEditsAndSaves() throws Exception {
		More more = more(track(TAB_ACCOUNT, "demo", "123456", BAIDU).get());
		tap(more, R.string.deviceinfo);
		DeviceInfo info = (DeviceInfo) follow(nextStarted());
		waitText(info, R.id.textView_devicename, "Car A");
		assertEquals("860000000001001", ((TextView) info.findViewById(R.id.textView_devicesn)).getText().toString());
		assertEquals("GT150", ((TextView) info.findViewById(R.id.textView_devicemodel)).getText().toString());
		assertEquals("Zhang San", ((TextView) info.findViewById(R.id.textView_devicecontact)).getText().toString());
		// The first press on save switches to edit mode and fills the edit field with the current
		// name.
		info.findViewById(R.id.button_save).performClick();
		EditText name = (EditText) info.findViewById(R.id.editText_devicename);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Car A", name.getText().toString());
		// an empty name: the server answers 2001, the screen stays in edit mode
		name.setText(" ");
		info.findViewById(R.id.button_save).performClick();
		waitToast("Save failed");
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.textView_devicename).getVisibility());
		name.setText(" Car A2 ");
		((EditText) info.findViewById(R.id.editText_devicecontact)).setText("Li Si");
		// Leading and trailing spaces are trimmed, so the saved name shows without them.
		info.findViewById(R.id.button_save).performClick();
		waitToast("Saved");
		assertEquals(View.GONE, name.getVisibility());
		assertEquals("Car A2", ((TextView) info.findViewById(R.id.textView_devicename)).getText().toString());
		assertEquals("Li Si", ((TextView) info.findViewById(R.id.textView_devicecontact)).getText().toString());
		// a later GetDeviceDetail returns them
		tap(more, R.string.deviceinfo);
		DeviceInfo again = (DeviceInfo) follow(nextStarted());
		waitText(again, R.id.textView_devicename, "Car A2");
		assertEquals("Li Si", ((TextView) again.findViewById(R.id.textView_devicecontact)).getText().toString());
	}

	@Test
	public void userInfoShowsTheProfile() throws Exception {
		// Only signs in; UserInfo is opened directly, not through More.
		track(TAB_ACCOUNT, "demo", "123456", BAIDU);
		UserInfo info = open(UserInfo.class);
		waitText(info, R.id.textView_customername, "Demo Fleet");
		int[] ids = { R.id.textView_username, R.id.textView_contact, R.id.textView_contactphone, R.id.textView_email, R.id.textView_address };
		String[] want = { "demo", "Li Wei", "13800138000", "demo@example.com", "Futian District, Shenzhen" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(want[i], ((TextView) info.findViewById(ids[i])).getText().toString());
		}
	}

	/**
	 * Fills the three fields and taps save, which runs all the checks.
	 */
	static void fill(Password p, String old, String pass, String confirm) {
		((EditText) p.findViewById(R.id.editText_old)).setText(old);
		((EditText) p.findViewById(R.id.editText_new)).setText(pass);
		((EditText) p.findViewById(R.id.editText_confirm)).setText(confirm);
		p.findViewById(R.id.button_save).performClick();
	}

	@Test
	public void passwordChange() throws Exception {
		More more = more(track(TAB_ACCOUNT, "demo", "123456", BAIDU).get());
		tap(more, R.string.change_password);
		Password p = (Password) follow(nextStarted());
		fill(p, "123456", "", "");
		// Empty or mismatched fields are refused on the spot, with toasts that can be read at
		// once.
		assertEquals("Please fill in all three password fields", toast());
		fill(p, "123456", "abc", "abd");
		assertEquals("The two new passwords are not the same", toast());
		assertFalse(StubServer.calls().contains("ChangePassword"));
		fill(p, "wrong", "abc", "abc");
		// A wrong old password is refused by the server, and the screen stays open.
		waitToast("The old password is wrong");
		assertFalse(p.isFinishing());
		fill(p, "123456", "abc", "abc");
		waitToast("Saved");
		assertTrue(p.isFinishing());
		// The stored user password becomes the new one.
		assertEquals("abc", AppData.GetInstance(p).getUserPass());
		// the next Login needs the new password
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		waitToast("Wrong user name or password");
		// Signing in with the new password goes through to tracking.
		track(TAB_ACCOUNT, "demo", "abc", BAIDU);
		// plate login: the device's own password
		more = more(track(TAB_PLATE, "A1001", "1001", BAIDU).get());
		tap(more, R.string.change_password);
		// For a plate login the old password is the device's password.
		fill((Password) follow(nextStarted()), "1001", "p1", "p1");
		waitToast("Saved");
		signIn(TAB_PLATE, "A1001", "1001", BAIDU);
		waitToast("Wrong plate or password");
		track(TAB_PLATE, "A1001", "p1", BAIDU);
	}

	@Test
	public void logoutClosesEveryScreen() throws Exception {
		Activity tracking = track(TAB_ACCOUNT, "demo", "123456", BAIDU).get();
		More more = more(tracking);
		tap(more, R.string.logout);
		// Confirming the logout dialog leads back to Login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// Logout also stops the Alert service.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(Alert.class.getName(), stopped.getComponent().getClassName());
		// Both the More screen and the tracking screen beneath it are finishing.
		assertTrue(more.isFinishing() && tracking.isFinishing());
	}
}
