/*
 * Builds a date picker dialog that asks only for year and month by finding the picker's private
 * day field through reflection and hiding it. On API 21 and above the day spinner sits inside a
 * delegate object held by the picker, so the search goes two levels deep. Below that, it is a
 * field of the picker itself. If reflection fails, the error is logged and the day field stays
 * visible. The title is set on creation and set again after every date change.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

class CustomerDatePickerDialog extends DatePickerDialog {

	public CustomerDatePickerDialog(final Activity context, int theme, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		setTitle("设置有效期");

		// Keeps the host activity's soft keyboard hidden, not the dialog's.
		context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		DatePicker dp = this.getDatePicker();
		try {
			// Reads the API level by parsing the string form of the SDK field.
			int currentapiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
			// Android5.0以上的版本对DatePicker类中需重新处理
			if (currentapiVersion >= 21) {
				Field[] datePickerFields = dp.getClass().getDeclaredFields();
				for (Field f : datePickerFields) {
					if (f.getName().equals("mDelegate")) {
						// 隐藏 DayPicker
						f.setAccessible(true);
						Object delegate = f.get(dp);
						// The delegate's own class is searched, because the day spinner is
						// declared there rather than on DatePicker.
						Field[] delegateFields = delegate.getClass().getDeclaredFields();
						for (Field delegateField : delegateFields) {
							if (delegateField.getName().equals("mDaySpinner")) {
								delegateField.setAccessible(true);
								Object daySpinner = delegateField.get(delegate);
								((View) daySpinner).setVisibility(View.GONE);
							}
						}
					}
				}
			} else {
				Field[] datePickerFields = dp.getClass().getDeclaredFields();
				for (Field datePickerField : datePickerFields) {
					Log.d("hx", "时间选择器"+datePickerField.getName());
					// Either field name is accepted, and a field with either name is cast to View
					// and hidden.
					if ("mDayPicker".equals(datePickerField.getName()) || datePickerField.getName().equals("mDaySpinner")) {
						datePickerField.setAccessible(true);
						Object dayPicker = datePickerField.get(dp);
						((View) dayPicker).setVisibility(View.GONE);
					}
				}
			}
		} catch (SecurityException e) {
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
		// Restores the fixed title after each change, because the base dialog rewrites its title
		// to show the picked date.
		setTitle("设置有效期");
	}

}
