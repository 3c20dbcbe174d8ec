package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;

import com.nordenia.stencil.lib.R;

/**
 * Walks the steps of an enrollment (R.array.enroll_fragments); the enrollment's JSON (an
 * EnrollPojo) is kept in the "Session" preferences under ENROLL_DATA.
 */
public class EnrollNavegationManager extends OrderNavegationManager {

	public EnrollNavegationManager(Context context) {
		super(context, R.array.enroll_fragments, R.array.enroll_fragment_titles, "ENROLL_DATA");
	}
}
