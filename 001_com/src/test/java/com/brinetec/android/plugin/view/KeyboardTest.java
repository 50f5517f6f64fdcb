/*
 * Drives the PIN pad and the card pad the way a user does, finding every view by its resource
 * name. The digit keys are shuffled, so type searches all ten keys for each wanted digit instead
 * of pressing by position. The tests check the toasts and red field backgrounds shown for short or
 * missing input, and what the callbacks receive on confirm. They also check that a pad left open
 * by a destroyed activity does not stop a new one from opening.
 */
package com.brinetec.android.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Filled by the callbacks; null means the callback never ran.
	 */
	private final String[] result = new String[3];

	private View find(View root, String name) {
		return ResourceUtils.findViewByName(root, activity, name);
	}

	/** Presses the key that shows each digit, wherever the shuffle put it. */
	private void type(View root, String digits) {
		for (char c : digits.toCharArray()) {
			for (int i = 0; i < 10; i++) {
				Button key = (Button) find(root, "brinetec_digit_" + i);
				if (key.getText().toString().equals(String.valueOf(c))) {
					key.performClick();
				}
			}
		}
	}

	/**
	 * Reads the fill colour of the field's GradientDrawable. The tests expect 0xFFFFB0B0 for
	 * invalid input and 0xFFFFFFFF once the input is valid.
	 */
	private int backgroundColor(View view) {
		return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void pinPadRefusesShortInputThenHandsTheDigits() {
		PasswordKeyboard pad = PasswordKeyboard.popBrinetecKeyboard(activity, activity.getWindow().getDecorView(),
				6, 6, 1, new PasswordKeyboard.IPasswordKeyBoardCallBack() {
					public void callBack(String pwd) {
						result[0] = pwd;
					}
				});
		View root = pad.getContentView();
		String[] labels = new String[10];
		for (int i = 0; i < 10; i++) {
			labels[i] = ((Button) find(root, "brinetec_digit_" + i)).getText().toString();
		}
		// Sorting the ten labels proves that each digit appears exactly once, whatever the shuffle
		// did.
		Arrays.sort(labels);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(labels));

		// Two digits are fewer than the required six. Confirm is refused with a toast, the field
		// turns red, the callback does not run and the pad stays open.
		type(root, "12");
		find(root, "brinetec_confirm_keyboard").performClick();
		assertEquals("密码位数不宜小于6位", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFB0B0, backgroundColor(find(root, "brinetec_keyboard_password")));
		assertNull(result[0]);
		assertTrue(pad.isShowing());

		// After clearing, typing six digits turns the field white again. Confirm then closes the
		// pad and hands the entered digits to the callback.
		find(root, "brinetec_digit_clear").performClick();
		type(root, "934567");
		assertEquals(0xFFFFFFFF, backgroundColor(find(root, "brinetec_keyboard_password")));
		find(root, "brinetec_confirm_keyboard").performClick();
		assertEquals("193456", result[0]);
		assertTrue(!pad.isShowing());
	}

	@Test
	public void padsLeftOpenByADestroyedActivityGiveWayToNewOnes() {
		// Both pads are opened on an activity that is destroyed without dismissing them. The next
		// pops must bind to the new activity, which mContext shows.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		PasswordKeyboard.popBrinetecKeyboard(first.get(), first.get().getWindow().getDecorView(), 6, 6, 1, null);
		CreditKeyboard.popBrinetecCreditKeyboard(first.get(), first.get().getWindow().getDecorView(), 3, 3, null, 1, null);
		first.destroy();
		PasswordKeyboard pin = PasswordKeyboard.popBrinetecKeyboard(activity, activity.getWindow().getDecorView(), 6, 6, 1, null);
		assertEquals(activity, pin.mContext);
		pin.dismiss();
		CreditKeyboard card = CreditKeyboard.popBrinetecCreditKeyboard(activity, activity.getWindow().getDecorView(),
				3, CreditKeyboard.KEYBOARD_MAXLENGTH_UNLIMITED, null, 1, null);
		assertEquals(activity, card.mContext);
		type(card.getContentView(), "1234");
		assertEquals("1234", card.getPasswordText().toString());
		card.dismiss();
	}

	@Test
	public void cardPadNeedsAnExpiryThenHandsYearMonthAndCvn() {
		CreditKeyboard pad = CreditKeyboard.popBrinetecCreditKeyboard(activity, activity.getWindow().getDecorView(),
				3, 3, null, 2, new CreditKeyboard.CreditKeyBoardCallBack() {
					public void callBack(String yy, String mm, String cvn) {
						result[0] = yy;
						result[1] = mm;
						result[2] = cvn;
					}
				});
		View root = pad.getContentView();
		// These digits go into the CVN field before any expiry is chosen, so confirm is refused
		// for the missing expiry and the expiry field turns red.
		type(root, "12");
		find(root, "brinetec_confirm_keyboard").performClick();
		assertEquals("请点击输入有效期", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFB0B0, backgroundColor(find(root, "brinetec_ckb_vailbg")));
		assertNull(result[2]);

		// Two years ahead is a valid expiry, while year - 4 is two years back and expired. Month
		// index 2 is March: it is shown as 3 and handed over as 03.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
		find(root, "brinetec_ckb_vail").performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year - 4, 2, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chosen date is applied through the main looper, so the looper is idled before the
		// toast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("信用卡有效期过期，请重新选择", ShadowToast.getTextOfLatestToast());

		find(root, "brinetec_ckb_vail").performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, 2, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3月 / " + year + "年", ((TextView) find(root, "brinetec_ckb_vail")).getText().toString());
		find(root, "brinetec_confirm_keyboard").performClick();
		assertEquals("CVN位数不宜小于3位", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFB0B0, backgroundColor(find(root, "brinetec_keyboard_editText")));
		assertNull(result[2]);
		// The digits typed earlier were kept, so one more digit makes the three-digit CVN 123.
		type(root, "3");
		assertEquals(0xFFFFFFFF, backgroundColor(find(root, "brinetec_keyboard_editText")));
		find(root, "brinetec_confirm_keyboard").performClick();
		// The year is handed over as its last two digits; for example, 2027 gives 27.
		assertEquals(String.valueOf(year).substring(2), result[0]);
		assertEquals("03", result[1]);
		assertEquals("123", result[2]);
	}
}
