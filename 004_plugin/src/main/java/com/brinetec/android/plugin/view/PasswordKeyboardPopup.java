/*
 * Full-screen popup that collects a six-digit payment password and, when the params ask for it, a
 * six-digit SMS code, using an on-screen digit pad in place of the system keyboard. After
 * construction the caller must call setViewListener, because that runs fillData. fillData reads
 * the params and may request a code at once or start the resend countdown. Digit taps go by
 * inputMode either to the password view, with shuffled key labels, or to the code field, with
 * ordered labels. One shared text watcher enables the pay button once the required fields hold six
 * characters and hides the pad. Pay reports the password and code with isCancel false. Close
 * reports isCancel true and dismisses, and dismiss cancels the countdown.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Random;

public class PasswordKeyboardPopup extends PopupWindow implements View.OnClickListener{

	private MyPasswordView passwordView;
	private EditText captchaInput;
	private View rootView;
	private View inputMsgView;
	private View keyboardLayout;
	private View captchaLine;
	private View tipMsgView;
	private Context context;
	private Button captchaButton;
	private Button payButton;
	private Animation showAnimation;
	private Animation hideAnimation;
	private OnInputFocusListener viewListener;
	private OnKeyboardResultListener resultListener;
	
	private TextView captchaText;
	private TextView hintMsgText;
	private TextView bankMsgText;
	
	/**
	 * Read by fillData; Mobile must hold at least seven characters whenever SMSFlag is not "0".
	 */
	private Map<String, String> params;
	/**
	 * True unless SMSFlag is "0". When true, updateConfirmButton also requires a six-character
	 * code.
	 */
	private boolean smsRequired = false;
	/**
	 * Seconds as text, overwritten by fillData from CountDownTime.
	 */
	private String countDownTime = "60";
	private ResendCountDownTimer timer;
	/**
	 * 1 sends digit taps to the password view and 0 to the code field; set by setKeyboardType.
	 */
	private int inputMode = 0;
	
	public interface OnInputFocusListener {
		
		/**
		 * 界面交互事件：验证码按钮点击时
		 *
		 */
		void onViewClicked(View v);
	}
	
	/**
	 * close passes true with a null password and code. submit passes false with both values.
	 */
	public interface OnKeyboardResultListener {
		
		void onResult(boolean isCancel, String password,
				String smscode);

	}
	
	/**
	 * The order matters. initWindow inflates rootView, which initViews searches, and fillData
	 * (run by setViewListener) writes into the views that initViews found.
	 */
	public PasswordKeyboardPopup(Context context, Map<String, String> params) {
		super(context);
		this.context = context;
		this.params = params;
		initWindow();
		initViews();
	}

	private void initWindow() {
		rootView = ResourceUtils.inflateLayout(context, "brinetec_qunar_keyboard");
		this.setContentView(rootView);
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.update();
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private void initViews() {
		hintMsgText = (TextView) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_hintMsg"));
		inputMsgView = rootView.findViewById(ResourceUtils.getId(context, "brinetec_inputMsg"));
		captchaInput = (EditText) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captchas"));
		passwordView = (MyPasswordView) rootView.findViewById(ResourceUtils.getId(context, "brinetec_pwkeyboard_passwordview"));
		captchaButton = (Button) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckn_getCapt"));
		payButton = (Button) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_payBtn"));
		keyboardLayout = rootView.findViewById(ResourceUtils.getId(context, "brinetec_diglayout"));
		captchaLine = rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captLine"));
		tipMsgView = rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_tipMsg"));
		captchaText = (TextView) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captTxt"));
		bankMsgText = (TextView) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_bankMsg"));

		// The show animation slides the pad up from one own height below its place, and the hide
		// animation reverses it, 500 ms each.
		this.showAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		showAnimation.setDuration(500);
		
		this.hideAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideAnimation.setDuration(500);
		
		// Caps the code at six characters, which matches the six-character checks in
		// updateConfirmButton.
		captchaInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		captchaInput.setOnClickListener(this);
		// Both fields share this watcher, so a change in either one rechecks the pay button.
		captchaInput.addTextChangedListener(textWatcher);
		
		// Tapping the code field still opens the digit pad, not the system keyboard.
		disableSoftInput(captchaInput);
		
		passwordView.setPwdLen(6);
		passwordView.setOnClickListener(this);
		passwordView.addTextChangedListener(textWatcher);
		
		payButton.setOnClickListener(this);
		captchaButton.setOnClickListener(this);
		rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_digit_backBtn")).setOnClickListener(this);
		rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_closeBtn")).setOnClickListener(this);
	}
	
	private void disableSoftInput(EditText captchaInput) {
		try {
	        // Called by reflection. If the method is missing, the exception is printed and
	        // ignored, and showCaptchaKeyboard still hides any soft input.
	        Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
	        method.setAccessible(true);
	        method.invoke(captchaInput, false);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
	}

	private void insertText(EditText edtCh, String number) {
		Editable inputStr = null;
		// Inserts at the cursor: with "12|3", inserting "9" gives "1293".
		int editPosition = edtCh.getSelectionStart();
		inputStr = edtCh.getText();
		inputStr.insert(editPosition, number);
	}

	private void deleteText(EditText edtCh) {
		Editable inputStr = null;
		int editPosition = edtCh.getSelectionStart();
		// Deletes the character before the cursor. At position 0 the range is 0..0 and nothing is
		// removed.
		if (editPosition - 1 < 0) {
			editPosition = 0;
		} else {
			editPosition = editPosition - 1;
		}
		inputStr = edtCh.getText();
		inputStr.delete(editPosition, edtCh.getSelectionStart());
	}
	
	private void fillData() {
		String bankName = params.get("BankName");
		String bankAcc4 = params.get("BankAcc4");
		String btnTitle = params.get("BtnTitle");
		String orderType = params.get("OrderType");
		String tipMsg = params.get("TipMessage");
		String smsFlag = params.get("SMSFlag");
		String smsSendFlag = params.get("SMSSendFlag");
		String phoneNo = params.get("Mobile");
		countDownTime = params.get("CountDownTime");
		
		// The format string takes the bank name, then the BankAcc4 value.
		String sBankMsg = String.format(ResourceUtils.getString(context, "brinetec_tip_inputdebitcardpwd"), bankName, bankAcc4);
		bankMsgText.setText(sBankMsg);
		payButton.setText(btnTitle);
		
		// The tip row appears only for OrderType "1" with a non-empty TipMessage.
		if ("1".equals(orderType)) {
			if (StringUtils.isEmpty(tipMsg)) {
				tipMsgView.setVisibility(View.GONE);
			} else {
				tipMsgView.setVisibility(View.VISIBLE);
				String chargeTip = "**" + tipMsg;
				SpannableString builder = new SpannableString(chargeTip);
				TextAppearanceSpan star = new TextAppearanceSpan(context, ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg1"));
				// The "**" prefix gets the first style and the rest of the tip gets the second.
				builder.setSpan(star, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				TextAppearanceSpan red = new TextAppearanceSpan(context, ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg2"));
				builder.setSpan(red, 2, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            hintMsgText.setText(builder, TextView.BufferType.SPANNABLE);
			}
		} else {
			tipMsgView.setVisibility(View.GONE);
		}
		
		if ("0".equals(smsFlag)) {
			smsRequired = false;
			captchaLine.setVisibility(View.GONE);
		} else {
			smsRequired = true;
			// 隐藏手机号中间四位
			String sPhoneNo = phoneNo.substring(0, 3) + "****" + phoneNo.substring(7);
			captchaText.setText(String.format(ResourceUtils.getString(context, "brinetec_tip_inputsmsbynum"), sPhoneNo));
			captchaLine.setVisibility(View.VISIBLE);
			// SMSSendFlag "0" asks the listener to send a code now. Any other value starts the
			// resend countdown at once.
			if ("0".equals(smsSendFlag)) {
				notifyViewClicked(captchaButton);
			} else {
				startCountDown(countDownTime);
			}
		}
		
		// Disabled in every case, and only ResendCountDownTimer.onFinish enables it again. Without
		// a running countdown it stays disabled until startCountDown is called and its timer
		// finishes.
		captchaButton.setEnabled(false);
	}

	/**
	 * 所有事件响应
	 */
	public void onClick(View v) {
		// Each branch compares against an id resolved by resource name at click time.
		int viewId = v.getId();
		if (viewId == ResourceUtils.getId(context, "brinetec_ckn_getCapt")) {
			// 获取验证码
			notifyViewClicked(captchaButton);
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_captchas")) {
			// 短信验证输入获得焦点，显示数字数字键盘
			showCaptchaKeyboard();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_pwkeyboard_passwordview")) {
			// 密码输入获得焦点，显示交换键盘
			showPasswordKeyboard();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_digit_backBtn")) {
			// 删除
			deleteChar();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_closeBtn")) {
			// 关闭
			close();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_payBtn")) {
			// 确认支付
			submit();
		}
	}

	/**
	 * 显示数字键盘
	 */
	private void showCaptchaKeyboard() {
		// 隐藏系统软键盘
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(captchaInput.getWindowToken(), 0);
		}
		
		// The code field gets keys labelled 0–9 in order.
		setKeyboardType(0);
		passwordView.setFocusableInTouchMode(false);
		captchaInput.setFocusableInTouchMode(true);
		captchaInput.requestFocus();
		
		// When the pad is hidden, it appears. When it is visible and the password view is not
		// active, the code field already had the pad and it hides, so repeated taps toggle it.
		// Coming from the password view, the pad stays and only its mode changes.
		if (keyboardLayout.getVisibility() == View.GONE) {
			keyboardLayout.setVisibility(View.VISIBLE);
			keyboardLayout.startAnimation(showAnimation);
		} else {
			if (!passwordView.isActive()) {
				keyboardLayout.setVisibility(View.GONE);
				keyboardLayout.startAnimation(hideAnimation);
			}
		}
		
		passwordView.deactivate();
	}
	
	/**
	 * 显示密码键盘
	 */
	private void showPasswordKeyboard() {
		// 隐藏系统软键盘
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
		}
		
		// The password view gets freshly shuffled keys.
		setKeyboardType(1);
		captchaInput.setFocusableInTouchMode(false);
		passwordView.setFocusableInTouchMode(true);
		passwordView.requestFocus();
		
		// Mirrors the code-field toggle: hides the pad only when the password view already had it.
		if (keyboardLayout.getVisibility() == View.GONE) {
			keyboardLayout.setVisibility(View.VISIBLE);
			keyboardLayout.startAnimation(showAnimation);
		} else {
			if (passwordView.isActive()) {
				keyboardLayout.setVisibility(View.GONE);
				keyboardLayout.startAnimation(hideAnimation);
			} 
		}
		passwordView.activate();
	}
	
	/**
	 * 删除
	 */
	private void deleteChar() {
		// In password mode the last character is removed, and a length of 0 or 1 clears the view.
		// In code mode the text before the cursor is deleted.
		if (inputMode == 1) {
			CharSequence pwd = passwordView.getText();
			String txt = pwd.toString();
			if (txt.length() > 1) {
				txt = txt.substring(0, txt.length() - 1);
			} else {
				txt = null;
			}
			
			passwordView.setText(txt);
		} else {
			deleteText(captchaInput);
		}
	}
	
	/**
	 * 提交
	 */
	private void submit() {
		// The password is trimmed; the code is passed as typed.
		String pwd = passwordView.getText().toString().trim();
		if (resultListener != null) {
			resultListener.onResult(false, pwd, captchaInput.getText().toString());
		}
	}
	
	/**
	 * 容器显隐开关
	 */
	public void setInputVisible(boolean visible) {
		// Hiding the input area also hides the pad. Showing it clears any password typed so far.
		if (visible) {
			inputMsgView.setVisibility(View.VISIBLE);
		} else {
			inputMsgView.setVisibility(View.GONE);
			keyboardLayout.setVisibility(View.GONE);
		}

		if (visible) {
		    passwordView.setText(null);
		}
	}
	
	/**
	 * 初始化数字键盘，随机按钮值
	 */
	private void setKeyboardType(int keyboardType) {
		// The labels are reshuffled on every call, so each switch to password mode gets a new
		// order.
		inputMode = keyboardType;
		int[] digits = shuffleDigits();
		for (int i = 0; i < 10; i++) {
			// Keys are found by the suffix 0–9. In password mode position i shows digits[i].
			Button digitKey = (Button) rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_digit_" + i));
			if (keyboardType == 1) {
				digitKey.setText(String.valueOf(digits[i]));
			} else {
				digitKey.setText(String.valueOf(i));
			}
			
			digitKey.setOnClickListener(digitClickListener);
		}
	}

	private View.OnClickListener digitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			b.setPressed(true);
			if (inputMode == 1) {
				// 密码键盘输入
				CharSequence pwd = passwordView.getText();
				// The key's label is appended, so the shuffled label, not the key's position, is
				// what gets entered.
				String txt = pwd.toString() + b.getText().toString();
				passwordView.setText(txt);
			} else {
				// 数字键盘输入
				insertText(captchaInput, b.getText().toString());
			}
		}
	};
	
	/**
	 * 数字键盘随机函数
	 */
	private int[] shuffleDigits()
	  {
	    // Each pass picks a random index among the 10 − i unused values and moves the last unused
	    // value into that slot. Example: i = 0 and num = 3 give digits[0] = 3 and all[3] = 9.
	    int[] digits = new int[10];
	 
	    int[] all = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	 
	    Random ra = new Random();
	 
	    for (int i = 0; i < all.length; i++) {
	 
	      int num = ra.nextInt(all.length - i);
	      int temp = all[num];
	 
	      digits[i] = temp;
	 
	      all[num] = all[all.length - 1 - i];
	    }
	    return digits;
	  }
	
	@Override
	public void dismiss() {
		// Cancelling stops timer callbacks from changing the button after the popup is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.dismiss();
	}
	
	public void close() {
		if (resultListener != null) {
			// The listener hears of the cancel before the popup is dismissed.
			resultListener.onResult(true, null, null);
		}
		
		dismiss();
	}
	
	/**
	 * 倒计时重发
	 *
	 */
	class ResendCountDownTimer extends CountDownTimer {

		public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Gives the button a fixed text colour and the resend label, and enables it.
			captchaButton.setTextColor(0xff02a3fe);
			captchaButton.setText(ResourceUtils.getString(context, "brinetec_tip_resend"));
			captchaButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			captchaButton.setEnabled(false);
			captchaButton.setTextColor(0xffaeafaf);
			// Whole seconds by integer division: 59500 ms left gives "(59)" before the label.
			captchaButton.setText("(" + millisUntilFinished / 1000 + ")" + ResourceUtils.getString(context, "brinetec_tip_resend"));
		}
	}
	
	/**
	 * 开始倒计时
	 */
	public void startCountDown(String seconds) {
		// "60" gives 60000 ms with a tick every 1000 ms. A null or non-numeric value throws
		// NumberFormatException.
		timer = new ResendCountDownTimer(Integer.valueOf(seconds) * 1000, 1000);
		timer.start();
	}
	
	/**
	 * button点击事件响应通知
	 */
	private void notifyViewClicked(View view) {
		if (viewListener != null) {
			viewListener.onViewClicked(view);
		}
	}

	/**
	 * 监听动态密码框输入内容更改
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			updateConfirmButton();
			// Runs after every edit in either field.
			autoHideKeyboard(s);
		}
	};
	
	/**
	 * 更新底部支付按钮是否可点击
	 */
	private void updateConfirmButton() {
		if (smsRequired) {
			// Both fields must hold exactly six characters.
			if (captchaInput.getText().length() == 6 && passwordView.getText().length() == 6) {
				payButton.setEnabled(true);
			} else {
				payButton.setEnabled(false);
			}
		} else {
			if (passwordView.getText().length() == 6) {
				payButton.setEnabled(true);
			} else {
				payButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * 自动隐藏底部数字键盘
	 */
	private void autoHideKeyboard(Editable editable) {
        // Hides the pad once the edited field reaches six characters, even if it is already
        // hidden.
        if(editable.length() >= 6 ) {
        	keyboardLayout.setVisibility(View.GONE);
			keyboardLayout.startAnimation(hideAnimation);
        }
    }
	
	public void setViewListener(OnInputFocusListener listener) {
		viewListener = listener;
		// fillData runs once this listener is set, so its first code request reaches it.
		fillData();
	}
	
	/**
	 * Either listener may be null; submit and close then report nothing.
	 */
	public void setResultListener(OnKeyboardResultListener listener) {
		resultListener = listener;
	}
	
}
