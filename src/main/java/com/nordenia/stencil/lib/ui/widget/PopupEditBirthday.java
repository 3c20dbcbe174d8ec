/*
 * Read-only text field that opens a birth date picker on focus or tap and writes the chosen date
 * back as text. Typing is blocked by swapping filter arrays. disableInput installs a filter that
 * blocks typing and deleting, and enableInput lifts it. The field holds whichever set is not
 * applied, so it is null exactly while input is blocked. The picker allows dates from 110 to 18
 * years before today, and isDialogVisible stops a second picker from opening until a date is set
 * or the picker is dismissed.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

public class PopupEditBirthday extends PopupEditText {
	private InternalListener internalListener;
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Installed by enableInput so that setText passes unfiltered.
	 */
	private InputFilter[] emptyInputFilter = new InputFilter[0];
	private InputFilter[] savedInputFilters = new InputFilter[] {
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					// An insertion is replaced by nothing, and a deletion (empty source) by the
					// removed span itself, so keys and backspace leave the text unchanged.
					return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
				}
			}
	};
	
	private boolean isDialogVisible;
	private BirthDateDialog dialog;
	
	public PopupEditBirthday(Context context) {
		super(context);
		internalListener = new InternalListener();
		initView();
	}
	
	public PopupEditBirthday(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalListener = new InternalListener();
		initView();
	}
	
	public PopupEditBirthday(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		internalListener = new InternalListener();
		initView();
	}
	
	private void initView(){
		final Calendar c = Calendar.getInstance();
		// The current year minus 18, with today's month (0-based) and day.
		mYear = c.get(Calendar.YEAR)-18;
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}
	
	@Override
	protected boolean hasClearButton() {
		return false;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused){
			disableInput();
			showDialog();
		}else{
			enableInput();
		}
	}
	
	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch acts, and returning true for every event keeps the base
		// class from handling touches.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP){
			requestFocus();
			showDialog();
		}
		return true;
	}
	
	private void showDialog() {
		if (!isDialogVisible) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			isDialogVisible = true;
			
			final Calendar c = Calendar.getInstance();
			// The picker starts on the date 18 years before today each time it opens.
			int year = c.get(Calendar.YEAR)-18;
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			dialog = new BirthDateDialog(getContext(), internalListener, year, month, day);
			Calendar minDate = Calendar.getInstance();
			// The allowed range runs from 110 to 18 years before the current moment.
			minDate.add(Calendar.YEAR, -110);
			Calendar maxDate = Calendar.getInstance();
			maxDate.add(Calendar.YEAR, -18);
			
			dialog.setMinDate(minDate);
			dialog.setMaxDate(maxDate);
			
			dialog.setOnDismissListener(internalListener);
			dialog.show();
			
			
		}
	}

	private class InternalListener implements DatePickerDialog.OnDateSetListener,
			DialogInterface.OnDismissListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			// The 0-based picker month becomes 1..12 for display.
			mMonth = monthOfYear+1;
			mDay = dayOfMonth;
			// Input is lifted around setText so the blocking filter does not discard the new text.
			enableInput();
			String mDayT;
			String mMonthT;
			String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH); 
			// Day and month are padded to two digits, so day 7 becomes 07.
			if(mDay<10){
				mDayT = "0"+mDay;
			}else{
				mDayT = mDay+"";
			}
			if(mMonth<10){
				mMonthT = "0"+mMonth;
			}else{
				mMonthT = mMonth+"";
			}
			
			String text = "";
			// Spanish-language locales get day-month-year and all others year-month-day; for
			// example, day 7 and month 3 give 07-03-YYYY or YYYY-03-07.
			if(language.equals("ES")){
				text = mDayT+"-"+mMonthT+"-"+mYear;
			}else{
				text = mYear+"-"+mMonthT+"-"+mDayT;
			}
			
			setText(text);
			disableInput();
			isDialogVisible = false;
			
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Any dismissal, with or without a chosen date, lets showDialog open the picker again.
			isDialogVisible = false;
		}
	}
	
	private void disableInput() {
		// Null saved filters mean the block is already in place, so repeated calls do nothing.
		if (savedInputFilters != null) {
			setFilters(savedInputFilters);
			savedInputFilters = null;
		}
	}
	
	private void enableInput() {
		if (savedInputFilters == null) {
			// The blocking filters are kept here so that disableInput can reinstall them.
			savedInputFilters = getFilters();
			setFilters(emptyInputFilter);
		}
	}
}
