/*
 * Shows a full-screen popup for entering a card's validity period and a short numeric code. Digits
 * come from ten on-screen buttons whose labels are shuffled each time the keys are set up. The
 * validity field opens a lazily built DatePickerDialog, and its selection is stored in calendar
 * and shown as text. Confirm checks that a period was chosen and that the code has at least
 * minLength digits, and marks the failing box red with a toast otherwise. On success it dismisses
 * the popup and passes a two-digit year, a zero-padded month and the code to the registered
 * listener. reset reuses the same popup for a new order by clearing both fields, updating the
 * bounds and reshuffling the keys.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.android.plugin.util.DensityUtils;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.datepick.widget.DatePickerDialog;
import com.brinetec.android.plugin.view.datepick.widget.DatePickerDialog.DateSelectListener;

import java.util.Calendar;
import java.util.Random;

/**
 * 信用卡键盘的Popup窗口
 */
public class CreditKeyboardPopup extends PopupWindow implements OnClickListener{

    private Activity activity;
    private View rootView;
    private int minLength, maxLength;
    private String orderId, callbackId;

    private DatePickerDialog datePicker;
    /**
     * Created only when the picker is first built. It holds the month and year last chosen, which
     * confirmInput turns into the callback's year and month.
     */
    private Calendar calendar;
    private EditText passwordField;
    private TextView validPeriodText;
    private View validPeriodBg,passwordBox;
    private int orientation;

    private View cancelButton, confirmButton;

    private OnKeyboardConfirmListener resultListener;

    /**
     * 构造函数
     * @param act
     * @param minLength
     * @param maxLength
     * @param orderId
     * @param orientation
     * @param callbackId
     */
    public CreditKeyboardPopup(Activity act, int minLength, int maxLength, String orderId, int orientation, String callbackId) {
        super(act);
        this.activity = act;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.orderId = orderId;
        this.orientation = orientation;
        this.callbackId = callbackId;

        // initView must run before bindViews, because bindViews looks up its views inside the
        // rootView that initView inflates.
        initView();

        bindViews();


    }

    /**
     * 初始化键盘和PopupWindow
     */
    private void initView() {
        // orientation 1 inflates the portrait layout, and any other value inflates the "_land"
        // layout.
        rootView = ResourceUtils.inflateLayout(
                activity,
                orientation == 1 ? "brinetec_plugin_credit_keyboard"
                        : "brinetec_plugin_credit_keyboard_land");
        setContentView(rootView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        // The popup is set not to take focus, so digits are entered through the button listeners
        // rather than a soft keyboard.
        setFocusable(false);
        setBackgroundDrawable(new BitmapDrawable());
        update();
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setupDigitButtons();
    }

    /**
     * 绑定控件并设置属性
     */
    private void bindViews() {
        passwordBox =  rootView.findViewById(ResourceUtils.getId(activity, "brinetec_keyboard_editText"));
        validPeriodBg = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_vailbg"));
        cancelButton = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_keyborad_cancel"));
        validPeriodText = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_vail"));
        passwordField = (EditText) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_keyboard_password"));
        confirmButton = rootView.findViewById(ResourceUtils.getId(activity, "brinetec_confirm_keyboard"));

        // One 10sp span sizes both hint texts. It covers the full hint and affects only the hint,
        // not typed text.
        AbsoluteSizeSpan size = new AbsoluteSizeSpan(DensityUtils.spToPx(activity, 10f));
        String hint = ResourceUtils.getString(activity, "brinetec_tip_validperiodhint");
        SpannableString ss = new SpannableString(hint);
        ss.setSpan(size, 0, hint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        validPeriodText.setHint(ss);

        hint = ResourceUtils.getString(activity, "brinetec_tip_cvn2hint");
        ss = new SpannableString(hint);
        ss.setSpan(size, 0, hint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        passwordField.setHint(ss);

        //设置密码长度控制
        passwordField.setFilters(new InputFilter[]{new LengthFilter(this.maxLength)});

        // Digit buttons are wired separately in setupDigitButtons to digitClickListener. These
        // three, plus the clear key, go through onClick.
        cancelButton.setOnClickListener(this);
        validPeriodText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }
    /**
     * 光标移至最后
     * @param et
     */
    private void moveCursorToEnd(EditText et) {
        et.setSelection(et.getText().length());
    }
    /**
     * 初始化datePicker
     */
    private void showDatePicker() {
        // Built on the first tap of the validity field. Each later tap reuses this dialog and the
        // same calendar.
        datePicker = new DatePickerDialog(activity, 1);
        datePicker.setTitle(ResourceUtils.getString(activity, "brinetec_tip_setvalidperiod"));
        datePicker.setTextSize(20);
        datePicker.setTextColor(Color.rgb(0x33, 0xb5, 0xe5));
        datePicker.setLineColor(Color.rgb(0x33, 0xb5, 0xe5));
        datePicker.setHighlightColor(Color.rgb(0x33, 0xb5, 0xe5));
        datePicker.setOffset(2);
        datePicker.setGravity(Gravity.CENTER);
        datePicker.setWidth((int) (datePicker.getScreenWidth() * 0.7));
        // 日期改变监听
        datePicker.setOnDateSelectListener(dateChangeListener);
        // 设置开始时间
        calendar = Calendar.getInstance();
        // Calendar months are 0-based, so +1 gives the picker a 1-based month. The selectable
        // range runs from today to the same day twenty years on.
        datePicker.setRangeStart(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        // 设置结束时间
        datePicker.setRangeEnd(calendar.get(Calendar.YEAR) + 20, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        // 默认显示的时间
        datePicker.setSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * 设置键盘按钮，对按钮数字进行随机排序
     */
    private void setupDigitButtons() {
        rootView.findViewById(ResourceUtils.getId(activity, "brinetec_digit_clear")).setOnClickListener(this);//清除

        // Digits are reshuffled every time the buttons are set up, so key positions change on each
        // reset call.
        int[] shuffledNumbers = shuffleDigits();
        // Button brinetec_digit_i shows shuffledNumbers[i]. Since digitClickListener reads the
        // label and not the id, the typed digit is always the one displayed.
        for (int i = 0; i <= 9; i++) {
            Button button = (Button) rootView.findViewById(ResourceUtils.getId(activity, "brinetec_digit_" + i));
            button.setOnClickListener(digitClickListener);
            button.setText(String.valueOf(shuffledNumbers[i]));
        }
    }

    /**
     * 对键盘数字进行随机排序
     * @return
     */
    private int[] shuffleDigits(){
        // Selection shuffle. Each step takes a random slot from the first 10-i entries and moves
        // the last unused value into that slot. For example, if i=0 gives rnum=3, the result
        // starts with 3 and numbers[3] becomes 9, leaving {0,1,2,9,4,5,6,7,8} as the pool. Every
        // digit appears exactly once.
        int[] shuffledNumbers = new int[10];
        int[] numbers = {0,1,2,3,4,5,6,7,8,9};

        Random random = new Random();
        for (int i=0; i<numbers.length; i++){
            int rnum = random.nextInt(numbers.length-i);
            shuffledNumbers[i] = numbers[rnum];
            numbers[rnum] = numbers[numbers.length-1-i];
        }

        return shuffledNumbers;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // View ids are compared with ids looked up by resource name at each click. A click on any
        // other view does nothing.
        if(viewId==ResourceUtils.getId(activity, "brinetec_digit_clear")) {
            deleteLastDigit();

        }else if(viewId==ResourceUtils.getId(activity, "brinetec_ckb_vail")){
            showValidPeriodPicker();

        }else if(viewId==ResourceUtils.getId(activity, "brinetec_keyborad_cancel")){
           dismiss();

        }else if(viewId==ResourceUtils.getId(activity, "brinetec_confirm_keyboard")){
            confirmInput();
        }
    }

    private void deleteLastDigit(){
        String str = passwordField.getText().toString();
        // Removes one character from the end: "123" becomes "12". With one or zero characters the
        // field is emptied through setText(null).
        if(str.length()>1){
            str = str.substring(0,str.length()-1);
            passwordField.setText(str);

        }else{
            passwordField.setText(null);
        }
        moveCursorToEnd(passwordField);
    }

    private void showValidPeriodPicker() {
        if(datePicker==null){
            // 初始化日期选择控件
            showDatePicker();
        }
        // Clears a red error background left by a failed confirm before the picker opens.
        validPeriodBg.setBackgroundResource(ResourceUtils.getDrawableId(activity, "brinetec_plugin_editbg"));
        datePicker.show();
    }

    /**
     * Checks run in order: the validity period first, then the minimum code length. The first
     * failure marks its box red, shows a toast and leaves the popup open. The maximum is not
     * checked here because the LengthFilter already caps input.
     */
    private void confirmInput(){
        String vailPeriod =	validPeriodText.getText().toString();

        //有效期必须选择
        if(StringUtils.isEmpty(vailPeriod)){
            validPeriodBg.setBackgroundResource(ResourceUtils.getDrawableId(activity, "brinetec_keyboard_red_bg"));
            Toast.makeText(activity, ResourceUtils.getString(activity, "brinetec_tip_needvalidperiod"), Toast.LENGTH_LONG).show();
            return;
        }

        String pwd  =	passwordField.getText().toString().trim();

        //长度判断
        if(pwd.length()<this.minLength){
            passwordBox.setBackgroundResource(ResourceUtils.getDrawableId(activity, "brinetec_keyboard_red_bg"));
            Toast.makeText(
                    activity,
                    String.format(ResourceUtils.getString(activity, "brinetec_tip_cvn2tip"),this.minLength),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The popup is dismissed before the listener runs. With no listener set, confirming only
        // closes it.
        dismiss();

        if(resultListener!=null){
            // calendar was set by dateChangeListener when the validity text was filled. A month
            // index of 2 becomes "3" and is padded to "03". substring(2) drops the first two
            // characters, so a four-digit year yields its last two digits.
            String gMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            if (Integer.valueOf(gMonth) < 10) {
                gMonth = "0" + gMonth;
            }
            String gYear = String.valueOf(calendar.get(Calendar.YEAR)).substring(2);

            resultListener.onConfirm(callbackId, orderId, gYear, gMonth, pwd);
        }

    }

    /**
     * 更新键盘，重置按键数字
     * @param minLength		密码下限
     * @param maxLength		密码上限
     * @param orderId		订单号
     * @param callbackId		回调ID
     */
    public void reset(int minLength, int maxLength, String orderId, String callbackId){
        // Both fields are emptied, so confirm fails until a new period and code are entered.
        passwordField.setText(null);
        validPeriodText.setText(null);

        this.orderId = orderId;
        this.callbackId = callbackId;
        // Bounds and the LengthFilter change only when maxLength >= minLength. Otherwise the
        // previous bounds stay in force while orderId and callbackId still update.
        if(maxLength>=minLength){
            this.minLength = minLength;
            this.maxLength = maxLength;
            //设置密码长度控制
            passwordField.setFilters(new InputFilter[]{new LengthFilter(this.maxLength)});
        }
        setupDigitButtons();
    }

    private View.OnClickListener digitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears a red error background from a failed length check as soon as typing resumes.
            passwordBox.setBackgroundResource(ResourceUtils.getDrawableId(activity, "brinetec_plugin_editbg"));

            Button btn = (Button) v;
            v.setPressed(true);
            String digit = btn.getText().toString();
            // Appends the button label to the current text. setText applies the field's
            // LengthFilter, so anything past maxLength is cut off.
            digit = passwordField.getText().toString() + digit;

            passwordField.setText(digit);
            moveCursorToEnd(passwordField);
        }

    };

    /**
     * 有效期日期更新监听
     */
    private DateSelectListener dateChangeListener = new DateSelectListener(){


        @Override
        public void onDateSelected(String dpYear, String dpMonth) {
            int year = Integer.parseInt(dpYear);
            int month = Integer.parseInt(dpMonth);

            // The picker gives a 1-based month, and Calendar expects a 0-based one. Day 1 keeps
            // today's 29th-31st from rolling a shorter month over into the next.
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month-1);

            // Fills validPeriodText with the chosen month and year through the resource pattern.
            // That non-empty text is what confirmInput's first check requires.
            String validPeriod	=	String.format(
                    ResourceUtils.getString(activity, "brinetec_tip_validperiodvalue"),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR));
            validPeriodText.setText(validPeriod);
        }
    };

    /**
     * 设置信用卡键盘确认按钮监听器
     * @param l
     */
    public void setResultListener(OnKeyboardConfirmListener l){
        // One listener at a time, replaced on each call. null disables the callback.
        this.resultListener = l;
    }

    /**
     * year arrives as the last two digits and month as a two-digit string such as "03".
     */
    public interface OnKeyboardConfirmListener{
        /**
         * 监听键盘确定按钮,获取有效期和安全码
         * @param callbackId	回调ID
         * @param orderId		订单号
         * @param year			年
         * @param month			月
         * @param cvn2			安全码
         */
        void onConfirm(String callbackId, String orderId, String year, String month, String cvn2);

    }
}
