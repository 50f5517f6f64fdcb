package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Date dialog that hides the day column through reflection, so only year and month can be chosen.
 */
class CustomerDatePickerDialog extends DatePickerDialog {

	public CustomerDatePickerDialog(final Activity context, int theme, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		setTitle("设置有效期");

		context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		DatePicker dp = this.getDatePicker();
		try {
			int currentapiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
			// Android5.0以上的版本对DatePicker类中需重新处理
			if (currentapiVersion >= 21) {
				// From API 21 the day spinner is not a field of DatePicker itself but of the
				// object held in its mDelegate field.
				Field[] mDatePickerField = dp.getClass().getDeclaredFields();
				for (Field f : mDatePickerField) {
					if (f.getName().equals("mDelegate")) {
						// 隐藏 DayPicker
						f.setAccessible(true);
						Object dayPicker = new Object();
						dayPicker = f.get(dp);
						Field[] f0 = dayPicker.getClass().getDeclaredFields();
						for (Field f1 : f0) {
							if (f1.getName().equals("mDaySpinner")) {
								f1.setAccessible(true);
								Object dayPicker1 = new Object();
								dayPicker1 = f1.get(dayPicker);
								((View) dayPicker1).setVisibility(View.GONE);
							}
						}
					}
				}
			} else {
				// Below API 21 the day spinner is a field of DatePicker itself, named mDayPicker
				// or mDaySpinner.
				Field[] datePickerfFields = dp.getClass().getDeclaredFields();
				for (Field datePickerField : datePickerfFields) {
					Log.d("hx", "时间选择器"+datePickerField.getName());
					if ("mDayPicker".equals(datePickerField.getName()) || datePickerField.getName().equals("mDaySpinner")) {
						datePickerField.setAccessible(true);
						Object dayPicker = new Object();
						dayPicker = datePickerField.get(dp);
						((View) dayPicker).setVisibility(View.GONE);
					}
				}
			}
		} catch (SecurityException e) {
			// These failures are only logged, and the dialog still opens with the day column
			// visible.
			Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("ERROR", e.getMessage());
		}
		
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Sets the fixed title again after the superclass has handled the date change.
		setTitle("设置有效期");
	}

}
