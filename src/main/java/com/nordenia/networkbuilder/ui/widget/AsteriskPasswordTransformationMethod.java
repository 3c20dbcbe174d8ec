package com.nordenia.networkbuilder.ui.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows each character of a secret field as an asterisk.
 */
public class AsteriskPasswordTransformationMethod implements TransformationMethod {

	private final boolean masked;
	private final int shownAtEnd;

	/**
	 * @param masked false shows the text as it is
	 */
	public AsteriskPasswordTransformationMethod(boolean masked) {
		this(masked, 0);
	}

	/**
	 * @param shownAtEnd how many of the last characters stay readable
	 */
	protected AsteriskPasswordTransformationMethod(boolean masked, int shownAtEnd) {
		this.masked = masked;
		this.shownAtEnd = shownAtEnd;
	}

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return masked ? new MaskedText(source) : source;
	}

	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
	}

	/** A live view of the text: it follows the field's changes. */
	private class MaskedText implements CharSequence {
		private final CharSequence source;

		MaskedText(CharSequence source) {
			this.source = source;
		}

		@Override
		public int length() {
			return source.length();
		}

		@Override
		public char charAt(int index) {
			return index < source.length() - shownAtEnd ? '*' : source.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			StringBuilder text = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				text.append(charAt(i));
			}
			return text.toString();
		}

		@Override
		public String toString() {
			return subSequence(0, length()).toString();
		}
	}
}
