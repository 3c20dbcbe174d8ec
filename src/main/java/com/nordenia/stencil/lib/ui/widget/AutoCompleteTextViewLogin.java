/*
 * Login user-name field that fills its suggestion list from the authenticator's local users, shows
 * a clear icon at its right edge while enabled, and hands focus on to a paired PinView. A first
 * touch, with suggestions present and the field focused, opens the dropdown and hides the soft
 * keyboard by setting the input type to 0. The next touch restores the saved input type and shows
 * the keyboard, and showKeyboard records which of the two states is active. Focus changes and item
 * picks act on the PinView only after setPinView has been called.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class AutoCompleteTextViewLogin extends AutoCompleteTextView implements
		AdapterView.OnItemClickListener {
	private ArrayAdapter<String> adapterUserName;
	/**
	 * Intrinsic width of the clear icon, used as the width of the touch zone; it stays 0 if the
	 * drawable could not be loaded.
	 */
	private int width = 0;
	private PinView pinView;
	private final Drawable xDrawable;
	/**
	 * True after a touch opened the dropdown with the keyboard hidden; the next touch or a loss of
	 * focus resets it.
	 */
	private boolean showKeyboard = false;
	/**
	 * Last non-zero input type, saved before the type is set to 0 so that a later touch can
	 * restore it; 0 means nothing is saved yet.
	 */
	private int originalInputType;

	public AutoCompleteTextViewLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		requestFocus();
		this.setOnItemClickListener(this);
		setDropDownVerticalOffset(1);
		this.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
		xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
		if (xDrawable != null) {
			width = xDrawable.getIntrinsicWidth();
			// setCompoundDrawables draws with bounds that are already set, so they are fixed here
			// from the intrinsic size.
			xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
			setCompoundDrawables(null, null, isEnabled() ? xDrawable : null,
					null);
		}
	}

	public void setPinView(PinView pin) {
		this.pinView = pin;
	}

	public void setAuthModule(AuthenticatorService authModule) {
		try {
			List<String> list = authModule.localUsers();
			adapterUserName = new ArrayAdapter<String>(getContext(), R.layout.stencil_simple_dropdown_item, list);
			// With exactly one user, the dropdown height is capped at a multiple of one dimension:
			// three times on large screens and twice otherwise.
			if (list.size() == 1) {
				if (isTablet()) {
					this.setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button)*3);
				} else {
					this.setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button)*2);
				}
				
			}
			
			this.setAdapter(adapterUserName);
			
		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setCompoundDrawables(null, null, enabled ? xDrawable : null, null);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Touches right of this line count as the clear icon. For example, width 300, icon 48
			// and right padding 12 give rightX 240. The event is consumed before super sees it. A
			// disabled field shows no clear icon, so there is none to touch.
			int rightX = (this.getWidth() - (width + this.getPaddingRight()));
			if (isEnabled() && event.getX() > rightX) {
				// Touch on the clear icon at the right edge
				this.setText("");
				return true;
			} else {
				if (hasItems() && hasFocus() && !showKeyboard) {
					showKeyboard = true;
					showDropDown();
					int inputType = getInputType();
					// An input type of 0 means this path already cleared it, so it must not
					// overwrite the saved type.
					if (inputType != 0) {
						originalInputType = inputType;
					}
					setInputType(0);
					Utils.hideKeyboard(this);
					((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				} else {
					// Reached on a second touch, when the list is empty, or when the field has no
					// focus; the keyboard and typing come back.
					showKeyboard = false;
					requestFocus();
					Utils.showKeyboard(this);
					if (originalInputType != 0)
						setInputType(originalInputType);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Picking a user clears the PIN and moves focus to it.
		if (pinView != null) {
			pinView.clearPin();
			pinView.requestFocus();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (pinView != null) {
			// Leaving this field shows the keyboard and sends focus to the PIN view, while gaining
			// focus clears any PIN already typed.
			if (!focused) {
				Utils.showKeyboard(this);
				pinView.requestFocus();
				showKeyboard = false;
			} else {
				pinView.clearPin();
			}
		}
	}

	public boolean isTablet() {
		// The masked size class counts as a tablet at LARGE or above, so both LARGE and XLARGE
		// qualify.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;		
	}

	private boolean hasItems() {
		// False before setAuthModule succeeds, or when the user list is empty.
		return adapterUserName != null && adapterUserName.getCount() > 0;
	}

}
