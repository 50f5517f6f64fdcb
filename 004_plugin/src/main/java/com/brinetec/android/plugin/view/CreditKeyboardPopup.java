/*
 * Shows a full-screen popup where the user enters a credit card's SMS captcha, CVV2 and expiry
 * month/year, typing digits on an in-popup keypad instead of the system keyboard. The constructor
 * builds and wires the views. setClickListener then fills in bank and SMS details from the
 * parameter map, and either forwards a code request to the ViewActionListener or starts the resend
 * countdown. Tapping a field picks which field the keypad feeds, with CVV2 digits on shuffled
 * keys, and after each edit a shared text watcher re-checks whether pay may be enabled. Pay and
 * close both report to the CardInfoCallback; close sets the cancel flag.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.brinetec.android.plugin.view.datepick.picker.SimpleDatePicker;
import com.brinetec.android.plugin.view.datepick.util.LayoutUtils;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;

public class CreditKeyboardPopup extends PopupWindow implements View.OnClickListener{
	private View rootView;
	private Activity activity;
	private int inputType = 0;  // 0: captcha, 1: CVV2
	private Map<String,String> paramMap;
	private CardInfoCallback payListener;
	private Calendar calendar;
	private ResendCountDownTimer resendTimer;
	private EditText captchaEdit;
	private Button getCaptchaButton;
	private Button payButton;
	private ViewActionListener clickListener;
	private EditText cvvEdit;
	private TextView validityText;
	private View inputMsgView;
	private View digitLayout;
	private View captchaLine;
	private TextView captchaText;
	private TextView bankMsgText;
	private View secLine;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private View clearButton;
	/**
	 * Seconds for the resend countdown; fillBankInfo replaces this default with the map's
	 * CountDownTime value.
	 */
	private String countDownTime = "40";
	private SimpleDatePicker datePicker;
	
	public CreditKeyboardPopup(Activity activity, Map<String,String> paramMap) {
        super(activity);
        this.activity = activity;
        this.paramMap = paramMap;
        // The order matters. initView creates rootView, initViews looks views up in it, and
        // fillBankInfo (run by setClickListener) writes into those views. paramMap must be set before
        // initViews because the date picker reads it.
        initView();
        initViews();
    }
	
    private void initView(){
		// Views are resolved by resource name at runtime, so every lookup in this class goes
		// through ResourceUtils rather than generated constants.
		rootView = ResourceUtils.inflateLayout(activity, "brinetec_qunar_creditkeyboard");
		setContentView(rootView);
		// Focusable so the fields can take input; outside touches do not dismiss the full-screen
		// popup.
		setFocusable(true);
		setOutsideTouchable(false);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		update();
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	private void initViews() {
		captchaEdit = (EditText) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_captchas"));
		getCaptchaButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckn_getCapt"));
		payButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_payBtn"));
				
		cvvEdit = (EditText) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_cvvEdit"));
		validityText = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_validitTxt"));
		inputMsgView = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_inputMsg"));
		digitLayout = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_diglayout"));
		captchaLine = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_captLine"));
		captchaText = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_captTxt"));
		bankMsgText = (TextView)rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_bankMsg1"));
		secLine = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_secLine"));
		clearButton = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_clearBtn"));
		
		// Slides the keypad up from one own-height below into place; slideOutAnimation runs the
		// reverse, both over 500 ms.
		slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 1f, 
				Animation.RELATIVE_TO_SELF, 0f);
        slideInAnimation.setDuration(500);
        
        slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 1f);
        slideOutAnimation.setDuration(500);
		
		initDatePicker();
		// One size span is shared by both hint strings so the validity and CVV2 hints render at
		// the same reduced size.
		AbsoluteSizeSpan hintSize =new AbsoluteSizeSpan(LayoutUtils.toPixels(activity, 10));
		// validity period hint
		String validity = ResourceUtils.getString(activity, "brinetec_tip_monthandyear");
		SpannableString validstring =new SpannableString(validity);
		validstring.setSpan(hintSize, 0, validity.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		validityText.setHint(validstring);
		// CVV2 hint
		String cvv = ResourceUtils.getString(activity, "brinetec_tip_cvv2tip");
		SpannableString cvvstring =new SpannableString(cvv);
		cvvstring.setSpan(hintSize, 0, cvv.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		cvvEdit.setHint(cvvstring);
		
		getCaptchaButton.setOnClickListener(this);
		// captcha
		captchaEdit.setOnClickListener(this);
		captchaEdit.addTextChangedListener(textWatcher);
		disableSoftInput(captchaEdit);
		// CVV2
		cvvEdit.setOnClickListener(this);
		cvvEdit.addTextChangedListener(textWatcher);
		disableSoftInput(cvvEdit);
		
		clearButton.setOnClickListener(this);
		secLine.setOnClickListener(this);
		payButton.setOnClickListener(this);
		rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_closeBtn")).setOnClickListener(this);
		rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_digit_backBtn")).setOnClickListener(this);
		
		// Only one field is focusable in touch mode at a time; the click handlers swap this so the
		// focused field matches the keypad's target.
		cvvEdit.setFocusableInTouchMode(false);

		captchaEdit.setFocusableInTouchMode(true);
		captchaEdit.requestFocus();
		
		// Starts in captcha mode, which puts the keypad digits in plain 0-9 order.
		setDigitKeys(0);
	}
	
	/**
	 * Keeps the system soft keyboard from showing when the field gains focus.
	 * @param editText
	 */
	private void disableSoftInput(EditText editText) {
		// Calls setShowSoftInputOnFocus(false) by reflection; any failure is only printed, and the
		// click handlers still hide the system keyboard through InputMethodManager.
		try {
	        final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
	        method.setAccessible(true);
	        method.invoke(editText, false);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	private void insertText(EditText editText, String content) {
        // Inserts at the cursor, so keypad input lands where the user placed the caret rather than
        // at the end.
        int index = editText.getSelectionStart();
        Editable editable = editText.getText();
        editable.insert(index, content);
    }
    
    private void deleteChar(EditText editText) {
        int index = editText.getSelectionStart();
        Editable editable = editText.getText();
        int start;
        // Removes the character before the cursor: for "1234" with the cursor at 4 it deletes
        // range 3-4, leaving "123"; at position 0 the range is 0-0 and nothing changes.
        if (index-1 < 0) start = 0;
        else start = index -1;
        editable.delete(start, index);
    }
    
    private void fillBankInfo() {
		String bankname = paramMap.get("BankName");
		String bankAcc4 = paramMap.get("BankAcc4");
		String smsFlag = paramMap.get("SMSFlag");
		String smsSendFlag = paramMap.get("SMSSendFlag");
		String mobile = paramMap.get("Mobile");
		String btnTitle = paramMap.get("BtnTitle");
		countDownTime = paramMap.get("CountDownTime");
		
		String inputBankCard = String.format(ResourceUtils.getString(activity, "brinetec_tip_inputcreditcardmsg"), bankname, bankAcc4);
		bankMsgText.setText(inputBankCard);
		payButton.setText(btnTitle);
		
		if ("0".equals(smsFlag)) {
			captchaLine.setVisibility(View.GONE);
		} else {
			// Masks the middle of the mobile number, keeping the first three characters and
			// everything from index 7: "12345678901" becomes "123****8901".
			String number = mobile.substring(0, 3) + "****" + mobile.substring(7);
			String inputCaptcha = String.format(ResourceUtils.getString(activity, "brinetec_tip_inputsmsbynum"), number);
			captchaText.setText(inputCaptcha);
			captchaLine.setVisibility(View.VISIBLE);
			// SMSSendFlag "0": request the code now, otherwise start the resend countdown
			if ("0".equals(smsSendFlag)) {
				onCaptchaRequested(getCaptchaButton);
			} else {
				startCountdown(countDownTime);
			}
		}
		// The code button stays disabled after either path; only ResendCountDownTimer.onFinish
		// enables it again, so on the SMSSendFlag "0" path it stays off until startCountdown runs
		// a timer to the end.
		getCaptchaButton.setEnabled(false);
	}
    
    public void startCountdown(String time) {
		// The time string is whole seconds, converted to milliseconds with one tick per second:
		// "40" gives a 40000 ms timer.
		resendTimer = new ResendCountDownTimer(Integer.valueOf(time).intValue() * 1000, 1000);
		resendTimer.start();
	}
    
    private void initDatePicker() {
    	datePicker = new SimpleDatePicker(activity, 1);
        datePicker.setTitleText(ResourceUtils.getString(activity, "brinetec_tip_validperiodtile"));
        datePicker.setTextSize(20);
        datePicker.setLineColor(Color.rgb(51, 181, 229));
        datePicker.setTextColor(Color.rgb(51, 181, 229));
        datePicker.setDividerColor(Color.rgb(51, 181, 229));
        datePicker.setOffset(2);
        datePicker.setGravity(Gravity.CENTER);
        
        datePicker.setHeight((int)( datePicker.getScreenHeight() * 0.7));
        datePicker.setPickListener(dateSetListener);
        
        // calendar holds the device's current date until the picker callback overwrites its year
        // and month; onPayClick sends whatever it holds then.
        calendar = Calendar.getInstance();
        String stimestamp = paramMap.get("SystemTimeStamp");// starts with yyyyMMdd
		// A literal "null" string is treated the same as a missing or empty timestamp, falling
		// back to the device clock.
		if ("null".equals(stimestamp) || StringUtils.isEmpty(stimestamp)) {
			datePicker.setStartDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
			datePicker.setEndDate(calendar.get(Calendar.YEAR)+20, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
			datePicker.setStartYearMonthDefaultDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1);
		} else {
			int year = 0;
			int month = 0;
			int day = 0;
			try {
				// The first eight characters are read as year, month and day; any parse or length
				// failure falls back to the device's current date.
				year = Integer.parseInt(stimestamp.substring(0, 4));
				month = Integer.parseInt(stimestamp.substring(4, 6));
				day = Integer.parseInt(stimestamp.substring(6, 8));
			} catch (Exception e1) {
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH)+1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			// The selectable range runs from the start date to the same month and day twenty years
			// later.
			int max = year + 20;
			datePicker.setStartDate(year, month, day);
			datePicker.setEndDate(max, month, day);
			datePicker.setStartYearMonthDefaultDay(year, month);
		}
    }
	
	@Override
	public void onClick(View v) {
		// Ids are compared against runtime lookups, one per branch, until a match; an unmatched id
		// does nothing.
		int id = v.getId();
		if (id == ResourceUtils.getId(activity, "brinetec_ckn_getCapt"))
			onCaptchaRequested(v);
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_captchas"))
			onCaptchaEditClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_cvvEdit"))
			onCvvEditClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_secLine"))
			onSecLineClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_clearBtn"))
			onClearClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_closeBtn"))
			onCloseClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_payBtn"))
			onPayClick();
		else if (id == ResourceUtils.getId(activity, "brinetec_ckb_digit_backBtn"))
			onBackspaceClick();
	}
	
	private void onCaptchaRequested(View v) {
		if (clickListener != null)
			clickListener.onViewClicked(v);
	}
	
	private void onCaptchaEditClick() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(captchaEdit.getWindowToken(), 0);
		setDigitKeys(0);
		// Checks visibility and focus before focus moves below: if the keypad is hidden it slides
		// in, if it is shown and this field already had focus the tap hides it, and if the other
		// field had focus the keypad stays and only the target switches.
		if (digitLayout.getVisibility() == View.GONE) {
			digitLayout.setVisibility(View.VISIBLE);
			digitLayout.startAnimation(slideInAnimation);
		} else if (captchaEdit.hasFocus()) { // toggle the digit keypad
			digitLayout.setVisibility(View.GONE);
			digitLayout.startAnimation(slideOutAnimation);
		}
		cvvEdit.setFocusableInTouchMode(false);
		captchaEdit.setFocusableInTouchMode(true);
		captchaEdit.requestFocus();
	} 
	
	private void onCvvEditClick() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(cvvEdit.getWindowToken(), 0);
		setDigitKeys(1);
		// Same toggle as the captcha field, but in CVV2 mode the keypad labels are reshuffled on
		// every tap.
		if (digitLayout.getVisibility() == View.GONE) {
			digitLayout.setVisibility(View.VISIBLE);
			digitLayout.startAnimation(slideInAnimation);
		} else if (cvvEdit.hasFocus()) { // toggle the digit keypad
			digitLayout.setVisibility(View.GONE);
			digitLayout.startAnimation(slideOutAnimation);
		}
		captchaEdit.setFocusableInTouchMode(false);
		cvvEdit.setFocusableInTouchMode(true);
		cvvEdit.requestFocus();
	} 
	
	private void onSecLineClick() {
		digitLayout.setVisibility(View.GONE);
		// Hides the keypad so it does not sit under the date picker.
		datePicker.show();
	} 
	
	private void onClearClick() {
		// Only the CVV2 field is cleared; the pay button is re-checked here directly as well as
		// through the text watcher.
		cvvEdit.setText(null);
		updatePayButton();
	} 
	
	private void onPayClick() {
		// Year and month come from calendar, with its zero-based month converted to 1-12; the
		// captcha is passed untrimmed.
		String cvv2 = cvvEdit.getText().toString().trim();
		if (payListener != null)
			payListener.onCardInfo(false, calendar.get(Calendar.YEAR), 
					(calendar.get(Calendar.MONTH)+1), cvv2, captchaEdit.getText().toString());
	} 
	
	private void onBackspaceClick() {
		// Backspace follows inputType, the same mode setDigitKeys last set, so it edits the field
		// the keypad is feeding.
		deleteChar(inputType == 1 ? cvvEdit : captchaEdit);
	} 
	
	private void onCloseClick() {
		// Reports cancellation with zero date values and null strings, then stops the timer so it
		// cannot update the button after dismissal.
		if (payListener != null)
			payListener.onCardInfo(true, 0, 0, null, null);
		if (resendTimer != null)
			resendTimer.cancel();
		this.dismiss();
	}
	
	public void setInputMsgVisible(boolean visible) {
		if (visible)
			inputMsgView.setVisibility(View.VISIBLE);
		else {
			// Hiding the message area also hides the keypad.
			inputMsgView.setVisibility(View.GONE);
			digitLayout.setVisibility(View.GONE);
		}
	}
    
    private void setDigitKeys(int type) {
    	inputType = type;
    	int digitCount = 10;
    	// A fresh shuffle is made on every call, though only CVV2 mode uses it.
    	int[] digits = shuffleDigits();
    	for (int i = 0; i < digitCount; i++) {
    		Button digitButton = (Button) rootView.findViewById(
    				ResourceUtils.getId(activity, "brinetec_ckb_digit_" + i));
    		// CVV2 keys show shuffled labels; since the click handler inserts the button's label
    		// text, the digit shown is the digit entered.
    		if (type == 1)
    			digitButton.setText(String.valueOf(digits[i]));
    		else
    			digitButton.setText(String.valueOf(i));
    		digitButton.setOnClickListener(digitClickListener);
    	}
	}
    
    private View.OnClickListener digitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button button = (Button)v;
			// Inserts the label of the tapped key into whichever field inputType selects.
			button.setPressed(true);
			if (inputType == 1) // CVV2
				insertText(cvvEdit, button.getText().toString());
			else
				insertText(captchaEdit, button.getText().toString());
		}
	};
    
	/**
	 * Returns the digits 0-9 in random order.
	 * @return
	 */
    private int[] shuffleDigits() {
    	// Picks digits without repeats: each step draws one of the not-yet-used values in chs and
    	// moves the last unused value into the gap.
    	int[] digits = new int[10];
    	int[] chs = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    	SecureRandom rand = new SecureRandom();
    	for (int i = 0; i < chs.length; i++) {
    	    // The range shrinks by one each pass: the first draw is over 10 slots, the last over
    	    // 1.
    	    int s = rand.nextInt(chs.length - i);
    	    digits[i] = chs[s];
    	    // Example: on the first pass with s = 3, digits[0] = 3 and chs[3] becomes 9, so slots
    	    // 0-8 hold the nine unused digits.
    	    chs[s] = chs[chs.length - 1 - i];
    	}
    	return digits;
    }
	
    private SimpleDatePicker.PairTimeListener dateSetListener =new SimpleDatePicker.PairTimeListener(){
    	        @Override
    	        public void onPairTimePicked(String yearText, String monthText) {
    	        	int year = Integer.parseInt(yearText);
    	        	int month = Integer.parseInt(monthText);
    	        	calendar.set(Calendar.YEAR, year);
    	        	// The picker reports months as 1-12 while Calendar uses 0-11, hence the minus
    	        	// one here and plus one when formatting.
    	        	calendar.set(Calendar.MONTH, month - 1);
    	        	String timesString = String.format(
    	        			ResourceUtils.getString(activity, "brinetec_tip_imputmonthandyear"),
    	        			(calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.YEAR));
    	        	validityText.setText(timesString);
    	        	// Filling validityText is one of the conditions for enabling pay, so the
    	        	// button is re-checked after each pick.
    	        	updatePayButton();
    	        }
    	    };
    	    
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			// One watcher serves both fields, so any edit to either re-checks pay and the clear
			// button.
			updatePayButton();
			updateClearButton(s);
		}
	};
	
	private void updatePayButton() {
		// SMSFlag "0": no SMS captcha required
		String flag = paramMap.get("SMSFlag");
    	// Without an SMS captcha, pay needs exactly 3 CVV2 digits and a non-empty validity.
    	if ("0".equals(flag)) {
    		if ((cvvEdit.getText().length() == 3) && 
            		(!TextUtils.isEmpty(validityText.getText()))) {
    			payButton.setEnabled(true);
    		} else {
    			payButton.setEnabled(false);
        	}
    	} else {
    		// With a captcha, all three must hold: e.g. captcha "123456" (6 chars), CVV2 "123" (3)
    		// and a chosen validity enable pay, while a 5-character captcha leaves it disabled.
    		if ((captchaEdit.getText().length() == 6) && (cvvEdit.getText().length() == 3) && 
            		(!TextUtils.isEmpty(validityText.getText()))) {
    			payButton.setEnabled(true);
    		} else {
    			payButton.setEnabled(false);
        	}
    	}
    }
    
    private void updateClearButton(Editable s) {
    	// Acts only while the CVV2 field has focus, so captcha edits leave the clear button as it
    	// was.
    	if (cvvEdit.hasFocus()) {
			if (s.length() != 0){
				clearButton.setVisibility(View.VISIBLE);
	    	}else{
	    		clearButton.setVisibility(View.INVISIBLE);
	    	}
		}
    }
	    
	/**
	 * Receives the result: cancel is true with zero date values and nulls on close, false with the
	 * picked year, 1-12 month, CVV2 and captcha on pay.
	 */
	public interface CardInfoCallback {
		public void onCardInfo(boolean cancel, int year, int month, String cvv, String captcha);
	}
	/**
	 * Receives clicks on the get-code button, including the automatic request fillBankInfo makes.
	 */
	public interface ViewActionListener {
    	public void onViewClicked(View v);
    }
	
	class ResendCountDownTimer extends CountDownTimer {
		/**
		 * Disables the code button while running and shows the seconds left before the resend
		 * text.
		 */
		public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Switches the button to its active colour and resend label and re-enables it.
			getCaptchaButton.setTextColor(0xFF02A3FE);
			getCaptchaButton.setText(ResourceUtils.getString(activity, "brinetec_tip_resend"));
			getCaptchaButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setTextColor(0xFFAEAFAF);
			// Remaining time is floor-divided into whole seconds, so 39999 ms shows as 39.
			getCaptchaButton.setText("("+(millisUntilFinished / 1000)+")"+ 
					ResourceUtils.getString(activity, "brinetec_tip_resend"));
		}
	}

	public void setPayListener(CardInfoCallback payListener) {
		this.payListener = payListener;
	}
	public void setClickListener(ViewActionListener listener) {
		this.clickListener = listener;
		// fillBankInfo runs once this listener is set, so its first code request reaches it.
		fillBankInfo();
	}
}
