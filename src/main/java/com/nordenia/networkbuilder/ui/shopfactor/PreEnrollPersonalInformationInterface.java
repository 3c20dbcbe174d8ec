package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;

/**
 * The lead's form of the pre-enrollment's personal information step.
 */
public interface PreEnrollPersonalInformationInterface {

	/**
	 * Finds the form's fields in the step's view.
	 */
	void onViewCreated(View view, Bundle savedInstanceState);

	/**
	 * @return the lead as the form holds it, without its sponsor.
	 */
	PreEnrollRequest getPreEnrollRequest();

	void clearForm();
}
