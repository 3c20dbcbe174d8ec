/*
 * Binds the customer form's nine fields to the Consumer in an OrderPojo's submitOrder.
 * onViewCreated must run first: it finds the fields, chains their focus and attaches validators
 * picked from the bundle's "fields_required" list. setData must then give the order, since
 * getData, fillConsumer and clearAllField all reach into it. getData copies the trimmed field text
 * into the consumer and its bill address, the fill methods copy the other way, and clearAllField
 * empties both.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.Arrays;
import java.util.List;

/**
 * The customer form of layout cashcarry__view_customer_form. A field named in "fields_required"
 * must be filled (names as in {@link Consumer} and {@link Address}); an email, when given, must
 * be one.
 */
public class OrderInfoPrivateImpl implements OrderInfoPrivateInterface {

	private OrderPojo data;

	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditText address1;
	private PopupEditText address2;
	private PopupEditText city;
	private PopupEditText state;
	private PopupEditText zip;

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		firstName = (PopupEditText) view.findViewById(R.id.cashcarry__customer_first_name);
		lastName = (PopupEditText) view.findViewById(R.id.cashcarry__customer_last_name);
		email = (PopupEditText) view.findViewById(R.id.cashcarry__customer_email);
		phone = (PopupEditText) view.findViewById(R.id.cashcarry__customer_phone);
		address1 = (PopupEditText) view.findViewById(R.id.cashcarry__customer_address1);
		address2 = (PopupEditText) view.findViewById(R.id.cashcarry__customer_address2);
		city = (PopupEditText) view.findViewById(R.id.cashcarry__customer_city);
		state = (PopupEditText) view.findViewById(R.id.cashcarry__customer_state);
		zip = (PopupEditText) view.findViewById(R.id.cashcarry__customer_zip);

		// Focus runs in form order; zip, the last field, gets no next one.
		firstName.setNextFocus(lastName);
		lastName.setNextFocus(email);
		email.setNextFocus(phone);
		phone.setNextFocus(address1);
		address1.setNextFocus(address2);
		address2.setNextFocus(city);
		city.setNextFocus(state);
		state.setNextFocus(zip);

		// The bundle must be non-null; with no "fields_required", splitting "" yields one empty
		// name and nothing is required.
		String fields = bundle.getString("fields_required");
		// Spaces around commas are dropped, so "FirstName , Email" gives FirstName and Email;
		// matching is case-sensitive.
		List<String> required = Arrays.asList((fields == null ? "" : fields).split("\\s*,\\s*"));
		final String messageRequired = view.getResources().getString(R.string.cashcarry__field_required);
		// Fails a value that is blank after trimming and marks the field it is handed, so one
		// instance can serve several fields.
		PopupEditText.PopupEditValidator requiredValidator = new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText popupEditText, String value) {
				if (value.trim().length() == 0) {
					popupEditText.setError(messageRequired);
					return false;
				}
				return true;
			}
		};
		// First and last name get a NameValidator only when required; none is set here otherwise.
		if (required.contains("FirstName")) {
			firstName.setValidator(new NameValidator(view.getResources(), R.string.cashcarry__field_required, R.string.cashcarry__field_invalid));
		}
		if (required.contains("LastName")) {
			lastName.setValidator(new NameValidator(view.getResources(), R.string.cashcarry__field_required, R.string.cashcarry__field_invalid));
		}
		final EmailValidator emailValidator = new EmailValidator(view.getResources(), R.string.cashcarry__field_required, R.string.cashcarry__field_invalid);
		final boolean emailRequired = required.contains("Email");
		// Blank passes only when email is not required; anything else, a required blank included,
		// goes to the EmailValidator.
		email.setValidator(new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText popupEditText, String value) {
				return !emailRequired && value.trim().length() == 0 || emailValidator.validate(popupEditText, value);
			}
		});
		// names[i] is the "fields_required" name of others[i], so the two arrays must change
		// together.
		PopupEditText[] others = { phone, address1, address2, city, state, zip };
		String[] names = { "Phone", "Address1", "Address2", "City", "State", "Zip" };
		for (int i = 0; i < others.length; i++) {
			if (required.contains(names[i])) {
				others[i].setValidator(requiredValidator);
			}
		}
	}

	@Override
	public OrderPojo getData() {
		// A missing consumer or bill address is created and attached first, so the copies below
		// never meet null.
		Consumer consumer = data.submitOrder.Consumer;
		if (consumer == null) {
			consumer = new Consumer();
			data.submitOrder.Consumer = consumer;
		}
		if (consumer.BillAddress == null) {
			consumer.BillAddress = new Address();
		}
		// Each call overwrites these nine values, with empty fields as null; other consumer fields
		// such as CorporateID are kept.
		consumer.FirstName = text(firstName);
		consumer.LastName = text(lastName);
		consumer.Email = text(email);
		consumer.Phone = text(phone);
		consumer.BillAddress.Address1 = text(address1);
		consumer.BillAddress.Address2 = text(address2);
		consumer.BillAddress.City = text(city);
		consumer.BillAddress.State = text(state);
		consumer.BillAddress.Zip = text(zip);
		return data;
	}

	@Override
	public void setData(OrderPojo data) {
		this.data = data;
	}

	@Override
	public void editableField(boolean editable) {
		for (PopupEditText field : fields()) {
			field.setEnabled(editable);
		}
	}

	@Override
	public void fillConsumer(Consumer consumer) {
		if (consumer == null) {
			return;
		}
		// The given object itself becomes the order's consumer, so later getData calls write into
		// it.
		data.submitOrder.Consumer = consumer;
		firstName.setText(consumer.FirstName);
		lastName.setText(consumer.LastName);
		email.setText(consumer.Email);
		phone.setText(consumer.Phone);
		// A null bill address leaves the address fields as they were.
		fillBillAddress(consumer.BillAddress);
	}

	@Override
	public void fillBillAddress(Address address) {
		if (address == null) {
			return;
		}
		address1.setText(address.Address1);
		address2.setText(address.Address2);
		city.setText(address.City);
		state.setText(address.State);
		zip.setText(address.Zip);
	}

	@Override
	public void clearAllField() {
		for (PopupEditText field : fields()) {
			field.setText("");
			field.setError(null);
		}
		// The fresh consumer drops all the old one held, CorporateID included, and starts with an
		// empty BillAddress.
		data.submitOrder.Consumer = new Consumer();
	}

	private PopupEditText[] fields() {
		return new PopupEditText[] { firstName, lastName, email, phone, address1, address2, city, state, zip };
	}

	/** @return the field's trimmed text, or null when it is empty (so the JSON leaves it out) */
	private static String text(PopupEditText field) {
		String value = field.getText().toString().trim();
		return value.length() == 0 ? null : value;
	}
}
