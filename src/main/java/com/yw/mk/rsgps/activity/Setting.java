/*
 * Lists the device settings a user can change, loads the device's current values from the web
 * service, and sends each chosen setting as a command through the same service. Every web service
 * reply arrives in onWebServiceReceive, which branches on the request id. Id 0 is the settings
 * load, 1 is a command whose delivery is tracked, 10 is restart or shutdown, which are only
 * acknowledged, and 2 is a delivery poll. A tracked command shows a blocking progress dialog,
 * starts a 50-second watchdog timer and polls GetResponse until the device answers or the tries
 * run out. The fields hold the loaded values, the pending edits and the polling state that these
 * callbacks and handlers share.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener on every WebService it creates, so all replies, whatever the
 * method, come back through onWebServiceReceive.
 */
public class Setting extends BaseActivity implements WebService.WebServiceListener {
	/**
	 * Menu labels in display order; the position of each label is the case number showAlertDialog
	 * switches on, so reordering this list must be matched there.
	 */
	private List<String> list;
	private Calendar mDate;
	private String sos1;
	private String bakcenterPhone;
	private String centerPhone;
	/**
	 * Loaded work pattern, used as the spinner index 0 to 2; it stays 0 until a load returns a
	 * non-empty value.
	 */
	private int uploadTime = 0;
	/**
	 * The bak fields hold what the user picked until the server accepts the command; only then
	 * does the id 1 branch copy them into the matching live field, so a rejected command leaves
	 * the loaded value in place.
	 */
	private int bakuploadTime = 0;
	private String sos2;
	private String sos3;
	private String baksos1;
	private String baksos2;
	private String baksos3;
	private ListView listView;
	private MyListAdapter myListAdapter;
	private Map<String, Integer> iconMap;
	/**
	 * Type of the most recent command sent, read when the server accepts it to choose which
	 * pending value to commit; only the latest type is kept.
	 */
	private String command;
	/**
	 * zd and aA hold the loaded switch states, 0 for the close entry and 1 for open, and serve as
	 * the spinner's starting index.
	 */
	private int zd;
	private int aA;
	private int bakZD;
	private int bakAA;
	/**
	 * Watchdog for the current tracked command; a new one replaces it each time the server accepts
	 * a command, and it is cancelled when polling ends.
	 */
	Timer timer;
	/**
	 * Default kept when no device entry matches; onCreate overwrites it.
	 */
	private int model = 71;// 设备型号

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_send);

		// 判断是列表登录还是IMEI登录
		if (0 == AppData.GetInstance(Setting.this).getLoginType()) {
			// 列表登录
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				// Scans the cached device list for the entry whose id equals the selected device
				// and takes its model; a malformed entry is logged and the loop moves on to the
				// next one.
				try {
					JSONObject item = Application.GetDeviceListArray()
							.getJSONObject(i);

					if (AppData.GetInstance(Setting.this).getSelectedDevice() == item
							.getInt("id")) {
						model = item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else { // IMEI登录
			// With IMEI login the model comes straight from AppData instead of the device list.
			model = AppData.GetInstance(Setting.this)
					.getSelectedDeviceModel();

		}

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Setting.this.finish();
					}
				});
		// The list button and the send button both open the same Command screen.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Setting.this, Command.class);
						startActivity(_intent);
					}
				});
		findViewById(R.id.button_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(Setting.this, Command.class);
						startActivity(_intent);
					}
				});

		list = new LinkedList<String>();
		list.add(getResources().getString(R.string.work_pattern));
		list.add(getResources().getString(R.string.centernumber));
		list.add(getResources().getString(R.string.alarmVibration));
		list.add(getResources().getString(R.string.alarmLight));
		list.add(getResources().getString(R.string.devicerestart));
		list.add(getResources().getString(R.string.shutdown));
		list.add(getResources().getString(R.string.offline_activation));
		list.add(getResources().getString(R.string.deviceinfo));
		list.add(getResources().getString(R.string.change_password));
		// The icon map must exist before the adapter is set, because getView looks up every label
		// in it.
		addIcon();
		listView = (ListView) this.findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		// The tapped row's position goes straight to showAlertDialog, so positions 0 to 8 map to
		// its cases.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showAlertDialog(position);
			}

		});

		loadData();

	}

	/**
	 * Keys are the localized label strings, so getView finds an icon only while a menu label's
	 * text matches one of these keys exactly.
	 */
	private void addIcon() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.centernumber),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.center_number),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.work_pattern),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.callcenternumber),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.deviceinfo),
				R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password),
				R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.whitelist),
				R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.removeAlert),
				R.drawable.removealert_icon);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone),
				R.drawable.languageandtimezone_icon);

		iconMap.put(getResources().getString(R.string.offline_activation),
				R.drawable.monitor_number_icon);
		iconMap.put(getResources().getString(R.string.devicerestart),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.alarmVibration),
				R.drawable.alarmvibration_icon);
		iconMap.put(getResources().getString(R.string.alarmLight),
				R.drawable.alarmdisplacement_icon);
	}

	/**
	 * Requests the device's stored settings with request id 0; the reply fills the live fields. It
	 * runs again after a tracked command is confirmed, so the dialogs then open with the device's
	 * new values.
	 */
	private void loadData() {
		WebService ws = new WebService(this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		java.util.HashMap<String, Object> property = new java.util.HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Spinner rows preselect the loaded value and send the chosen index as the parameter; for
	 * example, picking the second work pattern entry sends WKMD with "1". Rows 4 and 5 only ask
	 * for confirmation and send with id 10, so no progress dialog or polling follows. Rows 7 and 8
	 * open other screens without a dialog.
	 */
	private void showAlertDialog(final int position) {
		AlertDialog.Builder builder;
		final EditText input1;
		Spinner spinner1;
		LinearLayout inearLayout;
		switch (position) {
		case 0:// 工作模式
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			String[] itmes = new String[] {
					getResources().getString(R.string.work_pattern_1),
					getResources().getString(R.string.work_pattern_2),
					getResources().getString(R.string.work_pattern_3) };
			ArrayAdapter<String> aa = new ArrayAdapter<String>(Setting.this,
					android.R.layout.simple_spinner_item, itmes);
			spinner1 = new Spinner(Setting.this);
			spinner1.setAdapter(aa);
			spinner1.setSelection(uploadTime);
			inearLayout.addView(spinner1);

			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									bakuploadTime = spinner1
											.getSelectedItemPosition();
									sendCommand("WKMD",
											String.valueOf(bakuploadTime), 1);
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 1:// 中心号码
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.centernumber));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			// Prefills the loaded center number; the typed text goes to bakcenterPhone and becomes
			// centerPhone only if the server accepts the command.
			input1.setText(centerPhone);
			inearLayout.addView(input1);
			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									bakcenterPhone = input1.getText()
											.toString();
									// Id 1 selects the tracked path: progress dialog, watchdog and
									// GetResponse polling.
									sendCommand("UR", bakcenterPhone, 1);
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 2:// 报警震动
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			String[] itmes1 = new String[] {
					getResources().getString(R.string.close),
					getResources().getString(R.string.open) };
			ArrayAdapter<String> aa1 = new ArrayAdapter<String>(Setting.this,
					android.R.layout.simple_spinner_item, itmes1);
			spinner1 = new Spinner(Setting.this);
			spinner1.setAdapter(aa1);
			spinner1.setSelection(zd);

			inearLayout.addView(spinner1);

			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									bakZD = spinner1.getSelectedItemPosition();
									sendCommand("ZD", String.valueOf(bakZD), 1);
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 3:// 报警灯光
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			String[] itmes2 = new String[] {
					getResources().getString(R.string.close),
					getResources().getString(R.string.open) };
			ArrayAdapter<String> aa2 = new ArrayAdapter<String>(Setting.this,
					android.R.layout.simple_spinner_item, itmes2);
			spinner1 = new Spinner(Setting.this);
			spinner1.setAdapter(aa2);
			spinner1.setSelection(aA);

			inearLayout.addView(spinner1);

			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									bakAA = spinner1.getSelectedItemPosition();
									sendCommand("AA", String.valueOf(bakAA), 1);
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 4:// 重启设备
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Id 10 means the reply only produces a toast.
									sendCommand("CQ", "", 10);// 重启
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 5:// 关机
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand("OFF", "", 10);
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 6:// 离线激活
			// Offline activation skips the web service: the typed number is saved in AppData and a
			// fixed text goes by SMS straight to that number from this phone.
			inearLayout = new LinearLayout(Setting.this);
			inearLayout.setOrientation(LinearLayout.VERTICAL);
			input1 = new EditText(Setting.this);
			input1.setHint(R.string.phoneNumber);
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(AppData.GetInstance(Setting.this).getPhoneNumber());
			inearLayout.addView(input1);
			builder = new AlertDialog.Builder(Setting.this);
			builder.setTitle(list.get(position))
					.setView(inearLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Blank input reopens the same dialog instead of sending, so
									// the user stays in this step until a number is entered or
									// they cancel.
									if (input1.getText().toString().trim()
											.length() > 0) {
										AppData.GetInstance(Setting.this)
												.setPhoneNumber(
														input1.getText()
																.toString()
																.trim());
										sendSMS(input1.getText().toString()
												.trim(), "LMT,0#");
									} else {
										showAlertDialog(position);
									}
								}
							});
			// 创建对话框
			builder.create();
			// 显示对话框
			builder.show();
			break;
		case 7:// 设备信息
			Intent intentD = new Intent();
			intentD.setClass(Setting.this, DeviceInfo.class);
			startActivity(intentD);
			break;
case 8:// 修改密碼
			
	Intent intentP = new Intent();
	intentP.setClass(Setting.this, Password.class);
	startActivity(intentP);
			break;
		}

	}

	/**
	 * Sends one plain SMS with no sent or delivery intents, so the app gets no report of whether
	 * it went out.
	 */
	private void sendSMS(String phone, String message) {

		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phone, null, message, null, null);
	}

	/**
	 * Sends one command through SendCommandByAPP; the id decides how the reply is handled (1
	 * tracked, 10 acknowledge only). Restart and shutdown pass an empty parameter. The type is
	 * stored in command before the request so the id 1 branch can commit the right pending value.
	 */
	private void sendCommand(java.lang.String CommandType,
			java.lang.String Paramter, int id) {
		command = CommandType;
		WebService ws = new WebService(this, id, true, "SendCommandByAPP");
		java.util.HashMap<String, Object> property = new java.util.HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", CommandType);
		property.put("Model", 0);// 车型
		property.put("Paramter", Paramter);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);

	}

	public void onWebServiceReceive(String method, int id, String result) {
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					sos1 = jsonObject.getString("sos1");
					sos2 = jsonObject.getString("sos2");
					sos3 = jsonObject.getString("sos3");
					centerPhone = jsonObject.getString("centerPhone");
					// Empty strings skip parsing, so the previous value, 0 at start, stays.
					if (jsonObject.getString("uploadTime").length() > 0) {
						uploadTime = Integer.parseInt(jsonObject
								.getString("uploadTime"));
					}
					// 加载开关参数
					if(jsonObject.getString("ZD").length()>0){
					zd = Integer.parseInt(jsonObject.getString("ZD"));}					
					if(jsonObject.getString("AA").length() > 0){
					aA = Integer.parseInt(jsonObject.getString("AA"));
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			// Negative results are server codes, each shown as a toast with no polling; -2 and -5
			// share the same message.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, 3000).show();
			} else {
				// Any other result is the new command's id. The pending value is committed here,
				// before the device answers, so reopening the dialog shows the user's choice.
				if (command.equals("UR")) {
					centerPhone = bakcenterPhone;
				} else if (command.equals("SOS")) {
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				} else if (command.equals("WKMD")) {
					uploadTime = bakuploadTime;
				} 
				else if(command.equals("AA")){
					aA = bakAA;
				}else if(command.equals("ZD")){
					zd = bakZD;
				}

				// Shows the blocking progress dialog through the main-thread handler; it stays
				// until the dismiss handler runs after a poll result or the watchdog.
				loadingDialogHandler.sendEmptyMessage(0);
				// Cancelling the previous watchdog keeps one timer at a time, so an older one
				// cannot fire its timeout toast during the new command.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// The task cancels only its own timer, and leaves the field, which may hold a newer
				// one by then, to the thread that reads it.
				final Timer taskTimer = timer = new Timer();
				// After 50 seconds on the timer's thread: if the progress dialog is still up,
				// shows the timeout and asks the main-thread handler to close it. If polling
				// already closed it, the field is null and nothing is shown.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Toast.makeText on a non-UI thread needs a Looper prepared on that
						// thread.
						Looper.prepare();
						if (loadingProgressDialog != null) {
							Toast.makeText(Setting.this,
									R.string.commandsendtimeout, 3000).show();
							// 通知handler 关闭等待进度条ProgressDialog
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						taskTimer.cancel();
						taskTimer.purge();
						// Only the Toast needed the Looper; quitting it ends this thread.
						Looper.myLooper().quit();
					}
				}, 50 * 1000);// 定时50秒

				// 通知执行GetResponse
				getResponseTimes = 0;
				// The accepted result becomes the command id that getResponseHandler sends, and
				// the first poll is posted at once with the counter reset to 0.
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}

		} else if (id == 10) {
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, 3000).show();
			} else {
				// Any non-negative result means the command was queued; restart and shutdown get
				// only this toast.
				Toast.makeText(this, R.string.commandsending, 3000).show();
			}
		} else if (id == 2) {
			try {
				JSONObject jsonObject2 = new JSONObject(result);
				int state = jsonObject2.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet.
					int isResponse = jsonObject2.getInt("isResponse");
					if (isResponse == 0) {// 继续等待
						// The counter starts at 0 and rises before each repeat poll, so the first
						// poll plus three repeats makes four GetResponse calls. The fourth "not
						// yet" reply finds the count at 3 and reports a timeout. With 5 seconds
						// between polls that is about 15 seconds plus request time, inside the
						// 50-second watchdog.
						if (getResponseTimes < 3) {
							getResponseTimes++;
							try {
								// The sleep runs on the thread delivering this callback, before
								// the next poll is posted.
								Thread.sleep(5 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(this,
									R.string.commandsendtimeout, 3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							// 通知handler 关闭等待进度条ProgressDialog
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}

					} else {
						// The device answered: stop the watchdog, close the dialog and reload the
						// settings.
						Toast.makeText(this, R.string.commandsendsuccess, 3000)
								.show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						// 通知handler 关闭等待进度条ProgressDialog
						loadingDialogDismissHandler.sendEmptyMessage(0);
						loadData();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// 通知handler 关闭等待进度条ProgressDialog
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// 通知handler 关闭等待进度条ProgressDialog
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Adapter over list; both the item and its id are just the position.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {

			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The icon is looked up by label text; a label with no key
		 * gives null, and unboxing it for setImageResource would throw, so every label in list
		 * needs an entry in addIcon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout _rl = null;
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.command_send_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}

			ImageView iv = (ImageView) _rl.findViewById(R.id.iv1);
			// Logs each label with its icon id to standard output.
			System.out.println(list.get(position) + "     "
					+ iconMap.get(list.get(position)));
			iv.setImageResource(iconMap.get(list.get(position)));

			TextView textView_name = (TextView) _rl
					.findViewById(R.id.textView_name);
			textView_name.setText(list.get(position));

			return _rl;
		}
	}

	/**
	 * Command id from the accepted SendCommandByAPP reply, sent in every GetResponse poll.
	 */
	private int commandId;

	// 等待进度
	private ProgressDialog loadingProgressDialog;
	// 获取结果响应次数
	private int getResponseTimes;
	/**
	 * These handlers bind to the thread that builds the activity, the main thread, so
	 * handleMessage runs there whichever thread sends the message; the timer task relies on this
	 * to touch the dialog.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				// Not cancelable, so Back cannot close it; only loadingDialogDismissHandler does.
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	// 关闭等待进度
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The null check and reset make repeated dismiss messages harmless, for example
				// one from a poll result and one from the watchdog.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	/**
	 * Sends one GetResponse poll with request id 2 for the stored commandId and the user's time
	 * zone; the id 2 branch of onWebServiceReceive may post this message again.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Setting.this, 2, false,
						"GetResponse");
				java.util.HashMap<String, Object> property = new java.util.HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData
						.GetInstance(Setting.this).getTimeZone());
				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(property);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	};

}
