/*
 * Lets the user pick a start and an end time, by default midnight today until now, and opens the
 * playback screen chosen by the saved map type with both times as formatted text. bindPicker ties
 * a Calendar to a TextView: a tap opens a date dialog, then a time dialog when the format shows
 * hours, and each step updates both the Calendar and its text. query refuses a range whose end is
 * not after its start.
 */
package com.yw.mk.rsgps.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picks a time range for the history playback and opens DeviceHistoryView (Baidu) or
 * DeviceHistoryViewG (Google) with the extras "start", "end" and "showlbs".
 */
public class DeviceHistory extends BaseActivity {

	/** The text form the server reads as StartTime and EndTime. */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Both start at the current moment; onCreate moves start back to 00:00 today, while seconds
	 * and milliseconds keep their current values without being shown.
	 */
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Defaults: today 00:00 until now.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		bindPicker(this, start, (TextView) findViewById(R.id.textView_start), format);
		bindPicker(this, end, (TextView) findViewById(R.id.textView_end), format);
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query();
			}
		});
	}

	/**
	 * Shows c in tv; a tap picks the date, then the time when format shows one. MileageCount
	 * picks its dates the same way.
	 */
	static void bindPicker(final Activity activity, final Calendar c, final TextView tv, final SimpleDateFormat format) {
		tv.setText(format.format(c.getTime()));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// set(year, month, day) keeps the hour and minute already in c, so picking
						// only a date leaves the time as it was.
						c.set(year, month, day);
						tv.setText(format.format(c.getTime()));
						// A pattern without HH, such as a date-only one, ends the picking after
						// the date.
						if (!format.toPattern().contains("HH")) {
							return;
						}
						new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour, int minute) {
								c.set(Calendar.HOUR_OF_DAY, hour);
								c.set(Calendar.MINUTE, minute);
								tv.setText(format.format(c.getTime()));
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void query() {
		String s = format.format(start.getTime());
		String e = format.format(end.getTime());
		// Compared at the minute the text shows.
		if (e.compareTo(s) <= 0) {
			Toast.makeText(this, R.string.history_end_before_start, 3000).show();
			return;
		}
		// Map type 2 opens DeviceHistoryView; 1, and 0 when unset, open DeviceHistoryViewG.
		Intent intent = new Intent(this, AppData.GetInstance(this).getMapType() == 2
				? DeviceHistoryView.class : DeviceHistoryViewG.class);
		intent.putExtra("start", s);
		intent.putExtra("end", e);
		intent.putExtra("showlbs", ((CheckBox) findViewById(R.id.checkBox_showlbs)).isChecked());
		startActivity(intent);
	}
}
