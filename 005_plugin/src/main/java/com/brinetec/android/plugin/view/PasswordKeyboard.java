/*
 * Shows a PopupWindow that fills the window, with fixed digit keys, an extra xButton key that can
 * be disabled, backspace, confirm and hide keys. Key presses build the text in inputText and
 * mirror it into an EditText whose hint is drawn at a smaller size. In passwordMode the digits are
 * grouped in fours with spaces, and the length limits count only non-space characters; otherwise
 * every character counts. Confirm enforces minLength and then hands the tag and the text, spaces
 * included, to the OnInputListener before closing. reset reloads every setting except orientation,
 * so one popup can be reused.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.datepick.util.LayoutUtils;

public class PasswordKeyboard extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View rootView;
    private EditText inputField;
    private int minLength;
    private int maxLength;
    private int orientation;
    private String hintText;
    private String initialText;
    private boolean xEnabled;
    private String tag;
    /**
     * inputText holds the entered text. The EditText only displays it, and every length check
     * reads this field.
     */
    private String inputText;
    private boolean passwordMode;
    private OnInputListener listener;
    private boolean errorShown;
    private Button xButton;

    public PasswordKeyboard(Context ctx, int minLen, int maxLen, int orientation, String hint, String initial, boolean enableX, boolean pwdMode, String tag) {
        super(ctx);
        this.context = ctx;
        this.minLength = minLen;
        this.maxLength = maxLen;
        this.orientation = orientation;
        this.hintText = hint;
        this.initialText = initial;
        this.xEnabled = enableX;
        this.passwordMode = pwdMode;
        this.tag = tag;
        // initView must come first: it inflates rootView and wires the buttons, while bindViews
        // finds the EditText that setupInput writes to.
        this.initView();
        this.bindViews();
    }

    private void initView() {
        // orientation 1 selects the portrait layout. Any other value selects the landscape one.
        this.rootView = ResourceUtils.inflateLayout(this.context, this.orientation == 1 ? "brinetec_plugin_hxkeyboard" : "brinetec_plugin_hxkeyboard_land");
        this.setContentView(this.rootView);
        // The popup covers the whole window in both directions.
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.update();
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setupDigitButtons();
    }

    private void bindViews() {
        // No InputFilter is set on this field, and maxLength is enforced by the digit listener
        // instead.
        this.inputField = (EditText)this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_keyboard_password_hx"));
        this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_digit_ok_hx")).setOnClickListener(this);
        this.rootView.findViewById(ResourceUtils.getId(this.context, "keyboard_invisable")).setOnClickListener(this);
        this.setupInput();
    }

    private void setupInput() {
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(LayoutUtils.toPixels(this.context, 10));
        SpannableString span = new SpannableString(this.hintText);
        // hintText must not be null here, because its length() is read. The span is exclusive
        // at both ends, so the 10-unit size covers exactly the hint.
        span.setSpan(absoluteSizeSpan, 0, this.hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.inputField.setHint(span);
        this.inputField.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The initial text is taken as it is, without grouping spaces, even in passwordMode.
        this.inputText = StringUtils.isEmpty(this.initialText) ? "" : this.initialText;
        this.inputField.setText(this.inputText);
        this.moveCursorToEnd(this.inputField);
    }

    /**
     * Digit keys come from ids brinetec_digit_0_hx to brinetec_digit_9_hx and keep their layout
     * labels. reset runs this again so that a new xEnabled takes effect.
     */
    private void setupDigitButtons() {
        for(int i = 0; i < 10; ++i) {
            Button b = (Button)this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_digit_" + i + "_hx"));
            b.setOnClickListener(this.digitClickListener);
        }

        this.xButton = (Button)this.rootView.findViewById(ResourceUtils.getId(this.context, "brinetec_digit_x_hx"));
        this.xButton.setOnClickListener(this.digitClickListener);
        // With xEnabled false the key stays in the layout but does not fire clicks.
        this.xButton.setEnabled(this.xEnabled);
        this.rootView.findViewById(ResourceUtils.getId(this.context, "keyboard_back")).setOnClickListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getId(this.context, "keyboard_invisable")) {
            // keyboard_invisable hides the popup without calling the listener.
            this.dismiss();
        } else if (id == ResourceUtils.getId(this.context, "brinetec_digit_ok_hx")) {
            this.confirm();
        } else if (id == ResourceUtils.getId(this.context, "keyboard_back")) {
            this.deleteChar();
        }

    }

    private void confirm() {
        // A minLength of 0 or less skips the check, so even empty text is delivered. In
        // passwordMode "1234 56" counts as 6, not 7.
        if (this.minLength > 0) {
            if (this.passwordMode) {
                if (this.inputText.replace(" ", "").length() < this.minLength) {
                    String msg = String.format(ResourceUtils.getString(this.context, "brinetec_tip_inputtooshort"), this.minLength);
                    this.showError(msg);
                    return;
                }
            } else if (this.inputText.length() < this.minLength) {
                String msg = String.format(ResourceUtils.getString(this.context, "brinetec_tip_inputtooshort"), this.minLength);
                this.showError(msg);
                return;
            }
        }

        // The listener runs while the popup is still showing, and dismiss follows.
        if (this.listener != null) {
            this.listener.onInput(this.tag, this.inputText);
        }

        this.dismiss();
    }

    private void deleteChar() {
        if (this.inputText.length() > 0) {
            // in grouped mode the separating space goes together with the preceding digit
            if (this.passwordMode && this.inputText.length() % 5 == 0) {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 2);
            } else {
                this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
            }

            this.inputField.setText(this.inputText);
            this.moveCursorToEnd(this.inputField);
        }
    }

    private void showError(String msg) {
        // errorShown lets the next digit press restore the normal background.
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
        this.inputField.setBackgroundResource(ResourceUtils.getDrawableId(this.context, "brinetec_keyboard_red_bg"));
        this.errorShown = true;
    }

    /**
     * The whole call is ignored when minLen > maxLen. orientation and the inflated layout are
     * never changed. The text restarts from the new initial value.
     */
    public void reset(int minLen, int maxLen, String hint, boolean enableX, boolean pwdMode, String initial, String tag) {
        if (minLen <= maxLen) {
            this.minLength = minLen;
            this.maxLength = maxLen;
            this.hintText = hint;
            this.initialText = initial;
            this.xEnabled = enableX;
            this.passwordMode = pwdMode;
            this.tag = tag;
            this.setupInput();
            this.setupDigitButtons();
        }
    }

    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (PasswordKeyboard.this.errorShown && PasswordKeyboard.this.inputField != null) {
                int bgId = ResourceUtils.getDrawableId(PasswordKeyboard.this.context, "brinetec_plugin_editbg");
                PasswordKeyboard.this.inputField.setBackgroundResource(bgId);
                PasswordKeyboard.this.errorShown = false;
            }

            Button btn = (Button)v;
            btn.setPressed(true);
            String digitText = btn.getText().toString();
            // Once the limit is reached the press is ignored. In passwordMode only digits count,
            // so with maxLength 6 the text "1234 56" is full.
            if (PasswordKeyboard.this.passwordMode) {
                if (PasswordKeyboard.this.inputText.replace(" ", "").length() >= PasswordKeyboard.this.maxLength) {
                    return;
                }
            } else if (PasswordKeyboard.this.inputText.length() >= PasswordKeyboard.this.maxLength) {
                return;
            }

            // in grouped mode a space separates every four digits
            if (PasswordKeyboard.this.passwordMode && PasswordKeyboard.this.inputText.length() != 0 && (PasswordKeyboard.this.inputText.length() + 1) % 5 == 0) {
                PasswordKeyboard.this.inputText = PasswordKeyboard.this.inputText + " " + digitText;
            } else {
                PasswordKeyboard.this.inputText = PasswordKeyboard.this.inputText + digitText;
            }

            PasswordKeyboard.this.inputField.setText(PasswordKeyboard.this.inputText);
            PasswordKeyboard.this.moveCursorToEnd(PasswordKeyboard.this.inputField);
        }
    };

    private void moveCursorToEnd(EditText et) {
        et.setSelection(et.getText().length());
    }

    public void setListener(OnInputListener listener) {
        this.listener = listener;
    }

    /**
     * tag comes back exactly as given to the constructor or to the latest successful reset.
     */
    public interface OnInputListener {
        void onInput(String tag, String text);
    }
}
