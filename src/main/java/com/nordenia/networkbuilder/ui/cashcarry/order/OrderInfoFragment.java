/*
 * Keeps the order as JSON in OrderNavegationManager: onResume reads it into the customer form,
 * sponsor field and totals, and onPause and nextFragment write the form back, so each step sees
 * the latest edits. Next runs check, sends the billing address through MessengerTask, and
 * onResponse either shows an error dialog or copies the returned address into the form and moves
 * on to the following step.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of a public order: the customer, with the billing address, and the sponsor's member
 * id. Next verifies the billing address ("CCVerifyAddress"); the address the server returns
 * replaces the typed one, and an invalid one keeps the order on this step.
 */
public class OrderInfoFragment extends BaseFragment implements TaskListener {

	@Inject
	private Application application;

	@Inject
	private OrderInfoPrivateInterface mOrderInfoForm;

	private PopupEditText mSponsor;
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_order_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binds the totals views here, before onResume calls updateTotals on them.
		mTotalsHelper.onViewCreated(view, savedInstanceState);

		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		ActionBarCustomizationUtil.makeActionBar(onm.getFragmentTitle(this), getString(R.string.stencil__next), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When check(true) returns false no request is sent and the order stays on this
				// step.
				if (check(true)) {
					try {
						MessengerTask.execute(getActivity(), OrderInfoFragment.this, getAddressJson(getData()), MessengerTask.TYPE_CC_VALIDATE_ADDRESS);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		}, getActivity());

		mSponsor = (PopupEditText) view.findViewById(R.id.cashcarry__order_info_sponsor);
		Bundle bundle = new Bundle();
		// The form learns its required customer fields from this resource string, passed under
		// "fields_required" instead of the saved state.
		bundle.putString("fields_required", application.getResources().getString(R.string.RequiredCustomerPersonalInfoFields));
		mOrderInfoForm.onViewCreated(view, bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}
		// The stored JSON is the order as the previous step, or this step's onPause, left it.
		OrderPojo data = gson.fromJson(new OrderNavegationManager(getActivity()).getJsonData(), OrderPojo.class);
		mOrderInfoForm.setData(data);
		mOrderInfoForm.fillConsumer(data.submitOrder.Consumer);
		mSponsor.setText(data.submitOrder.Consumer.CorporateID);

		// calculate runs on the stored totals before updateTotals shows them for a public order.
		mTotalsHelper.mTotals = data.totals;
		mTotalsHelper.mTotals.calculate();
		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the typed values when the user leaves, so onResume or a later step
		// reads them back.
		new OrderNavegationManager(getActivity()).setJsonData(gson.toJson(getData()));
	}

	/** @return the order with the form's customer and sponsor */
	private OrderPojo getData() {
		OrderPojo data = mOrderInfoForm.getData();
		String sponsor = mSponsor.getText().toString().trim();
		// A sponsor of only spaces trims to "" and is stored as null: "   " gives null, " 123 "
		// gives "123".
		data.submitOrder.Consumer.CorporateID = sponsor.length() == 0 ? null : sponsor;
		return data;
	}

	/** {"Addresses":[{"Id":"BillingAddress","Address":{...}}]}, with no address when Address1 is empty */
	private JSONObject getAddressJson(OrderPojo data) throws JSONException {
		Address bill = data.submitOrder.Consumer.BillAddress;
		JSONArray addresses = new JSONArray();
		// Only a null Address1 leaves "Addresses" empty; an empty Address1 is still sent with the
		// other fields.
		if (bill.Address1 != null) {
			JSONObject address = new JSONObject();
			address.put("Address1", bill.Address1);
			address.put("Address2", bill.Address2);
			address.put("Zip", bill.Zip);
			address.put("City", bill.City);
			address.put("State", bill.State);
			// The country is always sent as "USA", whatever the form holds.
			address.put("Country", "USA");
			JSONObject billing = new JSONObject();
			billing.put("Id", "BillingAddress");
			billing.put("Address", address);
			addresses.put(billing);
		}
		return new JSONObject().put("Addresses", addresses);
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
		ValidateAddressResponse response = gson.fromJson(msg, ValidateAddressResponse.class);
		// Results are handled in order, so a BillingAddress met before a failing result is already
		// written into the form when the dialog stops the loop; an empty ResultAddr list goes
		// straight to the next step.
		for (ResultAddr result : response.ResultAddr) {
			if (result.Address == null || "Invalid".equals(result.ValidationStatus)) {
				// Dialog id 1 with only an OK button; returning keeps the order on this step.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, getString(R.string.cash_carry_address_error_title),
						getString(R.string.cash_carry_address_error_message), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
				return;
			}
			if ("BillingAddress".equals(result.Id)) {
				mOrderInfoForm.fillBillAddress(result.Address);
			}
		}
		nextFragment();
	}

	private void nextFragment() {
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		// The order with the server's address is saved before next(this), so the next step reads
		// it.
		onm.setJsonData(gson.toJson(getData()));
		Fragment fragment = onm.next(this);
		// The next step gets this step's arguments unchanged.
		fragment.setArguments(getArguments());
		// Each of the host activities has its own addFragment; a host that is neither of the first
		// two is cast to Gallery.
		if (getActivity() instanceof DynamicCatalogActivity) {
			((DynamicCatalogActivity) getActivity()).addFragment(fragment);
		} else if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).addFragment(fragment);
		} else {
			((Gallery) getActivity()).addFragment(fragment);
		}
	}
}
