/*
 * Shows a full-screen popup with an on-screen digit keyboard for entering a six-digit card
 * password and, when required, an SMS verification code, then reports the result through
 * PasswordResultListener. The static show method builds the popup, shows it at the bottom of the
 * anchor's window and attaches the listener; the constructor inflates the layout and initViews
 * reads a pipe-separated init string that decides which parts appear. Both input fields share one
 * keyboard: tapping a field posts a message to a Handler that labels the keys in order for the
 * code or shuffled for the password, and each digit press appends to the field chosen by
 * keyboardMode. Text watchers keep two fill flags that enable the pay button, and requestCaptcha
 * starts an HTTP task whose callback either starts the resend countdown or shows an error dialog.
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.Toast;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.http.comm.HttpTask;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.http.request.HttpRequestBuilder;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ViewConstructor" })
public class CaptchaKeyboardPopup extends PopupWindow {
	private View contentView;
	private View anchorView;// 显示在此控件上
	private Context context;
	private MyPasswordView passwordView;
	private PasswordResultListener listener;
	private EditText captchaEdit;// 短信验证码输入框
	private int keyboardMode = 0;// 0: 验证码顺序数字键盘，1：密码乱序数字键盘
	// Holds "capt" or "pwd", naming the field that last opened or kept the keyboard; tapping that
	// same field again while the keyboard is shown hides it.
	private String inputMode = "capt";
	private RelativeLayout keyboardLayout;// 数字键盘
	private Button getCaptchaButton;
	// Pipe-separated settings read by initViews; if this is empty, no listener is attached and
	// only a toast is shown.
	private String initData = "";
	// Field 4 of initData: "0" hides the code row, and "1" makes the pay button refuse an empty
	// code.
	private String captchaRequired = "";
	// Seconds for the resend countdown, parsed with Integer.valueOf. initViews clears it and then
	// fills it from field 7, and a successful code request overwrites it with the value from the
	// response.
	private String countDownTime = "60";
	private Button payButton;
	private CaptchaCountdownTimer countdownTimer;
	private CookieStore cookieStore;
	private TextView hintMsgView;
	// Drives the password cursor blink while passwordView has focus; it is cancelled on focus loss
	// and in dismiss.
	Timer captchaTimer;
	// Set by the text watchers when a field reaches six characters. Pay is enabled only when the
	// password is filled and, if captchaNeeded, the code is filled too.
	private boolean passwordFilled = false;
	private boolean captchaFilled = false;
	private boolean captchaNeeded = false;
	private ConfirmDialog alertDialog = null;
	// Static, so it affects every instance. When true, dismiss reports "fail" to the listener;
	// when false, dismiss skips that report once and sets the flag back to true.
	public static boolean notifyFailOnDismiss = true;

	public static CaptchaKeyboardPopup show(Activity context,View anchorView,String initData,int windowX,int windowY,CookieStore cookieStore,PasswordResultListener listener)
	{
		CaptchaKeyboardPopup popup = new CaptchaKeyboardPopup(context, anchorView, initData, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true,windowX,windowY, cookieStore);
		// An empty BitmapDrawable background, together with setOutsideTouchable(true), lets a
		// touch outside the content close the PopupWindow.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.update();
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popup.toggle();
		popup.setResultListener(listener);
		return popup;
	}
	
	// The layout is looked up by name in the package that AppInfo returns, so resources resolve at
	// run time. contentView must be set before initViews, because findView searches inside it.
	private CaptchaKeyboardPopup(Activity context,View anchorView,String initData,int width,int height,boolean focusable,int windowX,int windowY, CookieStore cookieStore) {
		super(context);
		this.anchorView = anchorView;
		this.context=context;
		this.initData=initData;
		this.cookieStore=cookieStore;
		Resources r = context.getResources();
		String packageName = AppInfo.getPackageName();
		contentView = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(r.getIdentifier("brinetec_qunar_keyboard", "layout", packageName), null);
		this.setContentView(contentView);
		setFocusable(focusable);
		this.setOutsideTouchable(false);
		setWidth(width);
		setHeight(height);
		initViews();//初始化界面
	}
	
	@SuppressLint("HandlerLeak") public void initViews()
	{
		hintMsgView = findView("brinetec_ckb_hintMsg");
		captchaEdit = findView("brinetec_ckb_captchas");
		passwordView = findView("brinetec_pwkeyboard_passwordview");
		getCaptchaButton = findView("brinetec_ckn_getCapt");
		payButton = findView("brinetec_ckb_payBtn");
		keyboardLayout = findView("brinetec_diglayout");
		LinearLayout captMsgll=(LinearLayout)findView("brinetec_ckb_captLine");
		LinearLayout tipMsgLayout = (LinearLayout)findView("brinetec_ckb_tipMsg");
		TextView captTxt=(TextView)findView("brinetec_ckb_captTxt");
		TextView bankMsgTxt=(TextView)findView("brinetec_ckb_bankMsg");
		// animationUp slides the keyboard up into place from one full height below it, and
		// animationDown slides it back down; each takes 500 ms.
		final Animation animationUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animationUp.setDuration(500);
		final Animation animationDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 1);
		animationDown.setDuration(500);
		// Applies view changes on the thread that created the handler, so the cursor TimerTask,
		// which runs on a timer thread, can still change the cursor. Messages 1 and 2 switch to
		// ordered or shuffled key labels; 3 and 4 set the two cursor colors.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					keyboardMode = 0;
					setDigitLabels(keyboardMode);
					break;
				case 2:
					keyboardMode = 1;
					setDigitLabels(keyboardMode);
					break;
				case 3:
					passwordView.setCursorColor(Color.BLACK);
					break;
				case 4:
					passwordView.setCursorColor(8489872);
					break;
				}
			};
		};
		String hintEnabled="";
		String hintText="";
		countDownTime="";
		String sendCaptchaNow="";
		String photoUrl="";
		String bankMsg="0";
		String bankName="";String cardNo="";String phoneNumber="";String payMoney="";String payBtn="0";
		Log.d("ckb", initData);
		if(!"".equals(initData))
		{
			// split() takes a regex, so the pipe must be escaped. The limit -1 keeps trailing empty
			// fields, so an empty pay button label still counts.
			String[] initDatas=initData.split("\\|", -1);
			// Field order follows the variable names: bankMsg, bankName, cardNo, payMoney,
			// captchaRequired, photoUrl, sendCaptchaNow, countDownTime, phoneNumber, hintEnabled,
			// hintText, payBtn. A string with fewer than 12 fields throws
			// ArrayIndexOutOfBoundsException here.
			bankMsg=initDatas[0];	
			bankName=initDatas[1];
			cardNo=initDatas[2];
			payMoney=initDatas[3];
			captchaRequired=initDatas[4];
			photoUrl=initDatas[5];
			sendCaptchaNow=initDatas[6];//0:发送;1:不发送 
			countDownTime=initDatas[7];
			phoneNumber=initDatas[8];
			hintEnabled=initDatas[9];
			hintText=initDatas[10];
			payBtn = initDatas[11];
			bankMsgTxt.setText("请输入"+bankName+"储蓄卡("+cardNo+")取款密码");
			payButton.setText(payBtn);
			if("1".equals(hintEnabled))
			{
				// A single space counts as no hint, the same as an empty string.
				if(!"".equals(hintText) && !" ".equals(hintText))
				{
					tipMsgLayout.setVisibility(View.VISIBLE);
					// The two leading asterisks get the first style and the hint gets the second;
					// for the hint "abc" the spans cover 0-2 and 2-5.
					String source = "**" + hintText;
					SpannableString sp = new SpannableString(source);  
					sp.setSpan(new TextAppearanceSpan(context, ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg1")),0,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sp.setSpan(new TextAppearanceSpan(context, ResourceUtils.getStyleId(context, "brinetec_ckb_hintMsg2")),2,sp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					hintMsgView.setText(sp, TextView.BufferType.SPANNABLE);
				}else{
					tipMsgLayout.setVisibility(View.GONE);
				}
			}else{
				tipMsgLayout.setVisibility(View.GONE);
			}
			if("0".equals(captchaRequired))//不需要输入验证码
			{
				captchaNeeded=false;
				captMsgll.setVisibility(View.GONE);
			}else{
				// Keeps the first 3 characters and everything from index 7, so phoneNumber needs at
				// least 7 characters. For example, "12345678901" becomes "123****8901".
				String hidePhoneNum=phoneNumber.substring(0,3)+"****"+phoneNumber.substring(7,phoneNumber.length());
				captTxt.setText("请输入 "+hidePhoneNum+" 收到的短信验证码");
				captchaNeeded = true;
				captMsgll.setVisibility(View.VISIBLE);
				// Sending now requests a code at once, and the countdown starts only after a
				// successful response. Otherwise the countdown starts straight away from field 7;
				// for example, "60" gives a 60000 ms timer that ticks every 1000 ms. A non-numeric
				// value throws NumberFormatException.
				if("0".equals(sendCaptchaNow))//0:立即发送
				{
					requestCaptcha();
					Toast.makeText(context, "正在请求验证码", Toast.LENGTH_SHORT).show();
				}else{
					countdownTimer = new CaptchaCountdownTimer(Integer.valueOf(countDownTime)*1000, 1000);
					countdownTimer.start();
				}
			}
			
			// Stays disabled until the countdown finishes or a code request gets a non-null
			// response.
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					requestCaptcha();
					Toast.makeText(context, "正在请求验证码...", Toast.LENGTH_SHORT).show();
					getCaptchaButton.setEnabled(false);
				}
			});
			
			captchaEdit.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					// Clearing the input type on touch keeps the system soft keyboard closed for
					// this field. The click handler then sets the number type back and hides any
					// open soft keyboard, so only the custom keys are used.
					captchaEdit.setInputType(InputType.TYPE_NULL);
					return false;
				}
			});
			captchaEdit.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Log.d("ckb", "captEdit onClick");	
					captchaEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.hideSoftInputFromWindow(captchaEdit.getWindowToken(), 0);
					}
					  Message msg = new Message();
					  msg.what=1;
					  handler.sendMessage(msg);
					  // Only one field is focusable in touch mode at a time, so focus, and with it
					  // the digit presses, moves to the field that was tapped.
					  passwordView.setFocusableInTouchMode(false);
					  captchaEdit.setFocusableInTouchMode(true);	
					  captchaEdit.requestFocus();
					  // Tapping the field while the keyboard is hidden shows it,
					  // and tapping the same field again hides it. Tapping the other field only
					  // relabels the keys and keeps the keyboard up.
					  if(keyboardLayout.getVisibility()==View.GONE)
					 {
						 keyboardLayout.setVisibility(View.VISIBLE);
						 keyboardLayout.startAnimation(animationUp);
					 }else {
						// Because inputMode is only ever "capt" or "pwd", this test holds only
						// when the keyboard was last opened from the code field.
						if("capt".endsWith(inputMode))
						{
							 keyboardLayout.setVisibility(View.GONE);
							 keyboardLayout.startAnimation(animationDown);
						}
					}
					  inputMode = "capt";
				}
			});
					
			
			passwordView.setOnTouchListener(new View.OnTouchListener() 
			{		
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					passwordView.setInputType(InputType.TYPE_NULL);
					return false;
				}
			});
			
			passwordView.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm!=null)
					{
						imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
					}
					Message msg = new Message();
					// Every tap on the password field draws a new permutation, because
					// setDigitLabels(1) shuffles again.
					msg.what=2;
					handler.sendMessage(msg);
					captchaEdit.setFocusableInTouchMode(false);
					passwordView.setFocusableInTouchMode(true);
					passwordView.requestFocus();
		             if(keyboardLayout.getVisibility()==View.GONE)
		             {
		            	 keyboardLayout.setVisibility(View.VISIBLE);
		            	 keyboardLayout.startAnimation(animationUp);
		             }else {
		            	if("pwd".endsWith(inputMode)) 
		            	{
		            		keyboardLayout.setVisibility(View.GONE);
		            		keyboardLayout.startAnimation(animationDown);
		            	}
					}
		             inputMode = "pwd";
						
				}
			});
			
			passwordView.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {				
				}			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) 
				{
					// The key handlers replace the whole text with setText, so after is the full
					// new length. Reaching six characters hides the keyboard, marks the password
					// filled and enables pay unless a code is still missing.
					if(after==6)
					{
						 keyboardLayout.setVisibility(View.GONE);
						 keyboardLayout.startAnimation(animationDown);
						 passwordFilled=true;
						 if(captchaNeeded)//如果需要输入验证码的卡
						 {
							 if(captchaFilled)
							 {
								 payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_ok", "drawable"));
					    		 payButton.setEnabled(true);
							 }
						 }else {
							 payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_ok", "drawable"));
				    		 payButton.setEnabled(true);
						}
					}
					else 
					{
		    		    // Any other length clears the flag and disables pay; for example, a
		    		    // backspace from six digits to five.
		    		    passwordFilled = false;
		    		    payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_nor", "drawable"));
		    		    payButton.setEnabled(false);
	    		    }
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			captchaEdit.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) 
				{
					if(after==6)
		    		{
		    			 keyboardLayout.setVisibility(View.GONE);
						 keyboardLayout.startAnimation(animationDown);
						 captchaFilled=true;
						 // Enables pay only if the password is already full; when the password is
						 // filled second, its own watcher enables pay instead.
						 if(captchaNeeded&&passwordFilled)
						 {
							 payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_ok", "drawable"));
				    		 payButton.setEnabled(true);
						 }
		    		}else {
			    			captchaFilled=false;
			    			payButton.setBackgroundResource(ResourceUtils.getResourceId(context, "brinetec_qunar_paybtn_nor", "drawable"));
			    		    payButton.setEnabled(false);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						Log.d("ckb", "hasFocus" + hasFocus);
						passwordView.setCursorColor(-8287344);// 光标颜色
						captchaTimer = new Timer();// 光标
						// Delay 0 and period 500 flip the color every 500 ms. toggleState starts
						// at 1, so the first run posts 4 and the runs then alternate 3 and 4.
						// Posting messages avoids touching the view from the timer thread.
						captchaTimer.schedule(new TimerTask()
						{
							int toggleState = 1;// 游标显示状态记录

							@Override
							public void run()
							{
								if (toggleState % 2 == 0)
								{
									Message msg = new Message();
									msg.what = 3;
									handler.sendMessage(msg);
									toggleState = 1;
								} else
								{
									Message msg = new Message();
									msg.what = 4;
									handler.sendMessage(msg);
									toggleState = 2;
								}
							}
						}, 0, 500);
					} else
					{
						Log.d("ckb", "hasFocus" + hasFocus);
						passwordView.setCursorColor(8489872);// 光标颜色
						// A new Timer is created on every focus gain, so cancelling it here stops
						// the blink for this focus period.
						if (captchaTimer != null)
						{
							captchaTimer.cancel();
						}
					}
					
				}
			});
			
			// Starts with the code field focused and the keys in order, matching inputMode "capt".
			passwordView.setFocusableInTouchMode(false);
			captchaEdit.setFocusableInTouchMode(true);
			captchaEdit.requestFocus();
			inputMode = "capt";
			// 初始化默认输入法
			setDigitLabels(0);
			// 输入法返回键退格
			LinearLayout backSpaceBtn = (LinearLayout) findView("brinetec_ckb_digit_backBtn");
			backSpaceBtn.setOnClickListener(new View.OnClickListener(){			
				@Override
				public void onClick(View v) 
				{
	               // keyboardMode decides which field backspace edits. It drops the last
	               // character, so "1234" becomes "123", and a single character becomes empty.
	               if(keyboardMode==1)
	               {
	            	   String strPwd=passwordView.getText().toString();
	            	   if(strPwd!=null && strPwd.length()>1)
	            	   {
	            		   String temp=strPwd.substring(0,strPwd.length()-1);
	            		   passwordView.setText(temp);
	            	   }else {
	            		   passwordView.setText("");
	            	   }
	               }else {
	            	   String captText= captchaEdit.getText().toString();
	            	   if (captText != null && captText.length() > 1) 
						{
							String temp = captText.substring(0,captText.length() - 1);
							captchaEdit.setText(temp);
							// Keeps the cursor at the end after the text is replaced.
							captchaEdit.setSelection(temp.length());
						} else {
							captchaEdit.setText(null);
						}   
	               } 
	            }
			});
			
			ImageButton cancelBtn = (ImageButton) findView("brinetec_ckb_closeBtn");
			cancelBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					// Goes through the overridden dismiss, so the listener receives "fail" unless
					// notifyFailOnDismiss was cleared.
					dismiss();// 隐藏键盘
				}
			});
			
			payButton.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					// Checks run in this order: code present when required, trimmed password
					// exactly six characters, digits only. Only then is "success" reported; this
					// handler does not close the popup itself.
					if ("1".equals(captchaRequired)&& "".equals(captchaEdit.getText().toString()))
					{
						Toast.makeText(context, "请输入验证码", Toast.LENGTH_LONG).show();
						return;
					}
					String pwdStr = passwordView.getText().toString().trim();
					if (pwdStr.length() != 6)
					{
						Toast.makeText(context, "密码应该为6位数字", Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNumeric(pwdStr))
					{
						Toast.makeText(context, "输入的密码非法", Toast.LENGTH_LONG).show();
						return;
					}
					if (listener != null) 
					{
						listener.onResult("success", pwdStr,captchaEdit.getText().toString());
					}
				}
			});
			
		}else{
			// With no init data, the views stay unbound to any listener and the popup shows
			// without working keys.
			Toast.makeText(context, "接收初始化数据出错", Toast.LENGTH_LONG).show();
		}
	}
	
	public void setResultListener(PasswordResultListener result) {
		this.listener = result;
	}
	
	public interface PasswordResultListener {
		public void onResult(String status, String pwdStr, String captcha);
	}
	
	// Shows the popup at the bottom of the anchor's window, or closes it if it is already showing.
	public void toggle() {
		if (!this.isShowing()) {
			showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		} else {
			this.dismiss();
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T extends View> T findView(String idName){
		return (T) ResourceUtils.findViewByName(contentView, context, idName);
	}
	
	// 是否只由数字组成
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*"); // 数字
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
	
	@Override
	public void dismiss() {
		if(captchaTimer!=null)
		{
			captchaTimer.cancel();
		}
		if(countdownTimer!=null)
		{
			countdownTimer.cancel();
		}
		if(notifyFailOnDismiss) {
			listener.onResult("fail", "", "");
			super.dismiss();
		} else {
			notifyFailOnDismiss = true;
			super.dismiss();
		}
	}
	
	// Hiding hides both the input area and the digit keyboard. Showing clears the password, which
	// through its watcher also resets passwordFilled and disables pay.
	public void showInputPanel(boolean visible) {
		LinearLayout inputMsg = (LinearLayout) findView("brinetec_inputMsg");
		RelativeLayout digitLayout = (RelativeLayout) findView("brinetec_diglayout");
		if (visible) {
			inputMsg.setVisibility(View.VISIBLE);
		} else {
			inputMsg.setVisibility(View.GONE);
			digitLayout.setVisibility(View.GONE);
		}
		if (visible) {
			passwordView.setText("");
		}
	}
	
	// The buttons are found by the names brinetec_ckb_digit_0 to _9. In mode 1, button i shows
	// digits[i]; otherwise it shows i. Each call replaces the listeners, so every button writes to
	// the field of the latest mode, and a press is ignored once that field holds six characters.
	private void setDigitLabels(final int mode) 
	{
		final int[] digits = shuffleDigits();
		for (int i = 0; i < 10; i++) 
		{
			Button digitBtn = (Button) findView("brinetec_ckb_digit_" + i);
			if (mode == 1) 
			{
				digitBtn.setText(String.valueOf(digits[i]));
			} else {
				digitBtn.setText(String.valueOf(i));
			}
			
			digitBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Button digitBtn = (Button) v;
					digitBtn.setPressed(true);
					if (mode == 1) 
					{
						String currStr = passwordView.getText().toString();
						if (!TextUtils.isEmpty(currStr) && currStr.length() >= 6) {
								return;
						}
						String dgiStr = digitBtn.getText().toString();
						passwordView.setText(currStr + dgiStr);
						passwordView.setSelection((currStr + dgiStr).length());
					} else {
						String currStr = captchaEdit.getText().toString();
						if (!TextUtils.isEmpty(currStr) && currStr.length() >= 6) {
								return;
						}
						String dgiStr = digitBtn.getText().toString();	
						captchaEdit.setText(currStr + dgiStr);
						captchaEdit.setSelection((currStr + dgiStr).length());
					}
				}
			});
			
		}
	}
	
	// Draws without replacement. Each pick comes from the first 10-i slots, and the last unused
	// slot is moved into the slot just taken. For example, if i=0 picks 3, then result[0]=3 and
	// pool[3]=9. The result is always a permutation of 0-9.
	private int[] shuffleDigits()
	{
		int[] pool = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		int result[] = new int[10];
		Random random = new Random();
		for (int i = 0; i < pool.length; i++) {
			int pick = random.nextInt(pool.length - i);            //获取随机数
			result[i] = pool[pick];                                                   //将随机数对应位置赋值给result[]
			pool[pick] = pool[pool.length - 1 - i];                       //将数组pool最后一位赋值给已经被取走的pool[pick]。
		}
		return result;
	}
	
	// Keeps the resend button disabled and shows the whole seconds left on each tick, then enables
	// it on finish. The division truncates, so 59400 ms shows (59).
	class CaptchaCountdownTimer extends CountDownTimer {
		public CaptchaCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			getCaptchaButton.setTextColor(0xff02a3fe);
			getCaptchaButton.setText("重新发送");
			getCaptchaButton.setEnabled(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			getCaptchaButton.setEnabled(false);
			getCaptchaButton.setTextColor(0xffaeafaf);
			getCaptchaButton.setText("("+(millisUntilFinished / 1000) + ")重新发送");
		}
	}
	
	// Sends the request with the shared cookie store so its cookies go out with it; the response
	// is handled asynchronously by SmsCodeCallback.
	private void requestCaptcha() 
	{
		HttpRequestBuilder request=new HttpRequestBuilder();
		request.getHttp().setCookieStore(cookieStore);
		HttpTask task = new HttpTask();
		task.setCallBack(new SmsCodeCallback());
		task.setRequest(request);
		task.execute();
	}
	
	// Any non-null response enables the resend button before parsing. Status "y" restarts the
	// countdown from the response's countDownTime, and any other status shows info and errCode. A
	// missing field, bad JSON or a non-numeric time falls into the catch and shows a parse error.
	private class SmsCodeCallback implements IHttpCallBack 
	{
		@Override
		public void success(String result) 
		{
			if (result != null)
			{
				Log.d("ckb", result);
				getCaptchaButton.setEnabled(true);
				try
				{
					JSONObject resultsjson=new JSONObject(result);
					if(!resultsjson.has("status"))
					{
						showError("数据字段获取出错！");
					}else {	
						if("y".equals(resultsjson.getString("status"))) 
						{
							countDownTime=resultsjson.getString("countDownTime");
							
							countdownTimer = new CaptchaCountdownTimer(Integer.valueOf(countDownTime)*1000, 1000);
							countdownTimer.start();
						}else {
							String info=resultsjson.getString("info");
							String errCode=resultsjson.getString("errCode");
							showError(new StringBuilder(String.valueOf(info)).append("，错误码：").append(errCode).toString());
						}
					}				
				}catch(Exception err)
				{
					showError("数据解析异常！");
					return;
				}
			}else {
				showError("务返回数据异常！");
			}	
		}

		@Override
		public void fail(Exception e) {
			// A null exception shows nothing.
			if (e != null) {
				Log.d("brinetec", "请求验证码失败，错误：" + e);
				showError("请求验证码失败！");
			}
		}
	}
	
	// Builds a one-button ConfirmDialog that closes when that button is clicked. After show(), it
	// sets the window width to 80% of the display width, so 1080 px gives 864 px. The cast to
	// Activity holds because the constructor only accepts an Activity.
	private void showError(String msg)
	{
		alertDialog = new ConfirmDialog(this.context, true, 0, new ConfirmDialog.DialogClickListener() {
			@Override
			public void onDialogClick(View v) {
				if(v.getId() == ResourceUtils.getId(context, "brinetec_dia_onebtn")) { // 一个按键
						alertDialog.dismiss();
					return;
				}
			}
		});
		
		alertDialog.setTitleVisible(false);
		alertDialog.setMessage(msg);
		alertDialog.show();
		
		Activity activity = (Activity)context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		android.view.WindowManager.LayoutParams attributes = alertDialog.getWindow().getAttributes();
		attributes.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.width = (int) (display.getWidth() * 0.8);
		alertDialog.getWindow().setAttributes(attributes);
	}
}
