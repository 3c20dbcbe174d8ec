/*
 * Builds its pages as plain views, not fragments: PAGES pages are created up front, each inflated
 * and bound on its first instantiateItem and kept afterwards. Nothing typed is stored as it is
 * entered; getCards reads the fields again on every call into fresh Card objects and keeps those
 * with a positive amount that pass isValid, and getTotal sums them. Every text change notifies the
 * listener, so the screen can call getTotal or getCards again. The totals from setTotalAmount,
 * setCashAmount and setCreditAmount feed only the amount hint that showAmountLeft writes.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The card pages of a private order's payment (layout cashcarry__item_card_info), set on the
 * pager it is made with. A card counts, in getTotal and getCards, once all its fields are
 * filled in and valid; any change to a page is reported to the listener.
 */
public class CardInfoViewAdapter extends PagerAdapter {

	public interface OnCreditCardAmountListener {
		void onCreditAmountCardChanged();
	}

	/** The fields of one page. */
	private class Page {
		View view;
		PopupEditText amount, name, number, expMonth, expYear, cvv, address1, zip;
		PopupEditAdapter type, state;
	}

	/**
	 * The count of pages made in the constructor; getCount follows the list's size, not this
	 * constant.
	 */
	private static final int PAGES = 1;

	private final List<State> mStates;
	private final List<TradeMark> mTradeMarks;
	private final List<Page> mPages = new ArrayList<Page>();
	private OnCreditCardAmountListener mListener;
	/**
	 * These three amounts feed only showAmountLeft and start at 0, so the hint shows the whole
	 * total until cash or credit is set.
	 */
	private double mTotalAmount;
	private double mCashAmount;
	private double mCreditAmount;

	public CardInfoViewAdapter(ViewPager pager, int flow, List<State> states, List<TradeMark> tradeMarks) {
		mStates = states;
		mTradeMarks = tradeMarks;
		for (int i = 0; i < PAGES; i++) {
			mPages.add(new Page());
		}
		// The pages exist before the adapter is set, so the pager sees all of them from the start.
		pager.setAdapter(this);
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Page page = mPages.get(position);
		// Each page is inflated and bound once; later calls reuse its view, so fields and watchers
		// are never wired twice.
		if (page.view == null) {
			bind(page, LayoutInflater.from(container.getContext()).inflate(R.layout.cashcarry__item_card_info, container, false));
		}
		container.addView(page.view);
		return page.view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// the page keeps its view, and so what was typed, for when it is shown again
		container.removeView((View) object);
	}

	private void bind(final Page page, View view) {
		page.view = view;
		page.amount = (PopupEditText) view.findViewById(R.id.cashcarry__card_amount);
		page.name = (PopupEditText) view.findViewById(R.id.cashcarry__card_name);
		page.type = (PopupEditAdapter) view.findViewById(R.id.cashcarry__card_type);
		page.number = (PopupEditText) view.findViewById(R.id.cashcarry__card_number);
		page.expMonth = (PopupEditText) view.findViewById(R.id.cashcarry__card_exp_month);
		page.expYear = (PopupEditText) view.findViewById(R.id.cashcarry__card_exp_year);
		page.cvv = (PopupEditText) view.findViewById(R.id.cashcarry__card_cvv);
		page.address1 = (PopupEditText) view.findViewById(R.id.cashcarry__card_address1);
		page.state = (PopupEditAdapter) view.findViewById(R.id.cashcarry__card_state);
		page.zip = (PopupEditText) view.findViewById(R.id.cashcarry__card_zip);

		page.amount.setKeyListener(new MoneyValueFilter());
		page.type.setAdapter(new ArrayAdapter<TradeMark>(view.getContext(), android.R.layout.simple_list_item_1, mTradeMarks));
		page.type.setOnItemSelectedListener(new PopupEditAdapter.OnItemSelectedListener() {
			@Override
			public void notifySelection(int pos) {
				// This only limits field lengths; isValid derives the card type from the number,
				// not from this choice.
				CreditCardUtils.setCardNumberMaxLength(page.number, mTradeMarks.get(pos));
				CreditCardUtils.setSecurityCodeMaxLength(page.cvv, mTradeMarks.get(pos));
			}
		});
		page.state.setAdapter(new ArrayAdapter<State>(view.getContext(), android.R.layout.simple_list_item_1, mStates));

		TextWatcher changed = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Changes made before setListener are not reported.
				if (mListener != null) {
					mListener.onCreditAmountCardChanged();
				}
			}
		};
		// The brand and state pickers get no watcher, so choosing them does not notify the
		// listener.
		for (PopupEditText field : new PopupEditText[] { page.amount, page.name, page.number, page.expMonth, page.expYear, page.cvv, page.address1, page.zip }) {
			field.addTextChangedListener(changed);
		}
		// Needed because showAmountLeft skips pages without a view; amounts set before this page
		// was shown appear only now.
		showAmountLeft();
	}

	/** @return the sum charged to the cards that count */
	public double getTotal() {
		double total = 0;
		for (Card card : getCards()) {
			total += card.Amount;
		}
		return total;
	}

	/** @return the cards, filled in and valid, that an amount is charged to */
	public List<Card> getCards() {
		List<Card> cards = new ArrayList<Card>();
		for (Page page : mPages) {
			// Until a page is first shown it has no fields to read, so getCards is empty and
			// getTotal is 0.
			if (page.view == null) {
				continue;
			}
			Card card = new Card();
			card.Amount = Utils.parseAmount(page.amount.getText());
			card.CardName = page.name.getText().toString().trim();
			card.Number = page.number.getText().toString().trim();
			card.ExpirationMonth = CardInfoFragment.expirationMonth(page.expMonth.getText().toString());
			card.ExpirationYear = page.expYear.getText().toString().trim();
			card.CVV = page.cvv.getText().toString().trim();
			card.Address_2 = new Address();
			card.Address_2.Address1 = page.address1.getText().toString().trim();
			card.Address_2.Zip = page.zip.getText().toString().trim();
			int state = page.state.getOption();
			// An option outside the state list, such as a negative one, leaves State null; isValid
			// does not check State, so such a card can still count.
			card.Address_2.State = state >= 0 && state < mStates.size() ? mStates.get(state).id : null;
			// Example: a page with amount 25 and valid fields adds a card of 25.0; the same page
			// with amount 0 adds nothing, whatever else is filled in.
			if (card.Amount > 0 && isValid(card)) {
				cards.add(card);
			}
		}
		return cards;
	}

	private static boolean isValid(Card card) {
		CreditCardUtils.CardType type = CreditCardUtils.getCardType(card.Number);
		// Every checked value was trimmed in getCards; the year must be exactly four digits, so
		// two digits fail, and the CVV is checked against the type derived from the number.
		return card.CardName.length() > 0 && type != CreditCardUtils.CardType.INVALID && CreditCardUtils.isValidCardNumber(card.Number)
				&& CardInfoFragment.isExpirationMonth(card.ExpirationMonth) && card.ExpirationYear.matches("\\d{4}")
				&& CreditCardUtils.isValidSecurityCode(type, card.CVV) && card.Address_2.Address1.length() > 0
				&& card.Address_2.Zip.length() > 0;
	}

	public void setListener(OnCreditCardAmountListener listener) {
		mListener = listener;
	}

	public void setTotalAmount(double totalAmount) {
		mTotalAmount = totalAmount;
		showAmountLeft();
	}

	public void setCashAmount(double cashAmount) {
		mCashAmount = cashAmount;
		showAmountLeft();
	}

	public void setCreditAmount(double creditAmount) {
		mCreditAmount = creditAmount;
		showAmountLeft();
	}

	/** Shows, as the amount's hint, what cash and credit leave to pay by card. */
	private void showAmountLeft() {
		for (Page page : mPages) {
			if (page.view != null) {
				// Example: total 100, cash 30 and credit 20 give a hint built from 50; nothing
				// stops the figure going negative when cash and credit exceed the total.
				page.amount.setHint(page.view.getResources().getString(R.string.cashcarry__card_amount_left,
						Utils.formatNumber(mTotalAmount - mCashAmount - mCreditAmount, 2)));
			}
		}
	}
}
