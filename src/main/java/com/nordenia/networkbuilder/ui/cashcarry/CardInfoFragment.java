/*
 * One card page of the payment pager: it inflates the card layout, finds the amount, card and
 * billing fields, chains their focus and gives every field but the amount a validator. Each edit
 * of the amount reaches the listener from setListener as raw text. setTotalAmount puts the total,
 * formatted through Utils.formatNumber, into the amount's hint, either at once or when the view is
 * created. getCard reads the fields back into a Card, trimmed and with a two-digit month, and
 * gives null before the view exists or while the amount is zero.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.validators.CreditCardNumberValidator;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * A card page of the payment pager: the amount charged to the card, the card and its billing
 * address. check(true) validates the card's fields; the amount is reported as it is typed.
 */
public class CardInfoFragment extends BaseFragment {

	/**
	 * Called after every edit of the amount, with "" once the field is emptied.
	 */
	public interface OnCreditCardAmountListener {
		/** @param amount the amount's text as typed */
		void onCreditAmountCard(String amount);
	}

	private OnCreditCardAmountListener mListener;
	/**
	 * Kept so onViewCreated can show a total set before the view existed; 0 until setTotalAmount.
	 */
	private double mTotalAmount;

	private PopupEditText mAmount;
	private PopupEditText mName;
	private PopupEditText mNumber;
	private PopupEditText mExpMonth;
	private PopupEditText mExpYear;
	private PopupEditText mCvv;
	private PopupEditText mAddress1;
	private PopupEditText mZip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_card_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAmount = (PopupEditText) view.findViewById(R.id.cashcarry__card_amount);
		mName = (PopupEditText) view.findViewById(R.id.cashcarry__card_name);
		mNumber = (PopupEditText) view.findViewById(R.id.cashcarry__card_number);
		mExpMonth = (PopupEditText) view.findViewById(R.id.cashcarry__card_exp_month);
		mExpYear = (PopupEditText) view.findViewById(R.id.cashcarry__card_exp_year);
		mCvv = (PopupEditText) view.findViewById(R.id.cashcarry__card_cvv);
		mAddress1 = (PopupEditText) view.findViewById(R.id.cashcarry__card_address1);
		mZip = (PopupEditText) view.findViewById(R.id.cashcarry__card_zip);

		mAmount.setKeyListener(new MoneyValueFilter());
		mAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no listener set, amount edits go unreported.
				if (mListener != null) {
					mListener.onCreditAmountCard(s.toString());
				}
			}
		});
		// Focus runs in form order from amount to zip; zip gets no next field.
		mAmount.setNextFocus(mName);
		mName.setNextFocus(mNumber);
		mNumber.setNextFocus(mExpMonth);
		mExpMonth.setNextFocus(mExpYear);
		mExpYear.setNextFocus(mCvv);
		mCvv.setNextFocus(mAddress1);
		mAddress1.setNextFocus(mZip);

		final String required = getString(R.string.cashcarry__field_required);
		final String invalid = getString(R.string.cashcarry__field_invalid);
		PopupEditText.PopupEditValidator requiredValidator = new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText field, String value) {
				if (value.trim().length() == 0) {
					field.setError(required);
					return false;
				}
				return true;
			}
		};
		// One required-check instance serves name, address and zip, since it marks the field it is
		// handed.
		mName.setValidator(requiredValidator);
		mAddress1.setValidator(requiredValidator);
		mZip.setValidator(requiredValidator);
		mNumber.setValidator(new CreditCardNumberValidator(getResources(), R.string.cashcarry__field_required, R.string.cashcarry__field_invalid));
		mExpMonth.setValidator(new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText field, String value) {
				if (!isExpirationMonth(value)) {
					field.setError(invalid);
					return false;
				}
				return true;
			}
		});
		mExpYear.setValidator(new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText field, String value) {
				// Exactly four digits after trimming, so "27" fails.
				if (!value.trim().matches("\\d{4}")) {
					field.setError(invalid);
					return false;
				}
				return true;
			}
		});
		mCvv.setValidator(new PopupEditText.PopupEditValidator() {
			@Override
			public boolean validate(PopupEditText field, String value) {
				// The code is checked against the card type of the number as it reads at this
				// moment, so its result depends on the number field.
				if (!CreditCardUtils.isValidSecurityCode(CreditCardUtils.getCardType(mNumber.getText().toString().trim()), value.trim())) {
					field.setError(invalid);
					return false;
				}
				return true;
			}
		});
		// Runs once mAmount is found, since showTotalAmount writes its hint.
		showTotalAmount();
	}

	public void setListener(OnCreditCardAmountListener listener) {
		mListener = listener;
	}

	/** The amount to pay, shown as the card amount's hint. */
	public void setTotalAmount(double totalAmount) {
		mTotalAmount = totalAmount;
		// Before the view exists the total is only stored; onViewCreated shows it.
		if (mAmount != null) {
			showTotalAmount();
		}
	}

	private void showTotalAmount() {
		mAmount.setHint(getString(R.string.cashcarry__card_amount_left, Utils.formatNumber(mTotalAmount, 2)));
	}

	/**
	 * @return the card as typed, or null when no amount is charged to it
	 */
	public Card getCard() {
		if (mAmount == null) {
			return null;
		}
		// An amount parsing to zero means this page charges nothing, so no card is given even if
		// its other fields are filled.
		double amount = Utils.parseAmount(mAmount.getText());
		if (amount == 0) {
			return null;
		}
		Card card = new Card();
		card.Amount = amount;
		card.CardName = mName.getText().toString().trim();
		card.Number = mNumber.getText().toString().trim();
		// Only the month is padded; the other values are trimmed text, unchecked here.
		card.ExpirationMonth = expirationMonth(mExpMonth.getText().toString());
		card.ExpirationYear = mExpYear.getText().toString().trim();
		card.CVV = mCvv.getText().toString().trim();
		// Only Address1 and Zip are set; the card's other address fields stay null.
		card.Address_2 = new Address();
		card.Address_2.Address1 = mAddress1.getText().toString().trim();
		card.Address_2.Zip = mZip.getText().toString().trim();
		return card;
	}

	/** @return true for a month "1" to "12", with or without a leading zero */
	public static boolean isExpirationMonth(String value) {
		String month = value.trim();
		// The digit check runs first so parseInt never sees other text; "07" passes, while "0",
		// "13" and "1a" fail.
		return month.matches("\\d{1,2}") && Integer.parseInt(month) >= 1 && Integer.parseInt(month) <= 12;
	}

	/** @return the month in two digits: "3" gives "03" */
	public static String expirationMonth(String value) {
		String month = value.trim();
		// Two-digit and empty input come back as they are, so "11" stays "11".
		return month.length() == 1 ? "0" + month : month;
	}
}
