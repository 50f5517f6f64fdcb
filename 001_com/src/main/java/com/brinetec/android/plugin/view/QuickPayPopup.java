/*
 * Shows a full-screen quick-payment popup with card and amount details parsed from a "|"-separated
 * string. When the pay status calls for it, the popup collects a six-digit SMS code on a built-in
 * digit keyboard. show() builds the popup, whose constructor runs setup() to fill the views and
 * attach the listeners, then displays it and registers the PayResultListener. Code requests go
 * over HTTP with the caller's cookie store, and a successful reply starts a CaptchaTimer that
 * keeps the resend button disabled while it counts down. Results reach the listener as ("success",
 * "false", code) from the pay button, ("success", "true", code) from the reset confirmation, or
 * ("fail", "false", code) from dismiss().
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.http.request.HttpRequestBuilder;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.http.comm.HttpTask;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

@SuppressLint({ "ViewConstructor", "HandlerLeak" }) 
public class QuickPayPopup extends PopupWindow{
	// Shared by all instances. When it is false, the next dismiss skips the "fail" report and sets
	// it back to true. setup also resets it to true for each new popup.
	public static boolean notifyOnDismiss = true;
	private Context context;
	private View anchorView;
	
	
	private View popupView;
	private PayResultListener listener;
	private CaptchaTimer countDownTimer;
	private CookieStore cookieStore;
	
	private Button payButton;
	private RelativeLayout keyboardLayout;
	private Button captchaButton;
	private EditText captchaEdit;
	private TextView resetView;
	private LinearLayout inputMsgLayout = null;
	private ConfirmDialog tipDialog = null;
	private boolean keyboardVisible = false;
	// Countdown length in seconds, kept as text. It is replaced by field 7 of cardInfo or by the
	// server's countDownTime, and this default applies only when cardInfo is empty.
	private String countDownSeconds = "40";
	private String cardInfo;
	// "0" means no code is needed, so the pay button starts enabled and the code line is hidden.
	// Any other value, including this empty default, requires a code before paying.
	private String payStatus = "";
	// Code read from the edit field when pay was last pressed. It stays empty until then, so a
	// reset or dismiss before any pay press reports "".
	private String captchaCode = "";
	private boolean pendingFlag = false;
	private ConfirmDialog errorDialog = null;
	
	// setup already ran inside the constructor, but the listener is read only on clicks and on
	// dismiss, so registering it after toggle() still reaches every result.
	public static QuickPayPopup show(Activity ctx, View anchorView, CookieStore cs, String info, PayResultListener listener) {
		QuickPayPopup payPopup = new QuickPayPopup(ctx, anchorView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true, info, cs);
		payPopup.setBackgroundDrawable(new BitmapDrawable());
		payPopup.setOutsideTouchable(true);
		payPopup.update();
		payPopup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The popup is not showing yet, so toggle shows it at the bottom of the anchor's window.
		payPopup.toggle();
		payPopup.setResultListener(listener);
		return payPopup;
	}
	
	private QuickPayPopup(Activity ctx, View anchorView, int width, int height, boolean fullscreen, String info, CookieStore cs) {
		super(ctx);
		this.anchorView = anchorView;
		this.context = ctx;
		this.cardInfo = info;
		this.cookieStore = cs;
		Resources resources = ctx.getResources();
		String packageName = AppInfo.getPackageName();
		popupView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(resources.getIdentifier("brinetec_qunar_quickpay", "layout", packageName), null);
		setContentView(popupView);
		
		// The fullscreen argument only sets focusability. Width and height come in from show() as
		// FILL_PARENT.
		setFocusable(fullscreen);
		setOutsideTouchable(false);
		setWidth(width);
		setHeight(height);
		
		setup();
	}
	
	public void setup() {
		// slides the digit keyboard in from the bottom
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(500);
		// slides the digit keyboard out to the bottom
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		ta.setDuration(500);
		notifyOnDismiss = true;
		captchaButton = (Button) findView("brinetec_ckn_getCapt");
		resetView = (TextView) findView("brinetec_ckb_resetQuick");
		captchaEdit = (EditText) findView("brinetec_ckb_captchas");
		keyboardLayout = (RelativeLayout) findView("brinetec_diglayout");
		payButton = (Button) findView("brinetec_ckb_payBtn");
		TextView captchaText = (TextView) findView("brinetec_ckb_captTxt");
		LinearLayout captLine = (LinearLayout) findView("brinetec_ckb_captLine");
		LinearLayout qxkfLayout = (LinearLayout) findView("brinetec_quick_qxkf");
		LinearLayout tipMsgLayout = (LinearLayout) findView("brinetec_ckb_tipMsg");
		TextView hintLayout = (TextView) findView("brinetec_ckb_hintMsg");
		resetView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setInputMsgVisible(false);
				// btnCount 1 selects the two-button bar. Cancel returns to the input area, and OK
				// reports the reset as ("success", "true", captchaCode). Neither button dismisses
				// the popup itself.
				tipDialog = new ConfirmDialog(context, false, 1,new ConfirmDialog.DialogClickListener() {
					public void onDialogClick(View v) {
						if(v.getId() == ResourceUtils.getId(context, "brinetec_dia_cancel")) {
							tipDialog.cancel();
							setInputMsgVisible(true);
						} else if (v.getId() == ResourceUtils.getId(context, "brinetec_dia_ok")) {
							if(listener != null) {
								listener.onResult("success", "true", captchaCode);
							}
							tipDialog.cancel();
						}
					}
				});
				tipDialog.setTitleVisible(false);
				tipDialog.setMessage("取消免密支付后 ,所有交易均需输入密码验证,确定暂停使用免密支付功能?");
				tipDialog.setCancelText("返回");
				tipDialog.setConfirmText("继续取消");
				tipDialog.show();

				// Sized after show() to 85% of the display width with wrap-content height, for
				// example 918 px on a 1080 px display. The context must be an Activity for this
				// cast.
				Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		        LayoutParams params =  tipDialog.getWindow().getAttributes();
		        params.height = LayoutParams.WRAP_CONTENT;
		        params.width = (int) (display.getWidth() * 0.85);
		        tipDialog.getWindow().setAttributes(params);
			}
		});
		
		String bankMessage = "";
		String amountMessage = "";
		String bankCardNo = "";
		String cardKind = "";
		
		String yanzhengma = "";
		String captchaFlag = "";
		String contactNumber = "";
		String hintText = "";
		// With an empty cardInfo these defaults hold: option "0" shows the qxkf layout and hides
		// the tip. The empty payStatus requires a code, and the empty captchaFlag with countdown
		// "40" starts a 40 s timer instead of a request.
		String option = "0";
		// card info is a "|"-separated list of at least eleven fields
		if(!("").equals(cardInfo)) {
			// The limit -1 keeps trailing empty fields. Field order: amount, bank, card number, kind
			// ("01"/"02"), pay status, an unused field, captcha flag, countdown seconds, phone,
			// option, hint text.
			String[] sep = cardInfo.split("\\|", -1);
			amountMessage = sep[0];
			bankMessage = sep[1];
			bankCardNo = sep[2];
			cardKind = sep[3];
			payStatus = sep[4];
			yanzhengma = sep[5];
			captchaFlag = sep[6];
			countDownSeconds = sep[7];
			contactNumber = sep[8];
			option = sep[9];
			hintText = sep[10];
			Log.d("hx","Mob:"+contactNumber+"|"+"oType:"+option);
			
			// The bank line gets a card-kind label and the card number appended. For an unknown
			// kind, setup shows a toast and returns here, so the pay, close, digit and code-field
			// listeners below are never attached and no timer or request starts.
			if("01".equals(cardKind)) {
				bankMessage = bankMessage + "储蓄卡(" + bankCardNo + ")";
			} else if("02".equals(cardKind)) {
				bankMessage = bankMessage + "信用卡(" + bankCardNo + ")";
			} else {
				Toast.makeText(context, "未知的银行卡类型！", Toast.LENGTH_LONG).show();
				return;
			}
			payButton.setText("支付 " + amountMessage + " 元");
			TextView bankField = (TextView) findView("brinetec_ckb_bankMsg");
			bankField.setText(bankMessage);
		}
		
		// Option "1" hides the qxkf layout and may show a hint. Any other option hides the hint
		// and shows the qxkf layout.
		if(("1").equals(option)) {
			qxkfLayout.setVisibility(View.INVISIBLE);
			// A single space in hintText means no hint. Otherwise, "**" gets the first style and hintText
			// the second. For example, "abc" becomes "**abc" with spans [0,2) and [2,5).
			if(!(" ").equals(hintText)){
				tipMsgLayout.setVisibility(View.VISIBLE);
				SpannableString s = new SpannableString("**"+hintText);
	            TextAppearanceSpan ss1 = new TextAppearanceSpan(context, ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg1"));
				s.setSpan(ss1, 0, 2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				TextAppearanceSpan ss2 = new TextAppearanceSpan( context,ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg2"));
				s.setSpan(ss2, 2, s.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				hintLayout.setText(s,BufferType.SPANNABLE);
			}else{
				tipMsgLayout.setVisibility(View.GONE);
			}
		}else {
			tipMsgLayout.setVisibility(View.GONE);
			qxkfLayout.setVisibility(View.VISIBLE);
			
		}
		
		if("0".equals(payStatus)) {
			payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_ok", "drawable"));
			payButton.setEnabled(true);
			captLine.setVisibility(View.GONE);
		} else {
			payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_nor", "drawable"));
			payButton.setEnabled(false);
			captLine.setVisibility(View.VISIBLE);

			// Flag "0" asks the server for a new code now, and the countdown only starts once a
			// reply with status "y" arrives. Otherwise a code is taken as already sent and the
			// countdown starts at once.
			if("0".equals(captchaFlag)) {
				requestCaptcha();
				Toast.makeText(context, "正在请求验证码", Toast.LENGTH_SHORT).show();
			} else {
				// For example, "60" gives a 60000 ms timer ticking every 1000 ms. A non-numeric
				// value makes Integer.valueOf throw NumberFormatException.
				countDownTimer = new CaptchaTimer(Integer.valueOf(countDownSeconds) * 1000, 1000);
				countDownTimer.start();
			}
			
		} 
		// mask the middle digits of the phone number; a shorter one (none on file) is shown as is
		if (contactNumber.length() >= 7) {
			String startNo = contactNumber.substring(0, 3);
			String endNo = contactNumber.substring(7,contactNumber.length());
			contactNumber = startNo+"****"+endNo;
		}
		captchaText.setText("请输入 " + contactNumber+ " 收到的短信验证码");
		// Stays disabled until the timer finishes or a code reply arrives.
		captchaButton.setEnabled(false);
		setupDigitButtons();
		LinearLayout delButton = (LinearLayout) findView("brinetec_ckb_digit_backBtn");
		delButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String str = captchaEdit.getText().toString();
				// With more than one character, the last one is dropped and the cursor moves to
				// the end. With one character or none, the field is cleared.
				if(str != null && str.length() > 1){
					str = str.substring(0, str.length()-1);
					captchaEdit.setText(str);
					captchaEdit.setSelection(str.length());
				}else{
					captchaEdit.setText(null);
				}
			}
		});
		
		captchaButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				requestCaptcha();
				Toast.makeText(context, "正在请求验证码", Toast.LENGTH_SHORT).show();
				captchaButton.setEnabled(false);
			}
		});
		
		captchaEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("hx", "captEdit onClick");
				// The system keyboard is hidden so only the digit keyboard is used. Each tap on
				// the field toggles the digit keyboard with the slide-in or slide-out animation.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        if (imm != null) {
		            imm.hideSoftInputFromWindow(captchaEdit.getWindowToken(), 0);
		        }
		        captchaEdit.setFocusableInTouchMode(true);
				captchaEdit.requestFocus();
				
				if(keyboardLayout.getVisibility() == View.GONE) {
					keyboardLayout.setVisibility(View.VISIBLE);
					keyboardLayout.startAnimation(translateAnimation);
				} else {
					keyboardLayout.setVisibility(View.GONE);
					keyboardLayout.startAnimation(ta);
				}
			}
		});
		
		captchaEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// The digit and delete buttons edit through setText, which replaces the whole
				// text, so after is the new full length. Typing the sixth digit onto "12345" gives
				// 6, which hides the keyboard and enables pay. Any other length, including one
				// left after a delete, disables pay.
				if(after == 6) {
					keyboardLayout.setVisibility(View.GONE);
					keyboardLayout.startAnimation(ta);
					payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_ok", "drawable"));
					payButton.setEnabled(true);
				} else {
					payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_nor", "drawable"));
					payButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		ImageButton closeBtn = (ImageButton) findView("brinetec_ckb_closeBtn");
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		payButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// A code is required only when payStatus is not "0". With payStatus "0", an
					// empty code is passed on.
					captchaCode = captchaEdit.getText().toString();
					if(!"0".equals(payStatus) && "".equals(captchaCode)) {
						Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
						return;
					}
				if(listener != null) {
					listener.onResult("success", "false", captchaCode);
				}
			}
		});
	}
	
	public void setResultListener(PayResultListener listener) {
		this.listener = listener;
	}
	
	// When the popup is showing, this goes through the overridden dismiss, which reports "fail"
	// unless notifyOnDismiss is false.
	public void toggle() {
		if (!isShowing()) {
			showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		} else {
			dismiss();
		}
	}
	private <T extends View> T findView(String resName) {
		return (T) ResourceUtils.findViewByName(this.popupView, context, resName);
	}
	
	public interface PayResultListener {
		void onResult(String type, String rs, String captcha);
	}
	
	// An inner class so ticks can update captchaButton. onTick uses integer division, so 39500 ms
	// left shows "(39)" before the resend text in grey. onFinish switches to a blue resend label
	// and re-enables the button.
	class CaptchaTimer extends CountDownTimer {
		public CaptchaTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		public void onFinish() {
			captchaButton.setTextColor(0xff02A3FE);
			captchaButton.setText("重新发送");
			captchaButton.setEnabled(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			captchaButton.setEnabled(false);
			captchaButton.setTextColor(0xffAEAFAF);
			captchaButton.setText("(" + millisUntilFinished / 1000 + ")重新发送");
		}
	}

	@Override
	public void dismiss() {
		// Cancelling the timer stops its ticks and onFinish from touching the button after the
		// popup has closed.
		if(countDownTimer != null) {
			countDownTimer.cancel();
		}
		if(notifyOnDismiss) {
			if(listener != null) {
				listener.onResult("fail", "false", captchaCode);
			}
			super.dismiss();
		} else {
			notifyOnDismiss = true;
			super.dismiss();
		}
	}
	
	public void setInputMsgVisible(boolean visible) {
		// Looks the views up on every call. true shows only the input area and leaves the digit
		// keyboard as it is, while false hides both.
		inputMsgLayout = (LinearLayout) findView("brinetec_inputMsg");
		RelativeLayout digLayout = (RelativeLayout) findView("brinetec_diglayout");
		if(visible) {
			inputMsgLayout.setVisibility(View.VISIBLE);
		} else {
			inputMsgLayout.setVisibility(View.GONE);
			digLayout.setVisibility(View.GONE);
		}
	}

	private void setupDigitButtons() {
		// Uses the views brinetec_ckb_digit_0 to brinetec_ckb_digit_9. Each label is set to its
		// digit because the click handler appends the label text.
		for (int i = 0; i < 10; i++) {
			Button button = (Button) findView("brinetec_ckb_digit_" + i);
			button.setText(String.valueOf(i));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Button btn = (Button) v;
					btn.setPressed(true);
					String current = captchaEdit.getText().toString();
					// Input is capped at six digits, so further presses are ignored.
					if(!TextUtils.isEmpty(current) && current.length() >= 6) {
						return;
					} else {
						String digit = btn.getText().toString();
						captchaEdit.setText(current + digit);
						captchaEdit.setSelection((current + digit).length());
					}
				}
			});
		}
	}
	
	private void requestCaptcha() {
		HttpRequestBuilder request = new HttpRequestBuilder();
		// The caller's cookie store is set on this request, so the caller's cookies are sent with
		// it.
		request.getHttp().setCookieStore(this.cookieStore);
		HttpTask task = new HttpTask();
		task.setCallBack(new CaptchaCallback());
		task.setRequest(request);
		task.execute();
	}
	
	private class CaptchaCallback implements IHttpCallBack {
		@Override
		public void success(String resData) {
			if(null != resData) {
				Log.d("hx", resData);
				// Enabled for any non-null reply before parsing, so the user can retry after an
				// error reply. When the status is "y", the new timer's first tick disables the
				// button again.
				captchaButton.setEnabled(true);
				JSONObject obj = null;
				try {
					obj = new JSONObject(resData);
				    if (obj.has("status") ) {
	                    // The reply must be a JSON object with "status". "y" needs
	                    // "countDownTime", and other values need "info" and "errCode". Any
	                    // exception here, such as a missing key or a non-numeric countdown, shows
	                    // the parse-error dialog.
	                    if ("y".equals(obj.getString("status"))) {
	                    	 countDownSeconds = obj.getString("countDownTime");
	                    	 
	                    	 countDownTimer = new CaptchaTimer(Integer.valueOf(countDownSeconds) * 1000, 1000);
	                    	 countDownTimer.start();
	                    } else {
	                    	String info = obj.getString("info");
	    					String errCode = obj.getString("errCode");
	    					showErrorDialog(info+"，错误码："+errCode);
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
		public void fail(Exception error) {
			// A null error shows nothing.
			if(null != error) {
				Log.d("brinetec","请求验证码失败，错误：" + error);
             	showErrorDialog("请求验证码失败！");
			}
		}
	}
	private void showErrorDialog(String msg){
		// btnCount 0 gives the single-button bar, and only that button closes the cancelable
		// dialog. It is sized after show() to 80% of the display width, e.g. 864 px on 1080 px.
		errorDialog = new ConfirmDialog(context, true, 0,new ConfirmDialog.DialogClickListener() {
			public void onDialogClick(View v) {
				if(v.getId() == ResourceUtils.getId(context, "brinetec_dia_onebtn")) {
					errorDialog.dismiss();
				}
			}
		});
		errorDialog.setTitleVisible(false);
		errorDialog.setMessage(msg);
		errorDialog.show();
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		LayoutParams params = errorDialog.getWindow().getAttributes();
		params.height = LayoutParams.WRAP_CONTENT;
		params.width = (int) (display.getWidth() * 0.80);
		errorDialog.getWindow().setAttributes(params);
	}
}
