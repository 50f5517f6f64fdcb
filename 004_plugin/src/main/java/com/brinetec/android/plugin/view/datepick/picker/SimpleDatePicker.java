/*
 * Exposes BaseDatePicker through date-only method names. The base setters are overridden as
 * deprecated and mostly final, and they pass straight to super; the new names call the same super
 * methods, filling fixed values such as empty type strings or zero hour and minute. The two
 * time-range setters always throw. setPickListener wraps the caller's listener in one of three
 * base listener types, chosen by which marker sub-interface it implements, and forwards only the
 * values that interface takes. setColumnListener forwards the first three column callbacks and
 * ignores the fourth and fifth.
 */
package com.brinetec.android.plugin.view.datepick.picker;

import android.app.Activity;

public class SimpleDatePicker extends BaseDatePicker {

	public SimpleDatePicker(Activity activity) {
		// Uses mode 0 when none is given.
		this(activity, 0);
	}

	public SimpleDatePicker(Activity activity, int mode) {
		super(activity, mode, -1);
	}
	
	/**
	 * Final, so subclasses cannot change it; setDate gives the same call with empty strings for
	 * both date types.
	 */
	@Override
	@Deprecated
	public final void setDateRange(String startDate, String endDate,
			String selectedDate, String startDateType, String endDateType) {
		super.setDateRange(startDate, endDate, selectedDate, startDateType, endDateType);
	}
	
	public void setDate(String startDate, String endDate, String selectedDate) {
		// Both type arguments are fixed to empty strings.
		super.setDateRange(startDate, endDate, selectedDate, "", "");
	}

	@Override
	@Deprecated
	public final void setDateRangeStart(int startYear, int startMonth, int startDay) {
		super.setDateRangeStart(startYear, startMonth, startDay);
	}
	@Override
	@Deprecated
	public final void setDateRangeEnd(int endYear, int endMonth, int endDay) {
		super.setDateRangeEnd(endYear, endMonth, endDay);
	}
	@Override
	@Deprecated
	public final void setMonthRangeStart(int startYear, int startMonth) {
		super.setMonthRangeStart(startYear, startMonth);
	}
	@Override
	@Deprecated
	public final void setMonthRangeEnd(int endYear, int endMonth) {
		super.setMonthRangeEnd(endYear, endMonth);
	}
	@Override
	@Deprecated
	public void setTimeRangeStart(int startHour, int startMinute){
		// Always throws, so this picker takes no time range.
		throw new UnsupportedOperationException("Time range nonsupport");
	}
	@Override
	@Deprecated
	public void setTimeRangeEnd(int endHour, int endMinute){
		throw new UnsupportedOperationException("Time range nonsupport");
	}
	@Override
	@Deprecated
	public void setYearMonthRange(int startYear, int startMonth){
		super.setYearMonthRange(startYear, startMonth);
	}

	public void setStartDate(int startYear, int startMonth, int startDay) {
		super.setDateRangeStart(startYear, startMonth, startDay);
	}

	public void setEndDate(int endYear, int endMonth, int endDay) {
		super.setDateRangeEnd(endYear, endMonth, endDay);
	}

	public void setStartYearMonth(int startYear, int startMonth) {
		super.setMonthRangeStart(startYear, startMonth);
	}

	public void setEndYearMonth(int endYear, int endMonth) {
		super.setMonthRangeEnd(endYear, endMonth);
	}

	@Override
	@Deprecated
	public final void setSelectedDateTime(int year, int month, int day, int hour,
			int minute) {
		super.setSelectedDateTime(year, month, day, hour, minute);
	}
	
	@Override
	@Deprecated
	public final void setSelectedItems(int year, int month, int day, int hour) {
		super.setSelectedItems(year, month, day, hour);
	}
	
	public void setStartDateDefaultTime(int year, int month, int day) {
		// Hour and minute are fixed at 0.
		super.setSelectedDateTime(year, month, day, 0, 0);
	}

	public void setStartYearMonthDefaultDay(int year, int month) {
		// Day, hour and minute are passed as 0.
		super.setSelectedItems(year, month, 0, 0);
	}

	@Override
	@Deprecated
	public final void setOnColumnSelectListener(OnColumnSelectListener listener) {
		super.setOnColumnSelectListener(listener);
	}
	
	public void setColumnListener(final ColumnListener listener) {
		// A null listener returns early and leaves any earlier column listener in place.
		if (null == listener) {
			return;
		}
		// Each base column callback passes its index and string straight through, even though the
		// base names them month.
		super.setOnColumnSelectListener(new OnColumnSelectListener() {
			@Override
			public void onFirstColumnSelected(int month, String monthStr) {
				listener.onFirstColumn(month, monthStr);
			}

			@Override
			public void onSecondColumnSelected(int month, String monthStr) {
				listener.onSecondColumn(month, monthStr);
			}

			@Override
			public void onThirdColumnSelected(int month, String monthStr) {
				listener.onThirdColumn(month, monthStr);
			}

			// The fourth and fifth column events are dropped.
			@Override
			public void onFourthColumnSelected(int item1, String item1Str) {
			}

			@Override
			public void onFifthColumnSelected(int item2, String item2Str) {
			}
		});
	}
	
	@Override
	@Deprecated
	public final void setOnPickListener(final OnPickListener listener) {
		super.setOnPickListener(listener);
	}

	public void setPickListener(final PickListener listener) {
		// A null listener, or a PickListener implementing none of the three sub-interfaces, leaves
		// the base listener unchanged. ThreePartListener is checked first, so an object
		// implementing several gets that wrapper.
		if (null == listener) {
			return;
		}

		if (listener instanceof ThreePartListener) {
			// Hour and minute from the base callback are dropped.
			super.setOnPickListener(new OnDateTimePickListener() {
				@Override
				public void onDateTimePicked(String year, String month, String day,
						String hour, String minute) {
					((ThreePartListener) listener).onThreePicked(year, month,
							day);
				}
			});
		} else if (listener instanceof PairTimeListener) {
			super.setOnPickListener(new OnTimePickListener() {
				// Only year and month are forwarded.
				@Override
				public void onTimePicked(String year, String month,
						String day, String time) {
					((PairTimeListener) listener).onPairTimePicked(year,
							month);
				}
			});
		} else if (listener instanceof PairPickListener) {
			// Only the first two picked items are forwarded.
			super.setOnPickListener(new OnMultiPickListener() {
				@Override
				public void onMultiPicked(String pickedItem1, String pickedItem2, String pickedItem3, String pickedItem4){
					((PairPickListener) listener).onPairPicked(pickedItem1,
							pickedItem2);
				}
			});
		}
	}

	/**
	 * An empty marker type; setPickListener switches on which of its public sub-interfaces the
	 * listener implements.
	 */
	protected static interface PickListener {
	}
	
	public static interface ThreePartListener extends PickListener {
		public void onThreePicked(String year, String month, String day);
	}
	
	public static interface PairTimeListener extends PickListener {
		public void onPairTimePicked(String year, String month);
	}

	public static interface PairPickListener extends PickListener {
		public void onPairPicked(String item1, String item2);
	}

	/**
	 * Not a PickListener, so it is registered only through setColumnListener.
	 */
	public static interface ColumnListener {
		public void onFirstColumn(int index, String time);

		public void onSecondColumn(int index, String time);

		public void onThirdColumn(int index, String time);
	}
}
