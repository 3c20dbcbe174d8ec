/*
 * Shows a cash-and-carry order summary screen. It reads the order JSON held by
 * OrderNavegationManager, lists a header row plus the order items, and sends a rebuilt
 * submit-order payload through MessengerTask as "CCCalculateOrder". The reply comes back through
 * onResponse. An error code shows an alert whose OK pops back a step; otherwise the returned
 * totals, prices, volumes and stock quantities are copied into the shown rows and into the stored
 * JSON. The Next button asks the same manager for the following fragment.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderSummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {



	private SummaryProductsAdapter mOrderProductsAdapter;
	private ListView initialOrderProductsList;
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Mixed list for the adapter: one String header row followed by OrderItem rows, which
	 * updateProducts tells apart by casting.
	 */
	private List<Object> localOrderItems;
	
	
	public OrderSummaryFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);

	}
	
	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);

		// The manager holds the shared order JSON and decides both this step's title and the next
		// fragment.
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		String title = onm.getFragmentTitle(this);
		
		
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextFragment();
			}
		}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();	
			}
		}, getActivity());		
			
	
		// Must be assigned before prepareJsons runs below, because that method sets the adapter on
		// this list.
		initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
		
		String jsonData = onm.getJsonData();
		
		
		// The calculated order arrives later and asynchronously in onResponse, not as a return
		// value here.
		MessengerTask.execute(getActivity(), this, prepareJsons(jsonData), "CCCalculateOrder");		

	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is shown only while this fragment is resumed and hidden again in onPause,
		// so it carries this step's Next and Back buttons.
		if(! getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		if( getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().hide();
		}
	}
	
	/**
	 * Deserialises the stored order, shows its items and current totals, then fills submitOrder
	 * with sponsor, billing address, items and both subtotals and returns only submitOrder as JSON
	 * for the calculate request.
	 */
	private String prepareJsons(String jsonData) {
		
		
		OrderPojo data = gson.fromJson(jsonData, OrderPojo.class);
		
		
		
		// Totals are shared by reference with data, so any change calculate makes is visible
		// through data.totals when ModifiedSubtotal is read below.
		mTotalsHelper.mTotals = data.totals;
		
        localOrderItems =  new ArrayList<Object>();
    	// add category
   		localOrderItems.add(getString(R.string.cash_carry__cart_detail));
   		// add products
 		localOrderItems.addAll(data.order.OrderItems);
 		
		
 		mTotalsHelper.mTotals.calculate();
		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
		initialOrderProductsList.setAdapter(mOrderProductsAdapter);
		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
		
		
		data.submitOrder.Order.SponsorID = data.submitOrder.Consumer.CorporateID;
		data.submitOrder.Order.BillingAddress = data.submitOrder.Consumer.BillAddress;
		data.submitOrder.Order.OrderItems = data.order.OrderItems;
		
		
		// ModifiedSubtotal comes from the stored totals while Subtotal is looked up by CartId
		// through OrderUtils, so the request carries both figures.
		data.submitOrder.Order.ModifiedSubtotal = data.totals.orderSendOrderTotals.SubtotalAmount;

		data.submitOrder.Order.Subtotal = OrderUtils.getSubTotalOriginal(getActivity(),  data.CartId);
		
		return gson.toJson(data.submitOrder);
		
	}
	
	
	@Override
	public void onPositiveClick(int id) {
		// Dialog id 1 is the calculate error alert raised in proccessResponse; its OK returns to
		// the previous step.
		switch (id) {
		case 1:
			moveToPrevFragment();
			break;
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}	
	
	
	private void moveToPrevFragment() {
		getFragmentManager().popBackStack();		
	}

	@Override
	public void onDialogShow(DialogFragment newDialog) {
		showDialogOnTop(newDialog);
	}

	@Override
	public void onDialogDismis(DialogFragment newDialog) {
		dismissDialogOnTop(newDialog);
	}
	
	@Override
	public void onResponse(String messageType, String msg) {
		proccessResponse(gson.fromJson(msg, CalculateOrder.class));		
	}	
	
	/**
	 * A null response does nothing. An error shows the server Message in alert id 1. Otherwise the
	 * returned OrderTotal replaces the send-order totals, which are recalculated and redrawn
	 * before the rows are refreshed.
	 */
	private void proccessResponse(CalculateOrder ceResponse) {

		DialogFragment newDialog;

		if (ceResponse != null) {
			boolean showAlert = false;
			
			ResponseStatus ioRespStatus = ceResponse.responseStatus;
			// A null or empty ErrorCode both count as success.
			if (ioRespStatus.ErrorCode != null && ioRespStatus.ErrorCode.length() != 0) {
				
				String calculateOrderRes = ioRespStatus.Message;
	
				newDialog = MyAlertDialogFragment.newInstance(this, 1, "Error", calculateOrderRes, getString(android.R.string.ok), null);
				showDialogOnTop(newDialog);
				
			} else {

				mTotalsHelper.mTotals.orderSendOrderTotals = ceResponse.order.OrderTotal;

				
				if (showAlert == false) {
					mTotalsHelper.mTotals.calculate();
					mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
					
					updateProducts(localOrderItems, ceResponse.order.OrderItems);
					
					mOrderProductsAdapter.reloadItems(localOrderItems);
					
				}

			}
			
		}
		
	}
	/**
	 * Matches items by Sku, first in the displayed rows and then in the stored submitOrder, and
	 * saves the combined totals back into the stored JSON. Items without a match keep their old
	 * values, and if several returned items share a Sku, the last one wins.
	 */
	public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems) {
		
		
		for (Object item : localOrderItems) {
			try {
				// The cast fails for the String header row, and that failure is caught below so
				// the row is skipped.
				OrderItem localProduct = (OrderItem) item;
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
							
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;

						}
					}
			} catch (ClassCastException ex) {
				// not a product row (e.g. the category header), skip it
			}
		}

		// Re-reads the stored JSON so that only submitOrder items and totals change when it is
		// saved again.
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		String jsonData = onm.getJsonData();
		OrderPojo data = gson.fromJson(jsonData, OrderPojo.class);
		
		
		// Without a submitOrder, nothing is written back and the stored totals stay as they were.
		if (data.submitOrder != null) {
			for (OrderItem localProduct : data.submitOrder.Order.OrderItems) {
				for (OrderItem remoteProduct : ioItems) {
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.Price = remoteProduct.Price;
							localProduct.PV = remoteProduct.PV;
							localProduct.UV = remoteProduct.UV;
							
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
				}
			}
			
			data.totals = mTotalsHelper.mTotals;
			onm.setJsonData(gson.toJson(data));
		}
		
	}	
	
	/**
	 * The next fragment receives this fragment's arguments; any host that is not a
	 * DynamicCatalogActivity is cast to Gallery.
	 */
	private void nextFragment() {
		
		OrderNavegationManager onm = new OrderNavegationManager(getActivity());
		Fragment fragment = onm.next(this);
		fragment.setArguments(getArguments());
		
		if( getActivity() instanceof DynamicCatalogActivity) {
			((DynamicCatalogActivity)getActivity()).addFragment(fragment);
		} else {
			((Gallery)getActivity()).addFragment(fragment);
		}		
	}


	
}
