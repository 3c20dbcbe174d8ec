package com.nordenia.stencil.lib.ui.util;

import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidatorUtils {

	/**
	 * @return every PopupEditText in the view's tree, in layout order.
	 */
	public static List<PopupEditText> getAllPopupEditTextFromView(View view) {
		List<PopupEditText> fields = new ArrayList<PopupEditText>();
		if (view instanceof PopupEditText) {
			fields.add((PopupEditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				fields.addAll(getAllPopupEditTextFromView(((ViewGroup) view).getChildAt(i)));
			}
		}
		return fields;
	}

	/**
	 * Validates the shown fields, each showing its own error.
	 * @param takeFocus the first invalid field takes the focus
	 * @return true when every field is valid
	 */
	public static boolean check(List<PopupEditText> fields, boolean takeFocus) {
		PopupEditText firstInvalid = null;
		for (PopupEditText field : fields) {
			if (field.isShown() && !field.validate() && firstInvalid == null) {
				firstInvalid = field;
			}
		}
		if (firstInvalid != null && takeFocus) {
			firstInvalid.requestFocus();
		}
		return firstInvalid == null;
	}

	/**
	 * The same check over the given fields.
	 * @return true when any field fails
	 */
	public static boolean check(PopupEditText[] fields, boolean takeFocus) {
		return !check(Arrays.asList(fields), takeFocus);
	}
}
