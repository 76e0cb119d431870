/*
 * Shows SIM card status and data usage for the selected device and opens Pay to recharge it. On
 * create it fetches the device detail, which supplies the serial number and iccid. The iccid fills
 * the SIM field and, when present, clicks the query button, so GetSIMInfo runs without user input.
 * GetSIMInfo sends the SIM number from the field to the pay service, and onWebServiceReceive
 * writes each returned value into its text view. Recharge opens Pay for a result, and a RESULT_OK
 * return repeats the SIM query so the new balance shows.
 */
package com.yw.mk.rsgps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryWLK extends BaseActivity implements WebServiceListener, OnClickListener
{

    TextView tv_status, tv_balance, tv_active_state, tv_active_time, tv_expreid, tv_residual_flow, tv_no_more_flow, tv_used_flow, tv_total_flow, tv_used_SMS,
        tv_ICCID, tv_IMSI;
    EditText et_sim;

    Button btn_query;

    /**
     * _GetSIMInfo and Recharge share the value 1 without clashing: one is a web service id and the
     * other an activity request code.
     */
    final int _GetSIMInfo = 1;
    final int _GetDeviceDetail = 2;
    final int Recharge = 1;

    /**
     * Filled from the device detail "sn" field; it stays null until that response arrives and is
     * passed to Pay as is.
     */
    String SerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.query_wlk);

        findViewById(R.id.btn_left).setOnClickListener(this);
        btn_query = (Button)findViewById(R.id.btn_query);
        btn_query.setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);

        tv_status = (TextView)findViewById(R.id.tv_status);
        tv_balance = (TextView)findViewById(R.id.tv_balance);
        tv_active_state = (TextView)findViewById(R.id.tv_active_state);
        tv_active_time = (TextView)findViewById(R.id.tv_active_time);
        tv_expreid = (TextView)findViewById(R.id.tv_expreid);
        tv_residual_flow = (TextView)findViewById(R.id.tv_residual_flow);
        tv_no_more_flow = (TextView)findViewById(R.id.tv_no_more_flow);
        tv_used_flow = (TextView)findViewById(R.id.tv_used_flow);
        tv_total_flow = (TextView)findViewById(R.id.tv_total_flow);
        tv_used_SMS = (TextView)findViewById(R.id.tv_used_SMS);
        tv_ICCID = (TextView)findViewById(R.id.tv_ICCID);
        tv_IMSI = (TextView)findViewById(R.id.tv_IMSI);

        et_sim = (EditText)findViewById(R.id.et_sim);

        // Starts the chain: the device detail response fills the SIM field and may trigger the
        // first SIM query.
        GetDeviceInfo();
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_query:
                GetSIMInfo();
                break;
            case R.id.btn_recharge:
                // The SIM number is read from the field at tap time; Pay gets no DeviceID extra,
                // so it falls back to the device selected in AppData.
                String SimNum = et_sim.getText().toString().trim();
                if (TextUtils.isEmpty(SimNum))
                {
                    Toast.makeText(this, R.string.input_wlk_hint, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, Pay.class);
                    intent.putExtra("SerialNumber", SerialNumber);
                    intent.putExtra("SimNum", SimNum);
                    startActivityForResult(intent, Recharge);
                }
                break;
            default:
                break;
        }
    }

    void GetSIMInfo()
    {

        String SimNum = et_sim.getText().toString().trim();
        // Empty or whitespace-only input shows the hint, and no request is sent.
        if (TextUtils.isEmpty(SimNum))
        {
            Toast.makeText(this, R.string.input_wlk_hint, Toast.LENGTH_LONG).show();
        }
        else
        {

            WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _GetSIMInfo, true, "GetSIMInfo");
            HashMap<String, Object> property = new HashMap<String, Object>();

            property.put("LoginName", AppData.GetInstance(this).getUserName());
            property.put("Password", AppData.GetInstance(this).getUserPass());
            property.put("SimNum", SimNum);
            property.put("key", "YOUR_API_KEY");

            ws.setNeedKey(false);
            ws.addWebServiceListener(this);
            ws.SyncGet(property);
        }
    }

    private void GetDeviceInfo()
    {
        WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _GetDeviceDetail, true, "GetDeviceDetail");
        HashMap<String, Object> property = new HashMap<String, Object>();
        // Uses the same selected device from AppData that Pay falls back to, so both screens refer
        // to one device.
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        property.put("Key", "YOUR_API_KEY");
        ws.setNeedKey(false);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result)
    {

        try
        {
            JSONObject jsonObject = new JSONObject(result);
            if (id == _GetSIMInfo)
            {

                // Success is status 1 with the values under "data"; otherwise the server's msg is
                // shown and the views keep their previous text.
                if (jsonObject.getInt("status") == 1)
                {
                    JSONObject data = jsonObject.getJSONObject("data");
                    tv_status.setText(data.getString("status"));
                    tv_status.setBackgroundResource(R.drawable.bg_btn_green_r);

                    tv_balance.setText(getString(R.string.balance) + ":" + data.getString("balance"));
                    tv_balance.setBackgroundResource(R.drawable.bg_btn_red_r);

                    tv_active_state.setText(data.getString("GPRSSTATUS"));

                    String starttime = data.getString("starttime");
                    // getString returns the text "null" for a JSON null, so the activation and
                    // expiry views are only updated when a real value is present.
                    if (!starttime.equals("null"))
                    {
                        tv_active_time.setText(data.getString("starttime"));
                    }

                    String endtime = data.getString("endtime");
                    if (!endtime.equals("null"))
                    {
                        tv_expreid.setText(data.getString("endtime"));
                    }

                    tv_residual_flow.setText(data.getString("lf") + "M");
                    // The threshold is strict: lf 3.2 turns the view red and shows the
                    // no-more-flow notice, while lf 5 stays green and hides it.
                    tv_residual_flow.setBackgroundResource((data.getDouble("lf") < 5) ? R.drawable.bg_btn_red_r : R.drawable.bg_btn_green_r);

                    tv_no_more_flow.setVisibility((data.getDouble("lf") < 5) ? View.VISIBLE : View.GONE);
                    tv_used_flow.setText(data.getString("ud") + "M");

                    tv_total_flow.setText(data.getString("total") + "M");

                    tv_used_SMS.setText(data.getString("sms") + getString(R.string.bar));

                    tv_ICCID.setText(data.getString("iccid"));
                    tv_IMSI.setText(data.getString("imsi"));

                }
                else
                {
                    Toast.makeText(this, jsonObject.getString("msg"), 3000).show();
                }

            }
            else if (id == _GetDeviceDetail)
            {
                // This response reports success as state 0, unlike the status 1 used by the SIM
                // query.
                int Code = jsonObject.getInt("state");
                
                if (Code == 0)
                {
                    SerialNumber = jsonObject.getString("sn");
                    
                    // The device's iccid is used as the SIM number for both the query and the
                    // recharge.
                    et_sim.setText(jsonObject.getString("iccid"));
                    
                    if (!TextUtils.isEmpty(jsonObject.getString("iccid")))
                    {
                        // performClick goes through onClick to GetSIMInfo, so the same empty-field
                        // check and request path apply as for a manual tap.
                        btn_query.performClick();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }

            }
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case Recharge:
                // Only RESULT_OK refreshes the SIM data; Pay sets it when its broadcast reports
                // Result 1 or when its handler reports success.
                if (resultCode == RESULT_OK)
                {
                    GetSIMInfo();
                }
                break;

            default:
                break;
        }
    }

}
