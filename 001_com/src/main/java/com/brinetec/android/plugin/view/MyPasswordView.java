/*
 * Draws a PIN entry as dots in equal cells across the view's width, in place of the text; activate
 * and deactivate switch the drawn cursor on and off.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A PIN field: one dot per digit in six cells (or setPwdLen's), and while active its own cursor in the colour
 * last set.
 */
public class MyPasswordView extends EditText {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int cursorColor = 0xFF818C90;
	private int pwdLen = 6;
	private boolean active = true;

	public MyPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The EditText cursor is hidden because onDraw draws its own bar.
		setCursorVisible(false);
	}

	public void setCursorColor(int argb) {
		cursorColor = argb;
		invalidate();
	}

	/** The number of cells; longer text is cut to it. */
	public void setPwdLen(int len) {
		pwdLen = len;
		setFilters(new InputFilter[] {new InputFilter.LengthFilter(len)});
		invalidate();
	}

	public boolean isActive() {
		return active;
	}

	public void activate() {
		active = true;
		invalidate();
	}

	public void deactivate() {
		active = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is never called, so the typed digits themselves are never painted. A width
		// of 600 with six cells gives a cell of 100: dots of radius 12.5 at x 50, 150 and so on,
		// and after two digits a 2 px bar at x 250 spanning cy±25.
		float cell = getWidth() / (float) pwdLen, cy = getHeight() / 2f;
		int len = length();
		paint.setColor(getCurrentTextColor());
		for (int i = 0; i < len; i++) {
			canvas.drawCircle(cell * i + cell / 2, cy, cell / 8, paint);
		}
		// No cursor is drawn once every cell is filled, since there is no next cell.
		if (active && len < pwdLen) {
			paint.setColor(cursorColor);
			float x = cell * len + cell / 2;
			canvas.drawRect(x - 1, cy - cell / 4, x + 1, cy + cell / 4, paint);
		}
	}
}
