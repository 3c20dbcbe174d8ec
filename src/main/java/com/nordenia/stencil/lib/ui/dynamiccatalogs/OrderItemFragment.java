/*
 * Shows one cart's items with the cart total and item count, and lets the user change quantities,
 * delete the cart or move on to sending it. onViewCreated reads the cart fields from its
 * arguments, loads the items with OrderUtils.getItems and shows the total that was passed in.
 * Quantity changes arrive from OrderItemAdapter through OnItemRemoved and are stored through
 * DynamicCatalogService. Afterwards the list, totals and action bar are rebuilt from a fresh load,
 * and the optional RefreshCartContentListener is told. The action bar offers delete and send only
 * while the cart has items.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.adapter.OrderItemAdapter;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

public class OrderItemFragment extends BaseFragment implements OrderItemAdapter.OnItemRemovedListener {

	@Inject private Application application;
	@Inject private DynamicCatalogService dynamicCatalogService;

	private ListView orderItemsList;
	private OrderItemAdapter adapter;
	private List<CartItem> items;
	private TextView priceTv;
	private TextView priceTvTitle;
	private TextView centsTv;
	private TextView totalItemsTv;
	private Boolean hidePriceCatalog;
	/**
	 * Copied from the arguments in onViewCreated; without arguments they keep Java defaults, such
	 * as cartId 0 and totalItems 0.
	 */
	private long cartId;
	private String cartName;
	private String cartTotal;
	private int totalItems;
	private boolean fromCatalogs;

	/**
	 * Optional; notifyRefresh does nothing while it is null.
	 */
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	
	@Inject
	private TTAHelper ttaService;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Boolean.valueOf gives true only for the text "true" in any letter case; any other text
		// leaves prices shown.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		Bundle extras = this.getArguments();	
		if (extras != null) {
			// These keys match OrderFragment's EXTRA_ constants by value.
			cartId = extras.getLong("cartId");
			cartName = extras.getString("cartName");
			cartTotal = extras.getString("total");
			totalItems = extras.getInt("totalItems");
			fromCatalogs = extras.getBoolean("fromCatalogs");
		}

		// The action bar variant depends on whether the loaded cart has any items.
		items = OrderUtils.getItems(getActivity(), cartId);
		if (items.size() == 0 ) {
			setActionBar(false);
		} else {
			setActionBar(true);
		}

		adapter = new OrderItemAdapter(getActivity(), items);
		adapter.setOnItemRemovedListener(OrderItemFragment.this);
		orderItemsList = (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
		orderItemsList.setAdapter(adapter);


		priceTvTitle = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);	
		priceTv = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
		centsTv = (TextView) view.findViewById(R.id.textViewPriceViewCents);

		// The header first shows the total string passed in; refreshTotal replaces it with a value
		// computed from the items after each change.
		String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];	

		// INVISIBLE keeps the views' space and leaves them without price text; refreshTotal later
		// sets the text but does not change visibility.
		if (hidePriceCatalog) {
			priceTvTitle.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			centsTv.setVisibility(View.INVISIBLE);
		} else {
			priceTvTitle.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			centsTv.setVisibility(View.VISIBLE);
			priceTv.setText((priceValue));		
			centsTv.setText(centsValue);			
		}
		totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);		
		// %02d pads to at least two digits, so 7 shows as "07" and 12 as "12".
		totalItemsTv.setText(String.format("%02d", totalItems));
	}

	private void backFragment() {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();	
		fragmentManager.popBackStackImmediate();
	}

	/**
	 * With items, the bar gets three handlers: deleting the cart, sending the order and going
	 * back. Without items, it gets only the back handler.
	 */
	private void setActionBar(boolean hasItems) {
		if (hasItems) { 
			ActionBarCustomizationUtil.makeActionBar(cartName, new View.OnClickListener() {
				public void onClick(View view) {
					deleteCart(String.valueOf(cartId));
				}				
			}, "", R.drawable.ic_mail, new View.OnClickListener() {
				public void onClick(View view) {
					sendOrder();
				}
			}, "", R.drawable.back_big, new View.OnClickListener() {
				public void onClick(View v) {
					backFragment();
				}
			}, getActivity());
		} else {
			ActionBarCustomizationUtil.makeActionBar(cartName, "", 0 , null, "", R.drawable.back_big, new View.OnClickListener() {
				public void onClick(View v) {
					backFragment();
				}
			}, getActivity());
		}	
	} 

	/**
	 * Here cartId is passed as a String, unlike the long that OrderFragment passes.
	 * SEND_CART_ORDER selects the send mode in SendCartFragment.
	 */
	private void sendOrder() {				
		SendCartFragment sendCartFragment = new SendCartFragment();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("cartId", String.valueOf(cartId));
		bundle.putString("cartName", cartName);
		bundle.putBoolean("fromCatalogs", fromCatalogs);
		bundle.putInt("sendCart", SendCartFragment.SEND_CART_ORDER);
		sendCartFragment.setArguments(bundle);
		fragmentManager.beginTransaction()
		.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
		.replace(R.id.content_frame, sendCartFragment)
		.addToBackStack(null)
		.commit();
	}

	public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener refreshContentListener) {
		this.refreshContentListener = refreshContentListener;
	}

	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
	}

	/**
	 * Reloads the items from storage, replaces the adapter content and recomputes the header from
	 * the reloaded list.
	 */
	private void notifyChange() {
		items = OrderUtils.getItems(getActivity(), cartId);
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
		refreshTotal();
	}

	/**
	 * Sums price times quantity over the items. For example, "2.50"×3 plus "1.00"×2 gives 9.5 and
	 * 5 items, shown as "05". Each price must parse as a double, or Double.parseDouble throws.
	 */
	private void refreshTotal() {
		int totalItemsTmp = 0;
		double total = 0;
		for (CartItem item : items) {
			total += (Double.parseDouble(item.price) * item.quantity);
			totalItemsTmp += item.quantity;
		}

		String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];	

		priceTv.setText((priceValue));		
		centsTv.setText(centsValue);	
		totalItemsTv.setText(String.format("%02d", totalItemsTmp));
	}

	private void refreshView() {
		if (items.size() == 0 ) {
			setActionBar(false);
		} else {
			setActionBar(true);
		}
	}

	/**
	 * Called for both increments and decrements, told apart by isAddition. Only a decrement of the
	 * cart's single item line at quantity 1 asks to delete the whole cart. For example, one line
	 * at quantity 2 simply drops to 1, and every other case adjusts the quantity directly.
	 */
	@Override
	public void OnItemRemoved(CartItem itemSent, int position, boolean isAddition) {
		if (items.size() == 1) {
			if (itemSent.quantity == 1 && !isAddition) {
				showMessageDeleteCart(String.valueOf(cartId), position, itemSent);
			} else {
				deleteItem(position, itemSent, isAddition);
			}
		} else {
			deleteItem(position, itemSent, isAddition);
		}
	}

	/**
	 * Changes the quantity on the item object itself and writes it back at position. A result of
	 * zero deletes the product through the service; any other result updates it with the new
	 * quantity. Reload, listener notice and action bar rebuild then run in that order; refreshView
	 * needs the items reloaded by notifyChange.
	 */
	private void deleteItem(int position, CartItem itemSent, boolean isAddition) {
		if (isAddition) {
			itemSent.quantity = itemSent.quantity + 1;
		} else {
			itemSent.quantity = itemSent.quantity - 1;
		}		

		items.set(position, itemSent);

		if (itemSent.quantity == 0) {
			dynamicCatalogService.deleteProductItem(String.valueOf(cartId), itemSent.sku, itemSent.price, "1", "0", items);
		} else {
			dynamicCatalogService.updateProductItem(String.valueOf(cartId), itemSent.sku, itemSent.price, String.valueOf(itemSent.quantity), "0", items);

		}

		notifyChange();
		notifyRefresh();
		refreshView();
	}

	/**
	 * The cart-level delete from the action bar uses the one-argument dialog.
	 */
	private void deleteCart(final String cartId) {	
		showMessageDeleteCart(cartId);	
	}

	/**
	 * Yes deletes the cart's item rows and then the cart row, logs, tells the listener and pops
	 * back; No only dismisses.
	 */
	private void showMessageDeleteCart(final String cartId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.stencil__catalog_delete_order)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String WHERECLAUSE = "cart_id=?";
				ContentUriCarts contentUriCarts = new ContentUriCarts(OrderItemFragment.this.getActivity());
				Uri cartItemsUri = contentUriCarts.getCartItemsUri();
				OrderItemFragment.this.getActivity().getContentResolver().delete(cartItemsUri, WHERECLAUSE, new String[]{cartId});
				contentUriCarts.delete(WHERECLAUSE, new String[]{cartId});	
				final String detailActionParams = ";action=delete;";
				ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
				notifyRefresh();
				backFragment();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.create();
		dialog.show();
	}

	/**
	 * Used for the last unit of the last line. After deleting the cart rows, it still runs
	 * deleteItem as a decrement, so the quantity reaches 0 and the service delete and refresh run
	 * before going back.
	 */
	private void showMessageDeleteCart(final String cartId, final int position, final CartItem itemSent) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.stencil__catalog_delete_order)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String WHERECLAUSE = "cart_id=?";
				ContentUriCarts contentUriCarts = new ContentUriCarts(OrderItemFragment.this.getActivity());
				Uri cartItemsUri = contentUriCarts.getCartItemsUri();
				OrderItemFragment.this.getActivity().getContentResolver().delete(cartItemsUri, WHERECLAUSE, new String[]{cartId});
				contentUriCarts.delete(WHERECLAUSE, new String[]{cartId});	
				final String detailActionParams = ";action=delete;";
				ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
				deleteItem(position, itemSent, false);
				backFragment();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.create();
		dialog.show();
	}

	
}
