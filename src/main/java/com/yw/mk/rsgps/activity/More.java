/*
 * Builds a grid menu of features for the currently selected device and handles taps on it.
 * onCreate reads the device model and name from AppData, fills moreItems through initList, and
 * hands that same list to MyAdapter, so grid positions and list indices always match. Most items
 * carry a ready Intent that is started directly. The SMS and logout items carry only a tag string
 * and are handled in onItemClick. A web-service request sent at the end of onCreate fills smsUrl
 * later, so the SMS item does nothing until a successful response has arrived.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.service.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class More extends BaseActivity implements WebService.WebServiceListener, View.OnClickListener, AdapterView.OnItemClickListener {
    GridView gv;
    MyAdapter myAdapter;
    /**
     * Shared with MyAdapter by reference. It must be fully built before the adapter is attached,
     * because nothing tells the adapter about later changes.
     */
    List<MoreItem> moreItems = new ArrayList<MoreItem>();
    Context mContext;

    TextView tv_title;
    /**
     * Model number of the selected device. It is read once in onCreate, and initList uses it to
     * decide whether the recording item appears.
     */
    int model;

    /**
     * Request id passed to WebService and matched in onWebServiceReceive to recognise the URL
     * response.
     */
    final int _GetUrl = 1;
    /**
     * Null until a response with Code 0 arrives. While it is null or empty, the SMS item ignores
     * taps.
     */
    String smsUrl;
    String balanceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more);
        // mContext must be set before initList, because every Intent built there uses it.
        mContext = this;

        // Read before initList, which filters the recording item on this value.
        model = AppData.GetInstance(this).getSelectedDeviceModel();

        findViewById(R.id.btn_left).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppData.GetInstance(mContext).getSelectedDeviceName());
        gv = (GridView) findViewById(R.id.gv);
        initList();
        myAdapter = new MyAdapter(moreItems);
        gv.setAdapter(myAdapter);
        gv.setOnItemClickListener(this);

        // Sent after the grid is ready. The reply arrives later in onWebServiceReceive.
        GetUrl();
    }

    /**
     * Appends items in display order. The list is only ever appended to, so calling this twice
     * would duplicate every entry. Each item sets exactly one of action or actionStr, and
     * onItemClick relies on that.
     */
    void initList() {
        MoreItem mi = new MoreItem();
        mi.ivRes = R.drawable.m_sim;
        mi.tvRes = R.string.wlk;
        mi.action = new Intent(mContext, QueryWLK.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_sms;
        mi.tvRes = R.string.send_sms;
        // The SMS entry has no Intent because its target URL is only known after the GetUrl
        // response.
        mi.actionStr = "SendSMS";
        moreItems.add(mi);

        // Login type 0 adds the device list and monitoring entries. Any other login type omits
        // them, which shifts the positions of all later items.
        if (AppData.GetInstance(this).getLoginType() == 0) {
            mi = new MoreItem();
            mi.ivRes = R.drawable.m_list;
            mi.tvRes = R.string.DeviceList;
            mi.action = new Intent(mContext, DeviceList.class);
            moreItems.add(mi);

            mi = new MoreItem();
            mi.ivRes = R.drawable.m_monitor;
            mi.tvRes = R.string.Monitoring;
            // Map type 1 selects MonitoringG; every other value selects Monitoring.
            if (AppData.GetInstance(mContext).getMapType() == 1) {
                mi.action = new Intent(mContext, MonitoringG.class);
            } else {
                mi.action = new Intent(mContext, Monitoring.class);
            }
            moreItems.add(mi);
        }

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_history;
        mi.tvRes = R.string.History;
        mi.action = new Intent(mContext, DeviceHistory.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_fence;
        mi.tvRes = R.string.Electronic;
        mi.action = new Intent(mContext, DeviceZone.class);
        moreItems.add(mi);

        // Recording appears for models 72, 73, 75 and 78, and for any model from 150 to 199. For
        // example, 160 passes the range test and 200 does not.
        if (model == 72 || model == 73 || model == 75 || model == 78 || (model >= 150 && model < 200)) {
            mi = new MoreItem();
            mi.ivRes = R.drawable.m_recording;
            mi.tvRes = R.string.tape;
            mi.action = new Intent(mContext, VoiceComm.class);
            mi.action.putExtra("from", "tape");
            moreItems.add(mi);
        }

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_mileage;
        mi.tvRes = R.string.mileage_count;
        mi.action = new Intent(mContext, MileageCount.class);
        moreItems.add(mi);

        // Same login-type check as above: only login type 0 gets the message-center entry.
        if (AppData.GetInstance(this).getLoginType() == 0) {
            mi = new MoreItem();
            mi.ivRes = R.drawable.m_msg_center;
            mi.tvRes = R.string.Message;
            mi.action = new Intent(mContext, Message.class);
            moreItems.add(mi);
        }
        mi = new MoreItem();
        mi.ivRes = R.drawable.m_message;
        mi.tvRes = R.string.DeviceMessage;
        mi.action = new Intent(mContext, DeviceMessage.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_alarm;
        mi.tvRes = R.string.AlarmSetting;
        mi.action = new Intent(mContext, AlarmSet.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_setting;
        mi.tvRes = R.string.setting;
        mi.action = new Intent(mContext, CommandNew.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_info;
        mi.tvRes = R.string.deviceinfo;
        mi.action = new Intent(mContext, DeviceInfo.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_modify_password;
        mi.tvRes = R.string.change_password;
        mi.action = new Intent(mContext, Password.class);
        moreItems.add(mi);

        mi = new MoreItem();
        mi.ivRes = R.drawable.m_logout;
        mi.tvRes = R.string.logout;
        mi.actionStr = "Logout";
        moreItems.add(mi);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An Intent means a plain screen switch. Otherwise actionStr is non-null, because initList
        // gives every item one or the other.
        if (moreItems.get(position).action != null) {
            startActivity(moreItems.get(position).action);
        } else if (moreItems.get(position).actionStr.equals("Logout")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sure_to_logout);
            builder.setTitle(R.string.notice);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the Alert service with an Intent limited to this app's package, then
                    // opens Login and calls finishAll on the Application.
                    Intent sIntent = new Intent(mContext, Alert.class);
                    sIntent.setPackage(mContext.getPackageName());
                    mContext.stopService(sIntent);
                    startActivity(new Intent(mContext, Login.class));
                    Application.getInstance().finishAll();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (moreItems.get(position).actionStr.equals("SendSMS")) {
            // Taps made before a successful GetUrl response, or after a failed one, do nothing.
            if (!TextUtils.isEmpty(smsUrl)) {
                Intent intent = new Intent(mContext, Web.class);
                intent.putExtra("title", getString(R.string.send_sms));
                intent.putExtra("url", smsUrl);
                startActivity(intent);
            }
        }
    }

    /**
     * One grid cell: ivRes and tvRes are a drawable and a string resource id.
     */
    class MoreItem {
        public int ivRes;
        public int tvRes;
        public Intent action;
        public String actionStr;
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * The same list instance as the activity's moreItems, not a copy.
         */
        private List<MoreItem> moreItems;

        class ViewHolder {
            public ImageView iv;
            public TextView tv;
        }

        public MyAdapter(List<MoreItem> moreItems) {
            this.moreItems = moreItems;
        }

        @Override
        public int getCount() {
            return moreItems.size();
        }

        @Override
        public MoreItem getItem(int position) {
            return moreItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids stay stable only while the list is unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell and binds the icon and label resource ids of the item at this
            // position to it.
            View view = LayoutInflater.from(mContext).inflate(R.layout.more_item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.iv = (ImageView) view.findViewById(R.id.iv);
            vh.tv = (TextView) view.findViewById(R.id.tv);
            vh.iv.setImageResource(getItem(position).ivRes);
            vh.tv.setText(getItem(position).tvRes);
            return view;
        }
    }

    /**
     * Builds a GetUrl call tagged with _GetUrl, registers this activity as listener and sends it
     * through SyncGet. The result is delivered to onWebServiceReceive.
     */
    void GetUrl() {
        WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _GetUrl, true, "GetUrl");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("Key", "YOUR_API_KEY");
        ws.setNeedKey(false);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    /**
     * Only responses tagged _GetUrl are handled. Code 0 stores both URLs; any other code leaves
     * them unchanged, so the SMS item stays inactive. Malformed JSON or a missing key throws
     * JSONException and shows the load-error toast.
     */
    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (id == _GetUrl) {
                int state = jsonObject.getInt("Code");
                if (state == 0) {
                    smsUrl = jsonObject.getString("smsUrl");
                    balanceUrl = jsonObject.getString("balanceUrl");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
        }
    }
}
