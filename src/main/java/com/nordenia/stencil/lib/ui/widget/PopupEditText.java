package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * An edit text with a validator, whose error shows on the field, and a clear icon at its right
 * edge unless a subclass has none.
 */
public class PopupEditText extends EditText {

	public interface PopupEditValidator {

		/**
		 * @return true when the value is valid; otherwise sets the field's error.
		 */
		boolean validate(PopupEditText popupEditText, String value);
	}

	private PopupEditValidator validator;
	private Drawable clearDrawable;
	private String dependencies;

	public PopupEditText(Context context) {
		super(context);
		init();
	}

	public PopupEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PopupEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (hasClearButton()) {
			clearDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
			setCompoundDrawables(null, null, clearDrawable, null);
		}
	}

	protected boolean hasClearButton() {
		return true;
	}

	public void setValidator(PopupEditValidator validator) {
		this.validator = validator;
	}

	/**
	 * The keyboard's next action moves the focus to the given field.
	 */
	public void setNextFocus(final PopupEditText next) {
		setImeOptions(EditorInfo.IME_ACTION_NEXT);
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				return actionId == EditorInfo.IME_ACTION_NEXT && next.requestFocus();
			}
		});
	}

	/**
	 * The value of another field that this one depends on.
	 */
	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}

	/**
	 * @return true when there is no validator or the text passes it.
	 */
	public boolean validate() {
		return validator == null || validator.validate(this, getText().toString());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clearDrawable != null && isEnabled() && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
