/*
 * Exercises the Login screen: account and plate sign-in, the empty-field checks, the Google Maps
 * requirement, remembered fields, the command-format download, the update offer and the back key.
 * signIn from AppTest fills the chosen tab and map type, and nextStarted then yields the screen
 * Login opened. AppData, read through data(), shows what sign-in stored. StubServer.calls() lists
 * the server methods called, which lets tests show that a refused form never reached Login.
 * Answers from the server arrive asynchronously, so those tests wait on a toast or a dialog with
 * waitFor.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.server.StubServer;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.yw.mk.rsgps.activity.DeviceTrackingGNew;
import com.yw.mk.rsgps.activity.DeviceTrackingNew;
import com.yw.mk.rsgps.activity.Login;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

public class LoginTest extends AppTest {
	/**
	 * Looks up AppData through the application context, so tests read what Login stored.
	 */
	private AppData data() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void accountSignInFillsDeviceListAndOpensBaiduTracking() {
		Login login = signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		Intent next = nextStarted();
		assertEquals(DeviceTrackingNew.class.getName(), next.getComponent().getClassName());
		// The demo account has three devices, and the first, 1001, is selected when nothing stored
		// applies.
		assertEquals(3, Application.GetDeviceListArray().length());
		assertEquals(1001, data().getSelectedDevice());
		assertEquals("Car A", data().getSelectedDeviceName());
		assertEquals("GT150", data().getSelectedModelName());
		// Login type 0 marks an account sign-in; a plate sign-in stores 1, as the plate test
		// checks.
		assertEquals(0, data().getLoginType());
		assertEquals(1, data().getUserId());
		assertTrue(login.isFinishing());
	}

	@Test
	public void theStoredDeviceStaysSelected() {
		// With the same user id already stored, sign-in keeps device 1002 instead of falling back
		// to 1001.
		data().setUserId(1);
		data().setSelectedDevice(1002);
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		nextStarted();
		assertEquals(1002, data().getSelectedDevice());
		assertEquals("Truck B", data().getSelectedDeviceName());
	}

	@Test
	public void plateSignInSelectsThatDevice() {
		// Plate sign-in takes the plate and the device's own password and selects that one device.
		signIn(TAB_PLATE, "B1002", "1002", BAIDU);
		assertEquals(DeviceTrackingNew.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1002, data().getSelectedDevice());
		assertEquals(72, data().getSelectedDeviceModel());
		assertEquals(1, data().getLoginType());
	}

	@Test
	public void refusalsShowTheirToasts() {
		signIn(TAB_ACCOUNT, "demo", "wrong", BAIDU);
		// Refusals from the server arrive asynchronously, so these toasts are waited for.
		waitFor("error toast", toastIs(R.string.username_or_password_error));
		signIn(TAB_PLATE, "A1001", "wrong", BAIDU);
		waitFor("plate error toast", toastIs(R.string.plate_or_password_error));
		// Clears the recorded calls, so the final assertion covers only the empty-field attempts.
		StubServer.reset();
		signIn(TAB_ACCOUNT, "", "123456", BAIDU);
		// Empty fields are refused at once, so the toast can be read directly.
		assertEquals(text(R.string.username_cannot_be_null), toast());
		signIn(TAB_PLATE, "", "1001", BAIDU);
		assertEquals(text(R.string.plate_cannot_be_null), toast());
		signIn(TAB_ACCOUNT, "demo", "", BAIDU);
		assertEquals(text(R.string.password_cannot_be_null), toast());
		// Lets any pending request run before checking that none reached Login.
		runFor(300);
		assertFalse(StubServer.calls().contains("Login"));
	}

	@Test
	public void googleMapNeedsGoogleMapsOnThePhone() {
		signIn(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		// Without Google Maps installed, choosing Google is refused before any Login call.
		assertEquals(text(R.string.not_support_google_map), toast());
		runFor(300);
		assertFalse(StubServer.calls().contains("Login"));
		installGoogleMaps();
		signIn(TAB_ACCOUNT, "demo", "123456", GOOGLE);
		assertEquals(DeviceTrackingGNew.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rememberedPasswordAndMapTypeRefillTheNextStart() {
		Login login = open(Login.class);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
		// Spinner positions are the map constants minus one.
		login.getTabHost().setCurrentTab(TAB_ACCOUNT);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(BAIDU - 1);
		((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
		((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
		login.findViewById(R.id.button_login).performClick();
		// Takes the tracking intent that Login started.
		nextStarted();

		// A fresh Login fills its fields back from the remembered values.
		Login again = open(Login.class);
		assertEquals("demo", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.editText_Password)).getText().toString());
		assertEquals(BAIDU - 1, ((Spinner) again.findViewById(R.id.spinner_mapType)).getSelectedItemPosition());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox_Remember)).isChecked());
	}

	@Test
	public void commandFormatsAreStoredUnderTheKeyCommandNewReads() {
		final Login login = open(Login.class);
		waitFor("format stored", new Callable<Boolean>() {
			public Boolean call() {
				// The key joins Model, the model name, Language and the locale's country, and the
				// stored JSON must hold a "set" entry.
				return data().getStringData("DeviceSet", "Model" + "GT150" + "Language"
						+ login.getResources().getConfiguration().locale.getCountry()).contains("\"set\"");
			}
		});
	}

	@Test
	public void aNewerVersionOffersTheUpdate() throws Exception {
		// The fleet account's answer reports a newer version, so a notice dialog appears.
		signIn(TAB_ACCOUNT, "fleet", "fleet88", BAIDU);
		waitFor("update notice", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.find_new_version), shadowOf(notice).getMessage().toString());
		// Accepting downloads the package behind a progress dialog, then starts an install intent
		// for the saved file.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A file over 1000 bytes shows the download was written to disk.
		assertTrue(new File(install.getData().getPath()).length() > 1000);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		signIn(TAB_ACCOUNT, "fleet", "fleet88", BAIDU);
		waitFor("second notice", new Callable<Boolean>() {
			public Boolean call() {
				// A new dialog object, different from the first, so the offer comes again on each
				// sign-in.
				return ShadowAlertDialog.getLatestAlertDialog() != notice && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		// Declining lets the sign-in go on into the tracking screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(DeviceTrackingNew.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1002, data().getSelectedDevice());
	}

	@Test
	public void backAsksBeforeExit() {
		Login login = open(Login.class);
		// Back is passed to onKeyDown directly and shows a confirm dialog instead of finishing.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(text(R.string.sure_to_exit), shadowOf(exit).getMessage().toString());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Compares the latest toast with the string on each poll, for use with waitFor.
	 */
	private static Callable<Boolean> toastIs(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text(id).equals(toast());
			}
		};
	}
}
