/*
 * Builds a dialog form from a command's configuration string and checks what the user enters. The
 * constructor splits the config on '|' into item specs. getView turns each '-'-separated spec into
 * a text field, radio group, spinner or time field, and lays them out in rows. It records each
 * built widget in viewList and its kind code in viewIndex, in config order, for specs with a
 * recognized kind. ETrequired and TPrequired check entered values against the same raw specs.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.model.CommandModel;
import com.yw.mk.rsgps.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 为指令添加布局
 * */
public class CommandView {

	/**
	 * 储存每个View
	 */
	public List<View> viewList;

	/**
	 * View类型，ET 0，RB 1,Time 2
	 */
	public List<Integer> viewIndex;

	/**
	 * 配置信息
	 */
	public String[] viewStrList;
	/**
	 * 指令对象
	 */
	public CommandModel mCommandModel;
	/**
	 * 界面的最大长度
	 */
	private int widthMax;
	/**
	 * 针对Dialog设置的context
	 */
	Activity mContext;

	/**
	 * Splits the config here, so viewStrList is ready before getView; the '|' is escaped because
	 * String.split takes a regex, where a bare '|' would split between every character.
	 */
	public CommandView(Activity mContext, CommandModel mCommandModel) {
		super();
		this.mContext = mContext;
		this.mCommandModel = mCommandModel;
		viewList = new ArrayList<View>();// 初始化
		viewStrList = mCommandModel.getConfig().split("\\|");

		viewIndex = new ArrayList<Integer>();
	}

	/**
	 * 获取布局
	 * */
	public View getView() {
		// 布局显示逻辑
		// 为每 个View 设置一个占位
		int wide = 0;
		// dialog_width, in pixels, is the base for each item's percentage width.
		int widthMax = (int) mContext.getResources().getDimension(R.dimen.dialog_width);
		// 主pop布局
		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp_ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp_ll);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		// 每一排的布局
		LinearLayout ll_row = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp_ll_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_row.setLayoutParams(lp_ll_row);
		ll_row.setGravity(Gravity.CENTER);
		ll_row.setOrientation(LinearLayout.HORIZONTAL);

		// Fields per spec: [1] kind code (0 text, 99 radio, 1 spinner, 2 time), [2] hint or
		// prompt, [3] width share out of 100, [4] required flag for text and time or
		// comma-separated options for radio and spinner, [5] input kind or seconds flag. Every
		// spec needs a numeric [3], and a spec with fewer fields than its branch reads throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < viewStrList.length; i++) {
			// 解析 ET-0-输入提示-每行占位比-是否为必填-1或2或3-最小-最大
			String[] viewStr = viewStrList[i].split("-");

			// wide sums each share plus 5 for spacing; once it passes 100 the current row is
			// closed and this item starts a new row, with wide reset to its own share. E.g. shares
			// 45, 45, 30 give 50, then 100 (still one row), then 135, so the third item opens a
			// second row at 35. viewWidth turns the same share into pixels: 40 of a 600 px dialog
			// gives 240.
			wide += Integer.valueOf(viewStr[3]) + 5;
			// 按占位比计算实际宽度

			int viewWidth = Integer.valueOf(viewStr[3]) * widthMax / 100;
			// Specs with any other kind code get no widget and no viewList or viewIndex entry,
			// though their share still adds to wide.
			if (viewStr[1].equals("0")) { // 处理ET
				EditText et = new EditText(mContext);
				LinearLayout.LayoutParams lp_view = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_view.setMargins(10, 10, 15, 15);// 对像与对像之间的距离（间距）
				et.setLayoutParams(lp_view);
				et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); // /设置格式
				et.setHint(viewStr[2]);

				// Field 5 "1" means phone, "2" number and "3" masked password text; other values
				// keep the default input type.
				if (viewStr[5].equals("3")) {
					// 文本
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if (viewStr[5].equals("2")) {
					// 数字
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else if (viewStr[5].equals("1")) {
					// 电话号码
					et.setInputType(InputType.TYPE_CLASS_PHONE);
				}

				viewList.add(et);
				viewIndex.add(0);
				// The current row is handed to ll only when the next item overflows it or after
				// the last spec, so a row is never added while still empty.
				if (wide > 100) {
					ll.addView(ll_row);

					wide = Integer.valueOf(viewStr[3]) + 5;
					ll_row = new LinearLayout(mContext);
					ll_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					ll_row.setGravity(Gravity.CENTER);
					ll_row.setOrientation(LinearLayout.HORIZONTAL);
					ll_row.addView(et);
				} else {
					ll_row.addView(et);
				}

				// Flushes the final row, since no later overflow will add it.
				if (i == (viewStrList.length - 1)) {
					ll.addView(ll_row);
				}
			} else if (viewStr[1].equals("99")) {
				// 处理RadioGroup
				RadioGroup rg = new RadioGroup(mContext);
				// The group gets no explicit layout params, so its width follows its content; its
				// share only counts toward row wrapping.
				rg.setOrientation(RadioGroup.VERTICAL);
				// 判断是否有多个配置项
				if (viewStrList.length > 1) {
					// The prompt heading is added only when the command has more than one spec.
					TextView tv = new TextView(mContext);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // /设置格式
					tv.setText(viewStr[2]);
					// The prompt heads the group, above its buttons, and so stays in the group's row.
					rg.addView(tv);
				}

				// 分割
				String[] tar_s = viewStr[4].split(",");
				for (int j = 0; j < tar_s.length; j++) {
					RadioButton rb_bb = new RadioButton(mContext);
					rb_bb.setText(tar_s[j]);
					// Button ids equal the option index, so the group's checked id is the position
					// of the chosen option in [4]; e.g. options 'on,off' give ids 0 and 1.
					rb_bb.setId(j);
					rb_bb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); // /设置格式
					rg.addView(rb_bb);
				}

				viewList.add(rg);
				// Radio groups and spinners both record kind 1, so viewIndex alone cannot tell
				// them apart.
				viewIndex.add(1);

				if (wide > 100) {
					ll.addView(ll_row);

					wide = Integer.valueOf(viewStr[3]) + 5;
					ll_row = new LinearLayout(mContext);
					ll_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					ll_row.setGravity(Gravity.CENTER);
					ll_row.setOrientation(LinearLayout.HORIZONTAL);
					ll_row.addView(rg);
				} else {
					ll_row.addView(rg);
				}
				if (i == (viewStrList.length - 1)) {
					ll.addView(ll_row);
				}

			} else if (viewStr[1].equals("1")) {
				// 处理Spinner
				// 分割
				String[] tar_s = viewStr[4].split(",");

				// The spinner lists the options of [4] in order, so its selected position indexes
				// that list.
				ArrayAdapter<String> aa = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, tar_s);
				Spinner sp = new Spinner(mContext);
				LinearLayout.LayoutParams lp_view = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_view.setMargins(10, 10, 15, 15);// 对像与对像之间的距离（间距）
				sp.setLayoutParams(lp_view);
				sp.setAdapter(aa);

				viewList.add(sp);
				viewIndex.add(1);

				if (wide > 100) {
					ll.addView(ll_row);

					wide = Integer.valueOf(viewStr[3]) + 5;
					ll_row = new LinearLayout(mContext);
					ll_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					ll_row.setGravity(Gravity.CENTER);
					ll_row.setOrientation(LinearLayout.HORIZONTAL);
					ll_row.addView(sp);
				} else {
					ll_row.addView(sp);
				}
				if (i == (viewStrList.length - 1)) {
					ll.addView(ll_row);
				}
			} else if (viewStr[1].equals("2")) {
				// 时间,选择Dialog
				EditText et = new EditText(mContext);
				LinearLayout.LayoutParams lp_view = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp_view.setMargins(10, 10, 15, 15);// 对像与对像之间的距离（间距）
				et.setLayoutParams(lp_view);
				et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15); // /设置格式
				et.setHint(viewStr[2]);
				et.setGravity(Gravity.CENTER);
				// Taking focus away keeps the soft keyboard from opening, so the text is set only
				// through the time dialog's callback.
				et.setCursorVisible(false);
				et.setFocusable(false);
				et.setFocusableInTouchMode(false);
				// 监听事件
				final boolean isSecond = viewStr[5].equals("1") ? true : false;
				et.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						String val = ((EditText) v).getText().toString();
						TimePickerDialog mTimePickerDialog;
						// An empty field opens the 24-hour picker at 00:00; a filled one reopens
						// it at the stored hour and minute.
						if (TextUtils.isEmpty(val)) {
							mTimePickerDialog = new TimePickerDialog(mContext, new OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int min) {
									// Two-digit padding turns 9 and 5 into '09:05', or '09:05:00'
									// with seconds.
									DecimalFormat df = new DecimalFormat("00");
									if (isSecond) {
										((EditText) v).setText(df.format(hourOfDay) + ":" + df.format(min) + ":" + "00");
									} else {
										((EditText) v).setText(df.format(hourOfDay) + ":" + df.format(min));
									}
								}
							}, 0, 0, true);// 24小时制
						} else {
							// The field's own text is parsed back; only its first two ':' parts,
							// hour and minute, are used, so stored seconds are ignored.
							String[] val_arr = ((EditText) v).getText().toString().split(":");
							if (isSecond) {
								// 时:分:秒
								mTimePickerDialog = new TimePickerDialog(mContext, new OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view, int hourOfDay, int min) {
										DecimalFormat df = new DecimalFormat("00");
										((EditText) v).setText(df.format(hourOfDay) + ":" + df.format(min) + ":" + "00");
									}
								}, Integer.valueOf(val_arr[0]), Integer.valueOf(val_arr[1]), true);

							} else {
								// 时：分
								mTimePickerDialog = new TimePickerDialog(mContext, new OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view, int hourOfDay, int min) {
										DecimalFormat df = new DecimalFormat("00");
										((EditText) v).setText(df.format(hourOfDay) + ":" + df.format(min));
									}
								}, Integer.valueOf(val_arr[0]), Integer.valueOf(val_arr[1]), true);
							}
						}
						// 显示
						mTimePickerDialog.show();
					}
				});
				viewList.add(et);
				viewIndex.add(2);

				if (wide > 100) {
					ll.addView(ll_row);

					wide = Integer.valueOf(viewStr[3]) + 5;
					ll_row = new LinearLayout(mContext);
					ll_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					ll_row.setGravity(Gravity.CENTER);
					ll_row.setOrientation(LinearLayout.HORIZONTAL);
					ll_row.addView(et);
				} else {
					ll_row.addView(et);
				}

				if (i == (viewStrList.length - 1)) {
					ll.addView(ll_row);
				}
			}

		}

		// Each call appends new widgets to viewList and viewIndex, so these lists match
		// viewStrList only after one call per instance.
		return ll;

	}
	/**
	 * 判断 ET 组件是否满足要求
	 * */
	public boolean ETrequired(String viewStr, String val) {
		// Takes one raw spec from viewStrList. An empty value passes unless [4] is '1'. Otherwise
		// the value's measure is its text length, or its parsed integer when [5] is '2', and it
		// must lie within [6] and [7] inclusive, where '!' drops that bound.
		String[] etStrList = viewStr.split("-");
		// 判断必填 ，必填时判断最大最小值，不必填不判断
		if (TextUtils.isEmpty(val)) {
			if (etStrList[4].equals("1")) {
				// 必填
				return false;
			} else {
				return true;
			}
		} else {
			// 判断最大最小
			int num = val.length();
			// 判断字符
			if (etStrList[5].equals("2")) {
				// Integer.valueOf throws NumberFormatException for text that is not a whole int,
				// such as '12.5' or a number beyond int range.
				num = Integer.valueOf(val);
			}
			// E.g. with min 3 and max 6, 'abcd' has length 4 and passes, while 'ab' fails; when
			// [5] is '2', '80' is compared as 80, not as length 2.
			if (etStrList[6].equals("!") || num >= Integer.valueOf(etStrList[6])) {
				if (etStrList[7].equals("!") || num <= Integer.valueOf(etStrList[7])) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * 判断 TP 组件是否满足要求
	 * */
	public boolean TPrequired(String viewStr, String val) {
		// Time fields are checked only for presence, since their text comes only from the picker:
		// any non-empty text passes, and empty text fails only when [4] is '1'.
		String[] etStrList = viewStr.split("-");
		// 判断必填
		if (TextUtils.isEmpty(val)) {
			if (etStrList[4].equals("1")) {
				// 必填
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
}
