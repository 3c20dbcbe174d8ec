/*
 * Lists the current buyer's carts that still have to be sent and hold at least one item, sorted by
 * name ignoring case, and lets the user open or delete one. onViewCreated loads the carts through
 * getCart, wraps them in OrderAdapter, and registers the fragment for taps and long presses on the
 * list. A tap hands the cart's id, name, total and item count to OrderItemFragment and replaces
 * the content frame with it. A long press raises isDelete and shows a confirmation dialog whose
 * yes button deletes the cart's item rows and then the cart, logs the action and reloads the list
 * through notifyChange. isDelete is shared by the long press and tap handlers, so a tap that
 * follows a long press does not navigate.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderFragment extends BaseFragment implements
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * Bundle keys for the hand-off to OrderItemFragment, which reads them by the same literal
	 * strings, so a change to a value here must be made there too.
	 */
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
	public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";

	private OrderAdapter adapter;
	@Inject private Application application;
	@Inject private MobileLibraryManager mobileLibraryManager;

	/**
	 * Columns read from the carts provider; the fourth is a subquery summing the quantities of the
	 * cart's item rows, aliased itemsCount.
	 */
	private interface OrderQuery {
		String[] PROJECTION = new String[]{
				"carts.cart_id",
				"carts.name",
				"carts.total",
				"(SELECT SUM(cart_items.quantity) FROM cart_items WHERE cart_id=carts.cart_id) itemsCount"
		};

		/**
		 * Positions into PROJECTION used with the Cursor getters in getCart; they must follow the
		 * order of the array.
		 */
		int CARTID = 0;
		int NAME = 1;
		int TOTAL = 2;
		int ITEMS_COUNT = 3;
	}

	/**
	 * Backing list given to the adapter; notifyChange replaces it with a fresh query result.
	 */
	private List<Cart> carts;
	/**
	 * Read from the HIDE_PRICE boolean resource; when true, rows show the item count only and hide
	 * the price block.
	 */
	private boolean hidePriceCatalog;
	/**
	 * Set by a long press so the tap that can follow it does not open the cart. Both dialog
	 * buttons and cancelling the dialog reset it.
	 */
	private boolean isDelete = false;

	@Inject
	private TTAHelper ttaService;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);
		String title = getString(R.string.stencil__catalog_list_order);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());
		carts = getCart();
		// Sorting happens once here, before the adapter is built.
		Collections.sort(carts, new Comparator<Cart>() {
			public int compare(Cart lhs, Cart rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
		});
		adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
		ListView cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
		cartList.setAdapter(adapter);
		cartList.setOnItemClickListener(OrderFragment.this);
		cartList.setOnItemLongClickListener(OrderFragment.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows from the list already held; it does not query again, so only notifyChange
		// picks up changes in storage.
		adapter.notifyDataSetChanged();
	}

	/**
	 * If the profile lookup throws LeapException, the exception is printed and the query still
	 * runs with subscriberId at its initial value. A read failure is printed too, and the carts
	 * read up to that point are returned; finally closes the cursor in every case.
	 */
	private List<Cart> getCart() {
		String subscriberId = "";
		try {
			Profile profile = this.mobileLibraryManager.getProfileService().getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}		
		// Carts of the buyer that are not synchronized yet or still have shipping info to send
		final String WHERECLAUSE = "buyer=? AND (sincronized=? OR (sincronized = 4 ))";
		ContentUriCarts contentUriCarts = new ContentUriCarts(this.getActivity());
		List<Cart> carsList = new ArrayList<Cart>();
		Cursor c = contentUriCarts.query(OrderQuery.PROJECTION, WHERECLAUSE, new String[] {subscriberId, String.valueOf(0)}, null);
		try{
			if(c != null){
				while(c.moveToNext()){
					Cart cart = new Cart();
					cart.id = c.getLong(OrderQuery.CARTID);
					cart.name = c.getString(OrderQuery.NAME);	
					cart.total = c.getString(OrderQuery.TOTAL);	
					cart.itemsCount = c.getInt(OrderQuery.ITEMS_COUNT);
					// Only carts whose summed quantity is positive are listed.
					if (cart.itemsCount > 0) {
						carsList.add(cart);
					}
				}				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return carsList;
	}

	/**
	 * Nothing is deleted until the user confirms. Yes removes the item rows for cartId through the
	 * content resolver, then the cart row through ContentUriCarts, logs the deletion and reloads.
	 * No and cancel only clear isDelete.
	 */
	private void deleteCart(final String cartId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.stencil__catalog_delete_order)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String WHERECLAUSE = "cart_id=?";
				ContentUriCarts contentUriCarts = new ContentUriCarts(OrderFragment.this.getActivity());
				Uri cartItemsUri = contentUriCarts.getCartItemsUri();
				OrderFragment.this.getActivity().getContentResolver().delete(cartItemsUri, WHERECLAUSE, new String[]{cartId});
				contentUriCarts.delete(WHERECLAUSE, new String[]{cartId});	
				final String detailActionParams = ";action=delete;";
				ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
				// Cleared before the reload so that later taps open carts again.
				isDelete = false;				
				notifyChange();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isDelete = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isDelete = false;
			}
		})
		.create();
		dialog.show();
	}
	
	/**
	 * Refills the adapter with a new getCart result in query order; only onViewCreated sorts by
	 * name.
	 */
	private void notifyChange() {
		carts = getCart();
		adapter.clear();
		adapter.addAll(carts);
		adapter.notifyDataSetChanged();
	}	

	/**
	 * Binds one cart per row. A newly inflated row stores its child views as tags keyed by their
	 * own ids, so recycled rows are bound without findViewById.
	 */
	private class OrderAdapter extends ArrayAdapter<Cart> {
		private final LayoutInflater inflater;
		public OrderAdapter(Context context, int textViewResourceId,
				List<Cart> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View v, ViewGroup viewGroup) {
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, viewGroup, false);
				v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
				v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
				v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
				v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
				v.setTag(R.id.stencil__view_listorder_price_cents, v.findViewById(R.id.stencil__view_listorder_price_cents));
			}	

			// A recycled v already carries these tags from when it was first inflated.
			RelativeLayout layout = (RelativeLayout) v.getTag(R.id.linear_total);
			TextView name = (TextView) v.getTag(R.id.stencil__view_listorder_name);
			TextView amount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
			TextView price = (TextView)v.getTag(R.id.stencil__view_listorder_price);
			TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);

			Cart cart = this.getItem(position);
			// Element 0 (the whole part) is shown after the currency symbol and element 1 in the
			// cents view.
			String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];			
			String countLab = OrderFragment.this.getString(R.string.stencil__catalog_list_item, cart.itemsCount);
			amount.setText(countLab);
			name.setText(cart.name);

			// Both branches set visibility and gravity because a recycled row keeps whatever the
			// previous cart left. Hidden prices use GONE with the count aligned right; shown
			// prices keep the count centered.
			if (hidePriceCatalog) {
				layout.setVisibility(View.GONE);
				amount.setGravity(Gravity.RIGHT);

			} else {
				layout.setVisibility(View.VISIBLE);
				amount.setGravity(Gravity.CENTER);
				String priceLab = OrderFragment.this.getString(R.string.stencil__currency_symbol) + " " + priceValue;
				price.setText(priceLab);
				cents.setText(centsValue);
			}			
			return v;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Cart ord_item = (Cart) adapter.getItemAtPosition(position);
		OrderItemFragment orderItemFragment = new OrderItemFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_CART_ID, ord_item.id);
		bundle.putString(EXTRA_CART_NAME, ord_item.name);
		bundle.putString(EXTRA_CART_TOTAL, ord_item.total);
		bundle.putInt(EXTRA_CART_TOTAL_ITEMS, ord_item.itemsCount);
		bundle.putBoolean(EXTRA_FROM_CATALOGS, false);
		orderItemFragment.setArguments(bundle);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();	
		if (!isDelete) {
			// Added to the back stack, so going back returns here and onResume redraws the list.
			fragmentManager.beginTransaction()
			.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
			.replace(R.id.content_frame, orderItemFragment)
			.addToBackStack(null)
			.commit();
		}		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {		
		// Raised before the dialog opens, so a tap delivered after the long press is ignored.
		isDelete = true;
		Cart ord_item = (Cart) adapter.getItemAtPosition(position);
		deleteCart(String.valueOf(ord_item.id));
		// Returning false leaves the long press unconsumed; isDelete is what keeps a following tap
		// from opening the cart.
		return false;
	}	
}
