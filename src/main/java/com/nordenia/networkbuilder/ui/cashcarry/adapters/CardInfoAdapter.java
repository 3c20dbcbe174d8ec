/*
 * Builds one card page, chosen by the flow, and installs itself as the given pager's adapter while
 * being constructed. Card data comes from the pages themselves: getCards asks each page for its
 * card and drops pages that give none. Listeners and the amount to pay are handed to every page in
 * turn, so they must be set after construction. getFragments only works for an adapter made with
 * FLOW_ORDER.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardOrderInfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The card pages of a payment, set on the pager it is made with: a CardInfoFragment in an
 * enrollment, a CardOrderInfoFragment in an order.
 */
public class CardInfoAdapter extends FragmentPagerAdapter {

	public static final int FLOW_ENROLL = 1;
	public static final int FLOW_ORDER = 2;

	private final List<CardInfoFragment> mFragments = new ArrayList<CardInfoFragment>();

	public CardInfoAdapter(FragmentManager fm, ViewPager pager, int flow) {
		super(fm);
		// Any flow other than FLOW_ORDER, FLOW_ENROLL included, gets a CardInfoFragment; only this
		// one page is made, so getCount is 1.
		mFragments.add(flow == FLOW_ORDER ? new CardOrderInfoFragment() : new CardInfoFragment());
		pager.setAdapter(this);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/** The pages of an enrollment. */
	public List<CardInfoFragment> getFragmentsInfo() {
		return mFragments;
	}

	/** The pages of an order. */
	public List<CardOrderInfoFragment> getFragments() {
		List<CardOrderInfoFragment> fragments = new ArrayList<CardOrderInfoFragment>();
		for (CardInfoFragment fragment : mFragments) {
			// The cast holds only for an adapter made with FLOW_ORDER; with an enrollment page it
			// throws ClassCastException.
			fragments.add((CardOrderInfoFragment) fragment);
		}
		return fragments;
	}

	/** @return the cards that an amount is charged to */
	public List<Card> getCards() {
		List<Card> cards = new ArrayList<Card>();
		for (CardInfoFragment fragment : mFragments) {
			Card card = fragment.getCard();
			// A page whose getCard gives null is left out, so the list can be empty.
			if (card != null) {
				cards.add(card);
			}
		}
		return cards;
	}

	public void setListenerInfo(CardInfoFragment.OnCreditCardAmountListener listener) {
		for (CardInfoFragment fragment : mFragments) {
			fragment.setListener(listener);
		}
	}

	public void setListener(CardOrderInfoFragment.OnCreditCardAmountListener listener) {
		// This call compiles only because the order flow's listener type is also a
		// CardInfoFragment.OnCreditCardAmountListener.
		setListenerInfo(listener);
	}

	public void setTotalAmount(double totalAmount) {
		for (CardInfoFragment fragment : mFragments) {
			fragment.setTotalAmount(totalAmount);
		}
	}
}
