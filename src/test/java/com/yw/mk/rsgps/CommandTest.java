/*
 * Exercises the command screens end to end: signing in, opening CommandNew or Setting, tapping
 * rows that open dialogs, confirming them, then checking both the toast shown and the last command
 * StubServer received. Sending and answering run on request threads, so every check waits through
 * waitFor. The device's online flag in StubServer decides whether a command is answered, saved or
 * times out. Dialog contents are read by walking the decor view for views of one type, and rows
 * are named by the first text each shows.
 */
package com.yw.mk.rsgps;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fw.gps.server.StubServer;
import com.yw.mk.rsgps.activity.Command;
import com.yw.mk.rsgps.activity.CommandNew;
import com.yw.mk.rsgps.activity.CommandWeb;
import com.yw.mk.rsgps.activity.DeviceInfo;
import com.yw.mk.rsgps.activity.Password;
import com.yw.mk.rsgps.activity.Remind;
import com.yw.mk.rsgps.activity.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** CommandNew, Command, Remind, CommandWeb and Setting against the stand-in server. */
public class CommandTest extends AppTest {

	@Test
	public void listsTheModelsCommandsWithIcons() throws Exception {
		ListView lv = (ListView) commands(TAB_ACCOUNT, "demo", "123456").findViewById(R.id.lv);
		assertEquals(asList("Device info", "Change password", "Reminders", "User guide", "SOS numbers", "Upload interval",
				"Work mode", "Quiet hours", "Restart", "Power off"), names(lv));
		// Icons are matched by the resource id each drawable was created from, in list order.
		int[] icons = { R.drawable.cmd_info, R.drawable.cmd_password, R.drawable.cmd_remind, R.drawable.cmd_web, R.drawable.cmd_sos,
				R.drawable.cmd_timer, R.drawable.cmd_mode, R.drawable.cmd_sleep, R.drawable.cmd_restart, R.drawable.cmd_off };
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], icon(lv, i));
		}
		// GT72 is model 72: below 150, so the local offline activation follows the format's commands
		lv = (ListView) commands(TAB_PLATE, "B1002", "1002").findViewById(R.id.lv);
		assertEquals(asList("Device info", "Change password", "SOS numbers", "Upload interval", "Work mode", "Restart",
				"Offline activation"), names(lv));
		// Row 6, the offline activation item, has its own icon.
		assertEquals(R.drawable.lxjh_icon, icon(lv, 6));
	}

	@Test
	public void confirmedCommandWaitsForTheDevicesAnswer() throws Exception {
		CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		Dialog ask = tap(c, "Restart");
		// The prompt text comes from the command format StubServer serves.
		check("the format's text asks", texts(ask.getWindow().getDecorView()).contains("Restart the device now?"));
		confirm(ask);
		waitToast(c, R.string.commandsendsuccess);
		// The trailing space is part of the sent text and is compared as is.
		assertEquals("CQ ", StubServer.lastCommand());
		// The wait dialog must close once the answer arrives.
		waitClosed();
	}

	@Test
	public void aCommandTheDeviceNeverAnswersTimesOut() throws Exception {
		CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		confirm(tap(c, "Power off"));
		waitForCalls("SendCommandByAPP", 1);
		// Taken offline only after the send, so the command is accepted but no answer follows.
		StubServer.setOnline(1001, false);
		waitForCalls("GetResponse", 3);
		waitToast(c, R.string.commandsendtimeout);
		// When the timeout toast shows, exactly four answer requests have been made.
		assertEquals(4, count("GetResponse"));
		waitClosed();
	}

	@Test
	public void sendResultCodesShowTheirToasts() throws Exception {
		CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		StubServer.setOnline(1001, false);
		confirm(tap(c, "Restart"));
		// An offline device gets the commandsave toast.
		waitToast(c, R.string.commandsave);
		// the codes the stand-in device never gives, through the same handler
		String[] codes = { "-1", "-3", "-4", "-5", "-6" };
		int[] toasts = { R.string.device_notexist, R.string.command_send_failed, R.string.command_invalid, R.string.commandsave,
				R.string.command_save_success };
		for (int i = 0; i < codes.length; i++) {
			// Reset each round so toast() returns this code's toast, not the previous one.
			ShadowToast.reset();
			// Calls the result handler directly with codes[i] as the answer; toasts[i] is the text
			// it must show.
			c.onWebServiceReceive("SendCommandByAPP", 0, codes[i]);
			assertEquals(c.getString(toasts[i]), toast());
		}
		// None of these results starts polling for an answer.
		assertEquals(0, count("GetResponse"));
	}

	@Test
	public void parameterDialogIsPrefilledCheckedAndSent() throws Exception {
		final CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		// spinner: labels from field 4, the stored value "1" matched in field 5
		Spinner mode = (Spinner) views(tap(c, "Work mode"), Spinner.class).get(0);
		assertEquals("Power saving", mode.getSelectedItem());
		// The field shows the stored value.
		EditText seconds = (EditText) views(tap(c, "Upload interval"), EditText.class).get(0);
		assertEquals("60", seconds.getText().toString());
		// 5 is refused: the error toast shows and nothing reaches the server.
		seconds.setText("5");
		confirm(dialog());
		assertEquals(c.getString(R.string.entered_correctly_please), toast());
		assertEquals(null, StubServer.lastCommand());
		List<View> sos = views(tap(c, "SOS numbers"), EditText.class);
		// Three fields filled from the stored list; the missing third stays empty.
		assertEquals(asList("13800138000", "13800138001", ""), asList(text(sos.get(0)), text(sos.get(1)), text(sos.get(2))));
		((EditText) sos.get(2)).setText("13800138002");
		confirm(dialog());
		waitToast(c, R.string.commandsendsuccess);
		// The fields go out joined by "|" after the command name and a space.
		assertEquals("SOS 13800138000|13800138001|13800138002", StubServer.lastCommand());
		// Each round taps the row again and opens a fresh dialog, until the reloaded value shows.
		waitFor("the device keeps the value: the dialog reopens with it", new Callable<Boolean>() {
			public Boolean call() {
				return text(views(tap(c, "SOS numbers"), EditText.class).get(2)).equals("13800138002");
			}
		});
	}

	/** A password field hides what is typed; a radio group shows its prompt and sends its checked option. */
	@Test
	public void passwordFieldIsMaskedAndRadioGroupIsLabelledAndSent() throws Exception {
		CommandNew c = commands(TAB_PLATE, "D1004", "1004");
		Dialog d = tap(c, "Alarm calls");
		EditText password = (EditText) views(d, EditText.class).get(0);
		check("masked", password.getTransformationMethod() instanceof PasswordTransformationMethod);
		check("the group's prompt", texts(d.getWindow().getDecorView()).contains("Alarm by"));
		password.setText("123456");
		confirm(d);
		assertEquals(c.getString(R.string.entered_correctly_please), toast()); // no option checked yet
		d = tap(c, "Alarm calls");
		((EditText) views(d, EditText.class).get(0)).setText("123456");
		views(d, RadioButton.class).get(1).performClick();
		confirm(d);
		waitToast(c, R.string.commandsendsuccess);
		assertEquals("ALARM 123456|1", StubServer.lastCommand());
	}

	@Test
	public void localCommandsOpenTheirScreens() throws Exception {
		CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		tap(c, "Device info");
		opened(DeviceInfo.class);
		tap(c, "Change password");
		opened(Password.class);
		tap(c, "User guide");
		Activity web = follow(nextStarted());
		check("CommandWeb", web instanceof CommandWeb);
		// start's return value is the port in the expected guide URL.
		assertEquals("http://127.0.0.1:" + StubServer.start() + "/guide.html",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		tap(c, "Reminders");
		Intent open = nextStarted();
		Remind remind = (Remind) follow(open);
		// Remind was filled from the clock values the command list passed it.
		check("the clocks", texts(remind.getWindow().getDecorView()).containsAll(asList("08:00", "12:30")));
		((CheckBox) remind.findViewById(R.id.checkBox_on2)).setChecked(true);
		remind.findViewById(R.id.button_confirm).performClick();
		// Hands Remind's result code and intent to CommandNew under the intent that started
		// Remind, as an activity result.
		shadowOf(c).receiveResult(open, shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
		waitToast(c, R.string.commandsendsuccess);
		// The empty third row leaves a trailing comma, as Remind.getData builds it.
		assertEquals("REMIND 08:00-1,12:30-1,", StubServer.lastCommand());
	}

	@Test
	public void offlineActivationSmsGoesToTheKeptNumber() throws Exception {
		CommandNew c = commands(TAB_PLATE, "B1002", "1002");
		Dialog d = tap(c, "Offline activation");
		confirm(d);
		// Confirming with no number shows a new dialog instead of sending.
		check("an empty number reopens the dialog", dialog() != d && dialog().isShowing());
		((EditText) views(dialog(), EditText.class).get(0)).setText("13912345678");
		confirm(dialog());
		sms("13912345678");
		// The number entered is kept and fills the dialog next time.
		assertEquals("13912345678", text(views(tap(c, "Offline activation"), EditText.class).get(0)));
		// The activation goes only by SMS; the server never gets a command.
		assertEquals(0, count("SendCommandByAPP"));
	}

	@Test
	public void recordsShowTheCommandsJustSent() throws Exception {
		CommandNew c = commands(TAB_ACCOUNT, "demo", "123456");
		// The first command goes while the device is offline, the second once it is online, so the
		// records hold one of each.
		StubServer.setOnline(1001, false);
		confirm(tap(c, "Power off"));
		waitToast(c, R.string.commandsave);
		StubServer.setOnline(1001, true);
		confirm(tap(c, "Restart"));
		waitToast(c, R.string.commandsendsuccess);
		c.findViewById(R.id.btn_right).performClick();
		ListView lv = rows((ListView) follow(nextStarted()).findViewById(R.id.listView), 2);
		List<String> newest = texts(lv.getAdapter().getView(0, null, lv)), older = texts(lv.getAdapter().getView(1, null, lv));
		// Newest first; index 2 of a row's texts is the answer, or command_no_answer when none
		// came.
		assertEquals(asList("Restart", "CQ OK", "Power off", c.getString(R.string.command_no_answer)),
				asList(newest.get(0), newest.get(2), older.get(0), older.get(2)));
	}

	@Test
	public void settingRowsOpenWithTheLoadedValues() throws Exception {
		Setting s = setting();
		// Each spinnerAt opens the row's dialog, reads its spinner and dismisses it, so the next
		// row's dialog is the latest.
		assertEquals(1, spinnerAt(s, 0).getSelectedItemPosition());
		assertEquals("13800138000", text(views(row(s, 1), EditText.class).get(0)));
		assertEquals(1, spinnerAt(s, 2).getSelectedItemPosition());
		assertEquals(0, spinnerAt(s, 3).getSelectedItemPosition());
		confirm(row(s, 4));
		waitToast(s, R.string.commandsending);
		assertEquals("CQ ", StubServer.lastCommand());
		// Both rows give the same toast, so it is reset to see the second one arrive.
		ShadowToast.reset();
		confirm(row(s, 5));
		waitToast(s, R.string.commandsending);
		assertEquals("OFF ", StubServer.lastCommand());
		Dialog phone = row(s, 6);
		((EditText) views(phone, EditText.class).get(0)).setText("13912345678");
		confirm(phone);
		sms("13912345678");
		row(s, 7);
		opened(DeviceInfo.class);
		row(s, 8);
		opened(Password.class);
		// Both buttons open Command.
		for (int id : new int[] { R.id.button_list, R.id.button_send }) {
			s.findViewById(id).performClick();
			opened(Command.class);
		}
		// No Setting step here polls for an answer.
		assertEquals(0, count("GetResponse"));
	}

	@Test
	public void settingCommandIsAnsweredAndReloaded() throws Exception {
		Setting s = setting();
		Dialog d = row(s, 0);
		((Spinner) views(d, Spinner.class).get(0)).setSelection(2);
		confirm(d);
		waitToast(s, R.string.commandsendsuccess);
		assertEquals("WKMD 2", StubServer.lastCommand());
		// A second GetDeviceSetInfo shows the settings reload after the answer.
		waitForCalls("GetDeviceSetInfo", 2);
		waitClosed();
	}

	/** Signs in, opens CommandNew from the tracking screen's right button and waits for its list and values. */
	private static CommandNew commands(int tab, String name, String pass) throws Exception {
		// Reset again because one test can call this twice; the second sign-in must not see the
		// first one's commands.
		StubServer.reset();
		signInAndTrack(tab, name, pass, BAIDU).findViewById(R.id.btn_right).performClick();
		CommandNew c = (CommandNew) follow(nextStarted());
		// Waits for at least one row, then for the values load to finish.
		rows((ListView) c.findViewById(R.id.lv), 1);
		loaded("GetCommandSet");
		return c;
	}

	private static Setting setting() throws Exception {
		signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU);
		Setting s = open(Setting.class);
		loaded("GetDeviceSetInfo");
		return s;
	}

	/** Waits until the server was asked and the loading dialog is gone. */
	private static void loaded(final String method) {
		waitFor(method, new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: with no request yet, a closed dialog could mean loading has not
				// started.
				return count(method) > 0 && !dialog().isShowing();
			}
		});
	}

	private static ListView rows(final ListView lv, final int n) {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() >= n;
			}
		});
		return lv;
	}

	private static Dialog tap(CommandNew c, String name) {
		ListView lv = (ListView) c.findViewById(R.id.lv);
		// Rows are found by the first text they show.
		int i = names(lv).indexOf(name);
		lv.performItemClick(null, i, i);
		return dialog();
	}

	private static Dialog row(Setting s, int position) {
		((ListView) s.findViewById(R.id.listView)).performItemClick(null, position, position);
		return dialog();
	}

	private static void confirm(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static Spinner spinnerAt(Setting s, int position) {
		Dialog d = row(s, position);
		Spinner sp = (Spinner) views(d, Spinner.class).get(0);
		// Dismissed so the next row's dialog becomes the latest; the spinner keeps its selection
		// for reading.
		d.dismiss();
		return sp;
	}

	private static List<String> names(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(texts(lv.getAdapter().getView(i, null, lv)).get(0));
		}
		return out;
	}

	private static int icon(ListView lv, int i) {
		ImageView iv = (ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.iv);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	private static List<View> views(Dialog d, Class<?> cls) {
		List<View> out = new ArrayList<View>();
		collect(d.getWindow().getDecorView(), cls, out);
		return out;
	}

	private static void collect(View v, Class<?> cls, List<View> out) {
		if (cls.isInstance(v)) out.add(v);
		// Depth-first from the decor view, so the returned order follows the dialog's layout.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
	}

	private static String text(View v) {
		return ((EditText) v).getText().toString();
	}

	/** Waits until the command wait dialog, once shown, is closed. */
	private static void waitClosed() {
		waitFor("the wait dialog closes", new Callable<Boolean>() {
			public Boolean call() {
				boolean closed = false;
				// Only the last ProgressDialog shown decides, and the wait passes only once one
				// was shown and is no longer showing.
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof ProgressDialog) closed = !d.isShowing();
				}
				return closed;
			}
		});
	}

	private static void opened(Class<?> cls) {
		assertEquals(cls.getName(), nextStarted().getComponent().getClassName());
	}



	private static void waitToast(final Activity a, final int resId) {
		waitFor(a.getString(resId), new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(resId).equals(toast());
			}
		});
	}

	private static void sms(String to) {
		// dialog() idles the looper, so the send has run before the last SMS is read.
		dialog();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Destination and text are compared as one string.
		assertEquals(to + " LMT,0#", sent.getDestinationAddress() + " " + sent.getText());
	}
}
