/*
 * Shows a full-screen popup password pad whose ten digit buttons carry a shuffled order of 0–9,
 * built from a portrait or a landscape layout. One shared instance is kept at a time.
 * popBrinetecKeyboard inflates the layout, builds and shows a new instance when none is open for
 * the given context, and stores the callback; initViews then wires the buttons through name-based
 * view lookups. Digits are appended up to maxLength, and clear removes the last one. Confirm
 * checks minLength: short input turns the field red and shows a toast, while valid input dismisses
 * the popup and then passes the text to the callback.
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.SystemUtil;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 密码输入控件
 */
@SuppressLint("ViewConstructor")
public class PasswordKeyboard extends PopupWindow {

	/**
	 * The one open keyboard, set by popBrinetecKeyboard and cleared by dismiss.
	 */
	private static PasswordKeyboard passwordKeyboard;
	Context mContext;
	int maxLength = 0,minLength = 0;
	private LinearLayout layPwd;
	/** 输入完支付密码后的回调接口 */
	IPasswordKeyBoardCallBack brinetecKeyBoardCallBack;
	private View mView;
	private int orien;

	/**
	 * 密码键盘弹窗
	 */
	public static PasswordKeyboard popBrinetecKeyboard(Context context, View matchView, int minLength, int maxLength,
													 int orientation, IPasswordKeyBoardCallBack callBack) {
		// The layout is inflated on every call, even when the existing keyboard is returned and
		// this view goes unused.
		View conentView = null;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			conentView = ResourceUtils.inflateLayout(context, "brinetec_plugin_keyboard");
		} else {
			conentView = ResourceUtils.inflateLayout(context, "brinetec_plugin_keyboard_land");
		}
		// Only a new instance is shown and given the callback. If one is already open for this
		// context, it is returned unchanged, and this call's layout, lengths, orientation and
		// callback are ignored. One left open by another context is replaced, as a keyboard left
		// open by a destroyed activity never shows again.
		if (passwordKeyboard == null || passwordKeyboard.mContext != context) {
			passwordKeyboard = new PasswordKeyboard(conentView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, false, context, minLength, maxLength, orientation);
			passwordKeyboard.setBackgroundDrawable(new BitmapDrawable()); 
			passwordKeyboard.update();
			passwordKeyboard.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			passwordKeyboard.showAtLocation(matchView, Gravity.BOTTOM, 0, 0);
			// The callback is only stored on new instances; confirm checks it for null before
			// calling it.
			passwordKeyboard.setPasswordKeyBoardCallBack(callBack);
		}
		return passwordKeyboard;
	}

	/**
	 * 密码键盘弹窗
	 */
	private PasswordKeyboard(View contentView, int width, int height, boolean focusable,
							 Context context, int minLength, int maxLength, int orien) {
		super(contentView, width, height, focusable);
		this.mContext = context;
		this.mView = contentView;
		this.maxLength = maxLength;
		this.minLength = minLength;
		this.orien = orien;
		initViews();
	}

	private void initViews() {
		// For three named device models in portrait, the keyboard layout's bottom margin is set to
		// the virtual button bar's height, lifting it above that bar. The three branches differ
		// only in the model name.
		if (Build.MODEL.equalsIgnoreCase("HTC D826t")&&orien == Configuration.ORIENTATION_PORTRAIT) {
			int heght = SystemUtil.getVrtualBtnHeight(mContext);
			RelativeLayout pwKeyboardLayout = (RelativeLayout)findViewById("brinetec_keyboardLayout");
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)pwKeyboardLayout.getLayoutParams();
			layoutParams.bottomMargin=heght;
			Log.d("hx", "heght"+heght);
			pwKeyboardLayout.setLayoutParams(layoutParams);
		}else if(Build.MODEL.equalsIgnoreCase("ALE-UL00")&&orien == Configuration.ORIENTATION_PORTRAIT){
			int heght = SystemUtil.getVrtualBtnHeight(mContext);
			RelativeLayout pwKeyboardLayout = (RelativeLayout)findViewById("brinetec_keyboardLayout");
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)pwKeyboardLayout.getLayoutParams();
			layoutParams.bottomMargin=heght;
			Log.d("hx", "heght"+heght);
			pwKeyboardLayout.setLayoutParams(layoutParams);
		}else if(Build.MODEL.equalsIgnoreCase("PLK-AL10")&&orien == Configuration.ORIENTATION_PORTRAIT){
			int heght = SystemUtil.getVrtualBtnHeight(mContext);
			RelativeLayout pwKeyboardLayout = (RelativeLayout)findViewById("brinetec_keyboardLayout");
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)pwKeyboardLayout.getLayoutParams();
			layoutParams.bottomMargin=heght;
			Log.d("hx", "heght"+heght);
			pwKeyboardLayout.setLayoutParams(layoutParams);
		}

		findViewById("brinetec_digitBodyLayout").setVisibility(View.VISIBLE);

		// 输入密码框
		final EditText text = (EditText) findViewById("brinetec_keyboard_password");
		text.setTextColor(Color.BLACK);
		text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field clears its hint.
				text.setHint("");
			}
		});

		// 初始化数字键盘
		int[] numberArray = getRandomIntArray(10);
		for (int i = 0; i < 10; i++) {
			final Button digitBtn = (Button) findViewById("brinetec_digit_" + i);
			digitBtn.setText(String.valueOf(numberArray[i]));
			digitBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// After a failed confirm, the next digit press restores the normal field
					// background.
					if (isInputError) {
						int keyboard_editbg = ResourceUtils.getDrawableId(mContext, "brinetec_plugin_editbg");
						text.setBackgroundResource(keyboard_editbg);
						isInputError = false;
					}
					Button b = (Button) v;
					b.setPressed(true);
					String str = text.getText().toString();
					// Presses past maxLength are ignored: with maxLength 6 and six digits entered,
					// the seventh press returns early. Because empty input skips the check,
					// maxLength 0 still lets one digit in.
					if (!TextUtils.isEmpty(str) && (str.length() >= maxLength)) {
						return;
					}
					String numStr = b.getText().toString();
					text.setText(str + numStr);
				}
			});
		}

		// 清除按钮
		LinearLayout clearBtn = (LinearLayout) findViewById("brinetec_digit_clear");
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String oldPWD = text.getText().toString();
				String newPWD = null;
				// Drops the last character. With one character or none, newPWD stays null, and
				// setText(null) empties the field.
				if (oldPWD != null && oldPWD.length() > 1) {// 大于一位时
					newPWD = oldPWD.substring(0, oldPWD.length() - 1);
				}
				text.setText(newPWD);
			}
		});

		// 取消按钮
		Button cancelBtn = (Button) findViewById("brinetec_keyborad_cancel");
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 确认按钮
		Button confirmBtn = (Button) findViewById("brinetec_confirm_keyboard");
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String inputPwd = text.getText().toString();
				// Only the lower bound is checked here. For example, with minLength 6 and five
				// digits, the toast shows and the popup stays open.
				if (inputPwd.length() < minLength) {
						String errorMessage = "密码位数不宜小于" + minLength + "位";
						int id = ResourceUtils.getDrawableId(mContext, "brinetec_keyboard_red_bg");
					if (id > 0&&text != null) {
						text.setBackgroundResource(id);
					}
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
					isInputError = true;
					return;
				}
				// Dismiss runs before the callback, so the shared instance is already null when
				// the callback runs and a new keyboard can be opened from inside it.
				dismiss();
				if (brinetecKeyBoardCallBack != null) {
					brinetecKeyBoardCallBack.callBack(inputPwd);
				}
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Cancel, confirm and any other dismissal all pass through here, so the next
		// popBrinetecKeyboard builds a new keyboard.
		passwordKeyboard = null;
	}

	/**
	 * Returns 0..count-1 in random order by drawing from a shrinking pool at the front of key.
	 * Each step picks an index among the count - i unused entries, then moves the last unused
	 * entry into that slot. For count 3: key {0,1,2}, pick 1 gives array[0]=1 and key {0,2,2};
	 * pick 0 of 2 gives array[1]=0 and key {2,2,2}; the last pick gives array[2]=2.
	 */
	private int[] getRandomIntArray(int count) {
		int[] array = new int[count];
		int[] key = new int[count];

		for (int i = 0; i < count; i++) {
			key[i] = i;
		}

		// 打乱数字键顺序
		Random r = new SecureRandom();
		for (int i = 0; i < count; i++) {
			int index = r.nextInt(count - i);
			array[i] = key[index];
			key[index] = key[count - 1 - i];
		}
		return array;
	}

	/**
	 * Set by a too-short confirm and cleared by the next digit press, which also resets the field
	 * background.
	 */
	boolean isInputError;

	/**
	 * Looks up a view by resource name inside the inflated content view, not the activity.
	 */
	private View findViewById(String resId) {
		return ResourceUtils.findViewByName(mView, mContext, resId);
	}

	public void setPasswordKeyBoardCallBack(IPasswordKeyBoardCallBack callBack) {
		this.brinetecKeyBoardCallBack = callBack;
	}


	/** 键盘返回操作的回调接口 */
	public interface IPasswordKeyBoardCallBack {
		public void callBack(String password);
	}

}
