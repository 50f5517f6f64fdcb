/*
 * Shows a PopupWindow that fills the window, with ten digit keys whose labels are a fresh random
 * permutation of 0 to 9, plus clear, cancel and confirm keys. Pressing a digit appends its label
 * to an EditText whose LengthFilter caps the text at maxLength. Confirm checks minLength, and if
 * the text is long enough it dismisses the popup and hands callbackId, orderId and the text to the
 * OnPasswordListener. reset clears the text, replaces both ids, may change the limits and
 * reshuffles the keys, so one popup can be reused.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.util.ResourceUtils;

import java.util.Random;

public class NumberKeyboard extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View rootView;
    /**
     * Both limits come from the constructor or from reset. maxLength feeds the input's
     * LengthFilter, and minLength is checked only on confirm.
     */
    private int maxLength = 0;
    private int minLength = 0;
    private EditText inputField;
    private String orderId;
    private OnPasswordListener listener;
    private String callbackId;
    private int orientation;

    public NumberKeyboard(Context ctx, int minLen, int maxLen, String orderId, int orientation, String callbackId) {
        super(ctx);
        this.context = ctx;
        this.minLength = minLen;
        this.maxLength = maxLen;
        this.orderId = orderId;
        this.orientation = orientation;
        this.callbackId = callbackId;
        // initView runs first because it inflates rootView, which bindViews searches.
        // digitClickListener is already set at this point, since field initializers run before the
        // constructor body.
        this.initView();
        this.bindViews();
    }

    private void initView() {
        String layoutName = "brinetec_plugin_keyboard";
        // 1 selects the portrait layout, and any other value selects the landscape one.
        if (this.orientation != 1) {
            layoutName = "brinetec_plugin_keyboard_land";
        }

        // Views are found by resource name through ResourceUtils, so the layout must define every
        // id looked up below.
        this.rootView = ResourceUtils.inflateLayout(this.context, layoutName);
        this.setContentView(this.rootView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.update();
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setupDigits();
    }

    private void bindViews() {
        this.inputField = (EditText)this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_keyboard_password"));
        // The filter also applies to setText, so the digit listener cannot push the text past
        // maxLength. A maxLength of 0 admits no characters.
        this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_confirm_keyboard")).setOnClickListener(this);
    }

    private void moveCursorToEnd(EditText et) {
        et.setSelection(et.getText().length());
    }

    private void setupDigits() {
        int btnCount = 10;
        int[] digits = this.shuffleDigits(btnCount);

        for(int i = 0; i < btnCount; ++i) {
            Button btn = (Button)this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_digit_" + i));
            // Button brinetec_digit_i shows digits[i], so the key positions stay fixed while their
            // values move on each setup.
            btn.setText(String.valueOf(digits[i]));
            btn.setOnClickListener(this.digitClickListener);
        }

        this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_digit_clear")).setOnClickListener(this);
        this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_keyborad_cancel")).setOnClickListener(this);
    }

    // random permutation of 0..count-1, used as the key labels
    private int[] shuffleDigits(int count) {
        int[] result = new int[count];
        int[] pool = new int[count];

        int j;
        for(j = 0; j < count; pool[j] = j++) {
        }

        Random random = new Random();

        for(j = 0; j < count; ++j) {
            // Each step picks one of the count-j entries still unused and moves the last unused
            // one into the picked slot. For count 3 with picks 1, 1 and 0, pool 0,1,2 yields 1 and
            // becomes 0,2, then yields 2 and leaves 0, then yields 0, giving the result 1,2,0.
            int pick = random.nextInt(count - j);
            result[j] = pool[pick];
            pool[pick] = pool[count - 1 - j];
        }

        return result;
    }

    public void onClick(View v) {
        int id = v.getId();
        // Ids are resolved by name on each click and compared with the clicked view's id. Digit
        // keys have their own listener and never reach this method.
        if (id == ResourceUtils.getId(this.context, "brinetec_confirm_keyboard")) {
            this.submit();
        } else if (id == ResourceUtils.getId(this.context, "brinetec_digit_clear")) {
            this.backspace();
        } else if (id == ResourceUtils.getId(this.context, "brinetec_keyborad_cancel")) {
            this.dismiss();
        }

    }

    private void submit() {
        String pwd = this.inputField.getText().toString();
        // A short entry keeps the popup open, turns the field red and shows a tip containing the
        // minimum length. The next digit press restores the normal background.
        if (pwd.length() < this.minLength) {
            this.inputField.setBackgroundResource(ResourceUtils.getDrawableId(this.context, "brinetec_keyboard_red_bg"));
            String tip = String.format(ResourceUtils.getString(this.context, "brinetec_tip_pwdtooshort"), this.minLength);
            Toast.makeText(this.context, tip, Toast.LENGTH_LONG).show();
        } else {
            // The popup closes before the listener runs. callbackId is passed through unchanged
            // as the listener's first argument.
            this.dismiss();
            if (this.listener != null) {
                this.listener.onSubmit(this.callbackId, this.orderId, pwd);
            }
        }

    }

    private void backspace() {
        String pwd = this.inputField.getText().toString();
        // Text of one character or none becomes empty, and longer text loses its last character.
        if (pwd.length() > 1) {
            this.inputField.setText(pwd.substring(0, pwd.length() - 1));
        } else {
            this.inputField.setText(null);
        }

        this.moveCursorToEnd(this.inputField);
    }

    public void reset(int minLen, int maxLen, String orderId, String callbackId) {
        // The text, orderId and callbackId always change. The lengths and filter change only when maxLen
        // >= minLen.
        this.inputField.setText(null);
        this.orderId = orderId;
        this.callbackId = callbackId;
        if (maxLen >= minLen) {
            this.minLength = minLen;
            this.maxLength = maxLen;
            this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        }

        // Each reset draws a new permutation and sets the listeners again on the same buttons.
        this.setupDigits();
    }

    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = ResourceUtils.getDrawableId(NumberKeyboard.this.context, "brinetec_plugin_editbg");
            NumberKeyboard.this.inputField.setBackgroundResource(id);
            Button btn = (Button)v;
            btn.setPressed(true);
            // The label is read from the button, so the appended character is whatever the shuffle
            // put on this key.
            String pwd = NumberKeyboard.this.inputField.getText().toString() + btn.getText().toString();
            NumberKeyboard.this.inputField.setText(pwd);
            NumberKeyboard.this.moveCursorToEnd(NumberKeyboard.this.inputField);
        }
    };

    public void setListener(OnPasswordListener listener) {
        this.listener = listener;
    }

    /**
     * callbackId and orderId come back exactly as given to the constructor or to the latest reset.
     */
    public interface OnPasswordListener {
        void onSubmit(String callbackId, String orderId, String password);
    }
}
