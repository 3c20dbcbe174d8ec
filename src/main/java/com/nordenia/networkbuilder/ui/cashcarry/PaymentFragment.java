/*
 * Takes payment for an enrollment: it shows how much of the order total is still unpaid, updates
 * that figure from the cash field and the credit-card pages, and submits once nothing is left to
 * pay. The done button submits the enrollment directly when there are no cards. Otherwise it
 * starts a chain of gateway calls: Auth, then Force with the reference Auth returned, then the
 * enrollment submit. A failed Auth or Force opens dialog 4, whose OK sends a Void. onResume must
 * load mEnrollPojo and dresultOrigin before the done button runs, because both the pending-amount
 * logic and the submit body read them.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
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

/**
 * Receives three kinds of callbacks: dialog button clicks by dialog id, the enrollment submit's
 * string response, and the parsed gateway responses for Auth, Force and Void.
 */
public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, GatewayListener{
	
	/**
	 * Holds the enrollment JSON shared between steps (getJsonData/setJsonData), and supplies this
	 * screen's title and the fragment to go to next.
	 */
	private EnrollNavegationManager enm;
	private PopupEditText cashcarryEnrollCashAmountPopup;
	private PopupEditText cashcarryEnrollCreditAmountPopup;
	private TextView cashAmountTitle;
	private TextView creditAmountTitle;
	private TextView cashcarryPaymentPending;
	private ViewPager pager;
	private CardInfoAdapter mCardInfoAdapter;
	/**
	 * Bound to the view in onViewCreated; its mTotals is replaced from mEnrollPojo on every
	 * resume.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Parsed again from enm's JSON on every resume; getSubmitEnroll fills in and serializes its
	 * submitEnroll.
	 */
	private EnrollPojo mEnrollPojo;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private DrawerItemClickListener mDrawerItemClickListener;
	@Inject private CommonsService commonModuleManager;
	// -1 until an amount has been entered
	private double totalPendingPayment = -1;
	/**
	 * Filled by loadSetting; a null value makes the execute methods use the matching default
	 * below.
	 */
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	/**
	 * Fallback endpoint and credentials, used when loadSetting has found no matching setting key.
	 */
	private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	private String WS_USERNAME_DEFAULT = "YOUR_GATEWAY_USERNAME";
	private String WS_PASSWORD_DEFAULT = "YOUR_GATEWAY_PASSWORD";
	/**
	 * The last card amount parsed by the card pages' listener.
	 */
	private double cardCredit;
	/**
	 * The order total set in onResume, and the upper limit for both cash and card amounts when the
	 * pending figure is computed.
	 */
	private double dresultOrigin;
	/**
	 * Overwritten by every gateway response, including Void, and later read by executeVoide when
	 * dialog 4 is confirmed.
	 */
	private String pnref;
	/**
	 * In test mode Auth is judged on its result code alone, and CVNum is sent empty.
	 */
	private boolean isGatewayPaymentTest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_enroll_payment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		isGatewayPaymentTest = getResources().getBoolean(R.bool.IS_GATEWAYPAYMENT_TEST);
		
		cashAmountTitle = (TextView) view.findViewById(R.id.cashcarry__enroll_cash_amount_title);
		cashcarryEnrollCashAmountPopup  = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_cash_amount_popup);
		cashcarryEnrollCashAmountPopup.setKeyListener(new MoneyValueFilter());
		cashcarryEnrollCashAmountPopup.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				// An empty field counts as 0. Example: with a total of 50, typing 20 sets pending
				// to 50 - 20 = 30.
				double dresultPartial = (s.toString()).length()>0?Double.parseDouble(s.toString()):0;
				if(dresultPartial >= 0 && dresultPartial <= dresultOrigin) {
					totalPendingPayment = dresultOrigin - dresultPartial;
					cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
				}
				// Example: with a total of 50, typing a third digit after "50" gives 500, which is
				// more than 50. The error dialog opens and the last character is removed, which
				// fires this watcher again with 50, so pending becomes 0.
				if (dresultPartial > dresultOrigin){
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message_cash), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
					s.replace(s.length() - 1, s.length(), "", 0, 0);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after){}

			public void onTextChanged(CharSequence s, int start, int before,int count){}
		});
		creditAmountTitle = (TextView) view.findViewById(R.id.cashcarry__enroll_credit_amount_title);
		cashcarryEnrollCreditAmountPopup  = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_credit_amount_popup);
		cashcarryEnrollCreditAmountPopup.setKeyListener(new MoneyValueFilter());		
		// Both amount inputs start hidden, and nothing in this class shows them again, so the
		// pending figure is normally driven by the card pages through listener.
		cashAmountTitle.setVisibility(View.GONE);
		cashcarryEnrollCashAmountPopup.setVisibility(View.GONE);
		creditAmountTitle.setVisibility(View.GONE);
		cashcarryEnrollCreditAmountPopup.setVisibility(View.GONE);
		cashcarryPaymentPending = (TextView)view.findViewById(R.id.cashcarry__payment_pending);
		
		pager = (ViewPager) view.findViewById(R.id.pager);

		// Created here, before onResume reads enm.getJsonData, which the fragment lifecycle order
		// guarantees.
		enm = new EnrollNavegationManager(getActivity());
		String title = enm.getFragmentTitle(PaymentFragment.this);
		String nextText = getResources().getString(R.string.stencil__payment_done);

		ActionBarCustomizationUtil.makeActionBar(
				title,
				nextText, 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
						// Only an exact zero submits; a pending value of -1 means no amount has
						// been entered yet, and it takes the error branch below.
						if (totalPendingPayment == 0) {
							
								List<CardInfoFragment> fragments = mCardInfoAdapter.getFragmentsInfo();
								List<Card> cards = mCardInfoAdapter.getCards();
								// Only the first card goes through the gateway. If its amount is
								// 0, nothing is sent and no message is shown.
								if(cards.size() > 0){
									Card card = cards.get(0);
									if (card.Amount != 0) {
										boolean checked = true;
										for(int i = 0; i < fragments.size(); i ++){
											// The &= operator still calls check on every page
											// after one fails, so every page runs its own check.
											checked &= fragments.get(i).check(true);
										}
										if (checked){
											// loadSetting has to come first so that configured
											// values replace the defaults inside executeAuth.
											loadSetting();
											executeAuth();
										}
									}
								} else {
									// With no cards there is nothing to authorize, so the
									// enrollment is submitted straight away.
									MessengerTask.execute(getActivity(), PaymentFragment.this,
											getSubmitEnroll(), "CCSubmitEnroll");
								}
						} else if(totalPendingPayment > 0 || totalPendingPayment == -1){
							DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, getString(R.string.stencil__dialog_Error), getString(R.string.cash_carry_pending_payment_message), getString(android.R.string.ok), null);
							showDialogOnTop(dialog);
						}
					}
				} , getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hides the action bar before popping the back stack.
						if (getActivity().getActionBar().isShowing())
							getActivity().getActionBar().hide();
						getFragmentManager().popBackStack();
					}
				}, getActivity());

		// Created after the action bar; the done listener only reads mCardInfoAdapter when it is
		// clicked, by which point it is set.
		mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ENROLL);
		// listener is a field initializer, so it is already non-null when this runs.
		mCardInfoAdapter.setListenerInfo(listener);
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.cashcarry__fragment_cards_indicators);
		titleIndicator.setViewPager(pager);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reparses the stored JSON on each resume, so any change made to it since the last resume
		// is reflected in the totals.
		mEnrollPojo = gson.fromJson(enm.getJsonData(), EnrollPojo.class);
		mTotalsHelper.mTotals = mEnrollPojo.totals;
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
		// Read after updateTotals so the limit matches the recalculated total that the adapter and
		// the pending label also get.
		dresultOrigin = mTotalsHelper.mTotals.total;
		String sresult = getString(R.string.cash_carry_pending_payment, mTotalsHelper.mTotals.total);
		mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.total);
		cashcarryPaymentPending.setText(sresult);		
	}
	
	 /**
	  * Commas become dots so that "30,00" parses as 30. Example: with a total of 80 this sets
	  * pending to 50. An amount above the total leaves pending unchanged and shows no error,
	  * unlike the cash field.
	  */
	 private CardInfoFragment.OnCreditCardAmountListener listener = new CardInfoFragment.OnCreditCardAmountListener() {
			
			@Override
			public void onCreditAmountCard(String amount) {
				String sresult = amount.replace(",", ".");
				cardCredit = Utils.parseAmount(sresult);
				double dresultPartial = cardCredit;
				if(cardCredit >= 0){
					if (dresultPartial <= dresultOrigin) {
						totalPendingPayment = dresultOrigin - dresultPartial;
						cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
					}
				}
			}
		};
		
	/**
	 * Returns false at the first card whose number is typed INVALID; an empty card list gives
	 * true.
	 */
	private boolean validateCard(){
		boolean isValid = true;
		for (Card card : mCardInfoAdapter.getCards()) {
			CreditCardUtils.CardType ct = CreditCardUtils.getCardType(card.Number);
			if (ct == CreditCardUtils.CardType.INVALID) {
				isValid = false;
				return isValid;
			}
		}
		return isValid;
	}

	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case 2:  ///2 Messages Success on Enroll/SubmitEnroll
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();
			break;
		case 4:
			executeVoide(pnref);
			break;
		}

	}

	/**
	 * Scans every setting. A later duplicate key overwrites an earlier one, and a missing key
	 * leaves its field as it was: null on first use, otherwise the earlier value.
	 */
	private void loadSetting(){
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if(setting.key.equals("PaymentsNetworkUrl")){
				paymentURL = setting.value;
			} else if(setting.key.equals("PaymentsNetworkAccount")){
				paymentUserName = setting.value;
			} else if(setting.key.equals("PaymentsNetworkPassword")){
				paymentPassword = setting.value;
			}
		}
	}

	@Override
	public void onNegativeClick(int id) {
		
	}

	/**
	 * Gets the next fragment from enm before the stored JSON is reset to "{}", so the following
	 * enrollment starts from empty data. The current arguments are passed on.
	 */
	public void goInitialFragment() {
		Fragment fragment = enm.next(null);
		enm.setJsonData("{}");
		fragment.setArguments(getArguments());
		((WSHMainActivity)getActivity()).addFragment(fragment);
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
	public void onResponse(String typeMessage, ResponseGateway responseGateway) {
		// Stored before any branch for every response type, so a later Void always uses the most
		// recent reference.
		pnref = responseGateway.pnref;
		if(typeMessage.equals("Auth")){
			// In test mode Auth succeeds on result "0" alone; any other result shows avsResultTXT
			// in dialog 4.
			if(isGatewayPaymentTest){
				if(responseGateway.result.equals("0")){
					executeCapture(responseGateway.pnref);
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.avsResultTXT, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			} else {
				// Outside test mode Auth also needs cvResult "M" and an accepted AVS code;
				// otherwise dialog 4 shows avsResultTXT.
				if(responseGateway.result.equals("0") && responseGateway.cvResult.equals("M") && isValidAVSResult(responseGateway.avsResult)) //AVSResult
					executeCapture(responseGateway.pnref);
				else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.avsResultTXT, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);

				}
			}
		} else if(typeMessage.equals("Force")){
			if(responseGateway.result.equals("0")) {
				// With multiple cards allowed, every card number must pass validateCard before the
				// submit; a failure shows dialog 4 after the capture has already succeeded.
				boolean isMulti = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
				if(isMulti) {
					if(validateCard())
						MessengerTask.execute(getActivity(), this,
								getSubmitEnroll(), "CCSubmitEnroll");
					else {
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_payment_error), getString(android.R.string.ok), null);
						showDialogOnTop(dialog);
					}
				} else {
					MessengerTask.execute(getActivity(), this,
							getSubmitEnroll(), "CCSubmitEnroll");
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else if(typeMessage.equals("Void")) {
			// A successful Void shows nothing; a failed one shows dialog 5, which has no positive
			// action.
			if(!responseGateway.result.equals("0")) {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * Accepts only the codes X, Y, M and D. A null code throws NullPointerException, as any switch
	 * on a null String does.
	 */
	private boolean isValidAVSResult(String avsResult) {
		boolean isValid = true;
		switch (avsResult) {
			case "X":
			case "Y":
			case "M":
			case "D":
				isValid = true;
				break;
			default:
				isValid = false;
		}
		return isValid;
	}

	@Override
	public void onResponse(String messageType, String msg) {
		proccessSubmitEnroll(msg);
	}
	
	/**
	 * Picks the first message found: a generic error if the JSON parsed to null, then the
	 * Consultant status message, then the Payment status message. A null or empty message counts
	 * as success.
	 */
	private void proccessSubmitEnroll(String msg) {
		String message = null;
		SubmitEnroll respSubmitEnroll = gson.fromJson(msg, SubmitEnroll.class);
		if(respSubmitEnroll == null) {
			message = getString(R.string.stencil__enroll_payment_error);
		} else if(respSubmitEnroll.Consultant != null && respSubmitEnroll.Consultant.ResponseStatus != null){
			message = respSubmitEnroll.Consultant.ResponseStatus.Message;
		} 
		// Reached when Consultant had no status or its message was null.
		if(message == null){
			if(respSubmitEnroll.Payment != null && respSubmitEnroll.Payment.ResponseStatus != null){
				message = respSubmitEnroll.Payment.ResponseStatus.Message;
			}
		}
		if((message != null) && (!message.equals(""))) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		} else{
			SharedPreferences sharedPref = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
			// On success the stored TO_NB_INFO in the Session preferences is cleared to "{}";
			// commit writes it synchronously before the success dialog opens.
			sharedPref.edit().putString("TO_NB_INFO", "{}").commit();
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 2, getString(R.string.stencil__enroll_enrollment), getString(R.string.stencil__enroll_success, respSubmitEnroll.Consultant.EnrolleeID), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}
	}


	/**
	 * Completes mEnrollPojo.submitEnroll in place, creating Payment and Cash if missing and taking
	 * the cards from the adapter, then returns it as JSON.
	 */
	private String getSubmitEnroll() {
		String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		if(mEnrollPojo.submitEnroll.Payment == null)
			mEnrollPojo.submitEnroll.Payment= new Payment();
		if(mEnrollPojo.submitEnroll.Payment.Cash== null)
			mEnrollPojo.submitEnroll.Payment.Cash= new Cash();	
		mEnrollPojo.submitEnroll.Payment.Cards = mCardInfoAdapter.getCards();
		// The empty catch means an empty or non-numeric cash field leaves Cash.Amount unchanged;
		// CorporateID is set before the parse, so it is always assigned.
		try {
			mEnrollPojo.submitEnroll.Payment.CorporateID = corporateID;
			mEnrollPojo.submitEnroll.Payment.Cash.Amount = Double.parseDouble(cashcarryEnrollCashAmountPopup.getText().toString());
		} catch (Exception e) {}
		mEnrollPojo.submitEnroll.Consultant.CorporateID = corporateID;
		mEnrollPojo.submitEnroll.Consultant.AcceptConditions = true;
		mEnrollPojo.submitEnroll.Consultant.DeviceType = "ANDROID";
		mEnrollPojo.submitEnroll.Consultant.SubscriptionType = "None";
		mEnrollPojo.submitEnroll.Consultant.MemberType = "Customer";
		mEnrollPojo.submitEnroll.InitialOrder.CorporateID = corporateID;
		// The order reuses the consultant's contact details and addresses.
		mEnrollPojo.submitEnroll.InitialOrder.Email = mEnrollPojo.submitEnroll.Consultant.Email;
		mEnrollPojo.submitEnroll.InitialOrder.Phone = mEnrollPojo.submitEnroll.Consultant.Phone;
		mEnrollPojo.submitEnroll.InitialOrder.BillingAddress = mEnrollPojo.submitEnroll.Consultant.BillAddress;
		mEnrollPojo.submitEnroll.InitialOrder.ShippingAddress = mEnrollPojo.submitEnroll.Consultant.ShipAddress;
		mEnrollPojo.submitEnroll.InitialOrder.PriceType = "Customer"; 
		mEnrollPojo.submitEnroll.InitialOrder.OrderType = "Order";
		// Takes the initial order totals from the totals parsed on resume.
		mEnrollPojo.submitEnroll.OrderTotal = mEnrollPojo.totals.initialOrderTotals;
		return gson.toJson(mEnrollPojo.submitEnroll);
	}

	/**
	 * Sends an authorization for the first card only, using settings or the defaults for endpoint
	 * and credentials.
	 */
	private void  executeAuth(){
		Card card = mCardInfoAdapter.getCards().get(0);
		String URL;
		if(paymentURL != null){
			URL = paymentURL;
		} else {
			URL = WS_URL_DEFAULT;
		}
		String UserName;
		if(paymentUserName != null) {
			UserName = paymentUserName;
		} else {
			UserName = WS_USERNAME_DEFAULT;
		}
		String Password;
		if(paymentPassword != null) {
			Password = paymentPassword;
		} else {
			Password = WS_PASSWORD_DEFAULT;
		}
		List<BasicNameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("UserName", UserName));
		nvps.add(new BasicNameValuePair("Password", Password));
		nvps.add(new BasicNameValuePair("TransType", "Auth"));
		nvps.add(new BasicNameValuePair("CardNum", card.Number));
		// ExpDate is the month followed by the year without its first two characters, so a
		// four-digit year is sent as two digits.
		nvps.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
		nvps.add(new BasicNameValuePair("MagData", ""));
		nvps.add(new BasicNameValuePair("NameOnCard", card.CardName));
		nvps.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		nvps.add(new BasicNameValuePair("InvNum", ""));
		nvps.add(new BasicNameValuePair("PNRef", ""));
		nvps.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		nvps.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		// In test mode no CVV is sent.
		nvps.add(new BasicNameValuePair("CVNum", (isGatewayPaymentTest) ? "" : card.CVV));
		nvps.add(new BasicNameValuePair("ExtData", ""));
		// Each call makes its own single-thread executor; the GatewayTask future runs there and
		// reports back through onResponse with the type "Auth".
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, "Auth", URL,
				nvps).future());
	}
	
	/**
	 * Captures the amount authorized earlier: the same fields as Auth, but TransType Force, the
	 * reference returned by Auth, and no CVV.
	 */
	private void executeCapture(String pnref) {
		Card card = mCardInfoAdapter.getCards().get(0);
		String URL;
		if(paymentURL != null){
			URL = paymentURL;
		} else {
			URL = WS_URL_DEFAULT;
		}
		String UserName;
		if(paymentUserName != null){
			UserName = paymentUserName;
		} else {
			UserName = WS_USERNAME_DEFAULT;
		}
		String Password;
		if(paymentPassword != null) {
			Password = paymentPassword;
		} else {
			Password = WS_PASSWORD_DEFAULT;
		}
		List<BasicNameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("UserName", UserName));
		nvps.add(new BasicNameValuePair("Password", Password));
		nvps.add(new BasicNameValuePair("TransType", "Force"));
		nvps.add(new BasicNameValuePair("CardNum", card.Number));
		nvps.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
		nvps.add(new BasicNameValuePair("MagData", ""));
		nvps.add(new BasicNameValuePair("NameOnCard", card.CardName));
		nvps.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		nvps.add(new BasicNameValuePair("InvNum", ""));
		nvps.add(new BasicNameValuePair("PNRef", pnref));
		nvps.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		nvps.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		nvps.add(new BasicNameValuePair("CVNum", ""));
		nvps.add(new BasicNameValuePair("ExtData", ""));
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, "Force", URL,
				nvps).future());
	}
	
	/**
	 * Voids the transaction named by pnref; it runs only after the user confirms dialog 4, raised
	 * by a failed Auth or Force.
	 */
	private void executeVoide(String pnref){
		Card card = mCardInfoAdapter.getCards().get(0);
		String URL;
		if(paymentURL != null){
			URL = paymentURL;
		} else {
			URL = WS_URL_DEFAULT;
		}
		String UserName;
		if(paymentUserName != null){
			UserName = paymentUserName;
		} else {
			UserName = WS_USERNAME_DEFAULT;
		}
		String Password;
		if(paymentPassword != null){
			Password = paymentPassword;
		} else {
			Password = WS_PASSWORD_DEFAULT;
		}
		List<BasicNameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("UserName", UserName));
		nvps.add(new BasicNameValuePair("Password", Password));
		nvps.add(new BasicNameValuePair("TransType", "Void"));
		nvps.add(new BasicNameValuePair("CardNum", card.Number));
		nvps.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear.substring(2, card.ExpirationYear.length())));
		nvps.add(new BasicNameValuePair("MagData", ""));
		nvps.add(new BasicNameValuePair("NameOnCard", card.CardName));
		nvps.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		nvps.add(new BasicNameValuePair("InvNum", ""));
		nvps.add(new BasicNameValuePair("PNRef", pnref));
		nvps.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		nvps.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		nvps.add(new BasicNameValuePair("CVNum", ""));
		nvps.add(new BasicNameValuePair("ExtData", ""));
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, "Void", URL,
				nvps).future());
	}
}
