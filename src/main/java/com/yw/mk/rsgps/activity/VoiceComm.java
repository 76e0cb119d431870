/*
 * Runs a chat-style screen of voice messages for one device. It loads the history in pages of 30,
 * asks for newer voices every 5 seconds while the screen is resumed, uploads a finished recording
 * as hex text, and deletes an entry after a confirmed long press. In "tape" mode the record button
 * is replaced by a REC command button; a command shows a waiting dialog, polls for the device's
 * response and times out after 50 s. Every server reply arrives in onWebServiceReceive and is
 * routed by callbackId: 0 history page, 1 sent voice, 2 newer voices, 3 command sent, 4 command
 * response, 5 delete.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.AudioRecorder;
import com.fw.gps.util.ChatMsgViewAdapter;
import com.fw.gps.util.MListView;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceComm extends BaseActivity implements WebService.WebServiceListener,AdapterView.OnItemLongClickListener {

	/**
	 * Backs the adapter, oldest first: history pages are inserted at index 0, and new or sent
	 * voices are added at the end.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private ChatMsgViewAdapter mAdapter;
	private MListView mListView;
	/**
	 * -1 means no history reply has arrived yet, and GetVoiceNew does nothing until then. A 2002
	 * reply on the first page sets it to 0; after that it holds the newest known voice id.
	 */
	private int lastVoiceId = -1;
	private Thread getThread = null;
	/**
	 * Page number for the next GetVoiceList call. Each pull-to-refresh raises it by one to fetch
	 * older entries.
	 */
	private int pageIndex = 1;
	/**
	 * True while a pull-to-refresh is pending. The page reply then ends the refresh instead of
	 * scrolling to the bottom.
	 */
	private boolean downRefresh = false;
	/**
	 * Adapter data index of the entry awaiting delete confirmation; -1 when none is pending.
	 */
	private int selectItem = -1;
	private TextView textView_Title;
	private int deviceId;
	private int commandId;
	/**
	 * Counts the GetResponse retries for the current command; the retries stop after 3.
	 */
	private int getResponseTimes;
	/**
	 * Holds the 50-second timeout for the latest command. Every path that ends the wait cancels
	 * it.
	 */
	Timer timer;
	Button btn_command;
	RecordButton button;
	/**
	 * Duration of the last upload, kept so the reply handler can label the new entry.
	 */
	private float RecordTime;
	private ProgressDialog loadingProgressDialog;
	/**
	 * Created while the activity is built, so it runs GetVoiceNew on the UI thread; the polling
	 * thread from onResume only sends it empty messages.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNew();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a non-cancelable spinner and stores it in loadingProgressDialog, which the timeout
	 * task checks to see whether the wait is still open.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(VoiceComm.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Nulls the field after dismissing, so a later timeout sees no dialog and shows no toast.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);
		Intent intent = getIntent();
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		// -1 means the intent carried no device; the screen then uses the device selected in
		// AppData.
		deviceId = intent.getIntExtra("deviceId", -1);
		if (deviceId!=-1) {
			textView_Title.setText(intent.getStringExtra("deviceName"));
		}else {
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		button = (RecordButton) findViewById(R.id.btn_record);
		btn_command = (Button) findViewById(R.id.btn_command);
		String from = intent.getStringExtra("from");
		// Only "tape" changes the layout: the title changes and the REC button replaces the record
		// button.
		if(!TextUtils.isEmpty(from)){
			if (from.equals("tape")) {
				textView_Title.setText(R.string.tape);
				button.setVisibility(View.GONE);
				btn_command.setVisibility(View.VISIBLE);
			}
		}
		
		
		button.setAudioRecord(new AudioRecorder());
		// SendVoice reads the recording from a fixed file, not from localPath; only the duration
		// is passed on.
		button.setOnFinish(new RecordButton.OnFinish() {

			@Override
			public void Finish(String localPath, float recodetime) {
				SendVoice(recodetime);
			}
		});
		btn_command.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendCommand("REC", "");
			}
		});
		GetVoiceList();
		mListView = (MListView) findViewById(R.id.listview);
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount() - 1);
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {
			@Override
			public void toRefresh() {
				// Asks for the next, older page; the reply puts it above the current rows.
				pageIndex = pageIndex + 1;
				GetVoiceList();
				downRefresh = true;
			}
		});
		mListView.setOnItemLongClickListener(this);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e("print", "---点击长按删除录音-"+position+"总数："+mAdapter.getCount());
		// The list position is shifted down by one before it indexes the adapter's data; for
		// example, position 3 selects data item 2.
		selectItem = position-1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.notice)
	    .setMessage(R.string.sure_to_delete).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The id is read when the user confirms, using the index saved at the long press.
				delVoice(mAdapter.getData().get(selectItem).getId());
				dialog.dismiss();
			}
		});
		alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		alertDialog.show();
		// Returning false leaves the long click unconsumed.
		return false;
	}
	
	private void delVoice(String id){
		// Uses callback id 5; a reply of "1" removes the selected row.
		WebService webService = new WebService(VoiceComm.this,5,true,"DelVoice");
		HashMap<String, Object> nameParams = new HashMap<String, Object>();
		nameParams.put("VoiceID",id);
		webService.addWebServiceListener(this);
		webService.SyncGet(nameParams);
	}
	private void SendVoice(float recordTime) {
		RecordTime = recordTime;
		String Voice = "";
		// The recording is read from filesDir/TestRecord/SendVoice.amr; if it can't be read,
		// nothing is sent.
		try {
			// The recording is read from filesDir/TestRecord/SendVoice.amr. If it can't be read,
			// nothing is sent.
			File mFile = new File(Application.getContext().getFilesDir().getAbsolutePath() + "/" + "TestRecord"
					+ "/" + "SendVoice" + ".amr");
			InputStream instream = new FileInputStream(mFile);
			if (instream != null) {
				// Reads 1024-byte chunks and appends each as hex. For example, a 2500-byte file is
				// read as 1024, 1024 and 452 bytes and gives 5000 hex characters.
				byte[] allBytes = new byte[1024];
				while (true) {
					int byteCount = instream.read(allBytes);
					if (byteCount > 0) {
						Voice = Voice + bytesToHexString(allBytes, byteCount);
					} else {
						break;
					}
				}
				instream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Callback id 1. Length is the whole seconds of the recording, so 3.8 s is sent as 3.
		WebService webService = new WebService(VoiceComm.this, 1, null, "SendVoice");
		HashMap<String, Object> nameParams = new HashMap<String, Object>();
		nameParams.put("DeviceID", deviceId);
		nameParams.put("Type", "0");
		nameParams.put("Voice", Voice);
		nameParams.put("Length", (int) recordTime);
		webService.addWebServiceListener(this);
		webService.SyncGet(nameParams);
	}

	/**
	 * Calendar.MONTH counts from zero, hence the +1. No field is zero-padded, so 9 hours 7 minutes
	 * reads "9:7".
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DATE));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":" + mins);
		return sbBuffer.toString();
	}

	/**
	 * Gives null for a null or empty array, or a len of 0 or less or larger than the array;
	 * otherwise two lowercase hex digits per byte. For example, byte -1 masks to 255, giving "ff",
	 * and byte 10 gives "a", padded to "0a".
	 */
	public static String bytesToHexString(byte[] src, int len) {

		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0 || len <= 0 || len > src.length) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	private void GetVoiceList() {
		// Callback id 0; each page holds up to 30 entries, numbered from pageIndex.
		WebService webService = new WebService(VoiceComm.this,0,null,"GetVoiceList");
		HashMap<String, Object> nameParams = new HashMap<String, Object>();
		nameParams.put("DeviceID", deviceId);
		nameParams.put("PageNo", pageIndex);
		nameParams.put("PageCount", 30);
		webService.addWebServiceListener(this);
		webService.SyncGet(nameParams);
	}

	private void GetVoiceNew() {
		if (lastVoiceId != -1) {
			// Callback id 2; passes the newest known id so the reply can be added at the end.
			WebService webService = new WebService(VoiceComm.this,2,false,"GetVoiceNew");
			HashMap<String, Object> nameParams = new HashMap<String, Object>();
			nameParams.put("DeviceID", deviceId);
			nameParams.put("VoiceId", lastVoiceId);
			webService.addWebServiceListener(this);
			webService.SyncGet(nameParams);
		}
	}

	@Override
	protected void onResume() {
		// Stores this device id in AppData while the screen is visible; onPause sets it back to 0.
		AppData.GetInstance(this).setVoiceShowDevice(deviceId);
		// Starts a new polling thread on each resume. It posts one poll right away and then one
		// every 5 s. An interrupt from onPause ends the loop, including one that arrives between
		// sleeps, since the next sleep then throws.
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {

						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000);

					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		getThread.start();
		super.onResume();

	}
	private void SendCommand(String CommandType, String Command) {

		// Callback id 3; the reply is the command id or a negative code, not JSON.
		WebService webService = new WebService(VoiceComm.this,3,true,"SendCommandByAPP");
		HashMap<String, Object> nameParams = new HashMap<String, Object>();
		nameParams.put("SN", "");
		nameParams.put("DeviceID", deviceId);
		nameParams.put("CommandType", CommandType);
		nameParams.put("Model", 0);

		nameParams.put("Paramter", Command);
		webService.addWebServiceListener(this);
		webService.SyncGet(nameParams);
		
	}

	@Override
	protected void onPause() {
		AppData.GetInstance(this).setVoiceShowDevice(0);
		if(getThread!=null){
			getThread.interrupt();
		}
		// Stops any voice still playing once the screen leaves the foreground.
		mAdapter.stopPlay();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Skips the 6-byte header and then walks the frames. Bits 3 to 6 of each frame's first byte
	 * index packedSize, and the position moves by that size plus one; each frame adds 20 ms. For
	 * example, 38 bytes holding a header and one frame of type 7 (31 + 1 bytes) gives pos 38. The
	 * read there fails, so (38 - 6) / 650 = 0 is stored, and adding 20 gives 20.
	 */
	public static long getAmrDuration(File file) throws IOException {
		long duration = -1;
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,
				0, 0 };
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();// 文件的长度
			int pos = 6;// 设置初始位置
			int frameCount = 0;// 初始帧数
			int packedPos = -1;
			byte[] datas = new byte[1]; // 初始数据值
			// If the walk passes the end without a failed read, duration stays -1, so the result
			// is frameCount * 20 - 1.
			while (pos <= length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}

			duration += frameCount * 20;// 帧数*20
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		return duration;
	}

	@Override
	public void onWebServiceReceive(String callbackMethod, int callbackId,String result) {
		try {

			// Inserting each item at index 0 reverses the reply's order; for example, arr [A, B,
			// C] ends up as C, B, A above the existing rows.
			if (callbackId == 0) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setId(json.getString("VoiceId"));
						// Runs only while the list is empty, so it takes the id of the first item
						// of the first non-empty page; later items and pages leave it alone.
						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(entity.getId());
						}
						entity.setPath(json.getString("Path"));
						entity.setDate(json.getString("CreateTime"));
						entity.setTime(json.getString("Length") + "\"");
						String type = json.getString("Source");
						if (type.equals("1")) {
							entity.setFromMe(false);
						} else {
							entity.setFromMe(true);
						}

						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(entity.getId());
						}
						mDataArrays.add(0, entity);

					}
					mAdapter.notifyDataSetChanged();

					// A refresh reply ends the spinner and keeps the position; the first load
					// scrolls to the newest entry.
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					} else {
						mListView.setSelection(mListView.getCount() - 1);
					}
				} else if (state == 2002) {
					Toast.makeText(VoiceComm.this,R.string.no_result,3000).show();
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					}
					if (lastVoiceId == -1) {
						lastVoiceId = 0;
					}
				}
			} else if (callbackId == 2) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setId(json.getString("VoiceId"));
						entity.setPath(json.getString("Path"));
						entity.setDate(json.getString("CreateTime"));
						String type = json.getString("Source");
						if (type.equals("1")) {
							entity.setFromMe(false);
						} else {
							entity.setFromMe(true);
						}
						entity.setTime(json.getString("Length") + "\"");
						lastVoiceId = Integer.parseInt(entity.getId());
						mDataArrays.add(entity);
					}
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			} else if (callbackId == 1) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {

					ChatMsgEntity entity = new ChatMsgEntity();
					if (mDataArrays.size() != 0) {
						entity.setId(String.valueOf(Integer.valueOf(mDataArrays.get(mDataArrays.size() - 1).getId()) + 1));
					} else {
						entity.setId(String.valueOf(lastVoiceId + 1));
					}
					entity.setDate(getDate());
					entity.setPath(jsonObject.getString("Path"));
					entity.setFromMe(true);
					entity.setTime((int) (RecordTime) + "\"");
					mDataArrays.add(entity);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			} else if (callbackId == 3) {
				if(result.equals("-1")){
					Toast.makeText(VoiceComm.this,R.string.device_notexist, 3000).show();
				}else if(result.equals("-2")){
					Toast.makeText(VoiceComm.this,R.string.device_offline, 3000).show();
				}else if(result.equals("-3")){
					Toast.makeText(VoiceComm.this,R.string.command_send_failed, 3000).show();
				}else if(result.equals("-4")){
					Toast.makeText(VoiceComm.this,R.string.command_invalid, 3000).show();
				}else if(result.equals("-5")){
					Toast.makeText(VoiceComm.this,R.string.commandsave, 3000).show();
				}else if(result.equals("-6")){
					Toast.makeText(VoiceComm.this,R.string.command_save_success, 3000).show();
				}else {
					// The dialog is shown through a handler, and any earlier timer is cancelled so
					// that only one timeout is pending.
					loadingDialogHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The task cancels only its own timer, and leaves the field, which may hold a newer
					// one by then, to the thread that reads it.
					final Timer taskTimer = timer = new Timer();
					// Runs on the timer's own thread, which needs a Looper before a Toast can be
					// made there. It acts only if the dialog is still open after 50 s.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							Looper.prepare();
							if(loadingProgressDialog!=null){
								Toast.makeText(VoiceComm.this,R.string.commandsendtimeout, 3000).show();
								loadingDialogDismissHandler.sendEmptyMessage(0);
							}
							taskTimer.cancel();
							taskTimer.purge();
							// Only the Toast needed the Looper; quitting it ends this thread.
							Looper.myLooper().quit();
						}
					}, 50 * 1000);// 超时后关闭等待对话框
					
					// Resets the retry count and stores the id before the first GetResponse
					// request is sent.
					getResponseTimes = 0;
					commandId = Integer.parseInt(result);
					getResponseHandler.sendEmptyMessage(0);
					
				}
			} else if (callbackId == 4) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					int isResponed = jsonObject.getInt("isResponse");
					// isResponse 0 means no answer yet. The count goes 0 to 3 over three retries,
					// each after sleeping 5 s on the thread that delivered this reply; the fourth
					// "no" reply gives up with the timeout toast. That makes four requests in all.
					if (isResponed == 0) {
						if(getResponseTimes<3){
							getResponseTimes = getResponseTimes + 1;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						}else{
							Toast.makeText(VoiceComm.this,R.string.commandsendtimeout,3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					}else {
						Toast.makeText(VoiceComm.this,R.string.commandsendsuccess,3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
					}

				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this,R.string.no_result,3000).show();
					
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this,R.string.getdataerror,3000).show();
				}
			}else if (callbackId == 5) {
			    Log.e("print", result+"---当前item---"+selectItem);
			    if (Integer.parseInt(result)==1) {
			    	mAdapter.removeData(selectItem);
			    	selectItem = -1;
			    	mAdapter.notifyDataSetChanged();
				}else if(Integer.parseInt(result)==0){
					Toast.makeText(VoiceComm.this, getResources().getString(R.string.deleteFailed), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sends GetResponse for commandId with callback id 4; it is the only request in this class
	 * sent through SyncGetReturnByThread.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
					WebService webService = new WebService(VoiceComm.this,4,false,"GetResponse");
					HashMap<String, Object> nameParams = new HashMap<String, Object>();
					
					nameParams.put("CommandID", commandId);
					nameParams.put("TimeZones", AppData.GetInstance(VoiceComm.this).getTimeZone());
					webService.addWebServiceListener(VoiceComm.this);
					webService.SyncGetReturnByThread(nameParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
