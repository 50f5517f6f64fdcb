/*
 * Shows a full-screen popup anchored to the bottom of a parent view, where the user confirms a
 * credit-card payment by entering the card's CVN, picking an expiry month and year, and, when
 * required, an SMS captcha. The constructor inflates a layout found by resource name, and
 * initViews splits a pipe-delimited data string to fill the labels and wire every control. Both
 * text fields are fed by an in-popup digit pad instead of the system keyboard: a Handler rebuilds
 * the pad in plain order for the captcha or in shuffled order for the CVN. Captcha requests go out
 * through an HTTP task that reuses the caller's cookie store, and a countdown timer gates the
 * resend button. Results reach the caller through PaymentListener: "success" with expiry and codes
 * from the pay button, or "fail" with empty strings when the popup is dismissed while
 * notifyOnDismiss is set.
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

import com.brinetec.android.plugin.http.request.HttpRequestBuilder;
import com.brinetec.android.plugin.http.comm.HttpTask;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.ResourceUtils;

@SuppressLint({ "ViewConstructor", "HandlerLeak" })
public class CardKeyboard extends PopupWindow {

	private View parentView;
	private Activity activity;
	private View contentView;
	private RelativeLayout digitLayout;
	private LinearLayout inputMessageLayout;

	// Holds the most recent error dialog so that its own click listener can dismiss it; each
	// showErrorDialog call replaces it.
	private ConfirmDialog messageDialog = null;

	private Button payButton;
	private EditText cvvEdit;
	private ImageButton clearButton;
	private TextView expiryText;
	private Button getCaptchaButton;
	private EditText captchaEdit;

	// Inclusive CVN length bounds, read by the text watcher, the digit pad limit and the pay
	// validation.
	private int cvnMinLength = 0;
	private int cvnMaxLength = 0;
	// Countdown length in seconds, kept as text. It is overwritten by data field 7 and by the
	// server's countDownTime, and parsed with Integer.valueOf, so a non-numeric value throws
	// NumberFormatException.
	private String countDownSeconds = "40";
	// Passed to every captcha request so the HTTP call shares the caller's cookie session.
	private CookieStore cookieStore;

	// Starts as the current date in initViews and is overwritten by onDateSet; its year and month
	// are what the pay button reports.
	private Calendar calendar;
	ExpiryDatePicker expiryPicker;
	// These expiry strings are cut from expiryDate, or rewritten by onDateSet as a two-digit year
	// and a zero-padded month.
	private String expiryYear;
	private String expiryMonth;
	private String expiryDay;
	private String expiryDate;
	private String dataInfo;
	private String expiryDisplay;
	private String maxExpiryDisplay;
	// 0 means the pad types into the captcha field with digits in order, 1 means it types into the
	// CVN field with shuffled digits.
	private int keyboardMode = 0;
	// Either "capt" or "cvv"; records which field last opened the pad, so that tapping the same
	// field again hides it.
	private String currentInput = "capt";
	// "0" hides the captcha line; the pay button only insists on a captcha when this is "1".
	private String captchaRequired = "";
	private CaptchaTimer countDownTimer;
	private PaymentListener paymentListener;
	// Static, so it is shared by all instances; clearing it makes the next dismiss skip the "fail"
	// callback, and dismiss sets it back to true.
	public static boolean notifyOnDismiss = true;

	// Builds the popup at full width and height, applies the window settings, shows it at once
	// through toggle, then attaches the listener.
	public static CardKeyboard create(Activity activity, View parent, String data, int cvnMinLength, int cvnMaxLength, String expiryDate, CookieStore cookieStore, PaymentListener listener) {
		CardKeyboard cb = new CardKeyboard(activity, parent, data, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true, cvnMinLength, cvnMaxLength, expiryDate, cookieStore);
		cb.setBackgroundDrawable(new BitmapDrawable());
		cb.update();
		cb.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The popup is not yet showing here, so toggle takes the show branch.
		cb.toggle();
		cb.setPaymentListener(listener);
		return cb;
	}

	// Private so that instances come from create, which also shows the popup.
	private CardKeyboard(Activity activity, View parent, String data, int width, int height, boolean focusable, int cvnMinLength, int cvnMaxLength, String expiryDate, CookieStore cookieStore) {
		super(activity);

		this.expiryDate = expiryDate;
		this.parentView = parent;
		this.activity = activity;
		this.cvnMinLength = cvnMinLength;
		this.cvnMaxLength = cvnMaxLength;
		this.cookieStore = cookieStore;
		this.dataInfo = data;

		Resources resources = activity.getResources();
		String packageName = AppInfo.getPackageName();
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is looked up by name under AppInfo's package instead of through a generated R
		// class.
		int layout = resources.getIdentifier("brinetec_qunar_creditkeyboard", "layout", packageName);
		contentView = inflater.inflate(layout, null);

		setContentView(contentView);
		setFocusable(focusable);
		setOutsideTouchable(false);
		setWidth(width);
		setHeight(height);

		initViews();
	}

	// Does the whole setup in one pass; with an empty data string it only shows a toast, and no
	// listener gets wired.
	public void initViews() {
		captchaEdit = findView("brinetec_ckb_captchas");
		getCaptchaButton = findView("brinetec_ckn_getCapt");
		payButton = findView("brinetec_ckb_payBtn");
		cvvEdit = findView("brinetec_ckb_cvvEdit");
		expiryText = findView("brinetec_ckb_validitTxt");
		inputMessageLayout = findView("brinetec_inputMsg");
		digitLayout = findView("brinetec_diglayout");

		LinearLayout captchaLine = findView("brinetec_ckb_captLine");
		TextView captchaMessage = findView("brinetec_ckb_captTxt");
		TextView bankMessage_1 = findView("brinetec_ckb_bankMsg1");
		TextView bankMessage_2 = findView("brinetec_ckb_bankMsg2");

		// 动画部分
		Animation upAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		// RELATIVE_TO_SELF Y going from 1.0 to 0.0 slides the pad up from one full height below
		// its place; downAnim runs the reverse; both last 500 ms.
		upAnim.setDuration(500);
		Animation downAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		downAnim.setDuration(500);

		// 数字键盘切换的消息处理
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 comes from a captcha-field click and what 2 from a CVN-field click. Each
				// message re-runs setupDigitButtons, so the CVN pad is reshuffled on every click
				// of that field.
				switch (msg.what) {
				case 1:
					keyboardMode = 0;
					setupDigitButtons(keyboardMode);
					break;
				case 2:
					keyboardMode = 1;
					setupDigitButtons(keyboardMode);
					break;
				default:
					break;
				}
			}
		};

		String captMsg = "";
		String orderAmount = "";
		String firstLineMsg = "";

		if (!"".equals(dataInfo)) {
			// dataInfo must hold at least nine "|"-separated fields, or the index reads below
			// throw. The pipe is escaped because split takes a regex; the limit -1 keeps trailing
			// empty fields.
			String[] infoArray = dataInfo.split("\\|", -1);
			String amount = infoArray[0];
			String bank = infoArray[1];
			String cardType = infoArray[2];
			String cardUsage = infoArray[3];
			// Fields 4 to 8 hold captcha-required, SMS code length, auto-send, countdown seconds
			// and phone number; the code length is read but nothing here uses it.
			captchaRequired = infoArray[4];
			String SMSCodeLength = infoArray[5];
			String autoSendSMS = infoArray[6];
			countDownSeconds = infoArray[7];
			String phoneNumber = infoArray[8];

			firstLineMsg = "请输入" + bank + "信用卡(" + cardType + ")信息";

			bankMessage_1.setText(firstLineMsg);
			bankMessage_2.setText(firstLineMsg);

			orderAmount = "支付 " + amount + " 元";
			payButton.setText(orderAmount);

			// Without a captcha, the second bank line takes the captcha line's place.
			if ("0".equals(captchaRequired)) {
				captchaLine.setVisibility(View.GONE);
				bankMessage_2.setVisibility(View.VISIBLE);
			} else {
				// Keeps the first three and everything from index 7 on, e.g. "12345678901" shows
				// as "123****8901"; a number shorter than 7 characters throws
				// StringIndexOutOfBoundsException.
				String starNo = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, phoneNumber.length());
				captMsg = "请输入 " + starNo + " 收到的短信验证码";
				captchaMessage.setText(captMsg);
				captchaLine.setVisibility(View.VISIBLE);
				bankMessage_2.setVisibility(View.GONE);

				// Auto-send "0" requests a code right away; any other value starts the resend
				// countdown without sending a request.
				if ("0".equals(autoSendSMS)) {
					// 自动发送验证码
					requestCaptcha();
					Toast.makeText(activity, "正在请求验证码", Toast.LENGTH_SHORT).show();
				} else {
					// Ticks once a second; with "40" it counts down 40 000 ms.
					countDownTimer = new CaptchaTimer(Integer.valueOf(countDownSeconds) * 1000, 1000);
					countDownTimer.start();
				}
			}

			// The resend button stays disabled until the timer finishes or a captcha response
			// arrives.
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCaptcha();
					Toast.makeText(activity, "正在请求验证码", Toast.LENGTH_SHORT).show();
					getCaptchaButton.setEnabled(false);
				}
			});

			// Setting TYPE_NULL on touch keeps the system keyboard from opening; returning false
			// lets the click listener still run.
			captchaEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					captchaEdit.setInputType(InputType.TYPE_NULL);
					return false;
				}
			});
			// Switches the pad to captcha mode, makes only this field focusable in touch mode, and
			// shows or hides the pad.
			captchaEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("hx", "captEdit onClick");
					captchaEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(captchaEdit.getWindowToken(), 0);
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);

					cvvEdit.setFocusableInTouchMode(false);

					captchaEdit.setFocusableInTouchMode(true);
					captchaEdit.requestFocus();
					// A hidden pad slides up. If it is visible and the captcha field was already
					// the current one, it slides away; if the CVN field was current, the pad stays
					// and only the target changes.
					if (digitLayout.getVisibility() == View.GONE) {
						digitLayout.setVisibility(View.VISIBLE);
						digitLayout.startAnimation(upAnim);
					} else if ("capt".endsWith(currentInput)) {
						digitLayout.setVisibility(View.GONE);
						digitLayout.startAnimation(downAnim);
					}
					currentInput = "capt";
				}
			});

			// Mirrors the captcha click, but sends what 2 so the pad is shuffled and digits go
			// into the CVN field.
			cvvEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("hx", "cvvEdit onClick");
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(cvvEdit.getWindowToken(), 0);
					}
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);

					captchaEdit.setFocusableInTouchMode(false);

					cvvEdit.setFocusableInTouchMode(true);
					cvvEdit.requestFocus();
					if (digitLayout.getVisibility() == View.GONE) {
						digitLayout.setVisibility(View.VISIBLE);
						digitLayout.startAnimation(upAnim);
					} else if ("cvv".endsWith(currentInput)) {
						digitLayout.setVisibility(View.GONE);
						digitLayout.startAnimation(downAnim);
					}
					currentInput = "cvv";
				}
			});

			RelativeLayout expiryLine = (RelativeLayout) findView("brinetec_ckb_secLine");

			calendar = Calendar.getInstance();

			// Compares against the literal text "null": with no known expiry the picker opens on
			// today's date.
			if ("null".equals(expiryDate)) {
				expiryPicker = new ExpiryDatePicker(this.activity,
						ResourceUtils.getStyleId(activity, "brinetec_datepPickDialog"), dateSetListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

				expiryPicker.setCanceledOnTouchOutside(false);

				expiryLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						digitLayout.setVisibility(View.GONE);
						expiryPicker.show();

						Display display = activity.getWindowManager().getDefaultDisplay();
						LayoutParams p = expiryPicker.getWindow().getAttributes();
						p.height = LayoutParams.WRAP_CONTENT;
						// The picker window is sized to 85% of the screen width; this is set after
						// show, once the window exists.
						p.width = (int) (display.getWidth() * 0.85);
						expiryPicker.getWindow().setAttributes(p);
					}
				});
			} else {
				// expiryDate must be yyyyMMdd: characters 0-3 are the year, 4-5 the month, 6-7 the
				// day.
				expiryYear = expiryDate.substring(0, 4);
				expiryMonth = expiryDate.substring(4, 6);
				expiryDay = expiryDate.substring(6, 8);

				expiryDisplay = expiryYear + "-" + expiryMonth + "-" + expiryDay;
				// Same month and day, twenty years after the given year.
				String maxExpiry = String.valueOf(Integer.valueOf(expiryYear) + 20);
				maxExpiryDisplay = maxExpiry + "-" + expiryMonth + "-" + expiryDay;

				// Calendar months start at 0, so month "06" becomes index 5.
				expiryPicker = new ExpiryDatePicker(this.activity,
						ResourceUtils.getStyleId(activity, "brinetec_datepPickDialog"), dateSetListener, Integer.valueOf(expiryYear),
						Integer.valueOf(expiryMonth) - 1, Integer.valueOf(expiryDay));
				expiryPicker.setCanceledOnTouchOutside(false);

				expiryLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						digitLayout.setVisibility(View.GONE);
						expiryPicker.show();

						Display display = activity.getWindowManager().getDefaultDisplay();
						LayoutParams p = expiryPicker.getWindow().getAttributes();
						p.height = LayoutParams.WRAP_CONTENT;
						p.width = (int) (display.getWidth() * 0.85);
						expiryPicker.getWindow().setAttributes(p);
					}
				});

			}

			clearButton = findView("brinetec_ckb_clearBtn");

			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cvvEdit.setText("");
				}
			});

			// The pad and back button change the text with setText, which replaces the whole
			// content, so `after` here equals the new total length.
			cvvEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// The clear button is shown only while the new text is non-empty.
					if (after != 0)
						clearButton.setVisibility(View.VISIBLE);
					else
						clearButton.setVisibility(View.INVISIBLE);

					// Pay is enabled only when the new length is within
					// cvnMinLength..cvnMaxLength; with bounds 3 and 4, lengths 3 and 4 enable it.
					if (after >= cvnMinLength && after <= cvnMaxLength) {
						payButton.setBackgroundResource(
								ResourceUtils.getResourceId(activity, "brinetec_qunar_paybtn_ok", "drawable"));
						payButton.setEnabled(true);
					} else {
						payButton.setBackgroundResource(
								ResourceUtils.getResourceId(activity, "brinetec_qunar_paybtn_nor", "drawable"));
						payButton.setEnabled(false);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// The captcha field starts as the pad's target, matching keyboardMode 0 and the
			// in-order digits set up just below.
			cvvEdit.setFocusableInTouchMode(false);
			captchaEdit.setFocusableInTouchMode(true);
			captchaEdit.requestFocus();
			currentInput = "capt";

			setupDigitButtons(0);

			LinearLayout backButton = findView("brinetec_ckb_digit_backBtn");
			// Deletes the last character of the field picked by keyboardMode; with one character
			// or none left, the field is cleared.
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (keyboardMode == 1) {
						String value = cvvEdit.getText().toString();
						if (value != null && value.length() > 1) {
							String result = value.substring(0, value.length() - 1);
							cvvEdit.setText(result);
							cvvEdit.setSelection(result.length());
						} else {
							cvvEdit.setText(null);
						}

					} else {
						String value = captchaEdit.getText().toString();
						if (value != null && value.length() > 1) {
							String result = value.substring(0, value.length() - 1);
							captchaEdit.setText(result);
							captchaEdit.setSelection(result.length());
						} else {
							captchaEdit.setText(null);
						}
					}
				}
			});

			ImageButton closeButton = findView("brinetec_ckb_closeBtn");
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Checks run in order and stop at the first failure: captcha (only when required),
			// expiry text, CVN length, then digits only.
			payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ("1".equals(captchaRequired) && "".equals(captchaEdit.getText().toString())) {
						Toast.makeText(activity, "请输入验证码", Toast.LENGTH_LONG).show();
						return;
					}

					// The expiry label gets its text from onDateSet, so until a valid date is
					// picked this check stops the payment.
					if ("".equals(expiryText.getText().toString())) {
						Toast.makeText(activity, "请输入信用卡有效期", Toast.LENGTH_LONG).show();
						return;
					}

					String cvvString = cvvEdit.getText().toString().trim();
					int len = cvvString.length();
					String tips = "";

					// Length is measured after trim, so surrounding spaces do not count.
					if (len < cvnMinLength) {
						tips = "CVN位数不宜小于" + cvnMinLength + "位";
						Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
						return;
					}
					if (len > cvnMaxLength) {
						tips = "CVN位数不宜超过" + cvnMaxLength + "位";
						Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
						return;
					}

					if (!isNumeric(cvvString)) {
						tips = "输入的CVN非法";
						Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
						return;
					}

					// Reports the calendar's year and its 1-based month, not the expiryYear and
					// expiryMonth strings.
					if (null != paymentListener) {
						paymentListener.onResult("success", String.valueOf(calendar.get(Calendar.YEAR)),
								String.valueOf(calendar.get(Calendar.MONTH) + 1), cvvString,
								captchaEdit.getText().toString());
					}
				}
			});
		} else {
			// Reached when the data string is empty; the popup still shows but none of its
			// controls are wired.
			String tips = "接收初始化数据出错";
			Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
			return;
		}
	}

	public void setPaymentListener(PaymentListener listener) {
		this.paymentListener = listener;
	}

	// Cancels any running countdown before closing, so onTick does not keep touching the button.
	@Override
	public void dismiss() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// With the flag set the listener gets "fail" with empty values; with it cleared the
		// callback is skipped once and the flag is restored.
		if (CardKeyboard.notifyOnDismiss) {
			paymentListener.onResult("fail", "", "", "", "");
			super.dismiss();
		} else {
			CardKeyboard.notifyOnDismiss = true;
			super.dismiss();
		}
	}

	// Hiding the message area also hides the digit pad.
	public void setInputMessageVisible(boolean visible) {
		if (visible) {
			inputMessageLayout.setVisibility(View.VISIBLE);
		} else {
			inputMessageLayout.setVisibility(View.GONE);
			digitLayout.setVisibility(View.GONE);
		}
	}

	// Shows at the bottom of the parent if hidden, otherwise dismisses, which goes through the
	// overridden dismiss.
	public void toggle() {
		if (!isShowing()) {
			showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		} else {
			dismiss();
		}
	}

	// The cast is unchecked; a view of the wrong type fails with ClassCastException where the
	// result is assigned.
	private <T extends View> T findView(String name) {
		return (T) ResourceUtils.findViewByName(contentView, activity, name);
	}

	// Rejects any year before the current one, or an earlier month of the current year; the
	// current month itself is accepted.
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			// 设置日历显示
			Calendar cal = Calendar.getInstance();
			if (year < cal.get(Calendar.YEAR)) {
				Toast.makeText(activity, "信用卡有效期过期，请重新选择", Toast.LENGTH_LONG).show();
			} else if (year == cal.get(Calendar.YEAR) && monthOfYear < cal.get(Calendar.MONTH)) {
				Toast.makeText(activity, "信用卡有效期过期，请重新选择", Toast.LENGTH_LONG).show();
			} else {
				// Only an accepted date reaches the shared calendar, so the pay button never sees
				// a rejected one.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				String text = (calendar.get(Calendar.MONTH) + 1) + "月 / " + calendar.get(Calendar.YEAR) + "年";
				expiryText.setText(text);

				expiryMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
				// Months below 10 get a leading zero, so March becomes "03".
				if (Integer.valueOf(expiryMonth) < 10) {
					expiryMonth = "0" + expiryMonth;
				}
				// Keeps the last two digits of the four-digit year.
				expiryYear = String.valueOf(calendar.get(Calendar.YEAR)).substring(2);
			}
		}
	};

	// A month-and-year picker: it keeps a fixed title and hides the day column by reading the
	// DatePicker's private fields.
	class ExpiryDatePicker extends DatePickerDialog {

		public ExpiryDatePicker(Activity context, int theme, OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, theme, callBack, year, monthOfYear, dayOfMonth);
			this.setTitle("设置有效期");
			// Keeps the activity's system keyboard hidden while the picker is used.
			context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			DatePicker dp = getDatePicker();
			dp.setCalendarViewShown(false);

			try {
				// From API 21 the day spinner lives in the picker's mDelegate object; earlier
				// versions hold it directly as mDayPicker or mDaySpinner.
				if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 21) {
					Field[] fields = dp.getClass().getDeclaredFields();
					for (Field field : fields) {
						if (field.getName().equals("mDelegate")) {
							field.setAccessible(true);
							Object delegate = field.get(dp);
							fields = delegate.getClass().getDeclaredFields();
							for (Field delegateField : fields) {
								if (delegateField.getName().equals("mDaySpinner")) {
									delegateField.setAccessible(true);
									View dayPicker = (View) delegateField.get(delegate);
									dayPicker.setVisibility(View.GONE);
								}
							}
						}
					}
				} else {

					Field[] fields = dp.getClass().getDeclaredFields();
					for (Field field : fields) {
						if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
							field.setAccessible(true);
							View dayPicker = (View) field.get(dp);
							dayPicker.setVisibility(View.GONE);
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

			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);

		}

		/**
		 * The base dialog may retitle itself with the chosen date when it changes; the fixed title
		 * is set again after it.
		 */
		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);
			this.setTitle("设置有效期");
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}
	}

	// The pattern allows zero or more digits, so an empty string returns true.
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		if (!pattern.matcher(str).matches()) {
			return false;
		}
		return true;
	}

	// Parses a yyyy-MM-dd string to epoch milliseconds; on a ParseException it logs the trace and
	// returns null.
	public Long parseDate(String dateString) {
		Long dataLong = null;

		// 注意format的格式要与日期String的格式相匹配
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			dataLong = sdf.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dataLong;
	}

	// Fisher-Yates style: each step picks a random index from the unused prefix and moves the last
	// unused digit into that slot. E.g. if step 0 draws 3, result[0] is 3 and source[3] becomes 9,
	// shrinking the pool to indices 0-8.
	private int[] generateShuffledDigits() {
		int result[] = new int[10];
		int source[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

		Random rd = new Random();
		for (int i = 0; i < source.length; i++) {
			int temp = rd.nextInt(source.length - i);
			result[i] = source[temp];
			source[temp] = source[source.length - 1 - i];
		}

		return result;
	}

	// Rewrites all ten buttons "brinetec_ckb_digit_0" to "_9" and replaces their click listeners,
	// each of which captures this mode.
	@SuppressLint("SetTextI18n")
	private void setupDigitButtons(int mode) {
		int result[] = generateShuffledDigits();

		for (int i = 0; i < 10; i++) {
			Button btn = findView("brinetec_ckb_digit_" + i);

			if (mode == 1) {
				btn.setText(String.valueOf(result[i]));
			} else {
				btn.setText(String.valueOf(i));
			}

			// The listener reads the label, not the index, so a shuffled button types the digit it
			// shows.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btnView = (Button) v;
					btnView.setPressed(true);

					if (mode == 1) {
						String strValue = cvvEdit.getText().toString();
						// The CVN field stops taking digits at cvnMaxLength.
						if ((!TextUtils.isEmpty(strValue)) && (strValue.length() >= cvnMaxLength)) {
							return;
						}

						String number = btnView.getText().toString();
						cvvEdit.setText(strValue + number);
						cvvEdit.setSelection((strValue + number).length());
					} else {
						String strValue = captchaEdit.getText().toString();
						// The captcha field stops taking digits at six.
						if ((!TextUtils.isEmpty(strValue)) && (strValue.length() >= 6)) {
							return;
						}

						String number = btnView.getText().toString();
						captchaEdit.setText(strValue + number);
						captchaEdit.setSelection((strValue + number).length());
					}
				}
			});
		}
	}

	// Drives the resend button: disabled and grey with the remaining seconds while running, then
	// enabled and blue with "重新发送".
	class CaptchaTimer extends CountDownTimer {
		public CaptchaTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCaptchaButton.setTextColor(0xFF02A3FE);
			getCaptchaButton.setText("重新发送");
			getCaptchaButton.setEnabled(true);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onTick(long millisUntilFinished) {
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setTextColor(0xFFAEAFAF);
			// Integer division shows whole seconds, e.g. 39 500 ms left shows "(39)".
			getCaptchaButton.setText("" + "(" + millisUntilFinished / 1000 + ")" + "重新发送");
		}
	}

	// Runs asynchronously through HttpTask; the outcome arrives in CaptchaRequestCallback.
	private void requestCaptcha() {
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
		requestBuilder.getHttp().setCookieStore(cookieStore);

		HttpTask task = new HttpTask();
		task.setCallBack(new CaptchaRequestCallback());
		task.setRequest(requestBuilder);
		task.execute();
	}

	// Status "y" starts a fresh countdown with the server's countDownTime; any other status, a
	// missing status field or a parse error shows an error dialog.
	private class CaptchaRequestCallback implements IHttpCallBack {

		@Override
		public void success(String response) {
			if (response != null) {
				Log.d("hx", response);
				// The resend button is re-enabled before parsing, so it stays usable if the
				// response turns out to be an error.
				getCaptchaButton.setEnabled(true);

				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.has("status")) {
						String status = jsonObject.getString("status");
						if ("y".equals(status)) {
							countDownSeconds = jsonObject.getString("countDownTime");
							countDownTimer = new CaptchaTimer(Integer.valueOf(countDownSeconds) * 1000, 1000);
							countDownTimer.start();
						} else {
							String errMsg = jsonObject.getString("info");
							String errCode = jsonObject.getString("errCode");
							showErrorDialog(errMsg + "，错误码：" + errCode);
						}
					} else {
						showErrorDialog("数据字段获取出错！");
					}
				} catch (Exception e) {
					showErrorDialog("数据解析异常！");
				}

			} else {
				showErrorDialog("服务返回数据异常！");
			}
		}

		@Override
		public void fail(Exception e) {
			// A null exception produces neither a log line nor a dialog.
			if (e != null) {
				Log.d("brinetec", "请求验证码失败，错误：" + e);
				showErrorDialog("请求验证码失败！");
			}
		}

	}

	// Builds a one-button dialog without a title; only a click on the view with id
	// "brinetec_dia_onebtn" closes it.
	private void showErrorDialog(String message) {
		messageDialog = new ConfirmDialog(activity, true, 0, new ConfirmDialog.DialogClickListener() {
			@Override
			public void onDialogClick(View view) {
				if (view.getId() == ResourceUtils.getId(activity, "brinetec_dia_onebtn")) {
					messageDialog.dismiss();
				}
			}
		});
		messageDialog.setTitleVisible(false);
		messageDialog.setMessage(message);
		messageDialog.show();

		Display display = activity.getWindowManager().getDefaultDisplay();
		LayoutParams p = messageDialog.getWindow().getAttributes();
		p.height = LayoutParams.WRAP_CONTENT;
		// Width is set after show, once the dialog's window exists, to 80% of the screen width.
		p.width = (int) (display.getWidth() * 0.8);
		messageDialog.getWindow().setAttributes(p);
	}

	// status is "success" or "fail"; for "fail" every other argument is an empty string, and
	// message carries the captcha text.
	public interface PaymentListener {
		public void onResult(String status, String expiryYear, String expiryMonth, String cvn2, String message);
	}

}
