/*
 * Shows year and month drop-downs for choosing an issue date, and reports each user choice as a
 * (year, month) pair to the listener. The caller sets the section first, then calls reset and
 * updateSpinner: updateSpinner builds the SpinnerData arrays, binds them to the spinners and
 * preselects the current date. After that, onItemSelected turns spinner positions back into year
 * and month values. The "freebies" and "books" sections hide the selectors. Only "daily" shows a
 * month list; in DAILY_START_YEAR that list starts at DAILY_START_MONTH instead of January.
 */
package com.ixbevo.universalreader.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.bean.SpinnerData;

import java.util.List;

import org.json.JSONException;

public class IssueDateSpinner extends FrameLayout implements AdapterView.OnItemSelectedListener {

	private static final int MONTH_LENGTH = 12;
	/**
	 * In DAILY_START_YEAR the daily month list runs from DAILY_START_MONTH (1-based) to 12. In
	 * every other year it runs from 1 to 12.
	 */
	private static final int DAILY_START_YEAR = 2017;
	private static final int DAILY_START_MONTH = 4;

	private Context context;
	private Spinner yearSelector;
	private Spinner monthSelector;
	private ImageView monthArrow;
	private View selectorLayout;
	/**
	 * Each flag left false makes onItemSelected swallow one callback and set the flag to true.
	 * This way the callbacks fired by setting adapters and selections in code are not reported as
	 * user choices.
	 */
	private boolean setYearSelectable;
	private boolean setMonthSelectable;

	/**
	 * Hold the items shown by the two spinners, in adapter order; each item pairs a label with its
	 * numeric year or 1-based month.
	 */
	private SpinnerData<Integer>[] yearArr;
	private SpinnerData<Integer>[] monthArr;

	private int currentYear;
	private int currentMonth;

	/**
	 * Selects the behaviour: "freebies" and "books" hide the selectors, "daily" adds the month
	 * spinner, "monthly" may relabel the first year.
	 */
	private String section;

	public IssueDateSpinner(Context context) {
		super(context);
		this.context = context;
	}

	public IssueDateSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dateSpinner = layoutInflater.inflate(R.layout.date_spinner, this, false);
		addView(dateSpinner);

		selectorLayout = dateSpinner.findViewById(R.id.bookshelf_selector_layout);
		yearSelector = dateSpinner.findViewById(R.id.bookshelf_year_selector);
		monthSelector = dateSpinner.findViewById(R.id.bookshelf_month_selector);
		monthArrow = dateSpinner.findViewById(R.id.bookshelf_month_arrow);
	}


	/**
	 * Rebuilds both spinners from yearList and preselects currentYear and currentMonth. A null or
	 * empty list only hides the selector layout and leaves the arrays and flags untouched.
	 */
	public void updateSpinner(List<Integer> yearList, int currentYear, int currentMonth) {

		if (yearList != null && yearList.size() != 0) {

			initSpinnerData(yearList, currentYear, currentMonth);

			/**
			 * 影完形/百科全書版無需日期選單
			 */
			if(TextUtils.equals(section, "freebies") ||
					TextUtils.equals(section, "books") || yearArr == null) {
				// Setting both flags to true here means no later callback is swallowed, since
				// nothing is bound for these sections.
				setYearSelectable = setMonthSelectable = true;
				selectorLayout.setVisibility(View.INVISIBLE);
				return;
			}

			selectorLayout.setVisibility(View.VISIBLE);

			ArrayAdapter<SpinnerData<Integer>> yearAdapter = new ArrayAdapter<>(context,
					R.layout.spinner_month_item, yearArr);

			yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yearSelector.setAdapter(yearAdapter);
			// getYearIndex falls back to position 0 when currentYear is not in the list.
			yearSelector.setSelection(getYearIndex());
			yearSelector.setOnItemSelectedListener(this);

			// Only daily issues get a month spinner; other sections hide it and its arrow.
			if(TextUtils.equals(section, "daily")) {

				ArrayAdapter<SpinnerData<Integer>> monthAdapter = new ArrayAdapter<>(context,
						R.layout.spinner_month_item, monthArr);

				monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				monthSelector.setAdapter(monthAdapter);
				monthSelector.setSelection(getMonthIndex());
				monthSelector.setOnItemSelectedListener(this);
			} else {
				monthSelector.setVisibility(View.GONE);
				monthArrow.setVisibility(View.GONE);
				// No month callback will arrive, so only the year spinner's first callback is
				// absorbed.
				setMonthSelectable = true;
			}

		} else {

			selectorLayout.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Linear search for the entry whose value equals currentYear. It returns 0 for an empty array
	 * or when there is no match, so the first year is selected.
	 */
	private int getYearIndex() {

		if (yearArr == null || yearArr.length == 0) return 0;

		for (int i = 0; i < yearArr.length; i++) {

			if (yearArr[i].getData() == currentYear) return i;
		}

		return 0;
	}

	/**
	 * Months are stored 1-based, and the list starts at its first month: January, or April in the
	 * start year. For example, currentMonth 5 gives index 4 in a January list.
	 */
	private int getMonthIndex() {

		return currentMonth-monthArr[0].getData();
	}

	private void initSpinnerData(List<Integer> yearList, int currentYear, int currentMonth) {

		/**
		 * 影完形/百科全書版無需初始化日期，直接返回
		 */
		if(TextUtils.equals(section, "freebies") ||
				TextUtils.equals(section, "books")) return;

		initYearData(yearList, currentYear);

		if(TextUtils.equals(section, "daily")) {
			// The start year's list begins at April, as resetMonth builds it.
			initMonthData(currentMonth, currentYear == DAILY_START_YEAR ? DAILY_START_MONTH - 1 : 0, 12);
		}
	}

	/**
	 * Builds one item per year, in list order, and stores currentYear for the later index lookup.
	 * On a JSONException the stack trace is printed and the loop goes on to the next year.
	 */
	private void initYearData(List<Integer> yearList, int currentYear) {

		String yearFormat = context.getString(R.string.year);
		yearArr = new SpinnerData[yearList.size()];

		for (int i = 0; i < yearList.size(); i++) {

			int year = yearList.get(i);

			try {
				// For "monthly" with the monthly option enabled, the first entry shows the
				// option's name as its label but still carries its year value.
				if(section.equals("monthly") &&
						Boolean.valueOf(Config.monthlyOption.getBoolean("enable")) && i == 0) {
					String latestMonthly = Config.monthlyOption.getString("name");
					yearArr[i] = new SpinnerData<>(latestMonthly, year);
				} else {
					yearArr[i] = new SpinnerData<>(String.format(yearFormat, year + ""), year);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		this.currentYear = currentYear;
	}

	/**
	 * Builds end - start items for the months start+1 through end. For example, start 3 and end 12
	 * give 9 items, April through December; start 0 gives all 12.
	 */
	private void initMonthData(int currentMonth, int start, int end) {

		String monthFormat = context.getString(R.string.month);
		monthArr = new SpinnerData[end - start];

		for (int i = start; i < end; i++) {

			int m = i + 1;
			monthArr[i-start] = new SpinnerData<>(String.format(monthFormat, m + ""), m);
		}

		this.currentMonth = currentMonth;
	}

	private int getYear(int position) {

		if (yearArr == null || yearArr.length == 0) return 0;

		if (position < 0 || position > yearArr.length) return 0;

		return yearArr[position].getData();
	}

	/**
	 * Maps a user pick back to a date and reports it. A year pick rebuilds the daily month list
	 * before the listener is called, so the reported month is already clamped to the new year.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The year flag is checked first, so after reset the first callback clears it. The next
		// callback then clears the month flag, whichever spinner it comes from.
		if(!setYearSelectable) {
			setYearSelectable = true;
			return;
		}

		if(!setMonthSelectable) {
			setMonthSelectable = true;
			return;
		}

		if(parent == yearSelector) {
			currentYear = getYear(position);
			resetMonth();
		} else if(parent == monthSelector) {
			// Position 0 is April in the start year's list, so 4 is added. For example, position 2
			// gives month 6; in other years, position 2 gives month 3.
			if(currentYear == DAILY_START_YEAR) {
				currentMonth = position + 4;
			} else {
				currentMonth = position + 1;
			}
		}

		if (onDateSelectedListener != null) {
			onDateSelectedListener.onDateSelected(currentYear, currentMonth);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Rebuilds the daily month list for a newly picked year; other sections return at once. It
	 * keeps currentMonth when it is valid and raises it to DAILY_START_MONTH when it falls before
	 * the start year's first month.
	 */
	private void resetMonth() {

		if(!TextUtils.equals(section, "daily")) return;

		// The month adapter and selection set below fire a callback of their own; clearing the
		// flag makes onItemSelected swallow it.
		setMonthSelectable = false;

		int start = 0;
		if(currentYear == DAILY_START_YEAR) {
			start = DAILY_START_MONTH - 1;
			if(currentMonth < DAILY_START_MONTH) {
				currentMonth = DAILY_START_MONTH;
			}
		}

		initMonthData(currentMonth, start, 12);

		ArrayAdapter<SpinnerData<Integer>> monthAdapter = new ArrayAdapter<>(context,
				R.layout.spinner_month_item, monthArr);

		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSelector.setAdapter(monthAdapter);
		// Converts the 1-based month into a list position. For example, in the start year
		// currentMonth 2 is raised to 4, and with start 3 the position is 4 - 3 - 1 = 0. In
		// another year, month 7 gives 7 - 0 - 1 = 6.
		monthSelector.setSelection(currentMonth - start - 1);
	}

	public void setSection(String section) {
		this.section = section;
	}

	private OnDateSelectedListener onDateSelectedListener;

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int month);
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		this.onDateSelectedListener = listener;
	}

	/**
	 * Call this before updateSpinner so that the callbacks fired by binding the adapters are
	 * swallowed rather than reported.
	 */
	public void reset() {
		setYearSelectable = false;
		setMonthSelectable = false;
	}
}
