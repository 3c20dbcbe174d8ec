/*
 * Drives the customer-details step of a private cash-and-carry order. The order travels as JSON in
 * a PrivateOrderNavegationManager: viewOrder stores it, onResume parses it into an OrderPojo held
 * by privateOrderInterface, and onPause and nextFragment write it back. The Next action either
 * moves straight on for read-only orders or sends the billing address through MessengerTask for
 * verification. onResponse routes each reply to member-search or address-validation handling, and
 * a passing validation calls nextFragment. The search button toggles, by its tag, between looking
 * up a customer and clearing the form.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives MessengerTask replies and dialog show/dismiss callbacks as a TaskListener, and handles
 * the search button's clicks as an OnClickListener.
 */
public class PrivateOrderInfoFragment extends BaseFragment implements TaskListener, OnClickListener {

    /**
     * Used here only to read the required-fields string resource passed on in onViewCreated.
     */
    @Inject
    private Application application;

    /**
     * The tag is either "Search" or "Clear" and decides what onClick does, and the button text is
     * changed to match it.
     */
    private Button searchCustomerButton;

    /**
     * Renders the order totals; onResume replaces its orderSendOrderTotals with the order's own
     * object before calling updateTotals.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Holds the OrderPojo being edited and fills or clears the form fields; almost every step
     * reads the order through getData.
     */
    @Inject
    private OrderInfoPrivateInterface privateOrderInterface;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * @param activity  the activity that shows the fragment
     * @param extraData the content of the order
     */
    static void viewOrder(PrivateOrderActivity activity, String extraData) {
        // The JSON is stored before the fragment exists because onResume later reads it back
        // through getJsonData on a separate manager instance.
        PrivateOrderNavegationManager enm = new PrivateOrderNavegationManager(activity);
        enm.setJsonData(extraData);
        PrivateOrderInfoFragment privateOrderInfoFragment = new PrivateOrderInfoFragment();
        activity.replaceFragment(privateOrderInfoFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_private_order_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar is shown again if it was hidden, since the Next and Cancel actions are
        // placed in it.
        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }
        mTotalsHelper.onViewCreated(getActivity(), view, savedInstanceState);
        PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
        String title = ponm.getFragmentTitle(this);
        getActivity().setTitle(title);

        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read-only orders skip address verification and advance at once.
                boolean isEditableOrder = privateOrderInterface.getData().editableOrder;
                if (!isEditableOrder) {
                    nextFragment();
                } else {
                    try {
                        // The verification request goes out only when check(true) passes; its
                        // reply arrives in onResponse. A JSONException or LeapException is only
                        // printed, so the click then has no effect.
                        if (check(true)) {
                            MessengerTask.execute(getActivity(), PrivateOrderInfoFragment.this, getAddressJson(privateOrderInterface.getData()), "CCVerifyAddress");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, getString(R.string.stencil__cancel), 0, new OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        }, getActivity());

        searchCustomerButton = (Button) view.findViewById(R.id.cashcarry__private_order_info_search_btn);
        searchCustomerButton.setTag("Search");
        searchCustomerButton.setOnClickListener(this);

        // The list of required customer fields reaches privateOrderInterface in a Bundle under the
        // key "fields_required".
        String fields = application.getResources().getString(R.string.RequiredCustomerPersonalInfoFields);
        Bundle bundle = new Bundle();
        bundle.putString("fields_required", fields);
        privateOrderInterface.onViewCreated(view, bundle);
        try {
            // Hides the soft keyboard; any exception is caught so that a failure here cannot stop
            // the view setup.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
        // Each resume rebuilds the order from the stored JSON, which onPause and nextFragment keep
        // up to date.
        OrderPojo data = gson.fromJson(ponm.getJsonData(), OrderPojo.class);

        privateOrderInterface.setData(data);
        // This assigns the same object reference, so the SubtotalAmount written below also changes
        // data.totals.orderSendOrderTotals.
        mTotalsHelper.mTotals.orderSendOrderTotals = data.totals.orderSendOrderTotals;

        if (data.editableOrder) {
            privateOrderInterface.editableField(true);

            // A subtotal of exactly 0 keeps the existing SubtotalAmount. For example, a subtotal
            // of 0 leaves a stored 40.0 in place, while a subtotal of 12.5 overwrites it with
            // 12.5.
            mTotalsHelper.mTotals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal == 0d ?
                    data.totals.orderSendOrderTotals.SubtotalAmount : data.totals.subtotal;

            // A consumer who already has a first name, for example when returning to this step,
            // puts the button into its Clear state.
            if (data.submitOrder.Consumer != null) {
                if (data.submitOrder.Consumer.FirstName != null && !data.submitOrder.Consumer.FirstName.equals("")) {
                    searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                    searchCustomerButton.setTag("Clear");
                }

                privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
                privateOrderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);

            }
        } else {
            // For read-only orders the fields are locked, search is disabled and the help button
            // is hidden; the bill address is not refilled in this branch.
            privateOrderInterface.editableField(false);
            privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
            searchCustomerButton.setEnabled(false);
            mTotalsHelper.hideHelpButton();
        }

        mTotalsHelper.updateTotals(TotalsHelper.ORDER);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only editable orders are saved. The JSON goes into the extra_data column of the cart row
        // whose cart_id matches CartId, and into the navigation manager so that the next onResume
        // restores the same state.
        OrderPojo data = privateOrderInterface.getData();
        if (data.editableOrder) {
            String jsonData = gson.toJson(privateOrderInterface.getData());
            ContentUriCarts content = new ContentUriCarts(getActivity());
            ContentValues valuesCard = new ContentValues();
            valuesCard.put("extra_data", jsonData);
            content.update(valuesCard, "cart_id=?", new String[]{privateOrderInterface.getData().CartId});

            PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
            ponm.setJsonData(jsonData);
        }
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
    public void onResponse(String messageType, String msg) {
        Log.v(messageType, msg);
        // Any message type other than "CCSearchMember" is treated as an address-validation reply.
        if ("CCSearchMember".equals(messageType)) {
            proccessSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        } else {
            proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
        }
    }

    // Builds {"Addresses":[{"Id":"BillingAddress","Address":{...}}]} for the address verification request
    private JSONObject getAddressJson(OrderPojo orderPojo) throws JSONException, LeapException {
        // Expects the consumer and its bill address to be present on the order.
        String bAddress1 = orderPojo.submitOrder.Consumer.BillAddress.Address1;
        String bAddress2 = orderPojo.submitOrder.Consumer.BillAddress.Address2;
        String bZip = orderPojo.submitOrder.Consumer.BillAddress.Zip;
        String bCity = orderPojo.submitOrder.Consumer.BillAddress.City;
        String bState = orderPojo.submitOrder.Consumer.BillAddress.State;

        JSONArray addresses = new JSONArray();
        JSONObject addressBillingJS = new JSONObject();
        JSONObject objectBillingJS = new JSONObject();
        JSONObject addressesReq = new JSONObject();


        // Without a first address line no entry is added, and the request carries an empty
        // Addresses array. The country is always sent as "USA".
        if (bAddress1 != null) {

            addressBillingJS.put("Address1", bAddress1);
            addressBillingJS.put("Address2", bAddress2);
            addressBillingJS.put("Zip", bZip);
            addressBillingJS.put("City", bCity);
            addressBillingJS.put("State", bState);
            addressBillingJS.put("Country", "USA");
            objectBillingJS.put("Id", "BillingAddress");
            objectBillingJS.put("Address", addressBillingJS);
            addresses.put(objectBillingJS);
        }

        addressesReq.put("Addresses", addresses);

        return addressesReq;
    }

    private JSONObject getSearchMemberJson(OrderPojo orderPojo) throws JSONException, LeapException {
        // Fetching the member id may throw LeapException, which the caller in onClick catches.
        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        JSONObject memberJS = new JSONObject();
        memberJS.put("MemberType", "Customer");
        memberJS.put("FirstName", orderPojo.submitOrder.Consumer.FirstName);
        memberJS.put("LastName", orderPojo.submitOrder.Consumer.LastName);
        memberJS.put("Email", orderPojo.submitOrder.Consumer.Email);
        memberJS.put("Phone", orderPojo.submitOrder.Consumer.Phone);
        memberJS.put("CorporateId", corporateID);
        return memberJS;
    }

    private void proccessSearchMember(SearchMemberResponse jsonResult) {

        // A missing or empty Consumers list shows a "not found" alert; otherwise the matches are
        // offered in a picker dialog.
        if (jsonResult.Consumers == null || jsonResult.Consumers.size() <= 0) {
            String title = null;
            String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
            String buttonText = getString(android.R.string.ok);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, title, messageError, buttonText, null);
            showDialogOnTop(dialog);

        } else {
            SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
            df.setListener(onItemListener);
            // The tag lookup keeps a second picker from being shown while one is already attached,
            // for example after repeated replies.
            if (getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG) == null) {
                df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
            }
        }
    }

    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
        // firstOk stays true unless an entry has no Address or has the status "Invalid". The first
        // such entry shows a single alert and stops the loop, so later entries are not applied.
        // For example, [BillingAddress, Valid] fills the validated bill address and advances,
        // while [BillingAddress, Invalid] shows the alert and stays. An empty ResultAddr list
        // advances directly.
        boolean firstOk = true;

        for (ResultAddr localResult : jsonresult.ResultAddr) {

            boolean addressIsnull = true;
            if (localResult.Address != null) {
                addressIsnull = false;
            }
            if (addressIsnull || localResult.ValidationStatus.equals("Invalid")) {

                firstOk = false;
                String title = getString(R.string.cash_carry_address_error_title);
                String message = getString(R.string.cash_carry_address_error_message);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, title, message, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
                break;
            } else {
                if (localResult.Id.equals("BillingAddress")) {
                    privateOrderInterface.fillBillAddress(localResult.Address);
                }

            }
        }
        if (firstOk) {
            nextFragment();
        }

    }

    private void nextFragment() {
        PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
        // The latest edits are serialized before next(this) picks the following fragment, so that
        // fragment reads current data.
        String jsonData = gson.toJson(privateOrderInterface.getData());
        ponm.setJsonData(jsonData);

        Fragment fragment = ponm.next(this);

        // The current arguments are passed on, and the fragment is added through whichever of the
        // four host types matches. Any other host type adds nothing.
        fragment.setArguments(getArguments());
        if (getActivity() instanceof Gallery) {
            ((Gallery) getActivity()).addFragment(fragment);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addFragment(fragment);
        } else if (getActivity() instanceof DynamicCatalogActivity) {
            ((DynamicCatalogActivity) getActivity()).addFragment(fragment);
        } else if (getActivity() instanceof PrivateOrderActivity) {
            ((PrivateOrderActivity) getActivity()).addFragment(fragment);
        }
    }

    SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {

        public void onItemSelected(Consumer consumer) {

            String firstName = consumer.FirstName;
            String lastName = consumer.LastName;

            privateOrderInterface.fillConsumer(consumer);

            privateOrderInterface.fillBillAddress(consumer.BillAddress);
            if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0
                    && consumer.ShipAddress != null && consumer.ShipAddress.Address1 != null && consumer.ShipAddress.Address1.length() > 0) {
                searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                searchCustomerButton.setTag("Clear");
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == searchCustomerButton) {
            // The == comparison matches because both tags are set from the same string literals,
            // which Java interns.
            if (searchCustomerButton.getTag() == "Search") {
                try {
                    // A search needs at least a first or a last name; otherwise the criteria alert
                    // is shown.
                    if (isValidSearchCustomer(privateOrderInterface.getData())) {
                        MessengerTask.execute(getActivity(), this, getSearchMemberJson(privateOrderInterface.getData()), "CCSearchMember");
                    } else {
                        String title = null;
                        String message = getString(R.string.cash_carry_criteria_search);
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, title, message, getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                    }
                } catch (LeapException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (searchCustomerButton.getTag() == "Clear") {
                // Clearing resets the button to Search and empties every field through
                // privateOrderInterface.
                searchCustomerButton.setText(getResources().getString(R.string.search_customer));
                searchCustomerButton.setTag("Search");
                privateOrderInterface.clearAllField();
            }
        }
    }

    private boolean isValidSearchCustomer(OrderPojo orderPojo) {
        // Because && binds tighter than ||, the result is true when either name is non-empty. For
        // example, FirstName "" with LastName "Lee" gives true.
        return (orderPojo.submitOrder.Consumer.FirstName != null && orderPojo.submitOrder.Consumer.FirstName.length() > 0 ||
                orderPojo.submitOrder.Consumer.LastName != null && orderPojo.submitOrder.Consumer.LastName.length() > 0);
    }
}
