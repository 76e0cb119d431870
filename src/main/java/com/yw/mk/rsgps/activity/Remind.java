/*
 * Shows three reminder rows, each a time text and an on checkbox, filled from the "clock" extra in
 * onCreate. Tapping a time opens a 24-hour picker seeded from that text, and confirm rebuilds the
 * string from the views through getData. The views are the only state: parsing and building meet
 * only through what the rows show.
 */
package com.yw.mk.rsgps.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yw.mk.rsgps.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Three reminders from the "clock" extra ("HH:mm-F" entries joined by ",", F 1 on, 0 off). Confirm
 * returns them in the same form as the "data" extra; a row without a time is "".
 */
public class Remind extends BaseActivity {
	/**
	 * Index i of both arrays is the i-th comma entry of the clock string, both when parsing and in
	 * getData.
	 */
	TextView[] textView_time = new TextView[3];
	CheckBox[] checkBox_on = new CheckBox[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remind);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("data", getData());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		textView_time[0] = (TextView) findViewById(R.id.textView_time1);
		textView_time[1] = (TextView) findViewById(R.id.textView_time2);
		textView_time[2] = (TextView) findViewById(R.id.textView_time3);
		checkBox_on[0] = (CheckBox) findViewById(R.id.checkBox_on1);
		checkBox_on[1] = (CheckBox) findViewById(R.id.checkBox_on2);
		checkBox_on[2] = (CheckBox) findViewById(R.id.checkBox_on3);

		String clock = getIntent().getStringExtra("clock");
		// A missing extra leaves every row as the layout has it. split drops trailing empty
		// strings, so "08:00-1,12:30-1," gives two entries and row three stays untouched; entries
		// past the third are ignored.
		String[] entries = clock == null ? new String[0] : clock.split(",");
		for (int i = 0; i < 3; i++) {
			// An entry with a dash at index 0, or with no dash, leaves the row as it is. The text
			// is cut at the last dash, so "08:00-1" shows "08:00" checked; any flag but "1"
			// unchecks.
			if (i < entries.length && entries[i].indexOf("-") > 0) {
				String entry = entries[i].trim();
				textView_time[i].setText(entry.substring(0, entry.lastIndexOf("-")));
				checkBox_on[i].setChecked(entry.substring(entry.lastIndexOf("-") + 1).equals("1"));
			}
			// A final copy per row, so each listener opens the picker for its own view.
			final TextView textView = textView_time[i];
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTimePicker(textView);
				}
			});
		}
	}

	private void showTimePicker(final TextView textView) {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The current time is the fallback unless the text splits into exactly two parts on ":";
		// if only the minute fails to parse, the parsed hour is kept with the current minute.
		String[] time = textView.getText().toString().split(":");
		if (time.length == 2) {
			try {
				hour = Integer.parseInt(time[0]);
				minute = Integer.parseInt(time[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Locale.US with %02d keeps the "HH:mm" form that parsing expects, e.g. 9:05
				// becomes "09:05".
				textView.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
			}
		}, hour, minute, true).show();
	}

	/**
	 * Always emits exactly two commas. An empty time adds nothing and its checkbox is dropped, so
	 * rows "08:00" on, "12:30" on and an empty third give "08:00-1,12:30-1,".
	 */
	private String getData() {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				data.append(",");
			}
			String time = textView_time[i].getText().toString();
			if (time.length() > 0) {
				data.append(time).append("-").append(checkBox_on[i].isChecked() ? "1" : "0");
			}
		}
		return data.toString();
	}
}
