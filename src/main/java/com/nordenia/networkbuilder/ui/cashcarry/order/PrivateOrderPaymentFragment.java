/*
 * Runs the payment step of a cash-and-carry order. The order arrives as JSON from
 * PrivateOrderNavegationManager, and the user splits its total across a cash field, a credit field
 * and per-card amounts held by a CardInfoViewAdapter behind a ViewPager. Two text watchers and a
 * card listener each add up all three sources, compare the sum with dresultOrigin, and keep
 * totalPendingPayment and its label current. Done proceeds only when that pending value is exactly
 * zero: with a card it runs a gateway Auth, then on approval a Force capture, then submits through
 * MessengerTask; without a card it submits directly. The submit reply leads either to an error
 * dialog or to a success dialog that marks the cart closed and finishes the activity.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoViewAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for three kinds of callback: alert dialog buttons (onPositiveClick), MessengerTask
 * replies (onResponse with a String) and gateway replies (onResponse with a ResponseGateway).
 * Gateway replies are routed by the task id strings this class passes when it starts each request.
 */
public class PrivateOrderPaymentFragment extends BaseFragment implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, GatewayListener {

    /**
     * Extension key looked up on the current profile by verifyMerchantAccount. Its value must be a
     * JSON object with Username and Password fields, which then replace the gateway credentials
     * read from settings.
     */
    private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";

    /**
     * Working copy of the order, parsed in onViewCreated from the navigation manager's JSON.
     * getSubmitOrder and completeFields change its submitOrder in place before it is serialized
     * back to the manager or the cart store.
     */
    private OrderPojo mOrderPojo;
    private PopupEditText cashcarryOrderCashAmountPopup, cashcarryOrderCreditAmountPopup;
    /**
     * Shows the amount still to be assigned. Both watchers, the card listener and putData rewrite
     * it.
     */
    private TextView cashcarryPaymentPending;

    /**
     * Created by loadSettingAndCreateAdapter, so any use before that call would find it null. It
     * holds the entered cards and their summed amount (getTotal).
     */
    private CardInfoViewAdapter mCardInfoAdapter;
    /**
     * Carries the order JSON between order screens. It is read once in onViewCreated, overwritten
     * by getSubmitOrder, and reset to an empty object when leaving the flow.
     */
    private PrivateOrderNavegationManager ponm;
    private ViewPager pager;

    /**
     * Drawer navigation is re-enabled only from the code-2 dialog shown after a successful submit.
     */
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Renders order totals into the view. Its mTotals is replaced by the order's totals once the
     * order JSON is parsed, and the watchers read TotalAmount from it.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Starts true and is overwritten from the order in onViewCreated. While false, the watchers
     * ignore text changes, so putData can fill the fields without triggering the sum checks. Done
     * then skips payment and only saves and leaves.
     */
    private boolean isOrderEditable = true;

    /**
     * Fallback gateway endpoint and credentials. The three gateway requests use these whenever
     * paymentURL, paymentUserName or paymentPassword is still null.
     */
    private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
    private String WS_USERNAME_DEFAULT = "YOUR_GATEWAY_USERNAME";
    private String WS_PASSWORD_DEFAULT = "YOUR_GATEWAY_PASSWORD";

    /**
     * Order total that the entered amounts must add up to, set from TotalAmount in onViewCreated.
     * Until then it is 0, so any positive sum computed earlier counts as exceeding it.
     */
    private double dresultOrigin;

    /**
     * Starts at -1, so Done reports a pending payment until a watcher or the card listener has
     * computed a balance. Done proceeds only when this is exactly 0.
     */
    private double totalPendingPayment = -1;

    /* Variable para determinar que usuario es el apropiado para hacer un pago */
    private String paymentUserName = null;
    /**
     * Filled from settings by loadSettingAndCreateAdapter. Just before an Auth,
     * verifyMerchantAccount may replace the user name and password from the profile extension.
     */
    private String paymentPassword = null;
    private String paymentURL = null;
    /**
     * Read from a boolean resource. In test mode the Auth sends no card verification number and
     * approval needs only result 0. Otherwise the CVV and AVS checks must also pass.
     */
    private boolean isGatewayPaymentTest;

    /* nuemero de confirmacion del pago */
    private String pnref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_payment, container, false);
    }

    /**
     * Wires the screen in a fixed order. The fields and pager are looked up before
     * loadSettingAndCreateAdapter builds the adapter on the pager. The adapter exists before the
     * order JSON sets its total. isOrderEditable is read from the order before putData writes into
     * the fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isGatewayPaymentTest = getResources().getBoolean(R.bool.IS_GATEWAYPAYMENT_TEST);

        mTotalsHelper.onViewCreated(getActivity(), view, savedInstanceState);

        // Cash field. Its watcher recomputes the split on every edit, but only while the order is
        // editable.
        cashcarryOrderCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_cash_amount_popup);
        cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-editable orders show stored amounts. Skipping here keeps putData's setText
                // calls from rerunning the sum check.
                if (isOrderEditable) {
                    double dresult = 0;
                    // An emptied field counts as 0 rather than being parsed.
                    if (s.toString().length() > 0) {
                        dresult = Utils.parseAmount(s);
                    }
                    // The other field is parsed as it currently stands, so the sum always uses the
                    // latest text of both fields.
                    double dresultCr = Utils.parseAmount(cashcarryOrderCreditAmountPopup.getText());

                    // Sum of cash, credit and card amounts, rounded to cents by scaling to
                    // hundredths and back. For example, cash 30, credit 20 and cards 25.5 give
                    // 7550 hundredths, so the partial is 75.5.
                    double dresultPartial = Math.round((dresult + dresultCr + mCardInfoAdapter.getTotal()) * 100) / 100.0;

                    // The adapter gets the order total and both field amounts on every edit, so
                    // its own view of the split stays in step with the fields.
                    mCardInfoAdapter
                            .setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
                    mCardInfoAdapter.setCashAmount(dresult);
                    mCardInfoAdapter.setCreditAmount(dresultCr);

                    // With a total of 100 and a partial of 75.5, pending becomes 24.5. A negative
                    // cash value that keeps the sum within the total matches neither branch, so
                    // the pending label stays as it was.
                    if (dresult >= 0 && dresultPartial <= dresultOrigin) {
                        totalPendingPayment = dresultOrigin - dresultPartial;
                        cashcarryPaymentPending.setText(getString(
                                R.string.cash_carry_pending_payment,
                                totalPendingPayment));
                    } else if (dresultPartial > dresultOrigin) {
                        // Dialog code 3 has no case in onPositiveClick, so OK only closes it.
                        DialogFragment dialog = MyAlertDialogFragment
                                .newInstance(
                                        PrivateOrderPaymentFragment.this,
                                        3,
                                        getString(R.string.stencil__dialog_Error),
                                        getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit),
                                        getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                        // Drops the last character of the field, taken to be the one just typed.
                        // With a total of 100 and other amounts of 40, typing 605 after 60 trims
                        // it back to 60. Changing the Editable here runs the watcher again on the
                        // shorter text, which recomputes the pending amount.
                        s.replace(s.length() - 1, s.length(), "");
                    }
                }
            }
        });

        cashcarryOrderCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_credit_amount_popup);
        cashcarryOrderCreditAmountPopup.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isOrderEditable) {
                    // Unlike the cash watcher, this one turns a comma into a dot before parsing
                    // its own text. The cash field's text is passed to parseAmount as typed.
                    String number = s.toString().replace(",", ".");
                    double dresult = 0;

                    if (s.toString().length() > 0) {
                        dresult = Utils.parseAmount(number);
                    }
                    double dresultC = Utils.parseAmount(cashcarryOrderCashAmountPopup.getText());

                    double dresultPartial = Math.round((dresult + dresultC + mCardInfoAdapter.getTotal()) * 100) / 100.0;

                    mCardInfoAdapter
                            .setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
                    mCardInfoAdapter.setCashAmount(dresultC);
                    mCardInfoAdapter.setCreditAmount(dresult);

                    // Same rule as the cash watcher with the two fields swapped. The adapter
                    // receives cash from the other field and credit from this one.
                    if (dresult >= 0 && dresultPartial <= dresultOrigin) {
                        totalPendingPayment = dresultOrigin - dresultPartial;

                        cashcarryPaymentPending.setText(getString(
                                R.string.cash_carry_pending_payment,
                                totalPendingPayment));
                    } else if (dresultPartial > dresultOrigin) {
                        DialogFragment dialog = MyAlertDialogFragment
                                .newInstance(
                                        PrivateOrderPaymentFragment.this,
                                        3,
                                        getString(R.string.stencil__dialog_Error),
                                        getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit),
                                        getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                        // Trims the last typed character of the credit field, which reenters this
                        // watcher with the shorter value.
                        s.replace(s.length() - 1, s.length(), "");
                    }
                }
            }

        });

        cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);

        // The pager must be found before loadSettingAndCreateAdapter, which hands it to the new
        // adapter.
        pager = (ViewPager) view.findViewById(R.id.pager);

        ponm = new PrivateOrderNavegationManager(getActivity());

        final String title = ponm.getFragmentTitle(this);

        // Action bar with a Done action and a back action. The back handler only pops the back
        // stack and leaves the order JSON in the navigation manager untouched.
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__payment_done),
                0, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Exact comparison: Done proceeds only when the pending amount is
                        // precisely 0. Any other value, including the initial -1, shows the
                        // pending-payment message.
                        if (totalPendingPayment == 0) {
                            if (isOrderEditable) {
                                // Only the first card is charged through the gateway. All of the
                                // adapter's cards are still placed into the order on submit.
                                List<Card> cards = mCardInfoAdapter.getCards();

                                // has cards
                                if (cards.size() > 0) {
                                    Card card = cards.get(0);
                                    // A first card with amount 0 leads nowhere: neither a gateway
                                    // call nor a submit happens.
                                    if (card.Amount != 0) {
                                        // Runs before executeAuth so that profile credentials,
                                        // when present, replace those loaded from settings.
                                        verifyMerchantAccount();
                                        executeAuth();
                                    }
                                } else {
                                    // submitOrder
                                    updateCard();
                                    // With no cards, updateCard first saves the cart, which also
                                    // fills the order fields and sets editableOrder false. Then
                                    // the order JSON is submitted, and the reply arrives in
                                    // onResponse(String, String).
                                    MessengerTask
                                            .execute(getActivity(),
                                                    PrivateOrderPaymentFragment.this,
                                                    getSubmitOrder(),
                                                    "CCSubmitOrder");

                                }
                            } else {
                                // A non-editable order needs no payment: the cart is saved and the
                                // activity finished.
                                goInitialFragmentNotEditableOrder();
                            }
                        } else {
                            DialogFragment dialog = MyAlertDialogFragment
                                    .newInstance(
                                            PrivateOrderPaymentFragment.this,
                                            3,
                                            null,
                                            getString(R.string.cash_carry_pending_payment_message),
                                            getString(android.R.string.ok),
                                            null);
                            showDialogOnTop(dialog);
                        }

                    }
                },
                getString(R.string.stencil__back),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();

                    }
                }, getActivity());

        // Reads gateway settings and builds the card adapter. Everything after this line may use
        // mCardInfoAdapter.
        loadSettingAndCreateAdapter();

        // Attach the page indicator to the cards pager
        CirclePageIndicator titleIndicator = (CirclePageIndicator) view
                .findViewById(R.id.cashcarry__fragment_cards_indicators);
        titleIndicator.setViewPager(pager);

        // Parses the order handed over by earlier screens. Its totals then replace the helper's
        // totals, and its editableOrder flag decides whether the fields accept input.
        mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);

        mTotalsHelper.mTotals = mOrderPojo.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);

        // Fixes the target sum for all later checks. The watchers and the card listener compare
        // against this value.
        dresultOrigin = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount;
        isOrderEditable = mOrderPojo.editableOrder;

        // Only editable orders get the card listener and the money input filters. For other
        // orders, putData disables the fields.
        if (isOrderEditable) {
            mCardInfoAdapter.setListener(listener);
            cashcarryOrderCashAmountPopup.setKeyListener(new MoneyValueFilter());
            cashcarryOrderCreditAmountPopup
                    .setKeyListener(new MoneyValueFilter());
        }

        // Before any entry, the whole total is shown as pending.
        cashcarryPaymentPending.setText(getString(
                R.string.cash_carry_pending_payment,
                mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount));

        mCardInfoAdapter.setTotalAmount(dresultOrigin);

        putData();

    }

    /**
     * Fills and locks the fields for an order that can no longer be edited. It does nothing for
     * editable orders.
     */
    private void putData() {

        if (!isOrderEditable) {
            // Credit is derived as total minus cash, so pending is total - cash - (total - cash).
            // With a total of 100 and cash of 40, credit is 60 and pending is 0, which lets Done
            // take the non-editable exit.
            double totalCredit = (mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount - mOrderPojo.submitOrder.Payment.Cash.Amount);
            totalPendingPayment = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount
                    - mOrderPojo.submitOrder.Payment.Cash.Amount
                    - totalCredit;

            cashcarryPaymentPending.setText(getString(
                    R.string.cash_carry_pending_payment, totalPendingPayment));

            /* Cash Amount del Total de PayFrag */
            cashcarryOrderCashAmountPopup.setText(Utils.formatNumber(
                    mTotalsHelper.mTotals.orderSendOrderTotals.CashAmount, 2));
            // Disabled and unfocused so the stored amounts cannot be changed.
            cashcarryOrderCashAmountPopup.setEnabled(false);
            cashcarryOrderCashAmountPopup.clearFocus();

            /* Credit Amount del Total de PayFrag */
            cashcarryOrderCreditAmountPopup.setText(Utils.formatNumber(
                    mTotalsHelper.mTotals.orderSendOrderTotals.CreditAmount, 2));
            cashcarryOrderCreditAmountPopup.setEnabled(false);
            cashcarryOrderCreditAmountPopup.clearFocus();

            mTotalsHelper.hideHelpButton();
        }
    }

    /**
     * Checks each entered card number with CreditCardUtils and stops at the first INVALID type; an
     * empty card list passes. It is used only after a successful capture when multi-card payment
     * is enabled.
     */
    private boolean validateCard() {
        List<Card> cards = mCardInfoAdapter.getCards();

        boolean goodnums = true;

        for (Card card : cards) {
            CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(card.Number);
            if (cardType == CreditCardUtils.CardType.INVALID) {
                goodnums = false;
                break;
            }
        }
        return goodnums;
    }

    /**
     * Handles OK by the code each dialog was created with. Codes 1, 3 and 5 just close. Code 2,
     * shown after a successful submit, re-enables drawer navigation and leaves. Code 4, shown
     * after a failed Auth, a failed capture or bad card numbers, voids the reference from the last
     * gateway response.
     */
    @Override
    public void onPositiveClick(int alertDialogCodes) {
        switch (alertDialogCodes) {
            case 1:
                // dismiss

                break;
            case 2:
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;
            case 4:
                // void
                executeVoide(pnref);
                break;
        }
    }

    @Override
    public void onNegativeClick(int alertDialogCodes) {

    }

    /**
     * Clears the shared order JSON so the next order starts empty, then finishes the activity.
     */
    public void goInitialFragment() {
        ponm.setJsonData("{}");
        getActivity().finish();
    }

    /**
     * Unlike goInitialFragment, saves the cart first, so the stored row gets the amounts and flags
     * written by updateCard.
     */
    private void goInitialFragmentNotEditableOrder() {
        updateCard();
        ponm.setJsonData("{}");
        Activity activity = getActivity();
        activity.finish();
    }

    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment dialogFragment) {
        dismissDialogOnTop(dialogFragment);
    }

    /**
     * Gateway replies, told apart by the task id each request was started with. An Auth leads to a
     * capture or an error, a Force leads to the order submit or an error, and a Void produces a
     * dialog only when it fails.
     */
    @Override
    public void onResponse(String taskId, ResponseGateway response) {
        // Stored before branching, so a later OK on a code-4 dialog voids the reference from this
        // very response.
        pnref = response.pnref;
        if (taskId.equals("Auth")) {
            // Test mode accepts any result of 0. Otherwise approval also needs a CVV match (M) and
            // an AVS code accepted by isValidAVSResult.
            if (isGatewayPaymentTest) {
                // On approval, the returned reference is passed into the Force request.
                if (response.result.equals("0")) {
                    executeCapture(response.pnref);
                } else {
                    // Shows the gateway's AVS text. OK on this code-4 dialog voids the reference
                    // just stored.
                    DialogFragment dialog = MyAlertDialogFragment
                            .newInstance(PrivateOrderPaymentFragment.this,
                                    4,
                                    getString(R.string.stencil__dialog_Error),
                                    response.avsResultTXT,
                                    getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            } else {
                if (response.result.equals("0") && response.cvResult.equals("M")
                        && isValidAVSResult(response.avsResult)) {
                    executeCapture(response.pnref);
                } else {
                    DialogFragment dialog = MyAlertDialogFragment
                            .newInstance(PrivateOrderPaymentFragment.this,
                                    4,
                                    getString(R.string.stencil__dialog_Error),
                                    response.avsResultTXT,
                                    getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            }
        } else if (taskId.equals("Force")) {
            if (response.result.equals("0")) {
                // The cart is saved before the submit in every branch. With multi-card payment
                // enabled, card numbers are validated first, and a failure shows a code-4 dialog
                // instead of submitting.
                boolean isCCMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
                updateCard();
                if (isCCMultiCards) {
                    if (validateCard()) {
                        MessengerTask.execute(
                                getActivity(),
                                PrivateOrderPaymentFragment.this,
                                getSubmitOrder(),
                                "CCSubmitOrder");
                    } else {
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                PrivateOrderPaymentFragment.this,
                                4,
                                getString(R.string.stencil__dialog_Error),
                                getString(R.string.stencil__enroll_payment_error), getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                    }
                } else {
                    MessengerTask.execute(getActivity(),
                            PrivateOrderPaymentFragment.this, getSubmitOrder(),
                            "CCSubmitOrder");
                }
            } else {
                // A failed capture shows the gateway message, and OK voids the reference.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        PrivateOrderPaymentFragment.this,
                        4,
                        getString(R.string.stencil__dialog_Error),
                        response.message, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        } else if (taskId.equals("Void")) { // void
            // A successful void shows nothing. A failed one shows code 5, which onPositiveClick
            // does not handle.
            if (!response.result.equals("0")) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        PrivateOrderPaymentFragment.this,
                        5, getString(R.string.stencil__dialog_Error),
                        response.respMesg, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Called by the adapter when a card amount changes. It computes the same three-way sum as the
     * watchers. Here a negative card total also counts as an error, and nothing is trimmed, so the
     * user must correct the card.
     */
    private CardInfoViewAdapter.OnCreditCardAmountListener listener = new CardInfoViewAdapter.OnCreditCardAmountListener() {

        @Override
        public void onCreditAmountCardChanged() {
            double dresultC = 0;

            double dresultCr = Utils.parseAmount(cashcarryOrderCreditAmountPopup.getText());

            dresultC = Utils.parseAmount(cashcarryOrderCashAmountPopup.getText());

            double dcardCredit = mCardInfoAdapter.getTotal();

            // Same rounding to cents as in the watchers.
            double dresultPartial = Math.round((dcardCredit + dresultC + dresultCr) * 100) / 100.0;

            mCardInfoAdapter
                    .setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
            mCardInfoAdapter.setCashAmount(dresultC);
            mCardInfoAdapter.setCreditAmount(dresultCr);


            // On error the pending amount keeps its previous value, so Done still reflects the
            // last valid split.
            if (dcardCredit < 0 || dresultPartial > dresultOrigin) {
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(
                                PrivateOrderPaymentFragment.this,
                                3,
                                getString(R.string.stencil__dialog_Error),
                                getString(R.string.stencil__confirmation_order_payment_error_message),
                                getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            } else {
                totalPendingPayment = dresultOrigin - dresultPartial;

                cashcarryPaymentPending.setText(getString(
                        R.string.cash_carry_pending_payment,
                        totalPendingPayment));
            }
        }
    };


    /**
     * Accepts only the four listed AVS codes. Any other code, including an empty string, rejects
     * the Auth outside test mode.
     */
    private boolean isValidAVSResult(String avsResult) {
        switch (avsResult) {
            case "X":
            case "Y":
            case "M":
            case "D":
                return true;
            default:
                return false;
        }
    }

    /**
     * MessengerTask reply. CCSubmitOrder is the only task this class starts, so the task id is not
     * checked.
     */
    @Override
    public void onResponse(String taskId, String response) {
        proccessSubmitOrder(response);
    }

    /**
     * Decides between failure and success from the submit reply.
     */
    private void proccessSubmitOrder(String response) {
        SubmitOrder respSubmitOrder = gson.fromJson(response,
                SubmitOrder.class);

        String message = null;

        // A null parse result sets a message. Because message is then no longer null, the next
        // check does not read fields of the null result.
        if (respSubmitOrder == null)
            message = getString(R.string.stencil__enroll_payment_error);

        // A non-empty status message counts as an error. An empty or missing one means success.
        if (message == null && respSubmitOrder.Payment != null
                && respSubmitOrder.Payment.ResponseStatus != null)
            message = respSubmitOrder.Payment.ResponseStatus.Message;

        // The code-1 dialog only closes, leaving the user on this screen with the order as it was.
        if (message != null && !message.equals("")) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    PrivateOrderPaymentFragment.this,
                    1,
                    getString(R.string.stencil__dialog_Error), message,
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
        } else {

            // Success sets bit 1 of the cart's status flags and resets the session's TO_NB_INFO
            // entry to an empty JSON object. It then shows a non-cancellable code-2 dialog, so the
            // user can only leave through its OK.
            updateCardClosed();

            SharedPreferences sharedPreferences = getActivity()
                    .getSharedPreferences("Session", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("TO_NB_INFO", "{}").commit();

            DialogFragment dialog = MyAlertDialogFragment
                    .newInstance(
                            PrivateOrderPaymentFragment.this,
                            2,
                            null, getString(
                            R.string.stencil__confirmation_order_success,
                            mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount,
                            respSubmitOrder.Order.OrderID),
                            getString(android.R.string.ok), null);
            dialog.setCancelable(false);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Completes submitOrder from the fields and the order, saves the whole order JSON in the
     * navigation manager, and returns only the submitOrder part as the request body. It mirrors
     * completeFields, except that it always copies OrderItems and leaves the totals' amounts and
     * editableOrder untouched.
     */
    private String getSubmitOrder() {

        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

        // Missing payment or cash objects are created so the assignments below never meet null.
        if (mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        if (mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();

        mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

        // If parsing throws, the exception is ignored and the previous cash amount stays.
        try {
            mOrderPojo.submitOrder.Payment.Cash.Amount = Utils.parseAmount(cashcarryOrderCashAmountPopup.getText());
        } catch (Exception e) {
        }

        mOrderPojo.submitOrder.Payment.CorporateID = corporateID;
        mOrderPojo.submitOrder.Consumer.CorporateID = corporateID;

        // Shipping address is set to the billing address, for both the consumer and the order.
        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

        mOrderPojo.submitOrder.Order.CorporateID = corporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";

        // totals

        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;

        // Saves the changed order, including the cards and amounts just set, in the navigation
        // manager.
        ponm.setJsonData(gson.toJson(mOrderPojo));

        return gson.toJson(mOrderPojo.submitOrder);
    }

    /**
     * Saves the current order into the cart row for CartId. completeFields first brings
     * submitOrder and the totals up to date and sets editableOrder false, so the stored extra_data
     * describes a read-only order.
     */
    private void updateCard() {
        completeFields();

        mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
        String json = gson.toJson(mOrderPojo);
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues v = new ContentValues();


        // Amounts are stored as the raw field text with commas turned into dots; for example,
        // 12,50 is stored as 12.50.
        String totalCash = cashcarryOrderCashAmountPopup.getText().toString().replace(",", ".");
        String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString().replace(",", ".");

        v.put("cash", totalCash);
        v.put("credit", totalCredit);
        v.put("extra_data", json);

        // Existing flags are read and extended rather than replaced, so bits set earlier are kept.
        int cardStatusFlags = content.getStatusFlags(mOrderPojo.CartId);
        try { // mark that a credit amount was entered
            // Bit 2 marks that a positive credit amount was entered. An empty or unparsable credit
            // field makes parseDouble throw, and the exception is ignored, so the flags stay as
            // read.
            if (Double.parseDouble(totalCredit) > 0) {
                cardStatusFlags |= 2;
            }
        } catch (Exception e) {
        }
        v.put("sincronized", cardStatusFlags); // update card status flags

        // Updates only the row whose cart_id equals the order's CartId.
        content.update(v, "cart_id=?", new String[]{mOrderPojo.CartId});
    }

    /**
     * After a successful submit, sets bit 1 on the cart's status flags and keeps the other bits.
     */
    private void updateCardClosed() {
        ContentUriCarts content = new ContentUriCarts(getActivity());

        int cardStatusFlags = content.getStatusFlags(mOrderPojo.CartId);
        cardStatusFlags |= 1;

        ContentValues v = new ContentValues();
        v.put("sincronized", cardStatusFlags); // update card status flags

        content.update(v, "cart_id=?", new String[]{mOrderPojo.CartId});
    }

    /**
     * Fills submitOrder like getSubmitOrder. It also writes the field amounts into the order
     * totals and marks the order as no longer editable.
     */
    private void completeFields() {

        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

        if (mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        if (mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();

        mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

        try {
            mOrderPojo.submitOrder.Payment.Cash.Amount = Utils.parseAmount(cashcarryOrderCashAmountPopup.getText());
        } catch (Exception e) {
        }

        mOrderPojo.submitOrder.Payment.CorporateID = corporateID;
        mOrderPojo.submitOrder.Consumer.CorporateID = corporateID;

        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

        mOrderPojo.submitOrder.Order.CorporateID = corporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        // OrderItems are copied from the order only while editable. A non-editable order keeps the
        // items already in submitOrder.
        if (isOrderEditable) {
            mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        }

        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";

        // The cash and credit text become the totals' CashAmount and CreditAmount, which
        // OrderTotal then carries.
        String cash = cashcarryOrderCashAmountPopup.getText().toString();
        double dcash;
        dcash = Utils.parseAmount(cash);
        mOrderPojo.totals.orderSendOrderTotals.CashAmount = dcash;

        String credit = cashcarryOrderCreditAmountPopup.getText().toString();
        double dredit;
        dredit = Utils.parseAmount(credit);
        mOrderPojo.totals.orderSendOrderTotals.CreditAmount = dredit;

        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;
        // Once saved, the order is treated as read-only.
        mOrderPojo.editableOrder = false;

    }

    /**
     * When the current profile has the merchant account extension, replaces the settings
     * credentials with its Username and Password. A LeapException is ignored and a JSON error only
     * logged; a value assigned before the failure stays. The URL is not changed here.
     */
    private void verifyMerchantAccount() {
        try {
            Profile p = mobileLibraryManager.getProfileService()
                    .getCurrentProfile();

            ExtensionVO extension = authenticatorModule.getExtension(p, EXTENSION_MERCHANT_ACCOUNT);
            if (extension != null) {
                String json = extension.getValue();
                JSONObject jsonObject = new JSONObject(json);

                paymentUserName = jsonObject.getString("Username");
                paymentPassword = jsonObject.getString("Password");
            }

        } catch (LeapException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes two passes over the settings. The first picks up the gateway URL and credentials. The
     * second picks up the States_en and CardTrademarks JSON arrays, which become the State and
     * TradeMark lists for the new adapter. When a key appears more than once, the last one wins.
     */
    private void loadSettingAndCreateAdapter() {
        List<Setting> settings = commonModuleManager.getSettings();
        List<State> states = new ArrayList<State>();
        List<TradeMark> tradeMarks = new ArrayList<TradeMark>();

        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);

            if (setting.key.equals("PaymentsNetworkUrl")) {
                paymentURL = setting.value;
            } else if (setting.key.equals("PaymentsNetworkAccount")) {
                paymentUserName = setting.value;
            } else if (setting.key.equals("PaymentsNetworkPassword")) {
                paymentPassword = setting.value;
            }
        }

        String statesValue = null;
        String cardsTradeMarks = null;

        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);

            if (setting.key.equals("States_en")) {
                statesValue = setting.value;
            }

            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks = setting.value;
            }

        }

        // A missing States_en falls back to a string resource, so the check below always passes.
        if (statesValue == null) {
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        if (statesValue != null) {

            // A JSON error stops parsing and is logged. States parsed before the bad element stay
            // in the list.
            try {
                JSONArray statesJs;
                statesJs = new JSONArray(statesValue);

                for (int i = 0; i < statesJs.length(); i++) {
                    JSONObject stateObj = statesJs.getJSONObject(i);
                    State state = new State();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    states.add(state);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Without a CardTrademarks setting, the trademark list stays empty.
        if (cardsTradeMarks != null) {
            try {
                JSONArray cardsTradeMarksJs;
                cardsTradeMarksJs = new JSONArray(cardsTradeMarks);

                for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Built last, with the pager, the order flow type and both lists.
        mCardInfoAdapter = new CardInfoViewAdapter(pager,
                CardInfoAdapter.FLOW_ORDER, states, tradeMarks);
    }

    /**
     * Sends an Auth for the first card's amount, falling back to the default credentials where
     * they are still null. The reply arrives in onResponse with task id Auth.
     */
    private void executeAuth() {
        Card card = mCardInfoAdapter.getCards().get(0);

        String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
        String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Auth"));
        params.add(new BasicNameValuePair("CardNum", card.Number));
        // The month is followed by the year from index 2 onward, so a four-digit year adds its
        // last two digits. A year shorter than two characters makes substring throw.
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        // String.valueOf on a double, so an amount of 25 is sent as 25.0.
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        // The cart id serves as invoice number, tying Auth, Force and Void to the same cart.
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", ""));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));

        // The CVV is sent only outside test mode.
        params.add(new BasicNameValuePair("CVNum", !isGatewayPaymentTest ? card.CVV : ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        // Each request gets a new single-thread executor. Shutting it down right after execute
        // lets the submitted task finish but refuses further tasks, so the thread ends with the
        // request.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new GatewayTask(getActivity(), this, "Auth", url, params).future());
        executor.shutdown();
    }

    /**
     * Sends a Force for the first card with the same fields as the Auth, but carrying the Auth's
     * PNRef and no CVV. The reply arrives with task id Force.
     */
    private void executeCapture(String pnref) {
        Card card = mCardInfoAdapter.getCards().get(0);

        String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
        String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Force"));
        params.add(new BasicNameValuePair("CardNum", card.Number));
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", pnref));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));

        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new GatewayTask(getActivity(), this, "Force", url, params).future());
        executor.shutdown();
    }

    /**
     * Sends a Void for the given reference using the first card's data. Only a failed void
     * produces a dialog.
     */
    private void executeVoide(String pnref) {
        Card card = mCardInfoAdapter.getCards().get(0);

        String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
        String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Void"));
        params.add(new BasicNameValuePair("CardNum", card.Number));
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", pnref));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));

        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new GatewayTask(getActivity(), this, "Void", url, params).future());
        executor.shutdown();

    }
}
