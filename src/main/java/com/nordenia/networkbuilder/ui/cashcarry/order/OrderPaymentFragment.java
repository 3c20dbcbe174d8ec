/*
 * Drives the payment step of a cash-and-carry order. On resume it loads the order JSON held by the
 * navigation manager and shows the order total as the pending amount, which drops as the cash
 * field or a card page reports an amount. The Done action goes ahead only when the pending amount
 * is exactly zero. It then either submits the order at once (no cards) or runs a gateway chain of
 * Auth then Force on the first card before submitting. Gateway and submit results arrive through
 * the two onResponse callbacks, and alert dialogs carry integer request codes that onPositiveClick
 * maps to follow-up actions.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.content.Context;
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
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;

public class OrderPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener, GatewayListener {
    /**
     * Navigation is switched back on through this listener when the user confirms the success
     * dialog (request code 2).
     */
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;

    /**
     * Supplies the settings list that loadSetting scans for gateway URL, account and password
     * before each authorization.
     */
    @Inject
    private CommonsService commonModuleManager;

    /**
     * Pages of card forms; its card list feeds Auth, Force, Void, validation and the submitted
     * payment, and its fragments are checked before Auth.
     */
    private CardInfoAdapter mCardInfoAdapter;
    private TextView cashAmountTitle;
    private PopupEditText cashcarryOrderCashAmountPopup;
    private TextView creditAmountTitle;
    private PopupEditText cashcarryOrderCreditAmountPopup;
    /**
     * Shows the remaining amount; its text is rewritten by onResume, the cash watcher and the card
     * amount listener.
     */
    private TextView cashcarryPaymentPending;
    /**
     * Holds the order JSON between steps; onResume reads it and goInitialFragment resets it to an
     * empty object.
     */
    private OrderNavegationManager onm;
    /**
     * Parsed order for this screen, refreshed on every onResume; submit, cart updates and gateway
     * invoice number all read from it.
     */
    private OrderPojo mOrderPojo;
    private ViewPager pager;
    private TotalsHelper mTotalsHelper;
    /**
     * Reference from the most recent gateway response, overwritten at the start of every gateway
     * onResponse; a void triggered by dialog code 4 uses whichever value arrived last.
     */
    private String pnref;
    /**
     * Order total captured in onResume; every pending-amount calculation subtracts from this
     * value.
     */
    private double dresultOrigin;
    /**
     * Read from a boolean resource in onViewCreated; in test mode Auth sends no CVV and only the
     * result code decides approval.
     */
    private boolean isGatewayPaymentTest;

    /*
     * Default gateway values, used when the settings do not provide them
     */
    private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
    private String WS_USERNAME_DEFAULT = "YOUR_GATEWAY_USERNAME";
    private String WS_PASSWORD_DEFAULT = "YOUR_GATEWAY_PASSWORD";

    /**
     * The totals helper exists from construction so onViewCreated can hand it the view before
     * onResume fills its totals.
     */
    public OrderPaymentFragment() {
        mTotalsHelper = new TotalsHelper();
    }

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        // Read once per view creation, so Auth and its response handling see the same mode for the
        // life of the view.
        isGatewayPaymentTest = getResources().getBoolean(R.bool.IS_GATEWAYPAYMENT_TEST);

        cashAmountTitle = (TextView) view.findViewById(R.id.cash_amount_title);
        cashcarryOrderCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_cash_amount_popup);
        // The same money key filter is used on the credit field.
        cashcarryOrderCashAmountPopup.setKeyListener(new MoneyValueFilter());
        cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as zero cash, so clearing it restores the full total as
                // pending.
                double cash = 0;
                if (s.toString().length() > 0) {
                    cash = Double.parseDouble(s.toString());
                }

                // Worked example: total 40 and cash "4" gives pending 36; typing "5" makes 45,
                // which exceeds 40, so the error dialog opens and the last character is removed,
                // and that edit re-enters this watcher with 4 and sets pending back to 36. Pending
                // uses only the cash amount against the full total.
                if (cash >= 0 && cash <= dresultOrigin) {
                    totalPendingPayment = dresultOrigin - cash;
                    cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
                } else if (cash > dresultOrigin) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3,
                            getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__confirmation_order_payment_error_message_cash),
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                    // Drop the last typed character that pushed the cash over the total
                    s.replace(s.length() - 1, s.length(), "", 0, 0);
                }

            }
        });

        creditAmountTitle = (TextView) view.findViewById(R.id.credit_amount_title);
        cashcarryOrderCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_credit_amount_popup);
        cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);

        pager = (ViewPager) view.findViewById(R.id.pager);

        // Both amount fields start hidden, yet their text is still read by getSubmitOrder,
        // completeFields and updateCard.
        cashAmountTitle.setVisibility(View.GONE);
        cashcarryOrderCashAmountPopup.setVisibility(View.GONE);
        creditAmountTitle.setVisibility(View.GONE);
        cashcarryOrderCreditAmountPopup.setVisibility(View.GONE);

        cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());

        // Built before the action bar because the bar's title comes from this manager.
        onm = new OrderNavegationManager(getActivity());
        String title = onm.getFragmentTitle(this);

        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__payment_done), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Exact comparison with zero: totalPendingPayment starts at -1, so Done
                        // shows the pending-payment dialog until some amount has reduced it to
                        // exactly zero.
                        if (totalPendingPayment == 0) {
                            List<CardOrderInfoFragment> fragments = mCardInfoAdapter.getFragments();
                            List<Card> cards = mCardInfoAdapter.getCards();

                            // With cards present, only a non-zero amount on the first card starts
                            // the flow; a first card with amount 0 makes Done do nothing.
                            if (cards.size() > 0) {
                                Card c = cards.get(0);
                                if (c.Amount != 0) {
                                    boolean checked = true;
                                    // Every card fragment is checked, not just the first, because
                                    // the flag is AND-ed without breaking; one failure blocks the
                                    // authorization.
                                    for (int i = 0; i < fragments.size(); i++) {
                                        checked &= fragments.get(i).check(true);
                                    }
                                    if (checked) {
                                        // Settings must be loaded first so executeAuth picks up
                                        // the configured URL and credentials instead of the
                                        // defaults.
                                        loadSetting();
                                        executeAuth();
                                    }
                                }
                            } else {
                                // With no cards the order is stored to the cart and submitted
                                // directly; the reply comes back through onResponse(String,
                                // String).
                                updateCard();
                                MessengerTask.execute(getActivity(), OrderPaymentFragment.this, getSubmitOrder(),
                                        "CCSubmitOrder");
                            }

                        } else {
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3,
                                    null, getString(R.string.cash_carry_pending_payment_message),
                                    getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }

                    }
                }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back hides the action bar before popping, matching onPause, so the
                        // previous screen does not inherit this bar.
                        if (getActivity().getActionBar().isShowing()) {
                            getActivity().getActionBar().hide();
                        }
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        // Created after the action bar because it needs the pager and child fragment manager; the
        // Done listener reads it only when clicked.
        mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ORDER);
        mCardInfoAdapter.setListener(listener);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) view
                .findViewById(R.id.cashcarry__fragment_cards_indicators);

        titleIndicator.setViewPager(pager);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }

        // Order data is re-read on every resume, so changes made on other steps since the last
        // visit replace the previous copy.
        mOrderPojo = gson.fromJson(onm.getJsonData(), OrderPojo.class);
        mTotalsHelper.mTotals = mOrderPojo.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

        // The total is also given to the card adapter so card pages know the amount to split.
        dresultOrigin = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount;

        String sresult = getString(R.string.cash_carry_pending_payment,
                mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);

        mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);

        cashcarryPaymentPending.setText(sresult);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the bar whenever this fragment leaves the foreground; onResume shows it again.
        if (getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().hide();
        }
    }

    private double cardCredit;
    /**
     * Starts at -1 so the Done check cannot pass before any amount has been entered.
     */
    private double totalPendingPayment = -1;

    private CardOrderInfoFragment.OnCreditCardAmountListener listener = new CardOrderInfoFragment.OnCreditCardAmountListener() {

        @Override
        public void onCreditAmountCard(String amount) {
            // Accepts a comma as the decimal separator; for example "12,50" becomes "12.50" before
            // parsing.
            String number = amount.replace(",", ".");

            cardCredit = Utils.parseAmount(number);

            double dresultPartial = cardCredit;

            // Amounts above the total, or negative ones, leave the pending text and value
            // unchanged. As with the cash watcher, the remainder is the total minus this card
            // amount alone.
            if (cardCredit >= 0 && dresultPartial <= dresultOrigin) {
                totalPendingPayment = dresultOrigin - dresultPartial;
                cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
            }

        }

    };

    private String paymentUserName = null;
    private String paymentPassword = null;
    private String paymentURL = null;

    /**
     * Returns true for an empty card list; otherwise false as soon as any card number yields the
     * INVALID card type.
     */
    private boolean validateCard() {
        boolean valid = true;

        List<Card> cards = mCardInfoAdapter.getCards();

        for (Card card : cards) {
            CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(card.Number);
            if (cardType == CreditCardUtils.CardType.INVALID) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    @Override
    public void onPositiveClick(int requestCode) {
        // Only codes 2 (order success) and 4 (gateway failure) have actions; codes 1, 3 and 5 just
        // close their dialogs.
        switch (requestCode) {
            case 2:
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;
            case 4:
                // A failed Auth or Force shows dialog 4, so confirming it voids the transaction
                // under the last stored reference.
                executeVoide(pnref);
                break;
        }
    }

    private void executeVoide(String pnref) {

        // Like Auth and Force, the void works on the first card only.
        Card card = mCardInfoAdapter.getCards().get(0);

        // Each of the three values falls back to the default when loadSetting did not set it.
        String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
        String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Void"));
        params.add(new BasicNameValuePair("CardNum", card.Number));
        // Expiry is the month text followed by the year without its first two characters; the year
        // needs at least two characters or substring throws.
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
                + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", pnref));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        // Each gateway call gets its own single-thread executor running the task's future.
        Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(new GatewayTask(getActivity(), this, "Void", url, params).future());
    }

    @Override
    public void onNegativeClick(int requestCode) {
    }

    public void goInitialFragment() {
        // Clears the stored order JSON before leaving, so the next order flow starts from an empty
        // object.
        onm.setJsonData("{}");
        // The home action depends on which activity hosts the fragment; any other host gets no
        // navigation.
        if (getActivity() instanceof Gallery)
            ((Gallery) getActivity()).initialFragment();
        else if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).goHome();
        else if (getActivity() instanceof DynamicCatalogActivity)
            ((DynamicCatalogActivity) getActivity()).initialFragment();
    }


    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }


    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String typeMessage, ResponseGateway result) {
        // The reference is saved before branching, so even a declined response replaces the value
        // a later void will use.
        pnref = result.pnref;
        if (typeMessage.equals("Auth")) {
            // Test mode approves on result "0" alone.
            if (isGatewayPaymentTest == true) {
                if (result.result.equals("0")) {
                    executeCapture(result.pnref);
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 4,
                            getString(R.string.stencil__dialog_Error), result.avsResultTXT,
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            } else {
                // Outside test mode approval also needs CVV result "M" and an accepted AVS code;
                // the AVS check runs only after the first two pass.
                if (result.result.equals("0") && result.cvResult.equals("M") && isValidAVSResult(result.avsResult)) {
                    executeCapture(result.pnref);
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 4,
                            getString(R.string.stencil__dialog_Error), result.avsResultTXT,
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }

            }

        } else if (typeMessage.equals("Force")) {
            if (result.result.equals("0")) {

                // Multi-card acceptance is a boolean resource; when enabled every card number must
                // pass validateCard before submit.
                boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);

                // The cart row is updated before validation, so payment details are stored even if
                // the submit is then blocked.
                updateCard();

                if (acceptMultiCards) {
                    if (validateCard()) {
                        MessengerTask.execute(getActivity(), OrderPaymentFragment.this, getSubmitOrder(),
                                "CCSubmitOrder");
                    } else {
                        // Uses code 4, so confirming this validation error voids the just-captured
                        // transaction.
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 4,
                                getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_payment_error),
                                getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                    }
                } else {
                    MessengerTask.execute(getActivity(), OrderPaymentFragment.this, getSubmitOrder(), "CCSubmitOrder");
                }

            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 4,
                        getString(R.string.stencil__dialog_Error), result.respMesg, getString(android.R.string.ok),
                        null);
                showDialogOnTop(dialog);
            }
        } else if (typeMessage.equals("Void")) {
            // A successful void shows nothing; a failed one shows dialog 5, which has no follow-up
            // action.
            if (!result.result.equals("0")) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 5,
                        getString(R.string.stencil__dialog_Error), result.respMesg, getString(android.R.string.ok),
                        null);
                showDialogOnTop(dialog);
            }
        }
    }


    private boolean isValidAVSResult(String avsResult) {
        // Accepts X, Y, M and D; any other code rejects the Auth. The value must be non-null for
        // the string switch.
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

    @Override
    public void onResponse(String messageType, String msg) {
        proccessSubmitEnroll(msg);
    }

    private void proccessSubmitEnroll(String msg) {

        // A null parse result takes the generic error message; the next check is skipped because
        // message is then already set.
        SubmitOrder respSubmitOrder = gson.fromJson(msg, SubmitOrder.class);

        String message = null;

        if (respSubmitOrder == null)
            message = getString(R.string.stencil__enroll_payment_error);

        // Otherwise the server's payment status message, if any, becomes the error text.
        if (message == null && respSubmitOrder.Payment != null && respSubmitOrder.Payment.ResponseStatus != null) {
            message = respSubmitOrder.Payment.ResponseStatus.Message;
        }

        // A null or empty message means success.
        if (message != null && !message.equals("")) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 1,
                    getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
            showDialogOnTop(dialog);

        } else {
            // Marks the cart row as synchronized and resets the session's stored order info before
            // showing the success dialog.
            updateCardClosed();
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}")
                    .commit();
            DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 2,
                    getString(R.string.stencil__confirmation_order_success_title),
                    getString(R.string.stencil__confirmation_order_success,
                            mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount, respSubmitOrder.Order.OrderID),
                    getString(android.R.string.ok), null);
            // Not cancelable, so the user can leave only through OK, which fires request code 2
            // and navigates home.
            dialog.setCancelable(false);
            showDialogOnTop(dialog);
        }

    }

    /**
     * Fills the submit payload from the screen and the stored order, then returns it as JSON. It
     * repeats completeFields but leaves editableOrder untouched.
     */
    private String getSubmitOrder() {
        if (mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        if (mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();
        // Cards come straight from the adapter, so the payload carries whatever the card pages
        // currently hold.
        mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

        // An empty or unparsable cash field leaves the previous cash amount in place because the
        // exception is swallowed.
        try {
            mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText()
                    .toString());
        } catch (Exception ex) {
        }

        // The bill address is used as both consumer ship address and order billing and shipping
        // address.
        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;
        mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;

        mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";

        // Totals come from the order loaded in onResume, not from the amounts typed on this
        // screen.
        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;
        return gson.toJson(mOrderPojo.submitOrder);
    }

    private void updateCard() {
        completeFields();
        // Serialized after completeFields so the stored JSON includes the payment, filled fields
        // and editableOrder false.
        String jsonData = gson.toJson(mOrderPojo);
        ContentUriCarts content = new ContentUriCarts(getActivity());

        ContentValues valuesCard = new ContentValues();

        // The cash and credit field text is stored as typed, even when the fields are hidden and
        // empty.
        String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
        String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();

        valuesCard.put("cash", totalCash);
        valuesCard.put("credit", totalCredit);

        valuesCard.put("extra_data", jsonData);

        // Only the row whose cart_id equals the order's CartId is changed.
        content.update(valuesCard, "cart_id=?", new String[]{mOrderPojo.CartId});

    }

    private void updateCardClosed() {
        ContentUriCarts content = new ContentUriCarts(getActivity());

        ContentValues valuesCard = new ContentValues();
        // Sets the cart row's sincronized column to 1 once the order is accepted.
        valuesCard.put("sincronized", 1);

        content.update(valuesCard, "cart_id=?", new String[]{mOrderPojo.CartId});

    }

    private void completeFields() {
        if (mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        if (mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();
        mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

        try {
            mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText()
                    .toString());
        } catch (Exception ex) {
        }

        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;
        mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;

        mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";

        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;
        // Also marks the order as no longer editable; getSubmitOrder does not do this.
        mOrderPojo.editableOrder = false;
    }

    private void loadSetting() {

        // Scans every setting; with duplicate keys the last one wins, and fields already set stay
        // as they are when a key is absent.
        List<Setting> settings = commonModuleManager.getSettings();

        for (int i = 0; i < settings.size(); i++) {

            Setting setting = settings.get(i);
            if (setting.key.equals("PaymentsNetworkUrl"))
                paymentURL = setting.value;
            else if (setting.key.equals("PaymentsNetworkAccount"))
                paymentUserName = setting.value;
            else if (setting.key.equals("PaymentsNetworkPassword"))
                paymentPassword = setting.value;
        }
    }

    private void executeAuth() {
        // Authorizes only the first card's amount; other cards are checked on Done but not charged
        // here.
        Card card = mCardInfoAdapter.getCards().get(0);

        String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
        String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Auth"));
        params.add(new BasicNameValuePair("CardNum", card.Number));
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
                + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        // Auth sends an empty reference; the reference returned here is passed to the Force step.
        params.add(new BasicNameValuePair("PNRef", ""));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
        // The CVV is sent only outside test mode.
        params.add(new BasicNameValuePair("CVNum", isGatewayPaymentTest ? "" : card.CVV));
        params.add(new BasicNameValuePair("ExtData", ""));

        Executor executor = Executors.newSingleThreadExecutor();

        // The response returns through onResponse with type "Auth", which may start
        // executeCapture.
        executor.execute(new GatewayTask(getActivity(), this, "Auth", url, params).future());
    }

    /**
     * Sends a Force for the first card using the reference from the approved Auth; the response is
     * handled under type "Force".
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
        params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
                + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", card.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        // Links this capture to the earlier authorization; a later void uses the reference from
        // this response.
        params.add(new BasicNameValuePair("PNRef", pnref));
        params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(new GatewayTask(getActivity(), this, "Force", url, params).future());
    }

}
