/*
 * Sends one SOAP request to a .NET-style web service and hands the string answer to registered
 * listeners. A constructor fixes the method name, the request id and an optional loading text, and
 * listeners are added. Then SyncGet or SyncGetReturnByThread adds the parameters and starts a
 * worker thread. The worker asks the main thread to show the loading dialog, makes the blocking
 * call in Get, and passes the result (null on failure) with the method name and id to every
 * listener. It then asks the main thread to dismiss the dialog. The fields result, rpc and the
 * listener vector are shared by the caller, the worker and the main thread.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.mk.rsgps.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	/**
	 * Created and shown by loadingDialogHandler and dismissed by loadingDialogDismissHandler, both
	 * on the main thread; stays null when there is no loading text.
	 */
	private Dialog loadingProgressDialog;
	private String  Key="YOUR_API_KEY";
	/**
	 * Written by the worker thread after the call and read by mhandler on the main thread; null
	 * when the call failed.
	 */
	private String result = null;
	private String  methodName;
	private Thread  getThread = null;
	private Context context;
	/**
	 * Text shown in the loading dialog; null means no dialog and also no network-error toast.
	 */
	private String dialog;
	/**
	 * Request body; every SyncGet or SyncGetReturnByThread call adds its properties to it.
	 */
	private SoapObject rpc;
	private SoapSerializationEnvelope envelope;
	private static final String NAMESPACE = "http://tempuri.org/";
	private String URL= "http://203.0.113.10:6601/openapiv3.asmx";
	/**
	 * Caller-chosen tag passed back unchanged to listeners, so one listener can tell several
	 * requests apart.
	 */
	private int id;
	/**
	 * Set only by SyncGetReturnByThread; decides whether listeners run on the worker thread or are
	 * posted to the main thread.
	 */
	private boolean returnByThread;
	private Vector<WebServiceListener>WebServiceRepository = new Vector<WebServiceListener>();
	private Lock WebServiceRepositorylock=new ReentrantLock();
	/**
	 * When true, both Sync methods add a "Key" entry before sending, so setNeedKey must be called
	 * before them to take effect.
	 */
	boolean needKey=true;
	/**
	 * A null dialog leaves the field null, so the request runs with no loading dialog and no error
	 * toast.
	 */
	public WebService(Context context,int id,String dialog,String methodName) { 
		super();
		this.methodName =methodName;
		this.rpc = new SoapObject(NAMESPACE, this.methodName);
		this.context = context;
		this.id=id;
		if(dialog!=null)
			this.dialog = dialog;
		
	}
	
	/**
	 * True uses the app's loading text; false leaves no dialog and no error toast.
	 */
	public WebService(Context context,int id,boolean dialog,String methodName) {
		super();
		this.methodName =methodName;
		this.rpc = new SoapObject(NAMESPACE, this.methodName);
		this.context = context;
		this.id=id;
		if(dialog)
			this.dialog = (String)context.getResources().getText(R.string.loading);
	}
	
	/**
	 * Like the boolean constructor, but url replaces the default endpoint; Get still rewrites its
	 * host when the rsgps.server property is set.
	 */
	public WebService(Context context,String url,int id,boolean dialog,String methodName) {
		super();
		this.methodName =methodName;
		this.rpc = new SoapObject(NAMESPACE, this.methodName);
		this.context = context;
		this.URL=url;
		this.id=id;
		if(dialog)
			this.dialog = (String)context.getResources().getText(R.string.loading);
	} 
	

	public void setNeedKey(boolean needKey) {
		this.needKey = needKey;
	}

	/**
	 * Listeners are reached on the main thread through mhandler. The "Key" entry is written into
	 * the caller's own map, and parameters join the request in HashMap iteration order, not
	 * insertion order.
	 */
	public void SyncGet(HashMap<String,Object> property){
		if(needKey){
			property.put("Key", this.Key); 
		}
		for (Map.Entry<String,Object> item : property.entrySet()) {
			rpc.addProperty(item.getKey(),item.getValue());
		}
		this.getThread = new Thread(getRunnable);
		this.getThread.start();
	}
	
	/**
	 * Same as SyncGet, except that listeners run on the worker thread itself, so they must not
	 * touch views directly.
	 */
	public void SyncGetReturnByThread(HashMap<String,Object> property){
		this.returnByThread=true;
		if(needKey){
			property.put("Key", this.Key);
		}
		for (Map.Entry<String,Object> item : property.entrySet()) {
			rpc.addProperty(item.getKey(),item.getValue());
		}
		this.getThread = new Thread(getRunnable);
		this.getThread.start();
	}
	
	private Runnable getRunnable = new Runnable(){
		public void run(){
			Looper.prepare();
			if(dialog!=null)
				loadingDialogHandler.sendEmptyMessage(0);			 
			result = Get();
			// Show, result and dismiss messages go to the same main queue in that order, so
			// listeners reached through mhandler run while the dialog is visible. With
			// returnByThread, listeners run here instead, possibly before the dialog appears.
			if(!returnByThread){
				mhandler.sendEmptyMessage(0);
			} else {
				notifyGet(methodName, id, result);
			}
			if(dialog!=null)
				loadingDialogDismissHandler.sendEmptyMessage(0);
			// The Looper lets listeners called on this thread build Toasts; once they have run
			// it is quit, so the thread ends with its request.
			Looper.myLooper().quit();
		}
	};

	// The handlers are bound to the main looper: a request made from another request's worker
	// thread (whose looper ends with it) still hands its answer and dialog to the UI thread.
	private Handler mhandler = new Handler(Looper.getMainLooper()){		
		// The result is read from the field rather than from the message; Get stored it before the
		// message was sent.
		public void handleMessage(Message msg){
			try {
				super.handleMessage(msg);
				notifyGet(methodName, id, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
	
	/**
	 * Views must be built on the main thread, hence this handler; any failure here only prints a
	 * stack trace.
	 */
	private Handler loadingDialogHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = createLoadingDialog(context,dialog);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * The null check covers a dismiss that arrives after the show step threw before assigning the
	 * dialog.
	 */
	private Handler loadingDialogDismissHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(loadingProgressDialog!=null){
					loadingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Posted by Get on any failure. The toast appears only for requests with a loading dialog;
	 * silent requests fail with nothing but a null result.
	 */
	private Handler loadingErrorHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if(dialog!=null){
					Toast.makeText(context,R.string.waring_internet_error,3000).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Runs on the worker thread and blocks until the server answers. SOAP 1.1 in dotNet mode suits
	 * an ASP.NET service, the SOAP action is NAMESPACE plus the method name, and MarshalBase64
	 * lets byte[] parameters travel as base64.
	 */
	private String Get(){
		this.envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = rpc;   
		envelope.dotNet = true; 
		envelope.setOutputSoapObject(rpc);        
		MarshalBase64 marshal = new MarshalBase64();
		marshal.register(envelope);
		// The system property rsgps.server ("host:port") points every call at another server.
		String server = System.getProperty("rsgps.server");
		HttpTransportSE ht = new HttpTransportSE(server == null ? URL : URL.replaceFirst("//[^/]+/", "//" + server + "/"));
		ht.debug = true;
		String s=null;
		try {
			// Request and response are logged only while AppData's isLog flag is on.
			if(AppData.GetInstance(context).isLog){
				LogUtil.i("WebService.Get", envelope.bodyOut.toString());			
			}
			ht.call(NAMESPACE+methodName, envelope);
			SoapObject result = (SoapObject) envelope.bodyIn;
			if(AppData.GetInstance(context).isLog){
				LogUtil.i("WebService.Get", result.toString());
			}
			// The answer is the property named after the method plus "Result", for example
			// "SetWarnResult" for SetWarn, taken in string form.
			s=result.getProperty(methodName+"Result").toString();
		} catch (Exception e) {
			loadingErrorHandler.sendEmptyMessage(0);
			e.printStackTrace();			
		}		
		return s;
	}
	/***************************事件监听处理*****************************/	

	public void addWebServiceListener(WebServiceListener dl){
		WebServiceRepositorylock.lock();		
		try{
			WebServiceRepository.addElement(dl);			
		} finally {
			WebServiceRepositorylock.unlock();
		}
	}
			
	public void removeWebServiceListener(WebServiceListener dl){
		WebServiceRepositorylock.lock();
		try{
			WebServiceRepository.remove(dl);
		}finally{
			WebServiceRepositorylock.unlock();
		}		
	}	
	
	
	/**
	 * Calls listeners in the order they were added, on the calling thread; an exception from one
	 * is caught here and skips every listener after it.
	 */
	public void notifyGet(String method,int id,String result){	
			try {
				Enumeration<WebServiceListener> _enumeration = WebServiceRepository.elements();
				while(_enumeration.hasMoreElements()){					
					WebServiceListener dl = _enumeration.nextElement();
					dl.onWebServiceReceive(method, id, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Static, so it can build this dialog without a request; the caller must show it, and since it
	 * isn't cancelable, only code can close it.
	 */
	public static Dialog createLoadingDialog(Context context,String msg) {
		// 得到加载view
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);
		// The dialog_view layout becomes the dialog's content, sized to fill its window.
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}
	
	/**
	 * Result is the server's raw string, or null when the call failed.
	 */
	public interface WebServiceListener extends EventListener
	{
		void onWebServiceReceive(String method,int id,String result);
	}
}
