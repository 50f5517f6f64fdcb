/*
 * The three int arrays hold the year, the month (1 to 12) and the day for the range start, the
 * range end and the selection. Every setter writes one of them and then calls refresh, which
 * clamps the selection into range and resets the wheels. createBody builds the wheels and gives
 * them their rows; a drag on a wheel comes back through onWheelChanged, which updates the
 * selection, refreshes and tells the column listener. The right button formats the selection for
 * whichever pick listener is set.
 */
package com.brinetec.android.plugin.view.datepick.picker;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brinetec.android.plugin.view.datepick.dialog.TitleBarDialog;

import java.util.Calendar;

/**
 * A wheel date picker in a TitleBarDialog: wheels for the year, the month and (mode 0) the day, kept within the
 * date range. A drag moves a wheel row by row; OK hands the picked values to the pick listener. Mode 1 picks a
 * year and month. No time wheels are built (time mode -1).
 */
public class BaseDatePicker extends TitleBarDialog<LinearLayout> {
	private final int dateMode;
	private int textSize = 16;
	private int textColor = 0xFF000000;
	private int lineColor = 0xFFDDDDDD;
	private int offset = 2;
	private final int[] start = new int[3];
	private final int[] end = new int[3];
	private final int[] selected = new int[3];
	private final WheelView[] wheels = new WheelView[3];
	private OnColumnSelectListener columnListener;
	private OnPickListener pickListener;

	public BaseDatePicker(Activity activity, int dateMode, int timeMode) {
		super(activity);
		this.dateMode = dateMode;
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		// Default range runs from January 1 twenty years back to December 31 twenty years ahead,
		// with today selected.
		start[0] = year - 20;
		start[1] = start[2] = 1;
		end[0] = year + 20;
		end[1] = 12;
		end[2] = 31;
		// No wheels exist yet, so this only clamps today into range.
		setSelectedItems(year, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 0);
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** The colour of the selected row. */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** The colour of the lines around the selected row. */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	/** The rows shown above and below the selected one. */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** Dates are read from their digits, yyyyMMdd; the types are not read. */
	public void setDateRange(String startDate, String endDate, String selectedDate, String startDateType, String endDateType) {
		int[] s = digits(startDate), e = digits(endDate), d = digits(selectedDate);
		setDateRangeStart(s[0], s[1], s[2]);
		setDateRangeEnd(e[0], e[1], e[2]);
		// The selection is set last, so any clamping of it against the half-set range in the two
		// calls above is overwritten.
		setSelectedItems(d[0], d[1], d[2], 0);
	}

	private static int[] digits(String date) {
		// Non-digits are dropped, so "yyyy-MM-dd" and "yyyyMMdd" read alike; at least eight digits
		// are needed, and any after the eighth are ignored.
		String d = date.replaceAll("\\D", "");
		return new int[] {Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)), Integer.parseInt(d.substring(6, 8))};
	}

	public void setDateRangeStart(int startYear, int startMonth, int startDay) {
		set(start, startYear, startMonth, startDay);
	}

	public void setDateRangeEnd(int endYear, int endMonth, int endDay) {
		set(end, endYear, endMonth, endDay);
	}

	public void setMonthRangeStart(int startYear, int startMonth) {
		set(start, startYear, startMonth, 1);
	}

	/**
	 * Day 31 works as the month's last day, since refresh caps it at the month's length, for
	 * example 28 or 29 in February.
	 */
	public void setMonthRangeEnd(int endYear, int endMonth) {
		set(end, endYear, endMonth, 31);
	}

	public void setYearMonthRange(int startYear, int startMonth) {
		setMonthRangeStart(startYear, startMonth);
	}

	public void setTimeRangeStart(int startHour, int startMinute) {
		throw new UnsupportedOperationException("no time wheels");
	}

	public void setTimeRangeEnd(int endHour, int endMinute) {
		throw new UnsupportedOperationException("no time wheels");
	}

	public void setSelectedDateTime(int year, int month, int day, int hour, int minute) {
		set(selected, year, month, day);
	}

	/** A day of 0 selects the first day in range. */
	public void setSelectedItems(int year, int month, int day, int hour) {
		set(selected, year, month, day);
	}

	public void setOnColumnSelectListener(OnColumnSelectListener listener) {
		columnListener = listener;
	}

	public void setOnPickListener(OnPickListener listener) {
		pickListener = listener;
	}

	private void set(int[] date, int year, int month, int day) {
		date[0] = year;
		date[1] = month;
		date[2] = day;
		refresh();
	}

	/** Keeps the selection within the range and shows each wheel's rows for it. */
	private void refresh() {
		// Year first, then month, then day: each bound depends on the one before, so this order
		// matters.
		selected[0] = clamp(selected[0], start[0], end[0]);
		// Months are limited only in the first and last year of the range; in the years between,
		// all twelve are allowed.
		int firstMonth = selected[0] == start[0] ? start[1] : 1;
		int lastMonth = selected[0] == end[0] ? end[1] : 12;
		selected[1] = clamp(selected[1], firstMonth, lastMonth);
		Calendar month = Calendar.getInstance();
		// Calendar months count from 0, hence the minus one; day 1 makes set land inside the
		// target month.
		month.set(selected[0], selected[1] - 1, 1);
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay = selected[0] == start[0] && selected[1] == start[1] ? start[2] : 1;
		// Example: with the end in April at day 31 and April selected, April has 30 days, so the
		// last day is 30.
		int lastDay = selected[0] == end[0] && selected[1] == end[1] ? Math.min(end[2], days) : days;
		// Example: with a start at day 15 of March, and March of the start year selected at day
		// 10, the day becomes 15.
		selected[2] = clamp(selected[2], firstDay, lastDay);
		if (wheels[0] != null) {
			wheels[0].setRange(start[0], end[0], selected[0]);
			wheels[1].setRange(firstMonth, lastMonth, selected[1]);
			// Mode 1 has no day wheel, but the day is still clamped and kept.
			if (wheels[2] != null) {
				wheels[2].setRange(firstDay, lastDay, selected[2]);
			}
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected LinearLayout createBody() {
		LinearLayout body = new LinearLayout(activity);
		// Mode 1 builds the year and month wheels only; any other mode builds all three.
		for (int column = 0; column < (dateMode == 1 ? 2 : 3); column++) {
			wheels[column] = new WheelView(column);
			body.addView(wheels[column], new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		refresh();
		return body;
	}

	@Override
	protected void onRightClick() {
		String year = String.valueOf(selected[0]);
		// Month and day are zero-padded and the year is not; hour and minute go as empty strings.
		String month = String.format("%02d", selected[1]);
		String day = String.format("%02d", selected[2]);
		// A listener of none of these types, or no listener at all, gets nothing.
		if (pickListener instanceof OnDateTimePickListener) {
			((OnDateTimePickListener) pickListener).onDateTimePicked(year, month, day, "", "");
		} else if (pickListener instanceof OnTimePickListener) {
			((OnTimePickListener) pickListener).onTimePicked(year, month, day, "");
		} else if (pickListener instanceof OnMultiPickListener) {
			((OnMultiPickListener) pickListener).onMultiPicked(year, month, day, "");
		}
	}

	private void onWheelChanged(int column, int value, String label) {
		// refresh may narrow the month and day after a year change; only the dragged column is
		// reported.
		selected[column] = value;
		refresh();
		if (columnListener == null) {
			return;
		}
		// The index is the value's row in the wheel after refresh; for example, the current year
		// is row 20 of the default year wheel.
		int index = value - wheels[column].min;
		if (column == 0) {
			columnListener.onFirstColumnSelected(index, label);
		} else if (column == 1) {
			columnListener.onSecondColumnSelected(index, label);
		} else {
			columnListener.onThirdColumnSelected(index, label);
		}
	}

	/** One wheel: the selected row between two lines, `offset` rows either side; its value tells the screen reader. */
	private class WheelView extends View {
		private final int column;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int min, max, value, downValue;
		private float downY;

		WheelView(int column) {
			super(activity);
			this.column = column;
			paint.setTextAlign(Paint.Align.CENTER);
		}

		void setRange(int min, int max, int value) {
			this.min = min;
			this.max = max;
			this.value = value;
			setContentDescription(label(value));
			invalidate();
		}

		private String label(int v) {
			return column == 0 ? String.valueOf(v) : String.format("%02d", v);
		}

		private float textPx() {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			// Height is 2*offset+1 rows, each twice the text size: at a scaled density of 2, 16sp
			// is 32px, a row is 64px, and offset 2 gives 320px.
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), (int) (textPx() * 2 * (2 * offset + 1)));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float row = textPx() * 2;
			paint.setTextSize(textPx());
			for (int i = -offset; i <= offset; i++) {
				// Rows past min or max stay blank, so the ends of the range show fewer rows.
				if (value + i >= min && value + i <= max) {
					paint.setColor(i == 0 ? textColor : 0xFF999999);
					canvas.drawText(label(value + i), getWidth() / 2f, row * (offset + i) + row * 0.65f, paint);
				}
			}
			paint.setColor(lineColor);
			canvas.drawLine(0, row * offset, getWidth(), row * offset, paint);
			canvas.drawLine(0, row * (offset + 1), getWidth(), row * (offset + 1), paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downY = event.getY();
				downValue = value;
			} else {
				// Measured from the press, not from the last move, so steps don't add up; dragging
				// up raises the value. For example, 130px up with 64px rows rounds to 2 rows.
				int v = clamp(downValue + Math.round((downY - event.getY()) / (textPx() * 2)), min, max);
				if (v != value) {
					onWheelChanged(column, v, label(v));
				}
			}
			// Returning true keeps the rest of the gesture coming to this wheel.
			return true;
		}
	}

	public interface OnColumnSelectListener {
		void onFirstColumnSelected(int index, String item);

		void onSecondColumnSelected(int index, String item);

		void onThirdColumnSelected(int index, String item);

		void onFourthColumnSelected(int index, String item);

		void onFifthColumnSelected(int index, String item);
	}

	/** Marker type of the pick listeners below. */
	protected interface OnPickListener {
	}

	public interface OnDateTimePickListener extends OnPickListener {
		void onDateTimePicked(String year, String month, String day, String hour, String minute);
	}

	/** Mode 1 gives the year and month first. */
	public interface OnTimePickListener extends OnPickListener {
		void onTimePicked(String year, String month, String day, String time);
	}

	public interface OnMultiPickListener extends OnPickListener {
		void onMultiPicked(String item1, String item2, String item3, String item4);
	}
}
