/*
 * Lets the user pay what remains pending on a stored cart order, split between cash and a credit
 * card, and records the payments locally. A cursor loader reads the cart row and the sum of its
 * earlier payments, decodes the order JSON and sets totalPendingPayment. The amount watchers and
 * validateCard use that value as the ceiling. On Done, a cash-only payment is stored at once by
 * updatePayment; a card amount instead starts a gateway chain in which an Auth request runs,
 * onResponse follows a good Auth with a Force capture using the returned reference, and a good
 * capture ends in updatePayment. Confirming a gateway error dialog sends a Void for the last
 * reference, and confirming the success dialog closes the screen.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OrderDetailPartialPayment:
 * Pays the pending amount of an Order, with cash or Credit card.
 */
public class OrderDetailPartialPayment 
	extends BaseFragment 
	implements MyAlertDialogFragment.MyAlertDialogFragmentListener, 
															  GatewayListener, View.OnFocusChangeListener {
	private LinearLayout linearLayoutStart;
	private LinearLayout sponsorshipBillingAddressLayout;
	private LinearLayout sponsorshipPaymentLayout;
	private PopupEditText stencilPaymentCreditCardNumber;
	private PopupEditText stencilPaymentCreditCardName;
	private PopupEditExpDate stencilPaymentExpDate;
	
	private PopupEditText stencilPaymentVerification;
	private PopupEditText stencilPaymentBillingAdderss1;
	private PopupEditText stencilPaymentBillingAdderss2;
	private PopupEditAdapter stencilPaymentBillingState;
	private PopupEditText stencilPaymentBillingCity;
	private PopupEditText stencilPaymentBillingZip;
	private PopupEditAdapter stencilPaymentCardType;

	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<TradeMark> adapterTradeMark;

	private ArrayList<State> states;
	private List<TradeMark> tradeMarks;
	private PopupEditText cc_cashAmountPopup;
	private PopupEditText cc_creditCardAmountPopup;
	private TextView cashcarryPaymentPending;
	private TextView sponsorshipPaymentTv;
	/**
	 * Read from a boolean resource; when true, CVNum is sent empty and an Auth counts as good on
	 * its result code alone.
	 */
	private boolean isGatewayPaymentTest;
	
	/**
	 * Decoded from the cart's extra_data column; it stays null until the loader delivers a row,
	 * and validateCard refuses while it is null.
	 */
	private OrderPojo mOrderPojo;
	/**
	 * Reference from the latest gateway response; onPositiveClick passes it to the Void request
	 * when an error dialog with id 4 is confirmed.
	 */
	private String pnref;
	/**
	 * Taken from the "cartId" argument in onCreateLoader; it keys the cart query, the inserted
	 * payment rows and the flag updates.
	 */
	private String cartId;
	/**
	 * Only validateCard writes these two amounts and updatePayment reads them, so on the card path
	 * they keep the values from the Done tap, not what the fields hold when the gateway answers.
	 */
	double cashPayment = 0;
	double crediCardPayment = 0;
	@Inject private CommonsService commonModuleManager;
	/* Auth Module manager : For reading the merchant account extension */
	@Inject private AuthenticatorService authenticatorModule;
	/* Mobile Library Module manager : For obtain to current profile */
	@Inject private MobileLibraryManager mobileLibraryManager;


	/**
	 * Fallback endpoint and credentials, used by the three request builders only when settings and
	 * the merchant account left the matching field null.
	 */
	private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	private String WS_USERNAME_DEFAULT = "YOUR_GATEWAY_USERNAME";
	private String WS_PASSWORD_DEFAULT = "YOUR_GATEWAY_PASSWORD";
	
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Stays -1 until onLoadFinished computes it; while it is -1, any non-empty amount, even 0,
	 * exceeds it, so the watchers reject every keystroke and validateCard fails.
	 */
	private double totalPendingPayment = -1;
	public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
	/**
	 * Name of the profile extension whose JSON value carries Username and Password for the
	 * gateway.
	 */
	private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_order_credit_payment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		isGatewayPaymentTest = getResources().getBoolean(R.bool.IS_GATEWAYPAYMENT_TEST);
		
		/* Payments */
		cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);
		
		cc_cashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_cash_amount_popup);
		cc_cashAmountPopup.setKeyListener(new MoneyValueFilter());
		cc_cashAmountPopup.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so the pair cash plus credit can never rest above the
				// pending total; an emptied field is left empty.
				double cash = Utils.parseAmount(s);
				double credit = Utils.parseAmount(cc_creditCardAmountPopup.getText());
				
				// Example: pending 50, card field 20, cash typed as 31 gives 51 > 50, so dialog id
				// 3 shows and the last character of the text is cut, leaving 3; that edit runs the
				// watcher again, 23 ≤ 50, and the label shows 27 pending.
				if (s.length() > 0 && cash+credit > totalPendingPayment) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderDetailPartialPayment.this, 3,
							getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__confirmation_order_payment_error_message_cash),
							getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
					s.replace(s.length() - 1, s.length(), "");
				}
				else {
					cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment - (cash + credit)));
				}

			}
		});
		cc_creditCardAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__credit_card_amount_popup);
		// Mirrors the cash watcher with the two fields' roles swapped and the same error text and
		// dialog id.
		cc_creditCardAmountPopup.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				double creditCardAmount = Utils.parseAmount(s);
				double cash = Utils.parseAmount(cc_cashAmountPopup.getText());
				if (s.length() > 0 && creditCardAmount + cash > totalPendingPayment) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderDetailPartialPayment.this, 3,
							getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__confirmation_order_payment_error_message_cash),
							getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
					s.replace(s.length() - 1, s.length(), "");
				}
				else {
					cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment - (creditCardAmount + cash)));
				}
			}
		});
		
		/* Payment */
		sponsorshipPaymentTv = (TextView)view.findViewById(R.id.sponsorship_payment_tv);
		linearLayoutStart = (LinearLayout)view.findViewById(R.id.linearLayoutStart);

		stencilPaymentCreditCardName = (PopupEditText) view
				.findViewById(R.id.stencil__payment_credit_card_name);
		stencilPaymentCreditCardNumber = (PopupEditText) view
				.findViewById(R.id.stencil__payment_credit_card_number);
		stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
		// Leaving the card number field calls onFocusChange, which refreshes the verification
		// field's dependency.
		stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);

		sponsorshipPaymentLayout = (LinearLayout) view
				.findViewById(R.id.sponsorship_payment_layout);

		stencilPaymentCardType = (PopupEditAdapter) view
				.findViewById(R.id.stencil__payment_card_type);

		stencilPaymentExpDate = (PopupEditExpDate) view
				.findViewById(R.id.stencil__payment_exp_date);

		stencilPaymentExpDate.setExpirationDate(true);

		stencilPaymentVerification = (PopupEditText) view
				.findViewById(R.id.stencil__payment_verification);
		stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		// Seeds the dependency with the card number text as it stands at view creation;
		// onFocusChange renews it each time the number field loses focus.
		stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

		sponsorshipBillingAddressLayout = (LinearLayout) view
				.findViewById(R.id.sponsorship_billing_address_layout);
		
		stencilPaymentBillingAdderss1 = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_adderss1);
		stencilPaymentBillingAdderss2 = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_adderss2);

		stencilPaymentBillingState = (PopupEditAdapter) view
				.findViewById(R.id.stencil__payment_billing_state);

		stencilPaymentBillingCity = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_city);

		stencilPaymentBillingZip = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_zip);
		
		/* Next Focus */
		cc_creditCardAmountPopup.setNextFocus(stencilPaymentCreditCardName);
		stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);
		stencilPaymentCardType.setNextFocus(stencilPaymentCreditCardNumber);
		stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
		stencilPaymentExpDate.setNextFocus(stencilPaymentVerification);
		stencilPaymentVerification.setNextFocus(stencilPaymentBillingAdderss1);
		stencilPaymentBillingAdderss1.setNextFocus(stencilPaymentBillingAdderss2);
		stencilPaymentBillingAdderss2.setNextFocus(stencilPaymentBillingState);
		stencilPaymentBillingState.setNextFocus(stencilPaymentBillingCity);
		stencilPaymentBillingCity.setNextFocus(stencilPaymentBillingZip);
		
		// The helper draws totals before the order is loaded; onLoadFinished later swaps in the
		// order's totals and redraws them.
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		mTotalsHelper.updateTotals(TotalsHelper.PARTIAL_PAYMENT);
		
		ActionBarCustomizationUtil.makeActionBar(
						getString(R.string.cc_order_payment_title), 
						getString(R.string.stencil__payment_done), 
						0, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// A non-zero card amount must go through the gateway; a zero card
								// amount means only the cash is stored.
								double creditCardAmount = Utils.parseAmount(cc_creditCardAmountPopup.getText());
								if(creditCardAmount!=0) {
									// validateCard also saves both amounts into fields that
									// updatePayment reads once the gateway chain ends.
									if (check(true) && validateCard()) {
										if (DeviceConnection.networkReachable()) {
												// Order matters: loadSettingPayment sets URL and
												// credentials from settings, verifyMerchantAccount
												// may then overwrite username and password, and
												// executeAuth reads the result.
												loadSettingPayment();
												verifyMerchantAccount();
												executeAuth();
										} else {
											// Without a network nothing is sent; dialog id 2 has
											// no follow-up in onPositiveClick.
											DialogFragment dialog = MyAlertDialogFragment.newInstance(
													OrderDetailPartialPayment.this,
													2,
													getString(R.string.stencil__myoder_not_connection_title),
													getString(R.string.stencil__myoder_not_connection_message),
													getString(android.R.string.ok), null);
											showDialogOnTop(dialog);
										}
									}
								}
								else
								{
									// The cash-only path stores the payment without any gateway
									// call; if validation fails, the id 2 dialog explains the
									// amount problem.
									if (validateCard())
									{
										updatePayment();
									}
									else
									{
										DialogFragment dialog = MyAlertDialogFragment.newInstance(
												OrderDetailPartialPayment.this,
												2,
												getString(R.string.cash_carry__payment_dialog_title),
												getString(R.string.cash_carry__payment_amount_dialog_message),
												getString(android.R.string.ok), null);
										showDialogOnTop(dialog);
									}
								}
							}
			}, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel leaves without storing anything.
					getFragmentManager().popBackStack();
				}
			}, getActivity());
		
		// Runs before onActivityCreated starts the cart loader, so states is built by the time
		// fillBillAddress maps the stored state code.
		loadSettingsData();
	}
	
	/**
	 * validate field CashAmount and credit card amount 
	 * @return boolean
	 */
	private boolean validateCard(){
		// Reset first so a parse failure counts as zero, not as the previous tap's amount.
		cashPayment = 0;
		crediCardPayment = 0;

		try {
			cashPayment = Utils.parseAmount(cc_cashAmountPopup.getText());
		} catch (Exception e) {}	
		
		try {
			crediCardPayment = Utils.parseAmount(cc_creditCardAmountPopup.getText());
		} catch (Exception e) {}
		// Example: pending 75 with cash 30 and card 45 passes; card 50 fails, since 80 > 75; both
		// zero fails.
		return mOrderPojo!=null && (cashPayment>0 || crediCardPayment>0) && totalPendingPayment>=(cashPayment + crediCardPayment);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader drops any earlier loader with id 10, so the query always runs with the
		// current fragment arguments.
		getLoaderManager().restartLoader(10, getArguments(), cartLoaderCallback);
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> cartLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			if (args != null) {
				// The same id fills both query placeholders: the payments subquery and the carts
				// filter.
				cartId=args.getString("cartId");
				StencilContentUri content = new StencilContentUri(getActivity());
				// The raw query returns 11 columns: column 9 is the extra_data JSON and column 10
				// is the sum of this cart's payment amounts. Without arguments, no loader is built
				// and null is returned.
				loader = new CursorLoader(
						getActivity(),
						content.getRawQueryUri(),null,
						"SELECT carts._id,"
														+ "carts.cart_id,"
														+ "carts.creation_date,"
														+ "carts.name,"
														+ "carts.total,"
														+ "carts.buyerType,"
														+ "carts.type_order,"
														+ "carts.sincronized,"
														+ "carts.credit,"
														+ "carts.extra_data,"
														+ "(SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?  ) payments "
														+ "FROM carts "
														+ "WHERE carts.cart_id=?",
						new String[] {
								cartId, 
								cartId },
						null);
			}
			return loader;
		}
		@Override
		public void onLoadFinished(Loader<Cursor> loader,Cursor cursor)
		{
			// The loader delivers its cursor again when the screen starts again; closed below,
			// it is read only the first time.
			if (!cursor.isClosed() && cursor.moveToFirst()) {
				// Column 9, extra_data, is decoded by gson into the order object.
				String jsonSend = cursor.getString(9);
				mOrderPojo = gson.fromJson(jsonSend, OrderPojo.class);
				double payments = cursor.getDouble(10);
				
				try {
					// Example: CreditAmount 120 and earlier payments 45 leave 75 pending.
					totalPendingPayment = mOrderPojo.totals.orderSendOrderTotals.CreditAmount-payments;
										
					mTotalsHelper.mTotals = mOrderPojo.totals;
					// CashAmount is replaced by the sum already paid, so the PARTIAL_PAYMENT
					// totals show what has been paid so far.
					mTotalsHelper.mTotals.orderSendOrderTotals.CashAmount = payments;
					mTotalsHelper.updateTotals(TotalsHelper.PARTIAL_PAYMENT);
					
					// A null anywhere in these field chains is caught, which skips the rest of
					// this block.
					fillBillAddress(mOrderPojo.submitOrder.Consumer.BillAddress);
				} catch (NullPointerException e) {
				}
			}
			cursor.close();
			// The label is set even when no row was read; pending then still shows -1.
			cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
		}
			
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}
	};
	
	
	/**
	 * Fill fields Address
	 * @param billAddress
	 */
	private void fillBillAddress(Address billAddress) {
		// A null address leaves the billing fields as they were.
		if (billAddress != null) {
			stencilPaymentBillingAdderss1.setText(billAddress.Address1);
			stencilPaymentBillingAdderss2.setText(billAddress.Address2);
			stencilPaymentBillingCity.setText(billAddress.City);
			// An unknown state code passes -1 to setOption.
			stencilPaymentBillingState.setOption(getStateFromCode(billAddress.State));
			stencilPaymentBillingZip.setText(billAddress.Zip);
		}
	}
	
	/**
	 * Get State position from code
	 * @param code
	 * @return position in states, or -1 if not found
	 */
	private int getStateFromCode(String code){
		// Linear scan that returns the first state whose id equals the code, over the list built
		// by loadSettingsData.
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(code))
				return i;
		}
		return -1;
	}
	
	/**
	 * Stores the cash and credit card payments of the cart and marks it
	 * as fully paid when nothing remains pending.
	 */
	private void updatePayment() {
		StencilContentUri content = new StencilContentUri(getActivity());
		// Each positive amount becomes its own payment row, tagged with a localized type label.
		if (cashPayment > 0) {
			ContentValues payments = new ContentValues();
			payments.put("cart_id", cartId);
			payments.put("amount", cashPayment);
			payments.put("date", DATE_FORMATTER.format(new Date()));
			payments.put("type", getString(R.string.cash_carry__cash));
			// The payment id is the current clock time in milliseconds, as text.
			payments.put("payment_id", String.valueOf(System.currentTimeMillis()));
			getActivity().getContentResolver().insert(
					content.getPaymentsUri(),payments);
		}
		
		if (crediCardPayment > 0) {
			ContentValues payments = new ContentValues();
			payments.put("cart_id", cartId);
			payments.put("amount", crediCardPayment);
			payments.put("date", DATE_FORMATTER.format(new Date()));
			payments.put("type", getString(R.string.cash_carry__credit_card));
			payments.put("payment_id", String.valueOf(System.currentTimeMillis()));
			getActivity().getContentResolver().insert(
					content.getPaymentsUri(),payments);
		}
		// Only when the stored amounts equal what was pending, to the cent, do the cart flags change.
		if(Math.round(totalPendingPayment*100)==Math.round((cashPayment+crediCardPayment)*100)){
			ContentUriCarts cartsContent = new ContentUriCarts(getActivity());
			cartsContent.setFlag(8, cartId, true);
			cartsContent.setFlag(2, cartId, false);
		}

		// Dialog id 1 cannot be cancelled, so the only way out is OK, which onPositiveClick turns
		// into closing the screen.
		DialogFragment dialog = MyAlertDialogFragment
				.newInstance(OrderDetailPartialPayment.this, 1,
						getString(R.string.cash_carry__payment_dialog_title),
						getString(R.string.cash_carry__payment_dialog_message),
						getString(android.R.string.ok), null);
		dialog.setCancelable(false);
		showDialogOnTop(dialog);
	}

	@Override
	public void onPositiveClick(int id) {
		// Id 1 (stored) leaves the screen, and id 4 (gateway error) voids the last reference; ids
		// 2, 3 and 5 do nothing here.
		if (id == 1) {
			getFragmentManager().popBackStack();
		} else if(id == 4){
			executeVoide(pnref);
		}
	}

	@Override
	public void onNegativeClick(int id) { }

	/**
	 * Loads states and card trademarks from the settings
	 */
	
	private void loadSettingsData() {
		// For each key the last matching setting wins; States_en falls back to a string resource,
		// while missing CardTrademarks leaves the card type field without an adapter.
		List<Setting> settings = commonModuleManager.getSettings();
			String json = null;
			String cardsTradeMarks = null;
			for (int i = 0; i < settings.size(); i++) {
				Setting setting = settings.get(i);
				if (setting.key.equals("States_en")) {
					json = setting.value;
				}
				if (setting.key.equals("CardTrademarks"))
				{
					cardsTradeMarks = setting.value;
				}
			}
			if (json == null) {
				json = getString(R.string.SETTINGS_STATES_DEFAULT);
			}

			if (json != null) {
				try {
					JSONArray statesJs = new JSONArray(json);
					states = new ArrayList<State>();
					for (int i = 0; i < statesJs.length(); i++) {
						JSONObject stateObj = statesJs.getJSONObject(i);
						State state = new State();
						// A missing key throws JSONException, which skips setting the adapter;
						// states keeps the entries parsed before the failure.
						state.id = stateObj.getString("id");
						state.description = stateObj.getString("description");
						states.add(state);
					}
					adapterStates = new ArrayAdapter<State>(getActivity(),
							R.layout.popup_item, states);
					stencilPaymentBillingState.setAdapter(adapterStates);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (cardsTradeMarks != null) {
				try {
					JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
					tradeMarks = new ArrayList<TradeMark>();
					for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
						JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
						TradeMark tm = new TradeMark();
						tm.id = stateObj.getString("id");
						tm.description = stateObj.getString("description");
						// Each trademark also carries its gatewayId from the setting.
						tm.gatewayId = stateObj.getString("gatewayId");
						tradeMarks.add(tm);
					}
					adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(),
							R.layout.popup_item, tradeMarks);
					stencilPaymentCardType.setAdapter(adapterTradeMark);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
	}
	
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	
	private void loadSettingPayment(){
		// Keys absent from settings leave the field's earlier value, so values from a previous tap
		// persist.
		List<Setting> settings = commonModuleManager.getSettings();
		for(int i=0; i<settings.size(); i++){	
			Setting setting = settings.get(i);
			if ( setting.key.equals("PaymentsNetworkUrl")) {
				paymentURL = setting.value;
			} else if ( setting.key.equals("PaymentsNetworkAccount")) {
				paymentUserName = setting.value;
			} else if ( setting.key.equals("PaymentsNetworkPassword")) {
				paymentPassword = setting.value;
			} 	
		}
	}
	
	private void verifyMerchantAccount(){
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// A LeapException is ignored, which keeps the settings credentials. If Username parses
			// but Password is missing, the new username is paired with the earlier password.
			ExtensionVO merchantAccountExtension = authenticatorModule.getExtension(profile, EXTENSION_MERCHANT_ACCOUNT);
			if(merchantAccountExtension != null){
				String value = merchantAccountExtension.getValue();
				JSONObject merchantAccount = new JSONObject(value);
				paymentUserName = merchantAccount.getString("Username");
				paymentPassword = merchantAccount.getString("Password");
			}
		} catch (LeapException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void executeAuth(){
		// Each of URL, username and password falls back to its default on its own when still null.
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		String expDate = stencilPaymentExpDate.getText().toString();
		String expirationMonth = "";
		String expirationYear = "";
		// The expiry text is taken as MM/YYYY: the month is its first two characters, the year
		// everything after the separator, and ExpDate sends the month plus the year's last two
		// digits, so MM/YYYY becomes MMYY.
		if (expDate.length() > 3) {
			expirationMonth = expDate.substring(0, 2);
			expirationYear = expDate.substring(3);
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", password));
		params.add(new BasicNameValuePair("TransType", "Auth"));
		params.add(new BasicNameValuePair("CardNum", 
								stencilPaymentCreditCardNumber.getText().toString()));
		params.add(new BasicNameValuePair("ExpDate", 
								expirationMonth + expirationYear.substring(2, expirationYear.length())));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", 
								stencilPaymentCreditCardName.getText().toString()));
		params.add(new BasicNameValuePair("Amount", 
						cc_creditCardAmountPopup.getText().toString()));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", ""));
		params.add(new BasicNameValuePair("Zip", 
							stencilPaymentBillingZip.getText().toString()));
		params.add(new BasicNameValuePair("Street", 
							stencilPaymentBillingAdderss1.getText().toString()));
		// In test mode the verification code is sent empty.
		params.add(new BasicNameValuePair("CVNum", 
			!isGatewayPaymentTest ? 
					stencilPaymentVerification.getText().toString() : ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		
		// A fresh single-thread executor runs the task; shutdown accepts no more tasks but lets
		// this one finish before the thread ends, and the answer comes back through onResponse.
		ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
		taskExecutor.execute(new GatewayTask(getActivity(), 
										this, "Auth", url, params)
										.future());
		taskExecutor.shutdown();
	}

	/**
	 * Sends the capture (TransType Force) with the Auth response's reference; all other fields are
	 * rebuilt from the current form, as in executeAuth.
	 */
	private void executeCapture(String pnref){
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		String expDate = stencilPaymentExpDate.getText().toString();
		String expirationMonth = "";
		String expirationYear = "";
		if (expDate.length() > 3) {
			expirationMonth = expDate.substring(0, 2);
			expirationYear = expDate.substring(3);
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", password));
		params.add(new BasicNameValuePair("TransType", "Force"));
		params.add(new BasicNameValuePair("CardNum", 
								stencilPaymentCreditCardNumber.getText().toString()));
		params.add(new BasicNameValuePair("ExpDate", 
						expirationMonth + expirationYear.substring(2, expirationYear.length())));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", 
								stencilPaymentCreditCardName.getText().toString()));
		params.add(new BasicNameValuePair("Amount", cc_creditCardAmountPopup.getText().toString()));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", pnref));
		params.add(new BasicNameValuePair("Zip", 
							stencilPaymentBillingZip.getText().toString()));
		params.add(new BasicNameValuePair("Street", 
						stencilPaymentBillingAdderss1.getText().toString()));
		params.add(new BasicNameValuePair("CVNum", 
							!isGatewayPaymentTest ? stencilPaymentVerification.getText().toString() : ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		
		ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
		taskExecutor.execute(new GatewayTask(getActivity(), 
										this, "Force", url, params).future());		
		taskExecutor.shutdown();
	}
	
	/**
	 * Sends a Void request carrying the given reference, with the same form fields as the other
	 * two requests.
	 */
	private void executeVoide(String pnref){
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String password = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		String expDate = stencilPaymentExpDate.getText().toString();
		String expirationMonth = "";
		String expirationYear = "";
		if (expDate.length() > 3) {
			expirationMonth = expDate.substring(0, 2);
			expirationYear = expDate.substring(3);
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", password));
		params.add(new BasicNameValuePair("TransType", "Void"));
		params.add(new BasicNameValuePair("CardNum", 
								stencilPaymentCreditCardNumber.getText().toString()));
		params.add(new BasicNameValuePair("ExpDate", 
						expirationMonth + expirationYear.substring(2, expirationYear.length())));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", 
								stencilPaymentCreditCardName.getText().toString()));
		params.add(new BasicNameValuePair("Amount", 
				cc_creditCardAmountPopup.getText().toString()));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", pnref));
		params.add(new BasicNameValuePair("Zip", 
							stencilPaymentBillingZip.getText().toString()));
		params.add(new BasicNameValuePair("Street", 
						stencilPaymentBillingAdderss1.getText().toString()));
		params.add(new BasicNameValuePair("CVNum", 
							!isGatewayPaymentTest ? stencilPaymentVerification.getText().toString() : ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		
		ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
		taskExecutor.execute(new GatewayTask(getActivity(), 
										this, "Void", url, params).future());		
		taskExecutor.shutdown();
	}
	
	/**
	 * Checks whether the AVS result code returned by the gateway is accepted
	 * @return true for X, Y, M or D
	 */
	private boolean isValidAVSResult(String avsResult){
		// Any other code, including lower case, counts as rejected.
		switch (avsResult) {
		case "X":
			return true;
		case "Y":
			return true;
		case "M":
			return true;
		case "D":
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Dialogs requested by the gateway task
	 */
	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
	
	@Override
	public void onResponse(String typeMessage, ResponseGateway responseGateway) {
		// Saved before branching, so an id 4 dialog raised below voids this response's reference.
		pnref = responseGateway.pnref;
		if (typeMessage.equals("Auth")) {
			// In test mode only the result code decides whether the capture follows.
			if(isGatewayPaymentTest){
				if (responseGateway.result.equals("0")) {
					executeCapture(responseGateway.pnref);
				} else {
					DialogFragment dialog = MyAlertDialogFragment
							.newInstance(OrderDetailPartialPayment.this,
									4,
									getString(R.string.stencil__dialog_Error),
									responseGateway.avsResultTXT,
									getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			} else if (responseGateway.result.equals("0") && responseGateway.cvResult.equals("M") && isValidAVSResult(responseGateway.avsResult)) {
				executeCapture(responseGateway.pnref);
			} else {
				DialogFragment dialog = MyAlertDialogFragment
						.newInstance(OrderDetailPartialPayment.this,
								4,
								getString(R.string.stencil__dialog_Error),
								responseGateway.avsResultTXT,
								getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}else if (typeMessage.equals("Force")) {
			if (responseGateway.result.equals("0")) {
				// A successful capture stores the payments and shows the success dialog.
				updatePayment();
			} else {
				DialogFragment dialog = MyAlertDialogFragment
						.newInstance(OrderDetailPartialPayment.this,
								4,
								getString(R.string.stencil__dialog_Error),
								responseGateway.message,
								getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}			
		}else if (typeMessage.equals("Void")) {
			// A successful Void shows nothing; a failed one shows dialog id 5, which has no
			// follow-up.
			if (!responseGateway.result.equals("0")) {
				DialogFragment dialog = MyAlertDialogFragment
						.newInstance(OrderDetailPartialPayment.this,
								5,
								getString(R.string.stencil__dialog_Error),
								responseGateway.respMesg,
								getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}			
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the card number field registers this listener, and it acts only when that field
		// loses focus.
		if (v == stencilPaymentCreditCardNumber && !hasFocus) {
			stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
		}
	}
	
}
