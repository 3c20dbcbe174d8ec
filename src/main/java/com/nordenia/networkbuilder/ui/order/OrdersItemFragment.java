/*
 * Shows the items of one stored cart as a list with a header total, lets the user raise or lower
 * item quantities, and builds the action bar that leads to checkout or to the synced order's
 * details. onViewCreated reads the cart's settings from the fragment arguments, loads items
 * through OrderUtils.getItems and binds them to OrderItemsAdapter. Each quantity tap writes
 * through the carts content provider (updateCartItem or deleteCartItem) and then calls
 * notifyChange, which reloads the list and recomputes the header through refreshTotal. Bit 0 of
 * syncronized decides the mode: when clear, rows are editable and checkout runs sendOrder; when
 * set, rows are read-only and drawActionBar shows either the ccActionBarView order bar (cartType
 * 1) or a back-only bar. ccActionBarView is inflated in onCreateView and only used later by
 * drawActionBar.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class OrdersItemFragment extends BaseFragment {
	/**
	 * Parsed from a resource in onViewCreated; when true, the header price views and every row's
	 * price views are made invisible.
	 */
	private Boolean hidePriceCatalog;
	private ListView orderItemsList;
	private long cartId;
	private OrderItemsAdapter adapter;
	private List<CartItem> items;
	private TextView priceTvTitle;
	private TextView priceTv;
	private TextView centsTv;
	/**
	 * Total text taken from the "total" argument; it only feeds the first header values and the
	 * bundle built for the send-list screen.
	 */
	private String cartTotal;
	/**
	 * Flag value from the "sincronized" argument; only bit 0 is tested, and 0 there means the cart
	 * can still be edited and checked out.
	 */
	private int syncronized;
	/**
	 * Item count from the arguments; refreshTotal counts into a local of the same name, so this
	 * field keeps the argument value.
	 */
	private int totalItems;
	private String memeberType;
	/**
	 * A value of 1 picks the order action bar for synced carts and makes sendOrder pass
	 * fromCatalogs as false.
	 */
	private int cartType;
	private TextView totalItemsTv;
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	/**
	 * Passed through unchanged to SendCartFragment when sendOrder runs without Networkbuilder.
	 */
	private int sendCart;
	private String cartName;
	/**
	 * Order action bar inflated once per view and shown only for synced carts with cartType 1.
	 */
	private View ccActionBarView;
	/**
	 * Bar that was showing before the order bar replaced it; onDestroyView puts it back when it is
	 * set.
	 */
	private View currentActionBarView;
	@Inject
	private Application application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent and not attached; drawActionBar hands it to
		// ActionBarCustomizationUtil when the synced order bar is needed.
		ccActionBarView = inflater.inflate(R.layout.cashcarry__order_view_actionbar, null, false);
		return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Boolean.valueOf gives true only for the text "true" in any letter case; any other text
		// hides nothing.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		
		Bundle args = getArguments();
		// Without arguments, cartId stays 0 and the string fields stay null, so the list loads
		// whatever OrderUtils returns for cart 0.
		if(args != null){
			cartId = args.getLong("cartId");
			cartName = args.getString("cartName");
			cartTotal = args.getString("total");
			totalItems = args.getInt("totalItems");
			memeberType = args.getString("MemberType");
			cartType = args.getInt("cartType");
			syncronized = args.getInt("sincronized");	
			sendCart = args.getInt("sendCart");
		}
		
		// The adapter is created over this same list; notifyChange later copies fresh lists into
		// the adapter, so after that the field and the adapter hold separate lists of the same
		// CartItem objects.
		items = OrderUtils.getItems(getActivity(), cartId);
		adapter = new OrderItemsAdapter(getActivity(), R.layout.stencil__view_listorder_itemlist_item, items);
		
		orderItemsList= (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
		orderItemsList.setAdapter(adapter);
	
		priceTvTitle= (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
		priceTv= (TextView) view.findViewById(R.id.textViewPriceViewPrice);
		centsTv= (TextView) view.findViewById(R.id.textViewPriceViewCents);
		
		// The total is split so that index 0 fills the whole-number view and index 1 fills the
		// cents view.
		String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];
        	
		if(hidePriceCatalog) {
			priceTvTitle.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			centsTv.setVisibility(View.INVISIBLE);
		}else{
			priceTvTitle.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			centsTv.setVisibility(View.VISIBLE);
			priceTv.setText(priceValue);
			centsTv.setText(centsValue);
		}
		
		totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);
		// %02d pads to two digits, e.g. 7 becomes "07"; refreshTotal, run right after through
		// notifyChange, rewrites this view with String.valueOf, which shows "7".
		totalItemsTv.setText(String.format("%02d", totalItems));
		// Runs refreshTotal at once, so the price and count set just above are replaced by values
		// from the database; the text is set even when the price views are hidden.
		notifyChange();
	}
	
	@Override
	public void onDestroyView() {
		// Only set by the synced cartType 1 branch of drawActionBar, so other modes leave the
		// action bar as it is.
		if(currentActionBarView != null) {
	        	ActionBarCustomizationUtil.showCustomActionBar(getActivity(), currentActionBarView);
		}
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The action bar is rebuilt on every resume because screens opened from it, such as the
		// send or cart screens, install their own bars.
		drawActionBar();
	}

	private void backFragment() {
		// Pops the back stack right away, leaving the screen that opened this fragment on top.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}	
		
	
	/**
	 * Needs the network first; without it only the dialog is shown. With the hasNetworkbuilder
	 * resource false it opens SendCartFragment; otherwise it stores the cart as JSON in the
	 * "Session" preferences and opens a products fragment named in a resource array.
	 */
	private void sendOrder() {
		if (DeviceConnection.networkReachable()) {
                    final FragmentActivity ctx = getActivity();
                    final FragmentManager fm = ctx.getSupportFragmentManager();
                    final boolean hasNB=getResources().getBoolean(R.bool.hasNetworkbuilder);
                    
                    if(!hasNB){
                        // TO_NB is cleared so the send screen does not pick up a handoff left by
                        // an earlier Networkbuilder run.
                        ctx.getSharedPreferences("Session", ctx.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
                        final SendCartFragment sendCartFragment = new SendCartFragment();
                        final Bundle bundle = new Bundle();
                        // The cart id travels as text here, while the fragment itself holds it as
                        // a long.
                        bundle.putString("cartId", cartId+"");
                        bundle.putString("cartName", cartName);
                        bundle.putInt("sendCart", sendCart);
                        // Only carts with cartType 1 are sent as not coming from catalogs.
                        bundle.putBoolean("fromCatalogs", !(cartType == 1));
                        sendCartFragment.setArguments(bundle);
				fm.beginTransaction().replace(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
			} else {
				final String goNbCheckinData = getJsonItems();
				ctx.getSharedPreferences("Session", ctx.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
				// The same JSON is kept both in preferences and in the navigation manager set just
				// below.
				ctx.getSharedPreferences("Session", ctx.MODE_PRIVATE).edit().putString("TO_NB_DATA", goNbCheckinData).commit();
                           // goto NB
				try {
					final Bundle extra = new Bundle();
                                        final MyOrderNavegationManager enm = new MyOrderNavegationManager(ctx);
					enm.setJsonData(goNbCheckinData);
                                        String products_fragment_class = null;
                                        String[] order_fragments =  getResources().getStringArray(R.array.myorder_fragments);
                                        // Takes the first entry ending in "ProductsFragment"; if
                                        // no entry matches, the variable still holds the last
                                        // entry, and it stays null only for an empty array.
                                        for (int i=0; i < order_fragments.length; i++){
                                               products_fragment_class= order_fragments[i];
                                                if (products_fragment_class.endsWith("ProductsFragment")){
                                                    break;
                                                }
                                        }
                                        // An empty cart opens nothing, although the preferences
                                        // were already written above.
                                        if(products_fragment_class != null && items.size() > 0) {
                                            final Class<?> fragmentClassName = Class.forName(products_fragment_class);
                                            Fragment fragment = (Fragment) fragmentClassName.newInstance();       
                                            // The manager may hand back a different fragment, so
                                            // the arguments are put on the returned one.
                                            fragment = enm.next(fragment);
                                            extra.putString("MemberType", memeberType);
                                            extra.putInt("cartType", cartType);
                                            fragment.setArguments(extra);
                                            ((MainActivity) getActivity()).addFragment(fragment);
                                        }
				 } catch (final ClassNotFoundException e) {
				      // Reflection and JSON failures are only printed; the user stays on this
				      // screen with the preferences already written.
				      e.printStackTrace();
				 } catch (final java.lang.InstantiationException e) {
				      e.printStackTrace();
				 } catch (final IllegalAccessException e) {
				      e.printStackTrace();
				 } catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			showDialog();
		}
	}	
	
	/**
	 * Builds the handoff text: the cart id, one object per item with sku, quantity, price and
	 * image path, and a TOTALS object whose values are all 0.0. The PV, availQty, UV and BkOdrQty
	 * item fields are always 0. Price must use a dot decimal for Double.parseDouble, e.g. "12.50"
	 * gives 12.5. Result shape: {"CartId":5,"Order":{"OrderItems":[...]},"TOTALS":{...}}.
	 */
	private String getJsonItems() {
		final JsonObject json=new JsonObject();
		json.addProperty("CartId", cartId);
		
		final JsonObject orderJson=new JsonObject();
		final JsonArray orderItemsJsonArray=new JsonArray();
		for (final CartItem productItem : items) {
			final JsonObject orderItemJson=new JsonObject();
			orderItemJson.addProperty("Sku", productItem.sku);
			orderItemJson.addProperty("Qty", productItem.quantity);
			orderItemJson.addProperty("PV", 0);
			orderItemJson.addProperty("availQty", 0);
			orderItemJson.addProperty("UV", 0);
			orderItemJson.addProperty("BkOdrQty", 0);
			orderItemJson.addProperty("Price", Double.parseDouble(productItem.price));
			orderItemJson.addProperty("Path", productItem.drawablePath);
			orderItemsJsonArray.add(orderItemJson);
		}
		orderJson.add("OrderItems", orderItemsJsonArray);
		json.add("Order", orderJson);
		
		final JsonObject totalsJson=new JsonObject();
		totalsJson.addProperty("initialOrderTaxesAmount", 0.0d);
		totalsJson.addProperty("total", 0.0d);
		totalsJson.addProperty("totalUv", 0.0d);
		totalsJson.addProperty("initialOrderTaxesPercent", 0.0d);
		totalsJson.addProperty("initialOrderPv", 0.0d);
		totalsJson.addProperty("subtotal", 0.0d);
		totalsJson.addProperty("initialOrderShippingCost", 0.0d);
		totalsJson.addProperty("autoshipOrderTaxesPercent", 0.0d);
		totalsJson.addProperty("autoshipOrderPv", 0.0d);
		totalsJson.addProperty("initialOrderShipTaxPercent", 0.0d);
		totalsJson.addProperty("initialOrderShippingTax",0.0d); 
		totalsJson.addProperty("autoshipOrderShipTaxPercent", 0.0d);
		totalsJson.addProperty("autoshipOrderShippingCost",0.0d);
		totalsJson.addProperty("initialOrderSubtotal", 0.0d);
		totalsJson.addProperty("initialOrderTotal",0.0d);
		totalsJson.addProperty("autoshipOrderShippingTax", 0.0d);
		totalsJson.addProperty("autoshipOrderUv", 0.0d);
		totalsJson.addProperty("autoshipOrderSubtotal", 0.0d);
		totalsJson.addProperty("initialOrderUv", 0.0d);
		totalsJson.addProperty("autoshipOrderTotal",0.0d);
		totalsJson.addProperty("totalPv", 0.0d);
		totalsJson.addProperty("autoshipOrderTaxesAmount", 0.0d);
		json.add("TOTALS", totalsJson);
		return json.toString();
	}
	
	/**
	 * Binds one cart item per row; tap and delete handlers are attached only while bit 0 of
	 * syncronized is clear.
	 */
	private class OrderItemsAdapter extends ArrayAdapter<CartItem> {
		private final LayoutInflater inflater;
		
		public OrderItemsAdapter(Context context, int textViewResourceId, List<CartItem> objects) {
			super(context,  textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			
			View v = view;
			if(v == null) {
				v = inflater.inflate(R.layout.stencil__view_listorder_itemlist_item, viewGroup, false);
				// Child views are stored as tags on the row under their own ids, so a recycled row
				// is bound without calling findViewById again.
				v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
				
				v.setTag(R.id.stencil__view_listorder_item_listitem_title, v.findViewById(R.id.stencil__view_listorder_item_listitem_title));
				v.setTag(R.id.stencil__view_listorder_item_listitem_image, v.findViewById(R.id.stencil__view_listorder_item_listitem_image));
				v.setTag(R.id.stencil__view_listorder_item_listitem_price_title, v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title));
				v.setTag(R.id.stencil__view_listorder_item_listitem_price, v.findViewById(R.id.stencil__view_listorder_item_listitem_price));
				v.setTag(R.id.stencil__view_listorder_item_listitem_cents, v.findViewById(R.id.stencil__view_listorder_item_listitem_cents));
				v.setTag(R.id.stencil__view_listorder_item_listitem_sku, v.findViewById(R.id.stencil__view_listorder_item_listitem_sku));
				v.setTag(R.id.stencil__view_listorder_item_listitem_quantity, v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity));
				v.setTag(R.id.stencil__view_listorder_item_listitem_delete, v.findViewById(R.id.stencil__view_listorder_item_listitem_delete));
				v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
				
				
			}
			
			LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
			ImageView picture = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_image);
			TextView title = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_title);
			TextView priceTitle = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price_title);
			TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price);
			TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_cents);
			TextView sku = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_sku);
			final TextView qty = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_quantity);
			ImageView deletePic = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_delete);
			
			LinearLayout discriminatorView = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
			
			final CartItem item = getItem(i);
			
			// Fills the buyer-type strip of the row from the item's discriminator.
			CustomerTypes.fillBuyerTypeLinearlayout(discriminatorView, item.discriminator);

			String[] numberParts = NumberUtils.getDecimalNumberParts(item.price);
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];
			
			// Decodes the image file on each bind; BitmapFactory.decodeFile returns null when the
			// file cannot be decoded, which leaves the image empty.
			picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
			title.setText(item.description);
			if(hidePriceCatalog ) {
				priceTitle.setVisibility(View.INVISIBLE);
				price.setVisibility(View.INVISIBLE);
				cents.setVisibility(View.INVISIBLE);
			}else{
				priceTitle.setVisibility(View.VISIBLE);
				price.setVisibility(View.VISIBLE);
				cents.setVisibility(View.VISIBLE);
				price.setText(priceValue);
				cents.setText(centsValue);
			}
			
			sku.setText(item.sku);
			qty.setText(String.format("%02d", item.quantity));
			
			// A recycled row keeps any listeners set before; this cannot differ between rows
			// because the flag is fixed for the fragment.
			if((syncronized & 1) == 0) {
				layoutParent.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Changes the shared CartItem in place before the write, so updateCartItem
						// sees the new quantity. With totalRest "0" and items passed, the stored
						// cart total becomes this item's quantity times price plus every other
						// sku's price times quantity.
						item.quantity = item.quantity+1;
						qty.setText(String.format("%02d", item.quantity));
						updateCartItem(String.valueOf(cartId), item.sku, item.price, String.valueOf(item.quantity), "0", items);
						
						notifyChange();
						notifyRefresh();
					}
				});

				deletePic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Quantity goes down by one; reaching 0 deletes the row instead of storing
						// 0.
						item.quantity = item.quantity-1;
						qty.setText(String.format("%02d", item.quantity));
						if(item.quantity == 0) {
							// Quantity "1" only affects the returned running total, which is
							// ignored here; because items is passed, the stored total is the sum
							// over the other skus. Example: A at 2×5.00 and B at 1×3.00, removing
							// B stores "10.0".
							deleteCartItem(String.valueOf(cartId), item.sku, item.price, "1", "0", items);
						}else {
							updateCartItem(String.valueOf(cartId), item.sku, item.price, String.valueOf(item.quantity), "0", items);
						}

						notifyChange();
						notifyRefresh();
						// Only this path updates the Send button, so it hides as soon as the last
						// item is removed.
						refreshViews();
					}
				});
			}
			return v;
		}
	}
	
    /**
     * Multiplies a quantity and a price given as text and returns the product with two decimals.
     * Parsing uses a dot as decimal separator; a parse failure leaves that factor at 0.
     * String.format follows the default locale, so "3" and "2.5" give "7.50", or "7,50" where the
     * comma is the decimal mark.
     */
    private String mult(final String cantidad, final String price) {
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        final DecimalFormat df = new DecimalFormat("0.#",otherSymbols);

        double unitPrice = 0.0f;
        double quantity = 0.0f;

        try {
            quantity  = df.parse(cantidad).doubleValue();
            unitPrice = df.parse(price).doubleValue();

        } catch (final ParseException e) {
            e.printStackTrace();
        }

        String mult = String.format("%.2f", (quantity * unitPrice));
        final int countDecimal= countDecimal(mult);
        // Only when the text holds more than one comma is it cut to one character past the first
        // comma.
        if(countDecimal > 1){
            final int index = mult.indexOf(",");
            if(index > 0){
                mult = mult.substring(0, index+2);
            }
        }
        return mult;
    }
    
    /**
     * Counts comma characters, used by mult to decide whether to shorten its result.
     */
    private int countDecimal(final String mult) {
        int c = 0;
        for (int i = 0; i < mult.length(); i++) {
            if(mult.charAt(i) == ','){
                c++;
            }
        }
        return c;
    }

	/**
	 * Subtracts price from current and formats with two decimals, e.g. "10" and "2.5" give "7.50";
	 * unparsed values count as 0.
	 */
	private String rest(final String current, final String price) {
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        final DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
        double currentTotal = 0.0f;
        double previousProductTotal = 0.0f;

        try {
            currentTotal  = df.parse(current).doubleValue();
            previousProductTotal = df.parse(price).doubleValue();
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return String.format("%.2f", (currentTotal-previousProductTotal));
    }   
	
    /**
     * Adds price to current with two decimals, parsing the same way as rest, e.g. "0" and "7.5"
     * give "7.50".
     */
    private String sum(String current, String price) {
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        final DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
        double currentTotal = 0.0f;
        double priceTotal = 0.0f;

        try {
            currentTotal  = df.parse(current).doubleValue();
            priceTotal = df.parse(price).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%.2f", (currentTotal+priceTotal));
    }	
		
	/**
	 * Removes the sku's row from the cart and rewrites the cart total. When items is given, the
	 * stored total is the sum of price times quantity over every item with a different sku, taken
	 * from the in-memory list; otherwise it is totalRest minus quantity times price. The return
	 * value is always that running total.
	 */
	public String deleteCartItem(String cartId, String sku, String price, String quantity, String totalRest, List<CartItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereDelete = "cart_id=? AND sku=?";
        getActivity().getContentResolver().delete (content.getCartItemsUri(), whereDelete,
                new String[]{cartId, sku });
        String runningTotal = rest(totalRest, mult(quantity, price));
        double totalProducts = 0.0f;
        if(items != null) {
            for (CartItem productItem : items) {
                if(!productItem.sku.equals(sku)) {
                    totalProducts = totalProducts +(Double.parseDouble(productItem.price)*productItem.quantity);
                }
            }
        }

        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        // String.valueOf on a double always writes a dot decimal, e.g. 10.0 becomes "10.0".
        values.put("total", items != null ? String.valueOf(totalProducts) : runningTotal);
        content.update(values, whereUpdate,
                new String[] { cartId });
        return runningTotal;
    }
 
	/**
	 * Stores the new quantity for the sku and rewrites the cart total as totalRest plus qty times
	 * price, plus, when items is given, price times quantity of every other sku. Example:
	 * totalRest "0", qty "3", price "2.50" and one other item at 1×3.00 store "10.5" and return
	 * "7.50".
	 */
	public String updateCartItem(String cartId, String sku, String price, String qty, String totalRest, List<CartItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdate = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        // Minus signs are stripped, so the stored quantity text is never negative.
        values.put("quantity", qty.replace("-", ""));

        getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdate,
                new String[]{cartId, sku});
        String runningTotal = sum(totalRest, mult(qty, price));
        // The two-decimal text may carry a locale comma, which is turned into a dot before
        // Double.parseDouble.
        double total = Double.parseDouble(runningTotal.replace(",", "."));
        if(items != null) {
            double totalProducts = 0.0f;
            for (CartItem productItem : items) {
                if (!sku.equals(productItem.sku)) {
                    totalProducts = totalProducts + (Double.parseDouble(productItem.price) * productItem.quantity);
                }
            }
            total = total + totalProducts;
        }

        String whereUpdateCart = "cart_id=?";
        ContentValues values1 = new ContentValues();
        values1.put("total", items != null ? String.valueOf(total) : runningTotal);
        content.update(values1, whereUpdateCart, new String[]{cartId});
        return runningTotal;
    }
	
                
	/**
	 * Deletes the sku's row, reloads the items field from the database and stores a total summed
	 * from mult for each remaining item.
	 */
	private void deleteOrderItem(final long cartId, final String sku) {
		final ContentUriCarts content = new ContentUriCarts(getActivity());
		final String whereDelete = "cart_id=? AND sku=?";				
		getActivity().getContentResolver().delete (content.getCartItemsUri(), whereDelete,
				new String[]{String.valueOf(cartId), sku });
		
		items = OrderUtils.getItems(getActivity(), cartId);
		double total = 0.0d;
		for (final CartItem cartItem : items) {
			// Double.parseDouble needs a dot decimal here, while mult formats with the default
			// locale.
			total += Double.parseDouble(mult(String.valueOf(cartItem.quantity), cartItem.price));
		}
		final String whereUpdate = "cart_id=?";
		final ContentValues values = new ContentValues();
		values.put("total", String.valueOf(total));
		content.update(values, whereUpdate,
				new String[] { String.valueOf(cartId) });	
	}

	public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
		refreshContentListener = listener;
	}
	
	/**
	 * Tells the listener set through setRefreshCartContentListener that the cart changed; nothing
	 * happens when none is set.
	 */
	private void notifyRefresh() {
		if(refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
	}
	
	/**
	 * Reads the button from whatever custom action bar is current; it is called only on the
	 * editable path, after drawActionBar has built the bar that holds actionbar_right.
	 */
	private void refreshViews() {
		final View actionBview = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
		final Button btnSend = (Button) actionBview.findViewById(R.id.actionbar_right);
		
		
		if(adapter.getCount() > 0) {
			btnSend.setVisibility(View.VISIBLE);
		}else{
			btnSend.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads the items, refills the adapter and then updates the header; refreshTotal reloads the
	 * same items again.
	 */
	private void notifyChange() {
		items = OrderUtils.getItems(getActivity(), cartId);
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
		refreshTotal();
	}
	/**
	 * Sums price times quantity and the item count from freshly loaded items, then compares with
	 * the total stored on the cart row. A stored total above 0 that differs from the sum wins,
	 * e.g. sum 10.5 with stored 12.0 shows 12.0, while stored 0 shows 10.5. The comparison is
	 * exact on doubles.
	 */
	private void refreshTotal() {
	    items = OrderUtils.getItems(getActivity(), cartId);
        double total = 0;
        int totalItems = 0;
        for (CartItem cartItem : items) {
            total = total + (Double.parseDouble(cartItem.price)*cartItem.quantity);
            totalItems = totalItems + cartItem.quantity;
        }
        
        final ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
        final double totalGerenal = contentUriCarts.getTotal(String.valueOf(cartId));
        String[] numberParts;
        if(totalGerenal > 0.0d && totalGerenal != total) {
        	numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        }else{
        	numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
        }
        final String priceValue = numberParts[0];
        final String centsValue = numberParts[1];
        
        priceTv.setText(priceValue);
        centsTv.setText(centsValue);
        // Written without padding, unlike the first value set in onViewCreated.
        totalItemsTv.setText(String.valueOf(totalItems));
	}
		
	/**
	 * Shown by sendOrder when the network is not reachable; the single button only closes it.
	 */
	private void showDialog(){
		final AlertDialog dialog;
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.stencil__myoder_not_connection_title)
				.setMessage(R.string.stencil__myoder_not_connection_message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}
	
	
	/**
	 * Builds one of three bars: an editable bar with cart, checkout and back actions; for synced
	 * cartType 1, the stored order bar; for other synced carts, a bar with back only.
	 */
	private void drawActionBar() {		
		if((syncronized & 1) == 0) {
			ActionBarCustomizationUtil.makeActionBar(cartName, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the cart screen with refreshCartListener so that changes made there
					// update this header, and hides the platform action bar.
					com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment.openCart(getActivity(), String.valueOf(cartId), cartName, cartTotal, true, 2, refreshCartListener);
					getActivity().getActionBar().hide();
				}
			}, getResources().getString(R.string.order_checkout), 0, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendOrder();
				}
			}, "", R.drawable.back_big, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					backFragment();
				}
			}, getActivity());
		
			final View actionBview = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
			final ImageView imgDelete = (ImageView) actionBview.findViewById(R.id.actionbar__delete);
			// The delete slot of the custom bar shows the update-order icon in this mode.
			imgDelete.setImageResource(R.drawable.ic_update_order);
			refreshViews();
		}
		else {
			if(cartType == 1) {
				// The action bar in place before this one is saved, on the first resume only, so
				// that onDestroyView can put it back.
				if (currentActionBarView == null) {
					currentActionBarView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
				}
				final ContentUriCarts content = new ContentUriCarts(getActivity());
				
				final String selection = "cart_id=?";
				// Column 9 of the cart row holds the order JSON, which is parsed with gson into
				// OrderPojo and passed unparsed to the order viewer.
				final Cursor cursor = content.query(CartsQuery.PROJECTION, selection, new String[] {String.valueOf(cartId)}, null);
				cursor.moveToFirst();
				final String extraData = cursor.getString(9);
				final OrderPojo lOrderPojo = gson.fromJson(extraData, OrderPojo.class);
				cursor.close();
				
				ActionBarCustomizationUtil.showCustomActionBar(getActivity(), ccActionBarView);
			
				View viewCart = ccActionBarView.findViewById(R.id.actionbar_right);
				viewCart.setOnClickListener(new View.OnClickListener() {
		            	@Override
		            	public void onClick(View v) {
		            		// The viewer gets the raw JSON string read from the cart row.
		            		PrivateOrderActivity.viewOrder(getActivity(), extraData);
		              	}
		            });
	
				View viewSendList = ccActionBarView.findViewById(R.id.actionbar__order_sendlist);
				viewSendList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final SendCartFragment sendCartFragment = new SendCartFragment();
						final FragmentManager fm = getActivity().getSupportFragmentManager();
						Bundle bundle = new Bundle();
						bundle.putString("cartId", String.valueOf(cartId));
						bundle.putBoolean("fromCatalogs", false);
						// The send mode is fixed at 2 here, unlike sendOrder, which passes the
						// sendCart argument.
						bundle.putInt("sendCart", 2);
						bundle.putString("cartName", cartName);
						
						bundle.putString("total", cartTotal);
						bundle.putInt("totalItems", totalItems);
						bundle.putString("MemberType", memeberType);
						bundle.putInt("cartType", cartType);
						bundle.putInt("sincronized", syncronized);
				
						sendCartFragment.setArguments(bundle);
						fm.beginTransaction().replace(R.id.content_frame, sendCartFragment)
								.addToBackStack(null).commit();
					}
				});
			
				View viewBack = ccActionBarView.findViewById(R.id.actionbar_left);
				viewBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backFragment();
					}
				});
				
				View paymentsView = ccActionBarView.findViewById(R.id.actionbar__order_credit);
				// The credit entry is shown only when the stored order carries a credit amount
				// above zero.
				paymentsView.setVisibility(lOrderPojo.totals.orderSendOrderTotals.CreditAmount > 0.0d ? View.VISIBLE : View.GONE);
				
				paymentsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OrderDetailInfo.openCreditCart(getActivity(), String.valueOf(cartId), "", "");
					}
				});
			}else{
				// Synced carts other than cartType 1 get only a title and a back button.
				ActionBarCustomizationUtil.makeActionBar(cartName, "", 0, null, "", R.drawable.back_big, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						backFragment();
					}
				}, getActivity());
			}
		}
	}
	
	/**
	 * Callback handed to CartFragment.openCart; it only re-reads totals and does not refill the
	 * adapter list.
	 */
	com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment.RefreshCartsListener refreshCartListener = new com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment.RefreshCartsListener() {
		
		@Override
		public void refreshCartList() {
			refreshTotal();
		}
	};
}
