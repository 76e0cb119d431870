/*
 * Runs the login screen of a tracking app: two tabs, one for device plate and one for user
 * account, share a single pair of name and password fields, and the chosen map type, login type
 * and "remember" flag persist through AppData. A button click sends a "Login" web call, and every
 * reply comes back through onWebServiceReceive, which tells requests apart by id: 0 for login, 1
 * for the device list, 2 for the device format list. A successful login goes to doLogin. A user
 * login then fetches the device list (id 1) before opening a tracking activity, while a device
 * login opens it directly. At startup a separate request caches per-model device settings.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener,WebService.WebServiceListener
{
	private EditText editText_UserName;
	private EditText editText_Password;
	private Spinner spinner_mapType;
	private CheckBox checkBox_Remember;
	private Button button_login;
	/**
	 * The temp fields hold the text of whichever tab is hidden: the 1 pair keeps the username
	 * tab's values and the 2 pair keeps the plate tab's values, swapped in onTabChanged.
	 */
	private String tempUsername1;
	private String tempPassword1;
	private String tempUsername2;
	private String tempPassword2;
	/**
	 * Shared between the login reply and the update dialog. After a successful login it holds only
	 * the userInfo or deviceInfo sub-object, and the dialog's cancel button reads it when clicked,
	 * so it must not be reassigned while that dialog is open.
	 */
	JSONObject jsonObject;
	private ProgressDialog loadingProgressDialog;
	/**
	 * Created during activity construction, so it is bound to the main thread's looper. Any
	 * message shows a new non-cancelable spinner dialog, and the message content is ignored.
	 */
	private Handler loadingDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog=new ProgressDialog(Login.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Dismisses whatever dialog loadingDialogHandler last created. The null check covers a dismiss
	 * that arrives before any show.
	 */
	private Handler loadingDialogDismissHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(loadingProgressDialog!=null){
					loadingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler loadingErrorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private TabHost tabhost;
	/**
	 * Tab tags. Note that the plate tab is added first, so tab index 0 is plate and index 1 is
	 * username throughout this class.
	 */
	private static String strTab_User="tab_username";
	private static String strTab_Plate="tab_plate";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		tabhost=getTabHost();
		// Both tab indicators inflate the same item layout and differ only in icon and label.
		View _view_loginbyUsername=LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		TextView _textView_loginbyUsername=(TextView) _view_loginbyUsername.findViewById(R.id.tab_item_view_textview);
		ImageView _imageView_loginbyUsername=(ImageView) _view_loginbyUsername.findViewById(R.id.tab_item_view_imageview);
		_imageView_loginbyUsername.setImageResource(R.drawable.login_tab_account);
		_textView_loginbyUsername.setText(R.string.loginbyUserName);
		View _view_loginbyPlate=LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		TextView _textView_loginbyPlate=(TextView) _view_loginbyPlate.findViewById(R.id.tab_item_view_textview);
		ImageView _imageView_loginbyPlate=(ImageView) _view_loginbyPlate.findViewById(R.id.tab_item_view_imageview);
		_imageView_loginbyPlate.setImageResource(R.drawable.login_tab_car);
		_textView_loginbyPlate.setText(R.string.loginbyPlate);
		tabhost.addTab(tabhost.newTabSpec(strTab_Plate).setIndicator(_view_loginbyPlate).setContent(R.id.login_layout_plate));
		tabhost.addTab(tabhost.newTabSpec(strTab_User).setIndicator(_view_loginbyUsername).setContent(R.id.login_layout_user));

		// Both tabs use the same two EditTexts, so switching tabs stashes the visible text and
		// restores the other tab's. For example, typing "bob" and then switching to plate stores
		// "bob" in tempUsername1, and switching back restores it.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if(tabId==strTab_User){
					editText_UserName.setHint(R.string.username);
					
					tempUsername2=editText_UserName.getText().toString().trim();
					tempPassword2=editText_Password.getText().toString().trim();
					
					editText_UserName.setText(tempUsername1);
					editText_Password.setText(tempPassword1);
				}else{
					editText_UserName.setHint(R.string.plate);
					tempUsername1=editText_UserName.getText().toString().trim();
					tempPassword1=editText_Password.getText().toString().trim();
					editText_UserName.setText(tempUsername2);
					editText_Password.setText(tempPassword2);
				}
			}
		});
		editText_UserName=(EditText)findViewById(R.id.editText_UserName);
		editText_Password=(EditText)findViewById(R.id.editText_Password);


		spinner_mapType=(Spinner) findViewById(R.id.spinner_mapType);


		// Spinner position p maps to stored map type p+1: 1 for the first entry and 2 for the
		// second. A stored 0 means nothing has been chosen yet.
		String[] items = { getResources().getString(R.string.googleMap) , getResources().getString(R.string.baiduMap)};
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this , android.R.layout.simple_spinner_item, items);
		spinner_mapType.setAdapter(aa);

		// When no map type is stored and the locale language contains "zh", the second entry is
		// preselected. For any other language the stored value stays 0 and the spinner keeps
		// position 0.
		if (AppData.GetInstance(this).getMapType()==0) {
			if (getResources().getConfiguration().locale.getLanguage().indexOf("zh")>-1) {
				AppData.GetInstance(this).setMapType(2);
				spinner_mapType.setSelection(1);
			}
		}else {
			spinner_mapType.setSelection(AppData.GetInstance(this).getMapType()-1);
		}

		spinner_mapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
			@Override  
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {  
				AppData.GetInstance(Login.this).setMapType(position+1);
			}  
			@Override  
			public void onNothingSelected(AdapterView<?> parent) {     
			}  
		});   

		checkBox_Remember=(CheckBox)findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());

		button_login=(Button)findViewById(R.id.button_login);
		button_login.setOnClickListener(this);

		// Login type 0 selects the username tab (index 1), and any other value selects the plate
		// tab (index 0).
		if (AppData.GetInstance(this).getLoginType()==0) {
			editText_UserName.setHint(R.string.username);
			tabhost.setCurrentTab(1);
		}else {
			editText_UserName.setHint(R.string.plate);
			tabhost.setCurrentTab(0);
		}
		// Saved credentials are written after the tab is selected, because selecting a tab fires
		// the swap listener, which would otherwise replace them with the empty temp values.
		if (AppData.GetInstance(this).getLoginRemember()) {
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}

		// Runs on every creation, independent of login, and is answered through
		// onWebServiceReceive with id 2.
		this.GetDeviceSetFormat();
	}

	@Override
	public void onClick(View v) 
	{
		// Map type 1 needs both packages checked in isGoogleMapsInstalled. If either is missing,
		// the click stops here and nothing is sent.
		if (AppData.GetInstance(this).getMapType()==1)//如果选择使用谷歌地图但本机又不支持谷歌地图，则提示
		{
			if (!isGoogleMapsInstalled()) { 
				Toast.makeText(this, R.string.not_support_google_map, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// The remember flag is saved before validation, so it updates even when the fields turn
		// out to be empty.
		AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());//设置是否记住密码
		String userName=editText_UserName.getText().toString().trim();
		String password=editText_Password.getText().toString().trim();

		// getText().toString() never yields null, so after trim the length test is what catches
		// blank or whitespace-only input.
		if (userName==null||userName.length()==0) {
			if (tabhost.getCurrentTabTag()==strTab_User) {
				Toast.makeText(this, R.string.username_cannot_be_null, Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this, R.string.plate_cannot_be_null, Toast.LENGTH_LONG).show();
			}
		}else if (password==null||password.length()==0) {
			Toast.makeText(this, R.string.password_cannot_be_null, Toast.LENGTH_LONG).show();
		}else {

			WebService ws=new WebService(this, 0, (String)getResources().getText(R.string.loging), "Login");
			HashMap<String, Object> property=new HashMap<String, Object>();
			property.put("Name", userName);
			property.put("Pass", password);
			// The plate tab (index 0) sends LoginType 1 and the username tab sends 0, which
			// matches the values stored into AppData on success.
			if (tabhost.getCurrentTab()==0) {
				property.put("LoginType", 1);
			}else {
				property.put("LoginType",0);
			}
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the exit dialog. Repeats from a held key are still
		// consumed below but do nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Back stays here; other keys, such as volume, go on to Android.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	protected void dialog() 
	{ 
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setMessage(R.string.sure_to_exit); 
		builder.setTitle(R.string.notice); 
		builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				// Confirming exit ends the whole process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());    //结束当前进程
			} 
		}); 
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss(); 
			} 
		}); 
		builder.create().show(); 
	}

	/**
	 * Request id for the device format call. It must stay distinct from 0 (login) and 1 (device
	 * list), since onWebServiceReceive branches on it.
	 */
	private final int _GetDeviceSetFormat = 2;

	private void GetDeviceSetFormat() 
	{
		WebService ws=new WebService(this, _GetDeviceSetFormat, false, "GetDeviceSetFormat");
		HashMap<String, Object> property=new HashMap<String, Object>();
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Any JSONException, such as a missing "state" key or a malformed reply, is only printed, and
	 * the user sees no message.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) 
	{
		try{
			if (id==0) {
				jsonObject=new JSONObject(result);
				int state=jsonObject.getInt("state");
				// State 0 means the credentials were accepted. The tab that is current when the
				// reply arrives decides how the reply is read.
				if (state==0) {
					AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
					AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					
					String version=getVersion();
					
					if (tabhost.getCurrentTab() == 1)
					{
						AppData.GetInstance(this).setLoginType(0);
						jsonObject=new JSONObject(jsonObject.getString("userInfo"));
					}else {
						AppData.GetInstance(this).setLoginType(1);
						jsonObject=new JSONObject(jsonObject.getString("deviceInfo"));
					}
					
					// Versions are compared as doubles. A server "1.3" against a local "1.2"
					// prompts for the update. If getVersion returned null, the check is skipped
					// and login proceeds.
					if (version != null && Double.parseDouble(jsonObject.getString("version")) > Double.parseDouble(version))
					{
						final String url=jsonObject.getString("url");
						AlertDialog.Builder builder = new AlertDialog.Builder(this); 
						builder.setMessage(R.string.find_new_version); 
						builder.setTitle(R.string.notice); 
						builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
								// Accepting the update hands off to UpdateManager and does not
								// call doLogin, so login does not continue on this path.
								UpdateManager um=new UpdateManager(Login.this);
								um.showNoticeDialog(url);
							} 
						}); 
						builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss(); 
								doLogin(jsonObject);
							} 
						}); 
						builder.create().show(); 
					}else{
						doLogin(jsonObject);	
					}
				}else{
					if (tabhost.getCurrentTab() == 1) {
						Toast.makeText(this, R.string.username_or_password_error, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, R.string.plate_or_password_error, Toast.LENGTH_LONG).show();
					}
				}
			}else if (id==1) {
				jsonObject=new JSONObject(result);
				int state=jsonObject.getInt("state");
				if (state==0) {
					Application app=(Application)getApplication();
					app.SetDeviceListArray(jsonObject.getJSONArray("arr"), result);
					// The previous selection is remembered and then reset to 0, so a device that
					// is no longer in the list cannot stay selected.
					int deviceId=AppData.GetInstance(this).getSelectedDevice();
					AppData.GetInstance(this).setSelectedDevice(0);
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
						JSONObject item=Application.GetDeviceListArray().getJSONObject(i);
						if (deviceId==item.getInt("id")) {
							AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
							AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
							AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
							AppData.GetInstance(this).setSelectedModelName(item.getString("modelName"));
							AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
							break;
						}
					}
					// Fallback: if the remembered id, say 57, is not in the returned list, the
					// first device is selected instead. If the list is empty the selection stays
					// 0, yet the tracking activity still opens.
					if (AppData.GetInstance(this).getSelectedDevice()==0 && Application.GetDeviceListArray().length()>0) {
						JSONObject item=Application.GetDeviceListArray().getJSONObject(0);
						AppData.GetInstance(this).setSelectedDevice(item.getInt("id"));
						AppData.GetInstance(this).setSelectedDeviceName(item.getString("name"));
						AppData.GetInstance(this).setSelectedDeviceModel(item.getInt("model"));
						AppData.GetInstance(this).setSelectedModelName(item.getString("modelName"));
						AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
					}
					Intent _intent = new Intent();
					if (AppData.GetInstance(this).getMapType() == 1)
					{
						_intent.setClass(this, com.yw.mk.rsgps.activity.DeviceTrackingGNew.class);
					}else{
						_intent.setClass(this, com.yw.mk.rsgps.activity.DeviceTrackingNew.class);
					}
					startActivity(_intent);
					finish();
				}else if (state==2002) {
					Toast.makeText(this, R.string.nodevice, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			}else if (id==_GetDeviceSetFormat) {
				JSONObject jsonObject=new JSONObject(result);
				int state=jsonObject.getInt("Code");
				if (state==1) {
					JSONArray arr=jsonObject.getJSONArray("list");
					JSONObject item;
					// Each item is stored under "Model" + model + "Language" + country code, for
					// example "Model5LanguageCN". Because the loop runs backwards, when two items
					// share a model the one with the lower index is written last and wins.
					for (int i = arr.length() - 1; i >= 0; i--) 
					{
						item=arr.getJSONObject(i);
						AppData.GetInstance(this).setStringData("DeviceSet", "Model" + item.getString("model") + "Language" + getResources().getConfiguration().locale.getCountry(), item.toString());
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private void doLogin(JSONObject jsonObject)
	{
		try{
			// The warning string is dash-separated flags. When it is empty, the default stands in,
			// and that default has the 13 fields needed for index 12 below.
			String warnStr = jsonObject.getString("warnStr");
			if (warnStr == null || warnStr.length() == 0) {
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String[] warnArray = warnStr.split("-");
			// Fields 0, 1 and 2 switch alarm, sound and vibration on when they equal 1.
			AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(warnArray[0]) == 1);
			AppData.GetInstance(this).setAlertSound(Integer.parseInt(warnArray[1]) == 1 );
			AppData.GetInstance(this).setAlertVibration(Integer.parseInt(warnArray[2]) == 1);
			// Builds a four-character mask from fields 10, 4, 11 and 12 in that order, writing "0"
			// for a 1 and "1" for anything else. With the default string all four are 1, giving
			// "0000".
			AppData.GetInstance(this).setAlarmSet("" + (Integer.parseInt(warnArray[10]) == 1 ? "0" : "1") + (Integer.parseInt(warnArray[4]) == 1 ? "0" : "1") + (Integer.parseInt(warnArray[11]) == 1 ? "0" : "1") + (Integer.parseInt(warnArray[12]) == 1 ? "0" : "1"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Runs even if the warning block above failed, because each block has its own catch.
		try{
			if(tabhost.getCurrentTab() == 1)//按用户登录
			{
				int userId=jsonObject.getInt("userID");
				// Logging in as a different user clears the remembered device, so the device-list
				// reply cannot keep the previous user's device.
				if (AppData.GetInstance(this).getUserId()!=userId) {
					AppData.GetInstance(this).setSelectedDevice(0);
					AppData.GetInstance(this).setSelectedDeviceName(null);
				}
				AppData.GetInstance(Login.this).setUserId(userId);
				AppData.GetInstance(this).setTimeZone(jsonObject.getString("timeZone"));
				WebService ws=new WebService(this, 1, (String)getResources().getText(R.string.loading), "GetDeviceList");
				HashMap<String, Object> property=new HashMap<String, Object>();
				property.put("ID", AppData.GetInstance(this).getUserId());
				property.put("PageNo", 1);
				// One page of up to 10000 devices, so the whole list arrives in a single reply.
				// That reply is handled by the id 1 branch of onWebServiceReceive.
				property.put("PageCount", 10000);
				property.put("TypeID", 0);
				property.put("IsAll", true);
				property.put("Language", getResources().getConfiguration().locale.getLanguage());
				ws.addWebServiceListener(this);
				ws.SyncGetReturnByThread(property);
			}else {
				//按设备登陆
				int deviceId=jsonObject.getInt("deviceID");
				AppData.GetInstance(this).setSelectedDevice(deviceId);
				AppData.GetInstance(this).setSelectedDeviceName(jsonObject.getString("deviceName"));
				AppData.GetInstance(this).setSelectedDeviceModel(jsonObject.getInt("model"));
				AppData.GetInstance(this).setSelectedModelName(jsonObject.getString("modelName"));
				// A device login stores user id 0. A later user login therefore always differs
				// from it and clears the device selection.
				AppData.GetInstance(Login.this).setUserId(0);
				AppData.GetInstance(Login.this).setTimeZone(jsonObject.getString("timeZone"));
				Intent _intent = new Intent();
				if (AppData.GetInstance(this).getMapType() == 1)
				{
					_intent.setClass(this, com.yw.mk.rsgps.activity.DeviceTrackingGNew.class);
				}else{
					_intent.setClass(this, com.yw.mk.rsgps.activity.DeviceTrackingNew.class);
				}
				startActivity(_intent);
				finish();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public boolean isGoogleMapsInstalled() 
	{
		boolean installed = false; 
		try {
			// Both packages must be present. The first lookup that fails throws, which skips
			// setting the flag to true.
			getPackageManager().getApplicationInfo("com.google.android.gms", 0); 
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0); 
			installed = true; 
		} catch(PackageManager.NameNotFoundException e) { 
			installed = false; 
		} 
		return installed;
	}

	public String getVersion() 
	{
		// Stays null if the package lookup fails, and the caller treats null as "skip the update
		// check".
		String version = null;
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);  
			version = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each press the keyboard is hidden when the touch falls outside the focused EditText.
		// The touch is then dispatched normally, so the tapped view still gets it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();

			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * bounds. Any other focus, or no focus, keeps the keyboard.
	 */
	public  boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// Bounds are exclusive. For a field at left 40, top 200, 300 wide and 50 high, a touch
			// at (100, 220) is inside and returns false, while a touch at (100, 250), exactly on
			// the bottom edge, returns true.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
