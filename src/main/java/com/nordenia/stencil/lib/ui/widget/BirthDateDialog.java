package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * Date picker dialog for a birth date, limited to a range of dates.
 */
public class BirthDateDialog extends DatePickerDialog {

	/**
	 * @param month 0-based, as in Calendar
	 */
	public BirthDateDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}

	public void setMinDate(Calendar date) {
		getDatePicker().setMinDate(date.getTimeInMillis());
	}

	public void setMaxDate(Calendar date) {
		getDatePicker().setMaxDate(date.getTimeInMillis());
	}
}
