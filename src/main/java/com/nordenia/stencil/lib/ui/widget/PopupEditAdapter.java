package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.stencil.lib.R;

/**
 * Component to show a familiar EditText, when touched shows a dialog,
 * the user selects an item and that value is assigned
 * in EditText, prevents the user to enter the value manually.
 * 
 * @category UI
 *
 */
public class PopupEditAdapter extends PopupEditText {

	/**
	 * Read-only field. Focus or a tap opens a selection dialog over the adapter's items, and the
	 * chosen item's text becomes the value.
	 */
	private ListAdapter adapter;

	private StateSelectionDialogFragment dialog;
	private boolean isDialogVisible;
	private boolean adapterHasChanged;
	private InternalListener internalListener;
	private OnItemSelectedListener onItemSelectedListener;
	
	/**
	 * Exactly one of the view and savedInputFilters holds the lock filter. A non-null
	 * savedInputFilters means the field is currently unlocked.
	 */
	private InputFilter[] emptyInputFilter = new InputFilter[0];
	private InputFilter[] savedInputFilters = new InputFilter[] {
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					// Locks the text. Inserted text is replaced by "", and a deletion (empty
					// source) returns the removed span, so typing "a" adds nothing and a backspace
					// over "x" keeps "x".
					return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
				}
			}
	};

	private int optionSelected = -1;

	private StateSelectionDialogFragment.OnStateSelectedListener stateSelectedListener = new StateSelectionDialogFragment.OnStateSelectedListener() {
		@Override
		public void notifyStateSelection(int position) {
			// Re-picking the current position changes nothing and sends no notification.
			if (optionSelected != position) {
				enableInput();
				// setText passes through the input filters, so the lock is lifted around it.
				setText( adapter.getItem(position).toString());
				disableInput();
				
				optionSelected = position;
				
				if (onItemSelectedListener != null) {
					onItemSelectedListener.notifySelection(position);
				}
			}
			isDialogVisible = false;
			// After a choice, focus moves to the next view below.
			View nextView = focusSearch(View.FOCUS_DOWN);
			if (nextView != null)
				nextView.requestFocus();
		}

		@Override
		public void notifyDismiss() {
			isDialogVisible = false;
		}
	};

	public PopupEditAdapter(Context context) {
		super(context);
		internalListener = new InternalListener();
	}
	
	public PopupEditAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalListener = new InternalListener();
	}

	public PopupEditAdapter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		internalListener = new InternalListener();
	}


	/**
	 * Set the listener that will be notified when an option
	 * in the dialog is selected
	 * @see OnItemSelectedListener
	 * @param onItemSelectedListener
	 */
	public void setOnItemSelectedListener(
			OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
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
	public boolean performClick() {
		// The click is always reported as handled.
		super.performClick();
		return true;
	}

	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		// The event is always consumed without calling super, so no cursor or keyboard appears.
		// Only a release while enabled opens the dialog.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP){
			showDialog();
		}
		return true;
	}
	
	/**
	 * Get the selected option.
	 * @return It returns a value of zero or greater if an option is selected. 
	 * If not, returns -1;
	 */
	public int getOption() {
		return this.optionSelected;
	}
	
	
	/**
	 * Set the selected option here, if nothing is set, the values from the last
	 * selection and / or the initial value assigned will be kept;
	 * @param which Position of the option to be displayed, or -1 to clear it
	 */
	public void setOption(int which) {
		// which must be -1 or a valid adapter position. The selection listener is not notified
		// here.
		if (adapter == null) {
			throw new IllegalStateException("Don't call setOption without an adapter");
		} else {	
			enableInput();
			if (which == -1) {
				setText("");
			}else{
				setText( adapter.getItem(which).toString());
			}
			disableInput();
			optionSelected = which;
		}
	}

	/**
	 * Set the ListAdapter for the dialogFragment that displays when the user interacts with the component.
	 * @param adapter CursorAdapter a ListAdapter object
	 */
	public void setAdapter(ListAdapter adapter) {
		// Marks the adapter as changed so the next showDialog builds a new fragment from it.
		if( isDialogVisible )
			throw new IllegalStateException("Don't call setAdapter when the dialog is show");
		adapterHasChanged = true;
		this.adapter = adapter;
	}
	
	private void showDialog() {
		// Guards against double opening, since gaining focus and touching can both call this.
		if (!isDialogVisible) {
			try{
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				isDialogVisible = true;
				if (adapterHasChanged || dialog == null) {
					String father = (String) getTag();
					// This branch requires the context to be a FragmentActivity.
					if(adapter != null && adapter.getCount() > 0) {
						FragmentActivity activity = (FragmentActivity) getContext();
						dialog = StateSelectionDialogFragment.newInstance(adapter, stateSelectedListener);
						FragmentManager fm = activity.getSupportFragmentManager();
						dialog.show(fm, "states");
					} else {
						String message = null;
						// With no items, the message is the download text when there is neither
						// adapter nor tag. Otherwise it is the view's tag, which must be a String.
						if(adapter==null && father==null){
							message = getContext().getString(R.string.stencil__data_download);
						}else{
							message = father;
						}
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),R.style.AlertDialogCustom );

						// set dialog message
						alertDialogBuilder
								.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(getContext().getString(R.string.stencil__ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										isDialogVisible = false;
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();

						int blue = getContext().getResources().getColor(R.color.stencil__blue);
						//Change the divider colors
						int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
						View divider = alertDialog.findViewById(dividerId);
						// Themes whose alert has no title divider skip it.
						if (divider != null)
							divider.setBackgroundColor(blue);

						//Change the title text color
						int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
						TextView tv = (TextView) alertDialog.findViewById(textViewId);
						tv.setTextColor(blue);

					}
				}
			}catch(Exception e){
				// The picker may not have opened, so the next tap or focus tries again.
				isDialogVisible = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both helpers are idempotent. Repeated calls in the same state do nothing.
	 */
	private void disableInput() {
		if (savedInputFilters != null) {
			setFilters(savedInputFilters);
			savedInputFilters = null;
		}
	}
	
	private void enableInput() {
		if (savedInputFilters == null) {
			savedInputFilters = getFilters();
			setFilters(emptyInputFilter);
		}
	}

	private class InternalListener implements 
	DialogInterface.OnClickListener, 
	DialogInterface.OnCancelListener 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Same selection handling as stateSelectedListener, for DialogInterface callbacks.
			// which is the adapter position.
			if (optionSelected != which) {
				enableInput();
				setText( adapter.getItem(which).toString());
				disableInput();
				optionSelected = which;
				if (onItemSelectedListener != null) {
					onItemSelectedListener.notifySelection(which);
				}
			} 
			isDialogVisible = false;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			isDialogVisible = false;
		}
	}
	
	
	/**
	 * Interface that must implement the listener that will be notified when
	 * an option in the dialog is selected
	 */
	public static interface OnItemSelectedListener {
		/**
		 * The method that someone will be notified when an option is selected.
		 * @param pos Position selected item in the adapter
		 */
		public abstract void notifySelection(int pos);
	}

}
