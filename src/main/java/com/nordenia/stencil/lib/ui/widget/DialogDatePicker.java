package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;

/**
 * Component for showing a DatePicker dialog. To manage 
 * its behavior you can configure the listeners for 
 * the two buttons (Cancel and Accept).
 * It can also be configured with an initial Date, month, year 
 * and minimum date and maximum date allowed for dates.
 * 
 * @category UI
 *
 */
public class DialogDatePicker extends DialogFragment{
	private static final String TAG = DialogDatePicker.class.getName();
	private DatePicker mDatePicker;
	private OnDateSetListener setDateListener, cancelDateListener;
	private int day, month, year;
	private long maxDate,minDate;
	private OnClickListener setDate = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			//Set day, month and year selected
			int day = mDatePicker.getDayOfMonth();
			int month = mDatePicker.getMonth() + 1;
			int year = mDatePicker.getYear();
			
			// The month is converted back to 1..12. A picker recreated by a rotation has lost its
			// listener and only closes.
			if (setDateListener != null) {
				setDateListener.onDateSet(mDatePicker, year, month, day);
			}
			dismiss();
		}
	};
	private OnClickListener cancelDate = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// -1 for year, month and day marks a cancel. A picker recreated by a rotation has lost
			// its listener and only closes.
			if (cancelDateListener != null) {
				cancelDateListener.onDateSet(mDatePicker, -1, -1, -1);
			}
			dismiss();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    // Outside taps do not close the dialog, so the buttons, each of which calls its listener
	    // before dismissing, are the way out.
	    getDialog().setCanceledOnTouchOutside(false);
	    mDatePicker = (DatePicker)view.findViewById(R.id.dlgDatePicker);
	    if(getArguments() != null){
	    	
	    	boolean hideDay = getArguments().getBoolean("HIDE_DAY_FIELD");
	    	
	    	if(hideDay){
	    		try{
	    			// The day field is found by its platform id name. Any failure is logged and
	    			// the day stays visible.
	    			mDatePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
	    		}catch(Exception e){
	    			Log.e(TAG, "onViewCreated()", e);
	    		}
	    	}
	    	
	    	// Keys absent from the arguments read as 0. MONTH is expected to be 1..12.
	    	day = getArguments().getInt("DAY");
	    	month = getArguments().getInt("MONTH") - 1;//in the picker, the months are 0 index-based
	    	year = getArguments().getInt("YEAR");        	
	    	minDate = getArguments().getLong("MIN_DATE");
	    	// This adds one day (86,400,000 ms, which fits in an int) to the upper limit.
	    	maxDate = getArguments().getLong("MAX_DATE") + (1000 * 60 * 60 * 24);
	    	
	    	mDatePicker.setMaxDate(maxDate);
	    	mDatePicker.setMinDate(minDate);
	    	// The date is applied after both limits are set.
	    	mDatePicker.updateDate(year,month,day);
	    }
	    
	    view.findViewById(R.id.dlgDatePickerBtnDone).setOnClickListener(setDate);
	    view.findViewById(R.id.dlgDatePickerBtnClose).setOnClickListener(cancelDate);
	    
	    
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View v = inflater.inflate(R.layout.date_dialog, container, false);  
	  // requestFeature only takes effect before the window's content is set, so it is called while
	  // the view is still being inflated.
	  getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);	  
	  return v;
	}
	/**
	 * Sets the listener asociated with the accept button
	 * @param dateListener The dateListener
	 */
	public void setDateListener(DatePickerDialog.OnDateSetListener dateListener) {
		setDateListener = dateListener;
	}
	/**
	 * Sets the listener asociated with the cancel button
	 * @param dateListener The dateListener
	 */
	public void cancelDateListener(OnDateSetListener dateListener) {
		this.cancelDateListener = dateListener;
	}
}
