/*
 * Reads the lead's five fields from the step's view into a PreEnrollRequest and empties them
 * again. The fields are bound only in onViewCreated, so it must run before getPreEnrollRequest or
 * clearForm.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;

/**
 * The lead's name, email, phone and zip code; the email is checked here, the other required fields
 * by the server.
 */
public class PreEnrollPersonalInformation implements PreEnrollPersonalInformationInterface {

	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditText zip;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_phone);
		zip = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_zip);
		// Only the email field gets a validator, given the resource ids of its required and
		// invalid messages.
		email.setValidator(new EmailValidator(view.getResources(), R.string.stencil__authenticator_email_required,
				R.string.stencil__authenticator_email_invalid));
	}

	@Override
	public PreEnrollRequest getPreEnrollRequest() {
		PreEnrollRequest request = new PreEnrollRequest();
		// Each value is trimmed, and an empty field gives "" rather than null: a zip typed as "
		// 12345 " is sent as "12345".
		request.FirstName = firstName.getText().toString().trim();
		request.LastName = lastName.getText().toString().trim();
		request.Email = email.getText().toString().trim();
		request.Phone = phone.getText().toString().trim();
		request.Zip = zip.getText().toString().trim();
		return request;
	}

	@Override
	public void clearForm() {
		for (PopupEditText field : new PopupEditText[] { firstName, lastName, email, phone, zip }) {
			// Sets each of the five fields to "", leaving the email validator in place.
			field.setText("");
		}
	}
}
