/*
 * Shows a full-screen popup for confirming a quick card payment with an SMS code, typed on a digit
 * pad inside the layout instead of the system keyboard. The constructor inflates the layout and
 * binds the views. setResendListener then calls fillData, which reads the params map to fill the
 * card text, pick which panels show, and either request a new code or start the resend countdown.
 * Clicks go through onClick to the reset, close, pay, resend and backspace handlers, and the three
 * listener interfaces carry those events out. The text watcher enables the pay button when the
 * code field holds exactly six characters and disables it at any other length, while ResendTimer
 * keeps the resend button disabled until its countdown ends.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * @Description: 验证码界面
 */
public class CaptchaPopup extends PopupWindow implements View.OnClickListener {
	/**
	 * Serves both as the PopupWindow's context and for every by-name resource lookup through
	 * ResourceUtils.
	 */
	private Context context;
	/**
	 * Read by fillData and again by submit (SMSFlag); values are compared as strings such as "01",
	 * "0" and "1".
	 */
	private Map<String, String> params;
	private TextView resetText;
	private EditText captchaInput;
	private View inputMsgView;
	private View rootView;
	private View digitLayout;
	private Button getCaptchaButton;
	private Button payButton;
	private TextView captchaTip;
	private LinearLayout captchaLine;
	private LinearLayout qxkfLayout;
	private LinearLayout tipMsgLayout;
	private TextView hintMsg;
	private TextView bankMsg;
	private Animation slideInAnim;
	private Animation slideOutAnim;
	/**
	 * Set only in submit, so it stays null until the pay button has been pressed once; close and
	 * reset pass whatever value it holds then.
	 */
	private String captcha; // 验证码
	/**
	 * fillData replaces this default with the CountDownTime parameter before it is used.
	 */
	private String countDownTime="40"; // 重发秒数

	/**
	 * Created by startCountDown and cancelled in close.
	 */
	private ResendTimer timer;

	/**
	 * A listener left null makes its event a no-op.
	 */
	private PayListener payListener;
	private ResetListener resetListener;
	private ResendListener resendListener;

	/**
	 * Listeners are not set yet and fillData has not run; the popup shows no order data until
	 * setResendListener is called.
	 */
	public CaptchaPopup(Context context,Map<String, String> params) {
		super(context);
		this.context = context;
		this.params = params;

		initView();
		bindViews();
	}

	/**
	 * 初始化 View
	 */
	private void initView() {

		// The layout and every view in it are resolved by resource name at runtime, so renaming a
		// layout id means updating the string here.
		rootView =ResourceUtils.inflateLayout(context, "brinetec_qunar_quickpay");
		setContentView(rootView);
		
		// Focusable so the EditText inside the popup can take focus; width and height fill the
		// parent.
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		// A transparent drawable, so only the inflated layout is visible.
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.update();
		
		// 设置软键盘不会把整个popup view顶上去
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 绑定数字键盘
		bindDigitButtons();

	}

	/**
	 * 绑定键盘,绑定键盘响应事件
	 */
	private void bindDigitButtons() {
		// Buttons
		for (int i = 0; i < 10; i++) {
			// The layout must have buttons brinetec_ckb_digit_0 to brinetec_ckb_digit_9. Each is
			// labelled with its digit because the click listener inserts the button's text.
			Button button = (Button) rootView
					.findViewById(ResourceUtils.getId(context, "brinetec_ckb_digit_" + i));
			button.setText(String.valueOf(i));
			button.setOnClickListener(digitClickListener);
		}
		(rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_digit_backBtn")))
				.setOnClickListener(this);
	}

	/**
	 * 绑定各元素及其点击事件
	 */
	private void bindViews() {

		getCaptchaButton = (Button) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckn_getCapt"));

		//重新设置快捷支付密保卡或手机号
		resetText = (TextView) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_resetQuick"));
		captchaInput = (EditText) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captchas"));
		digitLayout = rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_diglayout"));
		payButton = (Button) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_payBtn"));
		captchaTip = (TextView) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captTxt"));
		captchaLine = (LinearLayout) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_captLine"));
		qxkfLayout = (LinearLayout) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_quick_qxkf"));
		tipMsgLayout = (LinearLayout) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_tipMsg")); 
		hintMsg = (TextView) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_hintMsg"));
		inputMsgView = rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_inputMsg"));
		bankMsg = (TextView) rootView
				.findViewById(ResourceUtils.getId(context, "brinetec_ckb_bankMsg"));
		// Slide-in moves the pad from one full own height below its place up to rest. Slide-out
		// does the reverse, and both run for 500 ms.
		slideInAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnim.setDuration(500);
		slideOutAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		slideOutAnim.setDuration(500);
		
		// The watcher controls the pay button, and a click on the field toggles the digit pad
		// instead of opening the system keyboard.
		captchaInput.addTextChangedListener(textWatcher);
		captchaInput.setOnClickListener(this);
		disableSoftInput(captchaInput);

		// 重新输入
		resetText.setOnClickListener(this);
		// 点击获取验证码
		getCaptchaButton.setOnClickListener(this);
		// 点击支付
		payButton.setOnClickListener(this);
		// 点击关闭
		rootView.findViewById(ResourceUtils.getId(context, "brinetec_ckb_closeBtn"))
				.setOnClickListener(this);
	}

	/**
	 * 屏蔽EditText的键盘事件
	 * 
	 * @param editText
	 */
	private void disableSoftInput(EditText editText) {
		// setShowSoftInputOnFocus is reached by reflection. If the method is missing, getMethod
		// throws, the exception is printed, and the field keeps its default keyboard behaviour;
		// toggleInput still hides any open keyboard on click.
		try {
			Method method = EditText.class.getMethod(
					"setShowSoftInputOnFocus", boolean.class);
			method.setAccessible(true);
			method.invoke(editText,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在光标位置插入文本
	 * 
	 * @param editText
	 * @param text
	 */
	private void insertText(EditText editText, String text) {
		// Text goes in at the selection start, so with "12|34" and "5" the result is "12534"; a
		// selected range is kept and the new text lands before it.
		int start = editText.getSelectionStart();
		editText.getText().insert(start, text);
	}

	/**
	 * 删除光标前的一个字符
	 * 
	 * @param editText
	 */
	private void deleteLastChar(EditText editText) {
		int start = editText.getSelectionStart();
		// Clamping to 0 makes a backspace at the start of the field a delete(0, 0) that removes
		// nothing; with the cursor at 3 in "1234", index 2 is removed, giving "124".
		int toIndex = start - 1 < 0 ? 0 : start - 1;
		editText.getText().delete(toIndex, start);
	}

	/**
	 * 初始化数据
	 */
	private void fillData() {
		// The literal goes first in every equals, so a missing key matches no case instead of
		// throwing.
		String accType = params.get("AccType");
		String bankName = params.get("BankName");
		String bankAcc4 = params.get("BankAcc4");
		String orderType = params.get("OrderType");
		String tipMessage = params.get("TipMessage");
		String smsFlag = params.get("SMSFlag");
		String smsSendFlag = params.get("SMSSendFlag");
		String mobile = params.get("Mobile");
		String btnTitle = params.get("BtnTitle");
		countDownTime = params.get("CountDownTime");
		
		String bankTip;
		
		// AccType "01" uses the debit-card text and "02" the credit-card text. Any other value
		// shows a toast and returns, which skips all the setup below, including the pay title, the
		// panels, the countdown and the resend-button state.
		if("01".equals(accType)){
			bankTip = String.format(ResourceUtils.getString(context, "brinetec_tip_debitcard"), bankName, bankAcc4);	
		}else if("02".equals(accType)){
			bankTip = String.format(ResourceUtils.getString(context, "brinetec_tip_creditcard"), bankName, bankAcc4);	
		}else{
			Toast.makeText(context, ResourceUtils.getString(context, "brinetec_tip_notknowcard"),Toast.LENGTH_SHORT).show();
			return;
		}
		
		bankMsg.setText(bankTip);
		payButton.setText(btnTitle);
		
		// OrderType "1" hides the cancel-quick-pay row and shows the tip row only when TipMessage
		// is non-empty; any other value shows the cancel row and hides the tips.
		if ("1".equals(orderType)) {
			// 当该订单是用卡前置时:提供密保卡或者手机号输入框,屏蔽取消快捷
			qxkfLayout.setVisibility(View.INVISIBLE);
			if (!StringUtils.isEmpty(tipMessage)) {
				tipMsgLayout.setVisibility(View.VISIBLE);
				// The two leading asterisks get style brinetec_ckb_hintMsg1 and the message gets
				// brinetec_ckb_hintMsg2. For "abc" the text "**abc" has spans [0,2) and [2,5).
				SpannableString spanableLabelText = new SpannableString("**"
						+ tipMessage);
				spanableLabelText
						.setSpan(
								new TextAppearanceSpan(
										context,
										ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg1")),
								0,
								2,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanableLabelText.setSpan(new TextAppearanceSpan(context,
						ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg2")), 2,
						spanableLabelText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				hintMsg.setText(spanableLabelText, TextView.BufferType.SPANNABLE);
			} else {
				// TipMessage 为空，屏蔽文案
				tipMsgLayout.setVisibility(View.GONE);
			}
		}else{
			// 当该订单未用卡前置时:屏蔽密保卡或者手机号输入框,提供取消快捷
			tipMsgLayout.setVisibility(View.GONE);
			qxkfLayout.setVisibility(View.VISIBLE);
		}
		
		// SMSFlag "0" means no code is needed, so pay is enabled and the code row is hidden.
		// Otherwise pay starts disabled, and SMSSendFlag "0" asks the resend listener for a new
		// code, which works because setResendListener stores it before calling fillData. Any other
		// SMSSendFlag starts the countdown directly.
		if ("0".equals(smsFlag)) {
			payButton.setEnabled(true);
			captchaLine.setVisibility(View.GONE);
		} else {
			payButton.setBackgroundResource(ResourceUtils.getDrawableId(context, "brinetec_qunar_paybtn_nor"));
			payButton.setEnabled(false);
			captchaLine.setVisibility(View.VISIBLE);
			if ("0".equals(smsSendFlag)) {
				// 当动态口令需要重新发送时
				onResendClick(getCaptchaButton);
			} else {
				startCountDown(countDownTime);
			}
			// 隐藏手机号的第4到第7位
			mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
			
			captchaTip.setText(String.format(ResourceUtils.getString(context, "brinetec_tip_inputsmsbynum"), mobile));
		}
		
		//默认重发按钮为不可点击
		getCaptchaButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by name on every click; the digit buttons use digitClickListener and
		// never reach this method.
		int viewId = v.getId();
		if (viewId == ResourceUtils.getId(context, "brinetec_ckb_resetQuick")) {
			// 重新输入密保卡或手机号点击事件
			onResetClick(v);
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_digit_backBtn")) {
			// 数字键盘的backButton
			onBackspaceClick();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_captchas")) {
			// 点击验证码编辑框
			toggleInput();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_closeBtn")) {
			// 关闭按钮
			close();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckb_payBtn")) {
			// 支付按钮
			submit();
		} else if (viewId == ResourceUtils.getId(context, "brinetec_ckn_getCapt")) {
			// 重新获取验证码按钮
			onResendClick(v);
		}
	}

	/**
	 * 密保卡有误或手机号有误
	 * 
	 * @param v
	 */
	private void onResetClick(View v) {
		// Hands the reset handler the clicked view, the current pay listener and the last
		// submitted code.
		if (this.resetListener != null) {
			this.resetListener
					.onReset(v, this.payListener, captcha);
		}
	}

	/**
	 * 关闭按钮被点击
	 */
	public void close() {
		// Reports close=true, pay=false with the last submitted code before stopping the countdown
		// and dismissing.
		if (this.payListener != null) {
			this.payListener.onPay(true, false, captcha);
		}
		if (timer != null) {
			timer.cancel();
		}
		this.dismiss();
	}

	/**
	 * 数字键盘上的Backspace点击
	 */
	private void onBackspaceClick() {
		deleteLastChar(captchaInput);
	}

	/**
	 * 点击验证码编辑框事件
	 */
	private void toggleInput() {
		// Hides any system keyboard first, then focuses the field so insertText has a cursor
		// position, then flips the pad's visibility with the matching animation.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null){
			imm.hideSoftInputFromWindow(captchaInput.getWindowToken(),0);
		}

		captchaInput.setFocusableInTouchMode(true);
		captchaInput.requestFocus();

		if (digitLayout.getVisibility() == View.GONE) {
			digitLayout.setVisibility(View.VISIBLE);
			digitLayout.startAnimation(slideInAnim);
		} else {
			digitLayout.setVisibility(View.GONE);
			digitLayout.startAnimation(slideOutAnim);
		}
	}

	private void submit() {
		// The code is stored before validation, so even rejected input becomes the value later
		// passed by close and reset. An empty code is refused only when SMSFlag is not "0", and no
		// length check happens here.
		captcha = captchaInput.getText().toString();
		if (!"0".equals(params.get("SMSFlag")) && StringUtils.isEmpty(captcha)) {
			Toast.makeText(context, ResourceUtils.getString(context, "brinetec_tip_inputsms"),Toast.LENGTH_SHORT).show();
			return;
		}
		if (this.payListener != null) {
			this.payListener.onPay(false, true, captcha);
		}
	}

	/**
	 * Called both by the resend button and by fillData, which passes the resend button as the
	 * view.
	 */
	private void onResendClick(View v) {
		if (this.resendListener != null) {
			this.resendListener.onResend(v);
		}
	}

	/**
	 * 设置密保卡、手机号显隐
	 * 
	 * @param visible
	 */
	public void setInputVisible(boolean visible) {
		// Hiding the input area also hides the digit pad immediately, without the slide-out
		// animation.
		if (visible) {
			inputMsgView.setVisibility(View.VISIBLE);
		} else {
			inputMsgView.setVisibility(View.GONE);
			digitLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 数字键盘的点击事件
	 */
	private View.OnClickListener digitClickListener = new View.OnClickListener() {
		// Shows the button as pressed and inserts its label at the cursor.
		public void onClick(View v) {
			Button digitButton = (Button) v;
			digitButton.setPressed(true);
			insertText(captchaInput, digitButton.getText().toString());
		}
	};

	/**
	 * 编辑框的值变化的监听
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// This runs after every edit, including backspace, so going from 6 to 5 characters
			// disables pay again. Reaching exactly 6 also slides the pad away, and 7 or more
			// leaves pay disabled.
			int len = s.length();
			if (len == 6) {
				digitLayout.setVisibility(View.GONE);
				digitLayout.startAnimation(slideOutAnim);
				payButton.setEnabled(true);
			} else {
				payButton.setEnabled(false);
			}
		}
	};

	/**
	 * 计数器：验证码重新发送计时
	 */
	class ResendTimer extends CountDownTimer {
		/**
		 * Both arguments are milliseconds, as CountDownTimer takes them.
		 */
		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			// Switches to the active colour and re-enables the button, which is the only place in
			// this class that turns it back on.
			getCaptchaButton.setTextColor(0xFF02A3FE);
			getCaptchaButton.setText(ResourceUtils.getString(context, "brinetec_tip_resend"));
			getCaptchaButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the seconds, so 39,500 ms left shows "(39)" before the
			// resend text.
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setTextColor(0xFFAEAFAF);
			getCaptchaButton.setText("(" + millisUntilFinished / 1000 + ")"+ ResourceUtils.getString(context, "brinetec_tip_resend"));
		}
	}

	/**
	 * 开始计时
	 * @param seconds 动态口令后台返回重新发送时间
	 */
	public void startCountDown(String seconds) {	
		// "40" becomes 40,000 ms with one tick per second; a null or non-numeric string makes
		// Integer.valueOf throw NumberFormatException.
		timer = new ResendTimer(Integer.valueOf(seconds) * 1000, 1000);
		timer.start();
	}

	/*
	 * 支付事件监听接口
	 */
	public interface PayListener {
		/**
		 * @param close : 是否为关闭操作
		 * @param pay : true - 支付, false - 取消支付;
		 * @param captcha : 验证码;
		 */
		public void onPay(boolean close, boolean pay, String captcha);
	}

	/*
	 * 重置事件监听接口
	 */
	public interface ResetListener {
		public void onReset(View v, PayListener payListener,
				String captcha);
	}

	/*
	 * 重新发送事件监听接口
	 */
	public interface ResendListener {
		public void onResend(View v);
	}

	/**
	 * 设置支付监听
	 * 
	 * @param listener
	 */
	public void setPayListener(PayListener listener) {
		this.payListener = listener;
	}

	/**
	 * 设置重置监听
	 * 
	 * @param listener
	 */
	public void setResetListener(ResetListener listener) {
		this.resetListener = listener;
	}

	/**
	 * 设置重新发送监听
	 * 
	 * @param listener
	 */
	public void setResendListener(ResendListener listener) {
		this.resendListener = listener;
		// fillData runs once this listener is set, so its first code request reaches it.
		fillData();
	}
}
