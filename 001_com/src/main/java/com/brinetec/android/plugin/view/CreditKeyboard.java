/*
 * Shows a bottom popup where the user picks a credit card's expiry month and year and types a
 * short numeric code on an on-screen keypad whose digit keys are shuffled each time the popup is
 * built. popBrinetecCreditKeyboard inflates the portrait or landscape layout, keeps at most one
 * live instance in the static keyBoard field, and shows it. The constructor stores the limits and
 * the callback, and initViews then wires every control. The expiry is picked with two spinners
 * below API 11 and with a date dialog otherwise; both write the two-digit MM and YY fields. The
 * confirm button checks that an expiry was chosen and that the code meets the minimum length, then
 * dismisses the popup and hands year, month and code to the callback.
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Activity;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

@SuppressLint("ViewConstructor")
public class CreditKeyboard extends PopupWindow {
	/**
	 * Passing this as maxLength lets the digit listener append without any length check.
	 */
	public static final int KEYBOARD_MAXLENGTH_UNLIMITED=-1;
	public static final int KEYBOARD_ALL=0;
	public static final int KEYBOARD_DIGIT=1;
	public static final int KEYBOARD_CHARACTER=2;
	public static final int KEYBOARD_SYMBOL=3;

	/**
	 * The one keyboard that popBrinetecCreditKeyboard hands out; it is set when a new instance is
	 * shown and reset to null by dismiss().
	 */
	private static CreditKeyboard keyBoard=null;
	
	private View mContentView;
	Activity mContext;					//当前的核心activity对象
	LinearLayout pass_ll;					//弹出框密码输入框布局
	LinearLayout  vail_ll; //有效期选择框布局
	EditText mPasswordEdit;					//密码按钮
	private Button mConfirmButton;				//输入密码后提交的按钮
	CreditKeyBoardCallBack brinetecKeyBoardCallBack;
	
	CustomerDatePickerDialog dateDialog;
	//显示选取日期 和 创建一个日历
	TextView datePickLay;	
	//布局和数据设置
	private LinearLayout spinnerLay;
	private List<String> list = new ArrayList<String>();						//构建年份集合
	List<String> monthList =new ArrayList<String>();							//构建月集合
	List<String> curMonthList =new ArrayList<String>();							//构建当前年默认月集合
	/**
	 * Two-digit month and year of the chosen expiry, filled by the spinner or date dialog
	 * listeners and passed to the callback; the spinner listeners set them to an empty string when
	 * nothing is selected.
	 */
	String MM;
	String YY;																										//选择的年 月保存
	/**
	 * Calendar behind the expiry pick; the dialog branch replaces it with a fresh instance on
	 * every click, before the dialog reads it.
	 */
	Calendar cal ;
	/**
	 * Set when confirm rejects a short code; the next digit press clears it and restores the
	 * normal input background.
	 */
	boolean isInputError;
	//键盘密码长度
	int mMaxLength=0;
	int mMinLength=0;
	private int orien;
	/**
	 * Shared by all ten digit keys; it appends the pressed key's label to the code field.
	 */
	private View.OnClickListener buttonListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isInputError){
				int inputBg=ResourceUtils.getDrawableId(mContext, "brinetec_plugin_editbg");//正常的输入样式
				pass_ll.setBackgroundResource(inputBg);
				isInputError=false;
			}
			Button button = (Button) v;
			v.setPressed(true);
			// In the check below, short-circuit order matters. With an unlimited maximum the text
			// is never read; otherwise an empty field, or one shorter than mMaxLength, accepts the
			// digit. With a maximum of 3, "12" grows to three characters and "123" stays
			// unchanged.
			CharSequence text=null;
			//判断输入密码的最大长度，空密码或未达到密码最大长度时可以输入
			if (mMaxLength == KEYBOARD_MAXLENGTH_UNLIMITED || TextUtils.isEmpty(text = mPasswordEdit.getText()) || text.length() < mMaxLength) {
					mPasswordEdit.setText(buildText(button.getText()));
				}
		}
	};
	/**
	 * 从xml加载布局，生成密码软键盘
	 * @param context 活动对象context
	 * @param parent 父控件
	 * @param minLength 最小密码输入长度
	 * @param maxLength 最大密码输入长度
	 * @param orientation 屏幕方向，1：竖屏布局，其他：横屏布局
	 * @param brinetecKeyBoardCallBack 输入完成的回调
	 * @return CreditKeyboard
	 */
	public static CreditKeyboard popBrinetecCreditKeyboard(Activity context, View parent,
			int minLength, int maxLength,String custProtclNo,int orientation,CreditKeyBoardCallBack brinetecKeyBoardCallBack){		
		View mContentView=null;
		// Configuration.ORIENTATION_PORTRAIT selects the portrait layout; any other value gets the
		// landscape one.
		if (orientation==Configuration.ORIENTATION_PORTRAIT) {
			mContentView = ResourceUtils.inflateLayout(context, "brinetec_plugin_credit_keyboard");// 获取到密码输入弹框布局
		}else{
			mContentView = ResourceUtils.inflateLayout(context, "brinetec_plugin_credit_keyboard_land");// 获取到密码输入弹框布局
		}
		// Only one keyboard exists at a time. While it is showing, the existing instance is
		// returned and the new lengths, orientation and callback are ignored. dismiss() clears it
		// so the next call builds a fresh one; so does a call from another activity, as a keyboard
		// left open by a destroyed activity never shows again.
		if(keyBoard==null||keyBoard.mContext!=context){//判断是否已经加载
			keyBoard = new CreditKeyboard(context, mContentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false, minLength,maxLength,custProtclNo,orientation,brinetecKeyBoardCallBack);
			keyBoard.setBackgroundDrawable(new BitmapDrawable());													//给PopupWindow添加背景图
			keyBoard.update();
			keyBoard.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// The popup is full-size and anchored to the bottom of parent's window.
			keyBoard.showAtLocation(parent, Gravity.BOTTOM,0,0);
			keyBoard.setCreditKeyBoardCallBack(brinetecKeyBoardCallBack);
		}
		return keyBoard;
	}
	
	/**
	 * Private, so instances come only from popBrinetecCreditKeyboard; initViews runs last because
	 * it needs mContext and mContentView already stored.
	 */
	private CreditKeyboard(Activity context, View contentView, int width, int height,boolean focusable, 
			int minLength,int maxLength,String custProtclNo,final int orien,CreditKeyBoardCallBack brinetecKeyBoardCallBack) {
		super(contentView, width, height, focusable);
		mContext = context;
		mContentView = contentView;
		this.orien=orien;
		mMaxLength=maxLength;
		mMinLength=minLength;
		this.brinetecKeyBoardCallBack=brinetecKeyBoardCallBack;
		initViews();
	}
	
	
	
	/**
	 * Wires the controls of the inflated layout: the shuffled digit keys and the clear key first,
	 * then the cancel button, the expiry picker suited to the API level, the code field and the
	 * confirm button.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void initViews() {
		initDigitButtons();			//加载出数字按钮及删除清空按钮
		int edittextBgId=ResourceUtils.getId(mContext, "brinetec_keyboard_editText");//密码输入框背景id
		int vailbg=ResourceUtils.getId(mContext, "brinetec_ckb_vailbg");
		pass_ll = (LinearLayout) mContentView.findViewById(edittextBgId);//获取到密码输入框的背景linearlayout
		vail_ll = (LinearLayout) mContentView.findViewById(vailbg);
		int cancelId=ResourceUtils.getId(mContext, "brinetec_keyborad_cancel");
		// A zero id is skipped, so a layout without this control is left alone.
		if(cancelId!=0){//取消按钮id
			mContentView.findViewById(cancelId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		/**有效期的选择 选择框的方式**/
		spinnerLay = (LinearLayout) mContentView.findViewById(ResourceUtils.getId(mContext, "brinetec_plugin_ckb_spinnerlayout"));
		datePickLay = (TextView) mContentView.findViewById(ResourceUtils.getId(mContext, "brinetec_ckb_vail"));
		
		/**api  < 11 用选择控件*/
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < 11) {//判断API版本，小于11的用选择框实现
			// Build.VERSION.SDK is a string, so it is parsed before the comparison with API level
			// 11; below that level the spinners are shown and the date label is hidden.
			spinnerLay.setVisibility(View.VISIBLE);
			datePickLay.setVisibility(View.GONE);
			final Spinner monthSpinner = (Spinner) mContentView.findViewById(ResourceUtils.getId(mContext, "brinetec_cqpAuth_month_edit"));// 月份
			Spinner yearSpinner = (Spinner) mContentView.findViewById(ResourceUtils.getId(mContext, "brinetec_cqpAuth_year_edit"));// 年份
			cal = Calendar.getInstance();// 获取日历
			int month = cal.get(Calendar.MONTH) + 1;// 得到月份
			// The year list below gets twenty-one entries, from the current year through twenty
			// years ahead, so index 0 is always the current year.
			int year = cal.get(Calendar.YEAR);// 得到年份

			// 得到从今年起20年内的年份数据
			for (int i = year; i <= year + 20; i++) {
				list.add(" " + i + "年");// 列表中的年份形式
			}
			//加入12个月信息动态数据
			for (int i = month; i <= 12; i++) {
				// Months from the current one through December, offered only when the current year
				// is picked; in month 9 this holds 9 to 12.
				curMonthList.add(" " + i + "月");
			}
			for (int i = 1; i <= 12; i++) {
				monthList.add(" " + i + "月");
			}
			//绑定年份适配器（将数据与控件关联起来）
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,	android.R.layout.simple_spinner_item, list); // 数组适配器
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 下拉展示样式
			yearSpinner.setAdapter(arrayAdapter);// 绑定年份适配器
			//设置年份选择监听，选择年后获取选择的年字符，并判断显示当前月份，月化
			yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Strips the year suffix and the space to leave four digits, and substring(2)
				// keeps the last two as YY. Each year change installs a new month adapter and
				// listener, so the offered months and MM follow the chosen year.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 去掉“年”和空格，只保留年份的后两位
					YY = arrayAdapter.getItem(position).replace("年", "").replace(" ","").substring(2);
					Log.d("spinner","年份选则："+YY);
					if (position == 0) {
						// 当前年只能选择当前月及之后的月份
						final ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, curMonthList);// 数组适配器
						monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 下拉展示样式
						monthSpinner.setAdapter(monthAdapter);// 绑定月份适配器
						//设置月份选择监听，选择月后获取选择的月字符，并判断显示当前月份，月化
						monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// " 7月" strips to "7" and is padded to "07"; two-digit months stay
								// as they are.
								MM = monthAdapter.getItem(position).replace("月", "").replace(" ", "");
								if(Integer.valueOf(MM)<10){
									MM="0"+MM;
								}
								Log.d("spinner","当前月份选则："+MM);
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								MM="";
							}
						});
					} else {
						final ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, monthList);// 数组适配器
						monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 下拉展示样式
						monthSpinner.setAdapter(monthAdapter);// 绑定月份适配器
						//设置月份选择监听，选择月后获取选择的月字符，并判断显示当前月份，月化
						monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								MM = monthAdapter.getItem(position).replace("月", "").replace(" ", "");
								if(Integer.valueOf(MM)<10){ //判断获取的月化 <10的 前面加0
									MM="0"+MM;
								}
								Log.d("spinner","当前月份选则："+MM);
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								MM="";
							}
						});
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {YY="";}
			});
		}else{
			/**api  >= 11 用对话框*/
			spinnerLay.setVisibility(View.GONE);
			datePickLay.setVisibility(View.VISIBLE);
			//对话框选择
			final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar current_time = Calendar.getInstance();// 系统当前时间

					// monthOfYear and Calendar.MONTH are both zero-based, so they compare
					// directly. Any month before the current month of the current year is rejected
					// with a toast, and MM, YY and the label stay unchanged.
					if (year < current_time.get(Calendar.YEAR)) {
						Toast.makeText(mContext, "信用卡有效期过期，请重新选择", Toast.LENGTH_LONG).show();
					} else if (year == current_time.get(Calendar.YEAR) && monthOfYear < current_time.get(Calendar.MONTH)) {
						Toast.makeText(mContext, "信用卡有效期过期，请重新选择", Toast.LENGTH_LONG).show();
					} else {
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// The label shows the one-based month, so zero-based month 6 appears as
						// 7月.
						String text = (cal.get(Calendar.MONTH) + 1) + "月 / " + cal.get(Calendar.YEAR) + "年";
						datePickLay.setText(text);
						//获取  有效期月化     两位字符串
						MM = String.valueOf((cal.get(Calendar.MONTH) + 1));
						if(Integer.valueOf(MM)<10){
							MM="0"+MM;
						}
						//获取  有效期年份   两位字符串
						YY = String.valueOf(cal.get(Calendar.YEAR)).substring(2);
					}
				}
			};
			//绑定选择有效期的事件监听
			datePickLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int inputBg=ResourceUtils.getDrawableId(mContext, "brinetec_plugin_editbg");//正常的输入样式
					vail_ll.setBackgroundResource(inputBg);
					// 保证每次点击后代表日历的对象都是一个新的对象
					cal = Calendar.getInstance();
					// The dialog opens on today's date, the earliest month that onDateSet accepts.
					dateDialog = new CustomerDatePickerDialog(mContext, ResourceUtils.getResourceId(mContext, "brinetec_datepPickDialog", "style"), dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					dateDialog.show();// 显示dialog
					dateDialog.setCanceledOnTouchOutside(false);// 空白地方不可取消
					
					/** 自定义的 dateDialog */ 
					Display display = mContext.getWindowManager().getDefaultDisplay(); // 得到屏幕的宽
					WindowManager.LayoutParams params = dateDialog.getWindow().getAttributes(); // 获得对话框的属性
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度为自适应
					// The attributes are changed after show() and then set again, so the dialog is
					// 85% of the screen width and wraps its content in height.
					params.width = (int) (display.getWidth() * 0.85); // 宽度为屏幕宽的85%
					dateDialog.getWindow().setAttributes(params); // 将新的属性设置给对话框，这样对话框就改变了
				}
			});
		}
		
		//保存信用卡输入的密码的显示框
		mPasswordEdit = (EditText) findViewById("brinetec_keyboard_password");
		mPasswordEdit.setTextColor(Color.BLACK);
		mPasswordEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				mPasswordEdit.setHint("");			
			}
		});
		//确认并提交按钮
		mConfirmButton = (Button) findViewById("brinetec_confirm_keyboard");
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			// Below API 11 the date label is hidden, so its emptiness is checked only on 11 and
			// up; the spinner branch instead requires that MM and YY are not both empty.
			@Override
			public void onClick(View v) {
				
				//判断是否没选择有效期 		的提示
				if("".equals(datePickLay.getText().toString()) && Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){ //true:没选择  false:选择
					int keyboard_red_bg=ResourceUtils.getDrawableId(mContext, "brinetec_keyboard_red_bg");//异常的输入样式
					vail_ll.setBackgroundResource(keyboard_red_bg);		
					Toast.makeText(mContext, "请点击输入有效期", Toast.LENGTH_LONG).show();	
					return;
				}else if(Integer.valueOf(android.os.Build.VERSION.SDK) < 11 && "".equals(MM) && "".equals(YY)){
					int keyboard_red_bg=ResourceUtils.getDrawableId(mContext, "brinetec_keyboard_red_bg");//异常的输入样式
					vail_ll.setBackgroundResource(keyboard_red_bg);		
					Toast.makeText(mContext, "请输入有效期", Toast.LENGTH_LONG).show();	
					return;
				}
				
				String password=mPasswordEdit.getText().toString().trim();//获取密码输入框中的密码
				// The trimmed code must reach mMinLength; otherwise the input turns red and
				// isInputError makes the next key press restore it.
				if (password.length()<mMinLength) {	//若密码长度小于最小长度，弹出提示
					setInputBackgroud("CVN位数不宜小于"+mMinLength+"位", "brinetec_keyboard_red_bg");
					isInputError=true;
				}else{
					// dismiss() runs before the callback, so the static instance is already
					// cleared when the caller receives the values.
					dismiss();
					if(brinetecKeyBoardCallBack!=null){
						// Arguments go out as year, month and code, in the interface's order.
						brinetecKeyBoardCallBack.callBack(YY,MM,password);
					}
				}	
			}
		});
	}
	
	/**
	 *	显示异常 输入框背景样式
	 * @param errMessage
	 * @param backgroundDrawbleName
	 */
	public void setInputBackgroud(String errMessage,String backgroundDrawbleName){
		// The background changes only when the name resolves to a positive id and the input layout
		// exists; the toast shows either way.
		int resId=ResourceUtils.getDrawableId(mContext, backgroundDrawbleName);
		if(resId>0&&pass_ll!=null){
			pass_ll.setBackgroundResource(resId);			
		}
		Toast.makeText(mContext, errMessage, Toast.LENGTH_LONG).show();		
	}
	/**
	 * 加载出数字按钮及删除清空按钮
	 */
	private void initDigitButtons() {
		// The clear key removes the last character; with one character or none left, the field is
		// emptied.
		LinearLayout clearButton = (LinearLayout) findViewById("brinetec_digit_clear");
		clearButton.setOnClickListener(new View.OnClickListener() {
			//删除按钮的点击事件
			public void onClick(View v) {
				String password=mPasswordEdit.getText().toString();//获取密码输入原始密码
				if (password!=null&&password.length()>1) {
					mPasswordEdit.setText(password.substring(0, password.length()-1));
				}else {
					mPasswordEdit.setText(null);
				}				

			}
		});
		// Key i shows numArray[i], so the label order changes on each build while every digit from
		// 0 to 9 appears exactly once.
		int[] numArray=getRandomDigit();
		for (int i = 0; i <= 9; i++) {
			Button button = (Button) findViewById("brinetec_digit_" + i);
			button.setOnClickListener(buttonListener);// 各个数字按钮的点击事件
			button.setText(String.valueOf(numArray[i]));
		}
	}
	
	/**
	 * 获取到用户输入的密码密码
	 */
	public CharSequence getPasswordText() {
		// Returns the code field's current text.
		return mPasswordEdit.getText();
	}
	
	@Override
	public void dismiss(){
		// Clearing the static reference lets popBrinetecCreditKeyboard create a new keyboard next
		// time.
		super.dismiss();
		keyBoard=null;
	}
	
	/**
	 * The current field text followed by cs; the digit listener sets the field to this.
	 */
	final String buildText(CharSequence cs) {
		StringBuilder sb = new StringBuilder(mPasswordEdit.getText());
		sb.append(cs);
		return sb.toString();
	}
	
	
	// 获取从0到9的随机数字(用于数字键盘)
	private int[] getRandomDigit() {
		// Each round picks an index among the first 10 - i entries of in, emits that digit, then
		// swaps it into slot 9 - i so it can't be picked again. With i = 0 and randNum 3, it emits
		// 3 and in becomes {0,1,2,9,4,5,6,7,8,3}. Round i = 1 then draws from the first nine,
		// where 9 now sits at index 3.
		int[] arrResult = new int[10];
		int[] in = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		Random rand = new Random();
		for (int i = 0; i < in.length; i++) {
			int randNum = rand.nextInt(in.length - i);
			arrResult[i] = in[randNum];
			int temp = in[in.length - 1 - i];
			in[in.length - 1 - i] = in[randNum];
			in[randNum] = temp;
		}
		return arrResult;
	}
	/**
	 * Finds a view of the content layout by its resource name through ResourceUtils.
	 */
	private View findViewById(String name){
		return ResourceUtils.findViewByName(mContentView, mContext,name);
	}
	/**
	 * Replaces the callback that the confirm button invokes.
	 */
	public void setCreditKeyBoardCallBack(CreditKeyBoardCallBack brinetecKeyBoardCallBack){
		this.brinetecKeyBoardCallBack=brinetecKeyBoardCallBack;
	}
	
	/**
	 * Receives the two-digit year and month strings and the typed code after a successful confirm.
	 */
	public static interface CreditKeyBoardCallBack{
		public void callBack(String yearCode,String monthCode,String Cvv2);
	}
}
