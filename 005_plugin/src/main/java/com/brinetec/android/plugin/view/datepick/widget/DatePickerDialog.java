/*
 * A two-wheel year and month picker inside TitleBarDialog. The setters only store values, and
 * createBody reads them to set each wheel's range and starting value, so the range, selection and
 * text style must be set before the body is created. Moving the year wheel calls limitMonths,
 * which narrows the month wheel to the months allowed in that year. onRightClick reads both wheels
 * and hands them on as strings.
 */
package com.brinetec.android.plugin.view.datepick.widget;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.brinetec.android.plugin.view.datepick.dialog.TitleBarDialog;

/**
 * A year and month picker on two wheels (mode 1: year and month), between a start and an end date. The right
 * button hands the chosen year (4 digits) and month (1-12) to the listener.
 */
public class DatePickerDialog extends TitleBarDialog<LinearLayout> {
    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private int startYear, startMonth, endYear, endMonth;
    private int selectedYear, selectedMonth;
    private int textSize;
    /**
     * An Integer so that null means no colour was set, since 0 is a valid transparent colour.
     */
    private Integer textColor;
    private DateSelectListener listener;

    public interface DateSelectListener {
        void onDateSelected(String year, String month);
    }

    public DatePickerDialog(Activity activity, int mode) {
        super(activity);
        yearWheel = new NumberPicker(activity);
        monthWheel = new NumberPicker(activity);
        yearWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Recomputes the month range each time the year wheel moves, using the start and
                // end values stored at that moment.
                limitMonths(newVal);
            }
        });
    }

    public void setTitle(String title) {
        setTitleText(title);
    }

    public void setTextSize(int sp) {
        textSize = sp;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** The platform wheel draws its own lines. */
    public void setLineColor(int color) {
    }

    /** The platform wheel draws its own selection. */
    public void setHighlightColor(int color) {
    }

    /** The platform wheel always shows one value on each side of the selection. */
    public void setOffset(int offset) {
    }

    public void setOnDateSelectListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
    }

    public void setSelectedDate(int year, int month) {
        selectedYear = year;
        selectedMonth = month;
    }

    @Override
    protected LinearLayout createBody() {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER);
        yearWheel.setMinValue(startYear);
        yearWheel.setMaxValue(endYear);
        yearWheel.setValue(selectedYear);
        // The month range is set from the selected year before the month value, so the value lands
        // within that year's limits.
        limitMonths(selectedYear);
        monthWheel.setValue(selectedMonth);
        for (NumberPicker wheel : new NumberPicker[]{yearWheel, monthWheel}) {
            wheel.setWrapSelectorWheel(false);
            // NumberPicker's setTextSize and setTextColor exist from API 29, so older devices keep
            // the platform style. The size is converted from sp to pixels first.
            if (Build.VERSION.SDK_INT >= 29 && textSize > 0) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, activity.getResources().getDisplayMetrics()));
            }
            if (Build.VERSION.SDK_INT >= 29 && textColor != null) {
                wheel.setTextColor(textColor);
            }
            // Width 0 with weight 1 gives the two wheels equal halves of the row.
            body.addView(wheel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        return body;
    }

    /** Only the months of the range in the start and end years. */
    private void limitMonths(int year) {
        // With startYear 2020, startMonth 3, endYear 2025 and endMonth 6, year 2020 allows months
        // 3 to 12, 2025 allows 1 to 6, and 2022 allows 1 to 12.
        monthWheel.setMinValue(year == startYear ? startMonth : 1);
        monthWheel.setMaxValue(year == endYear ? endMonth : 12);
    }

    @Override
    protected void onRightClick() {
        if (listener != null) {
            // Values go out without padding, so year 2030 and month 3 arrive as "2030" and "3".
            listener.onDateSelected(String.valueOf(yearWheel.getValue()), String.valueOf(monthWheel.getValue()));
        }
    }
}
