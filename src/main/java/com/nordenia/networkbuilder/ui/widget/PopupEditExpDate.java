/*
 * Opens a date picker dialog when the field gains focus or is tapped, then writes the chosen date
 * back as text. The soft keyboard is hidden and typed edits are blocked. Three flags, set by the
 * caller, choose the text format and the range of dates that can be picked; they are checked in
 * the order birthday, expiration, GST. If no flag is set, the dialog gets no bounds and a pick
 * writes empty text. An input filter is swapped in and out so that only the dialog's setText call
 * can change the text, and isDialogVisible stops a second dialog from opening.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.DialogDatePicker;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Calendar;
import java.util.Date;

/** Text field whose value is picked from a date picker dialog instead of being typed.
 *
 */
public class PopupEditExpDate extends PopupEditText{
	
	private Context ctx;
	private int mYear;
	private int mMonth;
	private int mDay;
	private Calendar date;
	private boolean isExpirationDate;
	private boolean isGSTExpirationDate;
	private boolean isBirthday;
	private boolean isDialogVisible;
	
	private DialogDatePicker dateDialog;
	
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	// Filters that block typed input, so the text only changes through the dialog
	private InputFilter emptyInputFilter[] = new InputFilter[]{};
	/**
	 * The filter returns the replaced span when source is empty and "" otherwise, so both
	 * deletions and insertions leave the text unchanged. While savedInputFilters is non-null, this
	 * filter is not on the view; once it is null, the view holds it.
	 */
	private InputFilter savedInputFilters[] = new InputFilter[]{new InputFilter() {
		@Override
		public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
			return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
		}
		}};

	/**
	 * Stores the picked date, then removes the blocking filter so that setText is not discarded,
	 * writes the text and puts the filter back. The month, and for GST also the day, gets a
	 * leading zero below 10: year Y, month 5, day 7 gives "Y-05-07" for GST and "05-Y" for
	 * expiration.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);
			setDate(cal);
			enableInput();
			String reportDate = "";
			if(isBirthday){
				if(monthOfYear < 10)
					reportDate = "0" + monthOfYear;
				else
					reportDate = "" + monthOfYear;
                reportDate = year + "-" + reportDate + "-"
                        + dayOfMonth;
			}
			else if(isExpirationDate){
				if(monthOfYear < 10)
					reportDate = "0" + monthOfYear;
				else
					reportDate = "" + monthOfYear;
				
				reportDate = reportDate + "-" + year;
			}
			else if(isGSTExpirationDate){
				if(monthOfYear < 10)
					reportDate = "0" + monthOfYear;
				else
					reportDate = "" + monthOfYear;
                String dateVal = "";
				if(dayOfMonth < 10)
					dateVal = "0" + dayOfMonth;
				else
					dateVal = "" + dayOfMonth;
				
				reportDate = year + "-" + reportDate + "-" + dateVal;
			}
			setText(reportDate);
			disableInput();
			isDialogVisible = false;
		}

	};
	
	/**
	 * Runs when the dialog is cancelled: puts the blocking filter back and clears the flag, so the
	 * next focus or tap can open a dialog again.
	 */
	private DatePickerDialog.OnDateSetListener dateCancelListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			disableInput();
			isDialogVisible = false;
		}

	};

	public PopupEditExpDate(Context context) {
		super(context);
		initView(context);
	}
	
	public PopupEditExpDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PopupEditExpDate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context){
		ctx = context;
		// create a Calendar to get the year, month, and day
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		isBirthday = false;
		isExpirationDate = false;
		isGSTExpirationDate = false;
		
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			disableInput();
			showDialog();
		} else {
			enableInput();
		}
	}

	/**
	 * Consumes every touch, so the base view never places a cursor or raises the keyboard. A
	 * disabled field consumes touches without reacting.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			requestFocus();
			showDialog();
			break;
		}
		return true;
	}

	/**
	 * isDialogVisible is set before the dialog shows and cleared only by the two listeners, so a
	 * focus change and a tap arriving together open just one dialog.
	 */
	private void showDialog() {
		if (!isDialogVisible) {
			// Hide the soft keyboard while the dialog is shown
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			
			isDialogVisible = true;
			dateDialog = new DialogDatePicker();
			dateDialog.setCancelable(false);
			dateDialog.setDateListener(dateSetListener);
			dateDialog.cancelDateListener(dateCancelListener);
			Bundle arg = new Bundle();
			// The latest date that can be picked is today minus the days in the last 18 years
			// minus one more day, which is the day before the 18-year mark. The earliest is 37800
			// days back.
			if(isBirthday){
				Calendar minDate = Calendar.getInstance();
				minDate.add(Calendar.YEAR, -18);
				long diff = Utils.daysBetween(minDate.getTime(), new Date());
				long dayMin = diff * 24 * 60 * 60 * 1000;
				long dayMax = 37800L * 24 * 60 * 60 * 1000;
				arg.putLong("MAX_DATE", (Calendar.getInstance().getTimeInMillis() - (dayMin + 1 * 24 * 60 * 60 * 1000)));
				arg.putLong("MIN_DATE", (Calendar.getInstance().getTimeInMillis() - dayMax));
				arg.putBoolean("HIDE_DAY_FIELD", false);
			}
			else if(isExpirationDate){
				long dayMax = 7200L * 24 * 60 * 60 * 1000;
				long dayMin = 1 * 24 * 60 * 60 * 1000;
				arg.putLong("MAX_DATE", (Calendar.getInstance().getTimeInMillis() + dayMax));
				arg.putLong("MIN_DATE", (Calendar.getInstance().getTimeInMillis() + dayMin));
				arg.putBoolean("HIDE_DAY_FIELD", true);
			}
			else if(isGSTExpirationDate){
				long dayMax = 7200L * 24 * 60 * 60 * 1000;
				arg.putLong("MAX_DATE", (Calendar.getInstance().getTimeInMillis() + dayMax));
				arg.putLong("MIN_DATE", (Calendar.getInstance().getTimeInMillis()));
				arg.putBoolean("HIDE_DAY_FIELD", false);
			}
			if(date != null){
				arg.putInt("DAY", date.get(Calendar.DAY_OF_MONTH));
				arg.putInt("MONTH", date.get(Calendar.MONTH));
				arg.putInt("YEAR", date.get(Calendar.YEAR));
			} else {
				arg.putInt("DAY", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
				arg.putInt("MONTH", Calendar.getInstance().get(Calendar.MONTH)+1);
				arg.putInt("YEAR", Calendar.getInstance().get(Calendar.YEAR));
			}
			dateDialog.setArguments(arg);
			// The cast throws ClassCastException unless the widget was built with an Activity
			// context.
			dateDialog.show(((Activity)ctx).getFragmentManager(), "DateDialog");
		}
	}
	
	/**
	 * Installs the blocking filter and nulls the field. A repeated call finds null and does
	 * nothing.
	 */
	private void disableInput() {
		if (savedInputFilters != null) {
			setFilters(savedInputFilters);
			savedInputFilters = null;
		}
	}

	/**
	 * Moves the view's current filters (the blocking one, after disableInput) back into
	 * savedInputFilters and installs the empty array. The null check makes repeated calls
	 * harmless.
	 */
	private void enableInput() {
		if (savedInputFilters == null) {
			savedInputFilters = getFilters();
			setFilters(emptyInputFilter);
		}
	}
	
	public void setBirthday(boolean isBirthday){
		this.isBirthday = isBirthday;
	}
	
	public void setExpirationDate(boolean isExpirationDate){
		this.isExpirationDate = isExpirationDate;
	}
	
	public void setGSTExpirationDate(boolean isGSTExpirationDate){
		this.isGSTExpirationDate = isGSTExpirationDate;
	}
}
