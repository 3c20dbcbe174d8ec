package com.nordenia.networkbuilder.ui.cashcarry.order;

import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;

/**
 * A card page of an order's payment pager. It is the enrollment's card page; its
 * OnCreditCardAmountListener is the one it inherits.
 */
public class CardOrderInfoFragment extends CardInfoFragment {
}
