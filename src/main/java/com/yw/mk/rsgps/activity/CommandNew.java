/*
 * Shows the selected device's commands as an icon list and sends the one the user picks. The list
 * is built from a JSON "set" cached in AppData for each model and country, and each entry's type
 * decides what a tap does: type 0 opens another screen, sends an offline-activation SMS or opens a
 * web page; type 1 asks for confirmation and sends the command as it is; type 2 opens a
 * CommandView form whose fields are joined into the parameter. Every web call reports to
 * onWebServiceReceive, which tells the replies apart by request id. A send that returns a command
 * id shows a spinner, starts a 50-second timer and polls for the device's answer. CommandSetMap
 * holds the values last saved on the server and prefills the forms.
 */
package com.yw.mk.rsgps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.CommandModel;
import com.fw.gps.util.AnimateFirstDisplayListener;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CommandIcon;
import com.fw.gps.util.CommandView;
import com.fw.gps.util.WebService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.mk.rsgps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 命令页
 */
public class CommandNew extends BaseActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	/** 设备id */
	private int DeviceID;
	/** 选择的 listview item 里面的对话框  */
	AlertDialog dialog;
	/**
	 * Only getCommand appends here, and its second call runs only after the first left the list
	 * empty, so entries are not doubled.
	 */
	private List<CommandModel> commandList = new ArrayList<CommandModel>();
	/**
	 * Maps a command string to the server's saved value, a comma-separated list whose i-th item
	 * prefills the i-th form field; entries are overwritten on each refresh but never removed.
	 */
	private Map<String, String> CommandSetMap = new HashMap<String, String>();
	/** 等待命令结果提醒 */
	private ProgressDialog loadingProgressDialog;
	/**
	 * Guards a sent command with a 50-second timeout; it is replaced on each successful send and
	 * cancelled when polling ends.
	 */
	Timer timer;
	/** 命令ID */
	private int commandId;
	/** 获取命令结果访问网络的次数 */
	private int getResponseTimes;
	private MyAdapter myAdapter;
	/** 所有命令 */
	private ListView lv;
	/** 当前 Activity */
	private Activity mContext;
	/** 提醒的请求码及类型 */
	private final int REMIND = 1;
	/** 发送命令 */
	private final int _SendCommand = 0;
	/** 获取命令设置 */
	private final int _GetCommandSet = 1;
	/**
	 * Request ids travel with each WebService call and come back as the id argument of
	 * onWebServiceReceive, so these four must stay distinct; REMIND shares the value 1 but serves
	 * only as an activity request code.
	 */
	private final int _GetDeviceSetFormat = 2;
	private final int _GetResponse = 3;

	/**
	 * Built as a field, so it posts to the thread that created the activity; showing the spinner
	 * through a message keeps the timer and reply paths off the UI directly.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(mContext);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * loadingProgressDialog消失
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		// Setting the field to null is what tells the timeout task that the wait is already over.
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The null check makes a second dismissal harmless, for example a timeout followed
				// by a late reply.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * 获取命令结果
	 */
	private Handler getResponseHandler = new Handler() {
		// Each message issues one GetResponse request for the current commandId; its reply arrives
		// as _GetResponse, which may post here again to retry.
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(mContext, _GetResponse, false,
						"GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(mContext)
						.getTimeZone());
				ws.addWebServiceListener(CommandNew.this);
				ws.SyncGetReturnByThread(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.command_new);
		// -1 means the caller passed no device, so the device selected in AppData is used.
		DeviceID = this.getIntent().getIntExtra("DeviceID", -1);
		if (DeviceID == -1) {
			DeviceID = AppData.GetInstance(this).getSelectedDevice();
		}
		mContext = this;
		// 初始化UI
		findViewById(R.id.btn_left).setOnClickListener(this); 
		findViewById(R.id.btn_right).setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv);
		// Rows come from the cache before the adapter exists; if the cache gives none, a format
		// request is started and the list is rebuilt when it answers.
		getCommand(true);
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Type 0 runs a local action chosen by the command text, type 1 sends the command
				// with an empty parameter after a confirmation, type 2 opens a parameter form, and
				// any other type does nothing.
				switch (commandList.get(position).getType()) {
				case 0:
					if (commandList.get(position).getCommand()
							.equals("deviceinfo_url")) {
						startActivity(new Intent(mContext, DeviceInfo.class));
					} else if (commandList.get(position).getCommand()
							.equals("changepass_url")) { // 修改设备密码
						startActivity(new Intent(mContext, Password.class));
					} else if (commandList.get(position).getCommand()
							.equals("offline_activation")) {// 离线激活
						offlineAct();
					} else if (commandList.get(position).getCommand()
							.toLowerCase().equals("remind")) { // 提醒
						// The saved value goes to the Remind screen, and its result returns
						// through onActivityResult, which sends it as "REMIND".
						Intent cIntent = new Intent(mContext, Remind.class);
						cIntent.putExtra(
								"clock",
								CommandSetMap.get(commandList.get(position)
										.getCommand()));
						cIntent.putExtra("type", REMIND);
						startActivityForResult(cIntent, REMIND);
					} else if (commandList.get(position).getCommand()
							.toLowerCase().indexOf("http://") > -1
							|| commandList.get(position).getCommand()
									.toLowerCase().indexOf("https://") > -1) { // 添加web地址命令
						Intent intent_a = new Intent(mContext, CommandWeb.class);
						intent_a.putExtra("url", commandList.get(position)
								.getCommand());
						startActivity(intent_a);
					}
					break;
				case 1:
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage(commandList.get(position).getConfig());
					builder.setTitle(commandList.get(position).getName());
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// position is final, so the confirm button sends the row that
									// was tapped.
									SendCommand(commandList.get(position)
											.getCommand(), ""); // 发送命令
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});// 创建
					builder.create().show();// 显示
					break;
				case 2:
					CustDialog(commandList.get(position));
					break;
				default:
					break;
				}
			}

		});
	};

	/**
	 * 离线激活
	 */
	private void offlineAct() {
		// Any dialog still held in the shared field is cancelled first, so only one command dialog
		// stays open; CustDialog and setCommandParam use the same field.
		if (dialog != null) {
			dialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final EditText et = new EditText(this);
		et.setHint(R.string.phoneNumber);
		et.setFocusable(true);
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		et.setText(AppData.GetInstance(this).getPhoneNumber());
		builder.setView(et);
		builder.setTitle(R.string.offline_activation);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming a non-blank number saves it for next time and sends the fixed
						// text "LMT,0#" to it by SMS.
						if (et.getText().toString().trim().length() > 0) {
							AppData.GetInstance(mContext).setPhoneNumber(
									et.getText().toString().trim());
							SmsManager sms = SmsManager.getDefault();
							sms.sendTextMessage(et.getText().toString().trim(),
									null, "LMT,0#", null, null);
							dialog.dismiss();
						} else {
							// A blank number sends nothing and opens the dialog again.
							offlineAct();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});// 创建
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * 获取命令列表
	 */
	private void getCommand(boolean isFirst) {
		try {
			// The key joins "Model", the selected model name, "Language" and the country code,
			// e.g. name A1 in country US gives "ModelA1LanguageUS"; it must match the key that
			// onWebServiceReceive builds from each entry's "model" field.
			JSONObject obj = new JSONObject(AppData.GetInstance(this)
					.getStringData(
							"DeviceSet",
							"Model"
									+ AppData.GetInstance(this)
											.getSelectedModelName()
									+ "Language"
									+ getResources().getConfiguration().locale
											.getCountry()));
			// Each item needs all six fields; a missing one throws, which keeps the rows already
			// added and skips the extra offline row below.
			JSONArray arr = obj.getJSONArray("set");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				CommandModel mCommandModel = new CommandModel();
				mCommandModel.setModel(AppData.GetInstance(this)
						.getSelectedDeviceModel());
				mCommandModel.setName(item.getString("name"));
				mCommandModel.setPic(item.getString("pic"));
				mCommandModel.setType(item.getInt("type"));
				mCommandModel.setCommand(item.getString("command"));
				mCommandModel.setRequest(item.getInt("request"));
				mCommandModel.setConfig(item.getString("config"));
				commandList.add(mCommandModel);
			}
			// Models numbered below 150 get a locally built offline-activation row at the end,
			// handled by offlineAct through type 0.
			if (AppData.GetInstance(this).getSelectedDeviceModel() < 150) {
				CommandModel mCommandModel = new CommandModel();
				mCommandModel.setModel(AppData.GetInstance(this)
						.getSelectedDeviceModel());
				mCommandModel.setName(getString(R.string.offline_activation));
				mCommandModel.setPic("lxjh_icon");
				mCommandModel.setType(0);
				mCommandModel.setCommand("offline_activation");
				mCommandModel.setRequest(0);
				mCommandModel.setConfig("");
				commandList.add(mCommandModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved values are fetched only when rows exist; otherwise only the first call asks for
		// the format, so the rebuild after it, with isFirst false, cannot request again.
		if (commandList.size() > 0) {
			GetCommandSet();
		} else {
			if (isFirst) {
				GetDeviceSetFormat();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a REMIND result that ended with RESULT_OK is sent; a cancelled Remind screen sends
		// nothing.
		switch (requestCode) {
		case REMIND:
			if (resultCode == RESULT_OK) {
				SendCommand("REMIND", data.getStringExtra("data"));
			}
			break;
		}
	}

	/**** 发送命令的对话框 ***/
	private void CustDialog(final CommandModel commandModel) {
		if (dialog != null) {
			dialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The form's views, their kinds and their specs all come from CommandView; they are
		// prefilled before the dialog is shown.
		final CommandView mCommandView = new CommandView(mContext, commandModel);
		builder.setView(mCommandView.getView());
		initDialogData(mCommandView);
		builder.setTitle(commandModel.getName());
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming always closes the dialog; if a field fails validation,
						// setCommandParam only shows a toast and nothing is sent.
						setCommandParam(mCommandView);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});// 创建
		dialog = builder.create();
		dialog.show();
	}

	/** 将服务器上的数据显示到 对应的 textview控件上 */
	private void initDialogData(final CommandView mCommandView) {
		// Fields pair with the comma-split saved value by index, and fields past the last item
		// keep their defaults; e.g. saved "30,1" fills only the first two fields.
		if (CommandSetMap.containsKey(mCommandView.mCommandModel.getCommand())) {
			String[] Strs = CommandSetMap
					.get(mCommandView.mCommandModel.getCommand()).split(",");
			Log.i("Strs", String.valueOf(Strs.length));
			for (int i = 0; i < mCommandView.viewIndex.size(); i++) {
				switch (mCommandView.viewIndex.get(i)) {
				case 0:
					EditText et_a = ((EditText) mCommandView.viewList.get(i));
					if (i < Strs.length) {
						et_a.setText(Strs[i]);
					}
					break;
				case 1:
					View sp = mCommandView.viewList.get(i);
					if (i < Strs.length) {
						// The options are the sixth "-"-separated part of the field's spec, split
						// on commas; the saved item is matched by text, e.g. options "0,1,2" and
						// saved "1" select index 1, and no match leaves the selection unchanged.
						String[] spStrs = mCommandView.viewStrList[i]
								.split("-")[5].split(",");
						for (int j = 0; j < spStrs.length; j++) {
							if (spStrs[j].equals(Strs[i])) {
								// A radio button's id is its option index (CommandView).
								if (sp instanceof RadioGroup)
									((RadioGroup) sp).check(j);
								else
									((Spinner) sp).setSelection(j);
								break;
							}
						}
					}
					break;
				case 2:
					EditText et_b = ((EditText) mCommandView.viewList.get(i));
					if (i < Strs.length) {
						et_b.setText(Strs[i]);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**** 获取连接UI中的EditText 和 spinner 的命令参数 ***/
	private void setCommandParam(final CommandView mCommandView) {
		// Each field adds its text or chosen option, joined by "|", e.g. text "30", option "1" and
		// time "08:00" give "30|1|08:00"; the first invalid field stops with a toast.
		String commandParam = "";
		for (int i = 0; i < mCommandView.viewIndex.size(); i++) {
			switch (mCommandView.viewIndex.get(i)) {
			case 0: // EditText
				EditText et_a = ((EditText) mCommandView.viewList.get(i));
				if (mCommandView.ETrequired(mCommandView.viewStrList[i], et_a
						.getText().toString())) {
					commandParam = commandParam + et_a.getText().toString();
				} else { // 数值不对
					Toast.makeText(mContext, R.string.entered_correctly_please,
							2000).show();
					return;
				}
				break;
			case 1: // spinner or radio group
				View sp = mCommandView.viewList.get(i);
				// The selected position indexes the same option list that initDialogData searches,
				// so both must read the same part. A radio group's checked id is that position,
				// and -1 while none is checked.
				int position = sp instanceof RadioGroup ? ((RadioGroup) sp).getCheckedRadioButtonId()
						: ((Spinner) sp).getSelectedItemPosition();
				if (position < 0) {
					Toast.makeText(mContext, R.string.entered_correctly_please, 2000).show();
					return;
				}
				// The chosen index is mapped back to the option text, so the server receives the
				// value, not the index.
				commandParam = commandParam
						+ mCommandView.viewStrList[i].split("-")[5]
								.split(",")[position];
				break;
			case 2: // 时间控件
				EditText et_b = ((EditText) mCommandView.viewList.get(i));
				if (mCommandView.TPrequired(mCommandView.viewStrList[i], et_b
						.getText().toString())) {
					commandParam = commandParam + et_b.getText().toString();
				} else {
					Toast.makeText(mContext, R.string.no_empty, 2000).show();
					return;
				}
				break;
			default:
				break;
			}
			// A separator follows every field but the last, even a field of unknown kind that
			// added nothing.
			if (i < mCommandView.viewIndex.size() - 1) {
				commandParam = commandParam + "|";
			}
		}
		SendCommand(mCommandView.mCommandModel.getCommand(), commandParam);
		// dialog still refers to this form, since CustDialog stored it there.
		dialog.cancel();
	}

	@Override
	public void onClick(View v) {
		// The left button closes this screen; the right one opens the Command screen.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			startActivity(new Intent(mContext, Command.class));
			break;
		default:
			break;
		}

	}

	/**
	 * 发送命令
	 */
	private void SendCommand(String commandType, String commandParam) {
		WebService ws = new WebService(mContext, _SendCommand, true,
				"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// SN is empty and Model is 0 for every send; the device is chosen by DeviceID alone.
		property.put("SN", "");
		property.put("DeviceID", DeviceID);
		property.put("CommandType", commandType);
		property.put("Model", 0);
		property.put("Paramter", commandParam);
		ws.addWebServiceListener(CommandNew.this);
		ws.SyncGet(property);
	}

	private void GetCommandSet() {
		// The reply fills CommandSetMap in onWebServiceReceive.
		WebService ws = new WebService(mContext, _GetCommandSet, true,
				"GetCommandSet");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", DeviceID);
		ws.addWebServiceListener(CommandNew.this);
		ws.SyncGet(property);
	}

	private void GetDeviceSetFormat() {
		// The reply is cached per model in onWebServiceReceive, after which the list is rebuilt.
		WebService ws = new WebService(mContext, _GetDeviceSetFormat, true,
				"GetDeviceSetFormat");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(CommandNew.this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			// For a send, "-1" to "-6" are status codes that each end in a toast; any other reply
			// is taken as the new command's id.
			if (id == _SendCommand) {
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000)
							.show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else if (result.equals("-6")) {
					Toast.makeText(this, R.string.command_save_success, 3000)
							.show();
				} else {
					// Starting a wait refreshes the saved values, shows the spinner and replaces
					// any earlier timer before polling starts.
					GetCommandSet();
					loadingDialogHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The task cancels only its own timer, and leaves the field, which may hold a newer
					// one by then, to the thread that reads it.
					final Timer taskTimer = timer = new Timer();
					// After 50 seconds, a spinner still showing means no answer came, so the task
					// shows the timeout toast and asks the dismiss handler to close it.
					timer.schedule(new TimerTask() {
						public void run() {
							Looper.prepare();
							if (loadingProgressDialog != null) {
								Toast.makeText(mContext,
										R.string.commandsendtimeout, 3000)
										.show();
								loadingDialogDismissHandler.sendEmptyMessage(0);
							}
							taskTimer.cancel();
							taskTimer.purge();
							// Only the Toast needed the Looper; quitting it ends this thread.
							Looper.myLooper().quit();
						}
					}, 50 * 1000);
					getResponseTimes = 0;
					// commandId is set before the first poll is posted, because getResponseHandler
					// reads it.
					commandId = Integer.parseInt(result);
					getResponseHandler.sendEmptyMessage(0);
				}
			} else if (id == _GetCommandSet) {
				JSONObject jsonObject = new JSONObject(result);
				int Code = jsonObject.getInt("Code");
				// Only Code 1 is acted on; any other code leaves the map as it was.
				if (Code == 1) {
					JSONArray arr = jsonObject.getJSONArray("List");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						CommandSetMap.put(item.getString("Command"),
								item.getString("Value"));
					}
				}
			} else if (id == _GetDeviceSetFormat) {
				JSONObject jsonObject = new JSONObject(result);
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					JSONArray arr = jsonObject.getJSONArray("list");
					// Each entry is stored under its own model's key, so for two entries with the
					// same model the earlier one in the array, written last, is the one kept.
					for (int i = arr.length() - 1; i >= 0; i--) {
						JSONObject item = arr.getJSONObject(i);
						AppData.GetInstance(this).setStringData(
								"DeviceSet",
								"Model"
										+ item.getString("model")
										+ "Language"
										+ getResources().getConfiguration().locale
												.getCountry(),
								item.toString());
					}
					// The list is rebuilt from the entries just stored and redrawn; with isFirst
					// false an empty result does not ask again.
					getCommand(false);
					myAdapter.notifyDataSetChanged();
				}
			} else if (id == _GetResponse) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// isResponse 0 means no answer yet: with times 0, 1 and 2 it waits 5 seconds
					// and polls again, and at 3 it stops with a timeout.
					if (jsonObject.getInt("isResponse") == 0) {
						if (getResponseTimes < 3) {
							getResponseTimes++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(this, R.string.commandsendtimeout,
									3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						// A device answer ends the wait and refreshes the saved values, so the
						// next form shows the new setting.
						Toast.makeText(this, R.string.commandsendsuccess, 3000)
								.show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						GetCommandSet();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One row per commandList entry; getItem returns the position, not the model.
	 */
	private class MyAdapter extends BaseAdapter {

		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
			// The shared ImageLoader singleton gets a default configuration here, once per
			// adapter.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		@Override
		public int getCount() {
			return commandList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; ViewHolder only
			// groups the two views.
			ViewHolder mViewHolder = new ViewHolder();
			View v = LayoutInflater.from(mContext).inflate(
					R.layout.command_new_item, parent, false);
			mViewHolder.iv = (ImageView) v.findViewById(R.id.iv);
			mViewHolder.tv_name = (TextView) v.findViewById(R.id.tv_name);

			// A pic that contains "http" anywhere is loaded from the network with the icon as
			// fallback; any other pic is a name that CommandIcon turns into a local resource id.
			if (commandList.get(position).getPic().contains("http")) {
				imageLoader.displayImage(commandList.get(position).getPic(),
						mViewHolder.iv, options,
						new AnimateFirstDisplayListener());
			} else {
				mViewHolder.iv.setImageResource(mCI.getIcon(
						getApplicationContext(), commandList.get(position)
								.getPic()));
			}
			mViewHolder.tv_name.setText(commandList.get(position).getName());
			return v;
		}
	}

	class ViewHolder {
		ImageView iv; 
		TextView tv_name;
	}

	/**
	 * Field initializers run before onCreate, so imageLoader is already set when the adapter's
	 * constructor uses it, even though it is declared below.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same icon is shown for an empty URI or a failed load, and loaded images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.icon)
			.showImageOnFail(R.drawable.icon).cacheInMemory(true)
			.cacheOnDisc(true).build();
	private CommandIcon mCI = new CommandIcon();
}
