/*
 * Shows one stored cart as a list and lets the user change it. A tap on a row adds a unit, the
 * delete icon removes one, and the price of a line or of the whole cart can be typed in, reset, or
 * cut by one of three configured percentages. Each change is written through
 * DynamicCatalogService, the rows are reloaded with OrderUtils.getItems, and the shown total and
 * the margin traffic light are recomputed. Registered refresh listeners are then told so other
 * screens can redraw. onViewCreated must run first, because it reads the resource flags, the
 * arguments and the views that every handler uses. The send and checkout buttons route the cart to
 * a send screen, an order screen, or back to the host through shared preferences, depending on
 * resource flags.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderActivity;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the alert-dialog listener so that the delete confirmation opened by deleteCart comes
 * back to onPositiveClick and onNegativeClick.
 */
public class CartFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * All saving of item quantities, item prices and cart totals in this class goes through this
     * service.
     */
    @Inject
    private DynamicCatalogService dynamicCatalogService;

    /**
     * Used in this class only by onPositiveClick, to log that a cart was deleted.
     */
    @Inject
    private TTAHelper ttaService;		
    
    /**
     * Starts out wrapping the first items list; notifyChange later clears it and adds the reloaded
     * rows.
     */
    private CartItemsAdapter adapter;
    /**
     * Key for every cart query and update here. notifyChange does nothing while it is null or
     * empty.
     */
    private String cartId;
    private String cartName;
    /**
     * Total passed in the arguments; onViewCreated splits it into units and cents for the first
     * display.
     */
    private String cartTotal;
    private TextView title;
    private Button viewCart;
    private ImageView viewSendList;
    private Button viewBack;
    private LinearLayout layoutActionBar;

    private TextView titleTv;
    private TextView totalTitle;
    private TextView total;
    private TextView cents;
    /**
     * Reassigned from storage after most edits. getJsonItems, and the total editor's comparison,
     * read whatever list was loaded last.
     */
    private List<CartItem> items;
    private ListView cartItemsList;
    /**
     * Set by openCart. This and the two listeners below are each called by notifyRefresh when
     * present.
     */
    private RefreshCartsListener refreshCartsListener;
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
    private Button mBtnSend;
    private ImageView mImgSend;

    private ImageView imageEditPriceTotal;
    private ImageView imageResetPriceTotal;
    private ImageView paymentsView;
    private LinearLayout layoutActionBarCC;

    private LinearLayout layoutLight;
    private ImageView imageRed;
    private ImageView imageYellow;
    private ImageView imageGreen;

    /**
     * These three fields track the one price editor that is open, whether a row editor or the
     * total editor. Opening another editor first hides the previous one and shows its price views
     * again. For the total editor they hold the total and cents views.
     */
    private View priceLayoutSelected;
    private View priceViewSelected;
    private View editTextSelected;
    /**
     * Editor for the cart total. It is looked up in onViewCreated before notifyChange or any total
     * handler can touch it.
     */
    private PopupEditText editPriceTotal;

    /**
     * Static, so every instance shares it, and it holds the value read by the most recent
     * onViewCreated. openSendCart compares it with SendCartFragment.SEND_CART_ORDER.
     */
    private static int sendCart;
    /**
     * Values of typeDynamicCatalog. openCart always passes DYNAMIC_CATALOG. DYNAMIC_CATALOG_LIST
     * makes both send routes pass SEND_CART_CATALOG_PAGE.
     */
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;

    /**
     * Argument keys shared with openCart and the send screens. A missing string argument reads as
     * null, a missing int as 0 and a missing boolean as false.
     */
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";

    /**
     * With DYNAMIC_CATALOG, onViewCreated hides the activity's action bar.
     */
    private int typeDynamicCatalog;
    private String catalogId;
    private String catalogName;
    private String catalogTitle;
    /**
     * When false, the row, reset, edit, delete and total controls are disabled. On phones,
     * together with fromCatalog, it also selects the alternate action bar in onResume.
     */
    private boolean isEditable;
    /**
     * Read from "fromCatalogs". openCart does not set it, so carts opened that way read false.
     */
    private boolean fromCatalog;
    private boolean hidePriceCatalog;

    private boolean hideTrafficLight;

    /**
     * Read from the "sincronized" argument and passed on as-is by openSendCart. showActionBarCC
     * tests it as bit flags.
     */
    private int syncronized;

    private boolean hideEditPrice;

    /**
     * Name of the price list, from a string resource. getAmountProduct uses it to filter price
     * rows when looking up a SKU's cost.
     */
    private String memberPrice;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private Application application;

    /**
     * Centre of the traffic-light band. For example, with 30 here and a tolerance of 5, a margin
     * above 35 lights green, one below 25 lights red, and 25 to 35 inclusive lights yellow.
     */
    private int acceptableMarginPercentage;

    private int tolerancePercentage;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	private boolean showSendImageInActionbar;

	/**
	 * Discount values from a string array. Rows read indexes 0 to 2, so the array needs at least
	 * three entries, each of which must parse as a double when its discount is tapped.
	 */
	private String[] percentages;
    
    /**
     * Builds the arguments, attaches the refresh listener directly to the new instance rather than
     * to the bundle, and replaces content_frame. Adding the transaction to the back stack is what
     * lets closeFragment's pop return to the previous screen. catalogId, name, title and
     * fromCatalogs are not set here.
     */
    public static void openCart(FragmentActivity activity, String cartId, String cartTitle, String total, boolean isEditable, int view, RefreshCartsListener refreshCartsListener) {
    	
        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CART_ID, cartId);
        args.putString(EXTRA_CART_NAME, cartTitle);
        args.putString(EXTRA_CART_TOTAL, total);  
        // The caller's view code becomes the "sendCart" argument, which onViewCreated copies into
        // the static field.
        args.putInt("sendCart", view);
        args.putInt(EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
        args.putBoolean("cartEditable", isEditable);
        cartFragment.setRefreshCartsListener(refreshCartsListener);
        cartFragment.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, cartFragment).addToBackStack(null).commit();
        
    }
        
    /**
     * Inner class, so its handlers reach the fragment's fields and methods, including the shared
     * editor-selection fields, items and cartId.
     */
    private class CartItemsAdapter extends ArrayAdapter<CartItem> {
        private final LayoutInflater inflater;

        public CartItemsAdapter(Context context, int textViewResourceId, List<CartItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Child views are cached as tags on the row, keyed by their own IDs. A recycled row is
            // then bound without new lookups.
            final View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = inflater.inflate(R.layout.stencil__view_cart_item, parent, false);
            	v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
            	v.setTag(R.id.layout_percentage, v.findViewById(R.id.layout_percentage));
            	v.setTag(R.id.layout_percentage_1, v.findViewById(R.id.layout_percentage_1));
            	v.setTag(R.id.layout_percentage_2, v.findViewById(R.id.layout_percentage_2));
            	v.setTag(R.id.layout_percentage_3, v.findViewById(R.id.layout_percentage_3));
            	v.setTag(R.id.layout_price, v.findViewById(R.id.layout_price));
            	
            	v.setTag(R.id.stencil__dynamic_catalog_detail_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_title));
            	v.setTag(R.id.stencil__dynamic_catalog_detail_image, v.findViewById(R.id.stencil__dynamic_catalog_detail_image));            
            	v.setTag(R.id.stencil__dynamic_catalog_detail_price_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
            	v.setTag(R.id.textViewPriceViewPrice, v.findViewById(R.id.textViewPriceViewPrice));
            	v.setTag(R.id.stencil__dynamic_catalog_cents, v.findViewById(R.id.stencil__dynamic_catalog_cents));
            	v.setTag(R.id.stencil__dynamic_catalog_detail_sku, v.findViewById(R.id.stencil__dynamic_catalog_detail_sku));            
            	v.setTag(R.id.stencil__dynamic_catalog_quantity, v.findViewById(R.id.stencil__dynamic_catalog_quantity));
            	v.setTag(R.id.stencil__dynamic_catalog_delete, v.findViewById(R.id.stencil__dynamic_catalog_delete));
            	v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));

                v.setTag(R.id.percent_1, v.findViewById(R.id.percent_1));
                v.setTag(R.id.percent_2, v.findViewById(R.id.percent_2));
                v.setTag(R.id.percent_3, v.findViewById(R.id.percent_3));

                v.setTag(R.id.stencil__dynamic_edit_price, v.findViewById(R.id.stencil__dynamic_edit_price));
                v.setTag(R.id.stencil__dynamic_reset_price, v.findViewById(R.id.stencil__dynamic_reset_price));
                v.setTag(R.id.stencil__edit_price, v.findViewById(R.id.stencil__edit_price));

            }
            // Every view is read from the row's tags, so this works the same for fresh and
            // recycled rows.
            final LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
            final LinearLayout layoutPercentages = (LinearLayout) v.getTag(R.id.layout_percentage);
            final RelativeLayout layoutPercentage1 = (RelativeLayout) v.getTag(R.id.layout_percentage_1);
            final RelativeLayout layoutPercentage2 = (RelativeLayout) v.getTag(R.id.layout_percentage_2);
            final RelativeLayout layoutPercentage3 = (RelativeLayout) v.getTag(R.id.layout_percentage_3);
            final LinearLayout layoutPrice = (LinearLayout) v.getTag(R.id.layout_price);
            final ImageView picture = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_detail_image);
            final TextView title = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_title);
            final TextView priceTitle = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
            final TextView priceRow = (TextView) v.getTag(R.id.textViewPriceViewPrice);
            final TextView centsRow = (TextView) v.getTag(R.id.stencil__dynamic_catalog_cents);
            final TextView sku = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_sku);
            final TextView qty = (TextView) v.getTag(R.id.stencil__dynamic_catalog_quantity);
            final ImageView deletePic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_delete);
            final LinearLayout buyerTypeLinearlayout = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
            final PopupEditText editPriceText = (PopupEditText) v.getTag(R.id.stencil__edit_price);

            final TextView percentage1 = (TextView) v.getTag(R.id.percent_1);
            final TextView percentage2 = (TextView) v.getTag(R.id.percent_2);
            final TextView percentage3 = (TextView) v.getTag(R.id.percent_3);
            
            // Each label is the percentage text with "%" in front, so an entry of "10" shows as
            // "%10".
            percentage1.setText("%"+percentages[0]);
            percentage2.setText("%"+percentages[1]);
            percentage3.setText("%"+percentages[2]);
            
            final CartItem item = getItem(position);

            final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);
            final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);

            // Anonymous users never see the edit icon. Otherwise, tablets show both icons and mark
            // the edit icon on or off. Phones show only one: the edit icon while the price matches
            // the origin, the reset icon once it differs. The test is a string comparison, so
            // prices that differ only in formatting count as changed.
            if (isUserAnonymous()) {
            	editPriceImage.setVisibility(View.GONE);
            } else {
            	editPriceImage.setVisibility(hideEditPrice ? View.GONE : View.VISIBLE);
            	if (!hideEditPrice) {
		            if (isTablet()) {
		            	if (item.price.equals(item.originPrice)) {
		            		editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
		            	} else {
		            		editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
		            	}
		            	resetPriceImage.setVisibility(View.VISIBLE);
		            } else {
		            	if (item.price.equals(item.originPrice)) {
		            		editPriceImage.setImageResource(R.drawable.ic_edit_price_off);		
		            		editPriceImage.setVisibility(View.VISIBLE);
		            		resetPriceImage.setVisibility(View.GONE);
		            	} else {
			            	editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
			            	editPriceImage.setVisibility(View.GONE);
			            	resetPriceImage.setVisibility(View.VISIBLE);
			            	resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
		            	}
		            }
            	}
            }

            // The code uses part 0 as the units and part 1 as the cents of the price string.
            final String[] numbers = NumberUtils.getDecimalNumberParts(item.price);

            // The buyer-type strip is rebuilt for every bind, because a recycled row may still
            // hold another item's strip.
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.discriminator);
            
            final String price = numbers[0];
            final String cent = numbers[1];

            // Decodes the product picture from its file on every bind. A null or empty path shows
            // the placeholder.
            if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
            	picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            } else {
            	picture.setImageResource(R.drawable.stencil__product_placeholder);
            }

            title.setText(item.name);
            
            // Hiding prices also hides both price icons, which overrides the visibility chosen
            // above.
            if(hidePriceCatalog){
            	priceTitle.setVisibility(View.GONE);
            	priceRow.setVisibility(View.GONE);
                centsRow.setVisibility(View.GONE);
                resetPriceImage.setVisibility(View.GONE);
                editPriceImage.setVisibility(View.GONE);
            } else {
            	priceTitle.setVisibility(View.VISIBLE);
            	priceRow.setVisibility(View.VISIBLE);
                centsRow.setVisibility(View.VISIBLE);
	            priceRow.setText(price);
	            centsRow.setText(cent);

	            // Primes the row editor with units.cents. For example, parts "12" and "50" give
	            // "12.50".
	            editPriceText.setText(price+"."+cent);
            }
            
            sku.setText(item.sku);
            // Zero-pads to two digits: 5 shows as "05", while 123 stays "123".
            qty.setText(String.format("%02d", item.quantity));            

            // A tap adds one unit. The item is saved first so the reload sees the new quantity.
            // The stored total is then recomputed from the fresh list, and the adapter, listeners
            // and light are refreshed. The total edit icon goes back to off because the total is
            // recomputed here.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    item.quantity = item.quantity + 1;
                    qty.setText(String.format("%02d", item.quantity));
                	dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.quantity);
                    items = OrderUtils.getItems(getActivity(), cartId);
                    dynamicCatalogService.updateTotalCarts(cartId, items);
                    notifyChange();
                    notifyRefresh();
                    setIndicator();
                }
            });

            // The long press that opens the discount strip is only wired when price editing is
            // enabled. It returns false, leaving the event unconsumed.
            if (!hideEditPrice) {
	            layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(!isUserAnonymous()) {
							layoutPercentages.setVisibility(View.VISIBLE);
							// On phones the picture is hidden while the strip is open. The
							// discount and editor handlers show it again.
							if (!isTablet()) {
								picture.setVisibility(View.GONE);
							}
						}
						return false;
					}
				});
            }
            
            // Removes one unit. At zero the item is deleted, otherwise its new quantity is saved;
            // the two calls pass extra arguments and the current list. notifyChange then reloads
            // the rows. refreshViews disables sending once the cart is empty.
            deletePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
            		item.quantity = item.quantity - 1;
            		qty.setText(String.format("%02d", item.quantity));
            		if (item.quantity == 0) {
            			dynamicCatalogService.deleteCartItem(cartId, item.sku, item.price, "1", "0", items);
            		} else {

            			dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.quantity, "0", items);
            		}
            		notifyChange();
            		notifyRefresh();
            		refreshViews();
				}
			});
            
            // Opens this row's editor. Any editor still open is closed first through the shared
            // selection fields, and this row's views are recorded in its place. The price title
            // uses INVISIBLE rather than GONE, so it keeps its space.
            editPriceImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if(editTextSelected != null) {
						editTextSelected.setVisibility(View.GONE);
						priceLayoutSelected.setVisibility(View.VISIBLE);
						priceViewSelected.setVisibility(View.VISIBLE);
					}
					
					editTextSelected = editPriceText;
					priceLayoutSelected = layoutPrice;
					priceViewSelected = priceTitle;
					
					layoutPrice.setVisibility(View.GONE);
					priceTitle.setVisibility(View.INVISIBLE);
					editPriceText.setVisibility(View.VISIBLE);
					editPriceText.requestFocus();
					showKeyboard();
					// Closes the discount strip if it was open, so the editor and the strip are
					// not shown together.
					if(layoutPercentages.isShown()) {
                        layoutPercentages.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);					    
					}
				}
			});
            
            // Restores the origin price on the captured item and in storage, redraws the row, and
            // recomputes the stored total from fresh rows. notifyChangeItemTotalGeneral then shows
            // that stored total without rebuilding the list.
            resetPriceImage.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {            		
            		editPriceImage.setImageResource(R.drawable.ic_edit_price_off);  
            		if (!isTablet()) {
	            		editPriceImage.setVisibility(View.VISIBLE);
	            		resetPriceImage.setVisibility(View.GONE);
            		}
            		item.price = item.originPrice;
            		final String[] nums = NumberUtils.getDecimalNumberParts(item.originPrice);
            		dynamicCatalogService.updateCartItem(cartId, item.sku, item.originPrice, item.quantity);
            		final String pric = nums[0];
            		final String cent = nums[1];
            		priceRow.setText(pric);
            		centsRow.setText(cent);            		
            		editPriceText.setText(pric+"."+cent);
            		items = OrderUtils.getItems(getActivity(), cartId);
            		dynamicCatalogService.updateTotalCarts(cartId, items);

            		notifyChangeItemTotalGeneral();
            		notifyRefresh();
            		setIndicator();
            	}

				
			});
            
            // The discount is always taken off the origin price, so repeated taps do not compound.
            // For example, an origin of "200" with an entry of "10" gives 200 - 10 / 100 * 200 =
            // 180.0, which is saved as "180.0". The captured item is not changed; notifyChange
            // reloads and rebinds the rows.
            layoutPercentage1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							double priceCalculate = Double.parseDouble(item.originPrice);
							priceCalculate -= (Double.parseDouble(percentages[0]) / 100 * priceCalculate);
							dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.quantity);
							final String[] nums = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
							final String pric = nums[0];
							final String cent = nums[1];
							priceRow.setText(pric);
							centsRow.setText(cent);						
							editPriceText.setText(pric+"."+cent);
							layoutPercentages.setVisibility(View.GONE);
							picture.setVisibility(View.VISIBLE);
							items = OrderUtils.getItems(getActivity(), cartId);
							dynamicCatalogService.updateTotalCarts(cartId, items);
							notifyChange();
							notifyRefresh();
							setIndicator();
						}
					});
            
            // Same as the first discount, using the second entry of percentages.
            layoutPercentage2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							double priceCalculate = Double.parseDouble(item.originPrice);
							priceCalculate -= (Double.parseDouble(percentages[1]) / 100 * priceCalculate);
							dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.quantity);
							final String[] nums = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
							final String pric = nums[0];
							final String cent = nums[1];
							priceRow.setText(pric);
							centsRow.setText(cent);						
							editPriceText.setText(pric+"."+cent);
							layoutPercentages.setVisibility(View.GONE);
							picture.setVisibility(View.VISIBLE);
							items = OrderUtils.getItems(getActivity(), cartId);
							dynamicCatalogService.updateTotalCarts(cartId, items);
							notifyChange();
							notifyRefresh();
							setIndicator();
						}
					});
            
            // Same as the first discount, using the third entry of percentages.
            layoutPercentage3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								double priceCalculate = Double.parseDouble(item.originPrice);
								priceCalculate -= (Double.parseDouble(percentages[2]) / 100 * priceCalculate);
								dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.quantity);
								final String[] nums = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
								final String pric = nums[0];
								final String cent = nums[1];
								priceRow.setText(pric);
								centsRow.setText(cent);						
								editPriceText.setText(pric+"."+cent);
								layoutPercentages.setVisibility(View.GONE);
								picture.setVisibility(View.VISIBLE);
								items = OrderUtils.getItems(getActivity(), cartId);
								dynamicCatalogService.updateTotalCarts(cartId, items);
								notifyChange();
								notifyRefresh();
								setIndicator();
				}
			});

            // Runs only for the Done action. It closes the editor and then resolves the typed
            // text. Empty or non-positive input falls back to the origin price. A value equal to
            // the origin keeps the origin string. Anything else is stored exactly as typed.
            // Returning false leaves the default editor handling in place.
            editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                if (actionId == EditorInfo.IME_ACTION_DONE) {
	                	hideKeyboard(editPriceText);
	                	layoutPrice.setVisibility(View.VISIBLE);
	                	priceTitle.setVisibility(View.VISIBLE);
	                	editPriceText.setVisibility(View.GONE);
	                	if(!picture.isShown()) {
	                	    picture.setVisibility(View.VISIBLE);
	                	}

	                	String[] numbers;
	                	final String newPrice = editPriceText.getText().toString();
	                	// An empty field skips parsing and goes straight to the origin price in
	                	// the else branch below.
	                	if(newPrice.length() > 0) {
		                	numbers = NumberUtils.getDecimalNumberParts(newPrice);
		                	if (NumberUtils.isPositive(numbers)) {
		                		final String[] originPriceNumbers = NumberUtils.getDecimalNumberParts(item.originPrice);
		                		// The comparison is done on the split parts, not on strings. Input
		                		// that matches the origin in value therefore keeps the origin's
		                		// own text as the price.
		                		if (NumberUtils.equals(numbers, originPriceNumbers)) {
		        		            editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
		        		            if (!isTablet()) {
				            			editPriceImage.setVisibility(View.VISIBLE);
		        		            }
		        		            item.price = item.originPrice;
		        		        } else {
		        		        	editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
		        		        	if (!isTablet()) {
			        		        	editPriceImage.setVisibility(View.GONE);
			        		            resetPriceImage.setVisibility(View.VISIBLE);
			        		            resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
		        		        	}
		        		            // The typed text is stored unchanged. For example, "95"
		        		            // becomes the price "95", not "95.00".
		        		            item.price = newPrice;
		        		        }
		                	} else {
		                		numbers = NumberUtils.getDecimalNumberParts(item.originPrice);
		                		editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
		                		if (!isTablet()) {
		                			editPriceImage.setVisibility(View.VISIBLE);
		                		}
	    		            	item.price = item.originPrice;
		                	}
		                	dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.quantity);
	                	} else {
	                			editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
    		        			if (!isTablet()) {
    		        				editPriceImage.setVisibility(View.VISIBLE);
    		        			}
    		        			
            	                item.price = item.originPrice;    		        			
	                			numbers = NumberUtils.getDecimalNumberParts(item.originPrice);
	                			dynamicCatalogService.updateCartItem(cartId, item.sku, item.originPrice, item.quantity);
	                	}
	                	
                		// The display is rebuilt from whichever parts the branch chose. Input
                		// equal to the origin shows the typed parts, which compared equal to the
                		// origin's.
                		final String pric = numbers[0];
                		final String cent = numbers[1];
	                	priceRow.setText(pric);
	                	centsRow.setText(cent);
	                	editPriceText.setText(pric+"."+cent);

	                	// The rows are reloaded after the item is saved, so the stored total
	                	// includes the new price. The shown total then comes from storage through
	                	// notifyChangeItemTotalGeneral.
	                	items = OrderUtils.getItems(getActivity(), cartId);
                		dynamicCatalogService.updateTotalCarts(cartId, items);

	                	notifyChangeItemTotalGeneral();
	            		notifyRefresh();
	            		setIndicator();
	                }
					return false;
				}
			});
            
            // A read-only cart disables the row tap, both price icons and the delete icon.
            if (!isEditable) {
            	layoutParent.setEnabled(false);
            	resetPriceImage.setEnabled(false);
            	editPriceImage.setEnabled(false);
            	deletePic.setEnabled(false);
            }
            
            return v;
        }
        
    }
    
    /**
     * Does nothing for an empty cart. The cashCarry flag sends the cart to the order screens:
     * anonymous users get an OrderInfoFragment fed through OrderNavegationManager, and others get
     * PrivateOrderActivity. Without network builder, a SendCartFragment is added. Otherwise the
     * cart JSON is handed back through the "Session" preferences.
     */
    private void openSendCreateCart() {
    	
    	ContentUriCarts content = new ContentUriCarts(getActivity());
    	
    	if (adapter.getCount() > 0) {
            FragmentActivity ctx = getActivity();
            FragmentManager fm = ctx.getSupportFragmentManager();

            boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
            boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);

            if (hasCashCarry) {
                String cartJson = getJsonItems();
                String extraDataJSON = content.getExtraData(cartId);

                if(isUserAnonymous()) {
                	
                	OrderNavegationManager onm = new OrderNavegationManager(getActivity());
                	
                	// Extra data of three or more characters is treated as a saved order. Its
                	// items are replaced with the current cart items, its subtotal is set to the
                	// stored cart total, and its adjustment and total are set to 0. If parsing
                	// throws a JSONException, no data is set, but the order fragment below is
                	// still added.
                	if (extraDataJSON != null && extraDataJSON.length() >= 3) {
	                    OrderPojo data = gson.fromJson(extraDataJSON, OrderPojo.class);
	
	                    try {
	                        JSONObject jsonObject = new JSONObject(cartJson);
	                        String json = jsonObject.getJSONObject("Order").toString();
	
	                        OrderItemPojo aux = gson.fromJson(json, OrderItemPojo.class);
	
	                        data.order.OrderItems = aux.OrderItems;
	
	                        data.totals.subtotal = content.getTotal(cartId);
	                        data.totals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal;
	                        data.totals.orderSendOrderTotals.Adjustment = 0;
	                        data.totals.orderSendOrderTotals.TotalAmount = 0;
	
	                        String jsonOrder = gson.toJson(data);

	                		onm.setJsonData(jsonOrder);

	                    } catch (JSONException e) {
	                        //nothing
	                    }

	                } else {
	                	onm.setJsonData(cartJson);
	                }
	                
	                OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
	                
	                // The host must be either a DynamicCatalogActivity or a Gallery, because both
	                // branches cast.
	                if (getActivity() instanceof DynamicCatalogActivity) {
	                	((DynamicCatalogActivity) getActivity()).addFragment(orderInfoFragment);
	                } else {
	                	((Gallery) getActivity()).addFragment(orderInfoFragment);
	                }
	                
                } else {
	            	
	                String extraData = content.getExtraData(cartId);
	                
	                // Same merge as in the anonymous branch. Here a JSONException means no order
	                // screen opens at all.
	                if (extraData != null && extraData.length() >= 3) {
	                    OrderPojo data = gson.fromJson(extraData, OrderPojo.class);
	
	                    try {
	                        JSONObject jsonObject = new JSONObject(cartJson);
	                        String json = jsonObject.getJSONObject("Order").toString();
	
	                        OrderItemPojo aux = gson.fromJson(json, OrderItemPojo.class);
	
	                        data.order.OrderItems = aux.OrderItems;
	
	                        data.totals.subtotal = content.getTotal(cartId);
	                        data.totals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal;
	                        data.totals.orderSendOrderTotals.Adjustment = 0;
	                        data.totals.orderSendOrderTotals.TotalAmount = 0;
	
	                        String jsonOrder = gson.toJson(data);
	
	                        PrivateOrderActivity.viewOrder(getActivity(), jsonOrder);
	
	                    } catch (JSONException e) {
	                        //nothing
	                    }
	
	                } else {
	                    PrivateOrderActivity.viewOrder(getActivity(), cartJson);
	                }
                }

            } else if (!hasNB) {
            	// Clears TO_NB so the send flow does not take the network builder hand-back path.
            	ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
	            SendCartFragment sendCartFragment = new SendCartFragment();
	            Bundle bundle = new Bundle();
	            bundle.putString("catalogId", catalogId);
	            bundle.putString("cartId", cartId);	        
	            bundle.putString(EXTRA_CART_NAME, cartName);
	            bundle.putBoolean("fromCatalogs", true);
	            bundle.putString("name", catalogName);
	            if (typeDynamicCatalog == DYNAMIC_CATALOG_LIST) {
	            	bundle.putInt("sendCart", SendCartFragment.SEND_CART_CATALOG_PAGE);
	            } else {
	            	bundle.putInt("sendCart", SendCartFragment.SEND_CART_CATALOG);
	            }
	            
	            bundle.putString("title", catalogTitle);
	            sendCartFragment.setArguments(bundle);
	            
	            // Uses add instead of replace, so the cart fragment stays underneath the send
	            // screen.
	            fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();

            } else {
            	
            	// Pops back-stack entries, re-reading the count after each pop, before handing the
            	// cart over.
            	for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

            	String cartJson = getJsonItems();

            	// Each preference is committed on its own, so the flag and the JSON are both
            	// written before onBackPressed runs.
            	ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
            	ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", cartJson).commit();
            	
            	ctx.onBackPressed();
            }

        }
    	
    }

    public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
        this.refreshCartsListener = refreshCartsListener;
    }
    
    
    /**
     * Replaces this fragment with the send screen and passes the editable flag and the sync flags.
     * A list catalog takes priority; otherwise the static sendCart value picks between the order
     * and catalog modes.
     */
    private void openSendCart() {
    	SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("catalogId", catalogId);
        bundle.putString("cartId", cartId);
        bundle.putString(EXTRA_CART_NAME, cartName);
        bundle.putBoolean("fromCatalogs", true);
        bundle.putString("name", catalogName);
        bundle.putBoolean("cartEditable", isEditable);
        bundle.putInt("sincronized", syncronized);
        if (typeDynamicCatalog == DYNAMIC_CATALOG_LIST) {
        	bundle.putInt("sendCart", SendCartFragment.SEND_CART_CATALOG_PAGE);
        } else if (sendCart == SendCartFragment.SEND_CART_ORDER) {
	        bundle.putInt("sendCart", SendCartFragment.SEND_CART_ORDER);
        } else {
        	bundle.putInt("sendCart", SendCartFragment.SEND_CART_CATALOG);
        }
        
        bundle.putString("title", catalogTitle);
        sendCartFragment.setArguments(bundle);
        fm.beginTransaction().replace(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();        
    }

    /**
     * Builds the order JSON: CartId, Order.OrderItems with one object per row, and a TOTALS
     * object. Rows come from the items field, so the latest reload decides the content. Each price
     * is parsed with parseDouble, so a non-numeric price throws.
     */
    private String getJsonItems() {

    	ContentUriCarts content = new ContentUriCarts(getActivity());
    	
        // Principal
        JsonObject cart = new JsonObject();
        cart.addProperty("CartId", cartId);

        // Items
        JsonObject order = new JsonObject();

        double subTotal = 0;

        JsonArray jarray = new JsonArray();
        for (CartItem item : items) {
            JsonObject aux = new JsonObject();

            // PV, AvailQty, UV and BkOdrQty are always 0. For example, SKU "A1" with quantity 2
            // and price "12.5" gives Qty 2 and Price 12.5.
            aux.addProperty("Sku", item.sku);
            aux.addProperty("Qty", item.quantity);
            aux.addProperty("PV", 0);
            aux.addProperty("AvailQty", 0);
            aux.addProperty("UV", 0);
            aux.addProperty("BkOdrQty", 0);
            aux.addProperty("Price", Double.parseDouble(item.price));
            aux.addProperty("Description", item.name);
            aux.addProperty("Path", item.drawablePath);

            jarray.add(aux);

            subTotal = subTotal + (item.quantity * Double.parseDouble(item.price));
        }

        order.add("OrderItems", jarray);	 
        cart.add("Order", order);

        // Totals
        JsonObject totals = new JsonObject();

        // Every TOTALS entry is 0 except subtotal. subtotal is the stored cart total, not the sum
        // computed in the loop.
        totals.addProperty("initialOrderTaxesAmount", (double) 0);
        totals.addProperty("total", (double) 0);
        totals.addProperty("totalUv", (double) 0);
        totals.addProperty("initialOrderTaxesPercent", (double) 0);
        totals.addProperty("initialOrderPv", (double) 0);
        totals.addProperty("subtotal", content.getTotal(cartId));
        totals.addProperty("initialOrderShippingCost", (double) 0);
        totals.addProperty("autoshipOrderTaxesPercent", (double) 0);
        totals.addProperty("autoshipOrderPv", (double) 0);
        totals.addProperty("initialOrderShipTaxPercent", (double) 0);
        totals.addProperty("initialOrderShippingTax", (double) 0);
        totals.addProperty("autoshipOrderShipTaxPercent", (double) 0);
        totals.addProperty("autoshipOrderShippingCost", (double) 0);
        totals.addProperty("initialOrderSubtotal", (double) 0);
        totals.addProperty("initialOrderTotal", (double) 0);
        totals.addProperty("autoshipOrderShippingTax", (double) 0);
        totals.addProperty("autoshipOrderUv", (double) 0);
        totals.addProperty("autoshipOrderSubtotal", (double) 0);
        totals.addProperty("initialOrderUv", (double) 0);
        totals.addProperty("autoshipOrderTotal", (double) 0);
        totals.addProperty("totalPv", (double) 0);
        totals.addProperty("autoshipOrderTaxesAmount", (double) 0);

        cart.add("TOTALS", totals);

        return cart.toString();

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
    }

    /**
     * The order of steps matters here. Resource flags and percentages come first, because row
     * binding and the light use them. Arguments follow, then the item rows, loaded before the
     * adapter is built. editPriceTotal is looked up before refreshViews, notifyChange and
     * setIndicator run at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE);
        hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);
        showSendImageInActionbar = application.getResources().getBoolean(R.bool.STENCIL_CART_USE_SEND_IMAGE_IN_ACTIONBAR);
        acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
        tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);

        percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);

        memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);

        // Without arguments, the total shows as 0 and 00.
        String price = "0";
        String centsValue = "00";
        
        Bundle args = getArguments();
        if (args != null) {
            cartId = args.getString(EXTRA_CART_ID);
            cartName = args.getString(EXTRA_CART_NAME);
            cartTotal = args.getString(EXTRA_CART_TOTAL);
            catalogId = args.getString("catalogId");
            catalogName = args.getString("name");
            catalogTitle = args.getString("title");
            // Copies into the static field, which changes what any instance's openSendCart reads.
            sendCart = args.getInt("sendCart");
            typeDynamicCatalog = args.getInt(EXTRA_TYPE_DYNAMICCATALOG);
            isEditable = args.getBoolean("cartEditable");
            syncronized = args.getInt("sincronized");
            fromCatalog = args.getBoolean("fromCatalogs");
            final String[] numbers = NumberUtils.getDecimalNumberParts(cartTotal);
            price = numbers[0];
            centsValue = numbers[1];
        }

        if (typeDynamicCatalog == DYNAMIC_CATALOG) {
            if (getActivity().getActionBar().isShowing()) {
                getActivity().getActionBar().hide();
            }
        }

        layoutActionBar = (LinearLayout) view.findViewById(R.id.layout_actionBar);
        layoutActionBarCC = (LinearLayout) view.findViewById(R.id.layout_actionBar_cc);
        title = (TextView) view.findViewById(R.id.actionbar_title);
        viewCart = (Button) view.findViewById(R.id.actionbar_right);
        viewSendList = (ImageView) view.findViewById(R.id.actionbar__order_sendlist);
        viewBack = (Button) view.findViewById(R.id.actionbar_left);
        paymentsView = (ImageView) view.findViewById(R.id.actionbar__order_credit);

        // First load of the rows, keyed by the cartId read just above.
        items = OrderUtils.getItems(getActivity(), cartId);

        titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);
        adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_cart_item, items);
        cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);

        totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);

        final TextView priceTvTitle = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);

        imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
        imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);

        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
        // Opens the total editor using the same handoff as the row editors. Total and cents are
        // recorded as the views to show again when another editor opens.
        imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(editTextSelected != null) {
                    editTextSelected.setVisibility(View.GONE);
                    priceLayoutSelected.setVisibility(View.VISIBLE);
                    priceViewSelected.setVisibility(View.VISIBLE);
                }

                editTextSelected = editPriceTotal;
                priceLayoutSelected = total;
                priceViewSelected = cents;

                total.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);
                editPriceTotal.setVisibility(View.VISIBLE);
                editPriceTotal.requestFocus();
                showKeyboard();

            }
        });

        // Resets the total to the sum of price times quantity over freshly loaded rows, and stores
        // it. For example, 10.0 x 2 plus 5.5 x 1 gives 25.5, shown as the parts of "25.5". On
        // phones the reset icon is swapped back for the edit icon.
        imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                if (!isTablet()) {
                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                    imageResetPriceTotal.setVisibility(View.GONE);
                }
                items = OrderUtils.getItems(getActivity(), cartId);
                Double totalGeneral = 0.0d;
                for (CartItem item : items) {
                    totalGeneral += Double.parseDouble(item.price) * item.quantity;
                }
                dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));

                final String[] nums = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                final String pric = nums[0];
                final String cent = nums[1];

                total.setText(pric);
                cents.setText(cent);
                editPriceTotal.setText(pric+"."+cent);

                notifyRefresh();
                setIndicator();
            }
        });


        layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
        imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
        imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
        imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

        // Only the light's layout is hidden. setIndicator still updates its images.
        if (hideTrafficLight) {
            layoutLight.setVisibility(View.GONE);
        }

        editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
        // Empty or non-positive input stores and shows the freshly summed total. A positive value
        // is compared with the sum over the current items field, without reloading it. The typed
        // text is saved, and the icon shows on when it differs. The comparison is exact, so
        // "25.50" against a sum of 25.5 counts as equal. notifyRefresh and setIndicator sit
        // outside the Done check and run on every editor action.
        editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(editPriceTotal);
                    total.setVisibility(View.VISIBLE);
                    cents.setVisibility(View.VISIBLE);
                    editPriceTotal.setVisibility(View.GONE);

                    String[] numbers;
                    final String newPrice = editPriceTotal.getText().toString();
                    if(newPrice.length() > 0) {
                        numbers = NumberUtils.getDecimalNumberParts(newPrice);
                        if (NumberUtils.isPositive(numbers)) {
                            double totalGeneral = 0.0;
                            for (CartItem item : items) {
                                totalGeneral += Double.parseDouble(item.price) * item.quantity;
                            }
                            double totalEdited = Double.parseDouble(newPrice);
                            if (totalGeneral == totalEdited) {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                                if (!isTablet()) {
	                                imageEditPriceTotal.setVisibility(View.VISIBLE);
                                }
                            } else {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
                                if (!isTablet()) {
		                            imageEditPriceTotal.setVisibility(View.GONE);
		                            imageResetPriceTotal.setVisibility(View.VISIBLE);
                                }
                            }
                            dynamicCatalogService.updateTotalCarts(cartId, newPrice);
                        } else {
                            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                            if (!isTablet()) {
                        		imageEditPriceTotal.setVisibility(View.VISIBLE);
                            }
                            items = OrderUtils.getItems(getActivity(), cartId);
                            Double totalGeneral = 0.0d;
                            for (CartItem item : items) {
                                totalGeneral += Double.parseDouble(item.price) * item.quantity;
                            }
                            dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));
                            numbers = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                        }
                    } else {
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                        if (!isTablet()) {
                    		imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }
                        items = OrderUtils.getItems(getActivity(), cartId);
                        Double totalGeneral = 0.0d;
                        for (CartItem item : items) {
                            totalGeneral += Double.parseDouble(item.price) * item.quantity;
                        }
                        dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));
                        numbers = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                    }

                    final String pric = numbers[0];
                    final String cent = numbers[1];

                    total.setText(pric);
                    cents.setText(cent);
                    editPriceTotal.setText(pric+"."+cent);


                }
        		notifyRefresh();
        		setIndicator();
                return false;
            }
        });
        // Only opens the confirmation dialog. Deletion happens in onPositiveClick.
        final ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCart(cartId);
            }
        });

        // Saves what the total views show, joined as units.cents ("25" and "50" give "25.50"), as
        // the cart total, then refreshes listeners and leaves.
        final ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        closeIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sendTotal = total.getText().toString()+"."+cents.getText().toString();
                dynamicCatalogService.updateTotalCarts(cartId, sendTotal);
                notifyRefresh();
                closeFragment();
            }
        });

        // Both send controls check in the same order. An expired purchase shows the notice, then
        // no network shows the offline dialog. Only after both pass does this one open the send
        // screen, while the checkout button runs openSendCreateCart.
        mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
        mImgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Expired purchases show the purchase notice.
				if (authenticatorService.validatePurchaseExpiration()) {
					notifyPurchase();
				} else {
			    	if (DeviceConnection.networkReachable()) {
				    	// Go to next Fragment
				        openSendCart();
			    	} else {
			    		showDialog();
			    	}
				}
            }
        });
        
        mBtnSend = (Button) view.findViewById(R.id.stencil__checkout_background);
        mBtnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (authenticatorService.validatePurchaseExpiration()) {
					notifyPurchase();
				} else {
			    	if (DeviceConnection.networkReachable()) {
				    	// Go to next Fragment
				        openSendCreateCart();
			    	} else {
			    		showDialog();
			    	}
				}
			}
		});
        
        // Anonymous users cannot edit the total. notifyChange applies the same rule again on
        // phones.
        if (isUserAnonymous()) {
        	imageEditPriceTotal.setVisibility(View.GONE);
        } else {
        	imageEditPriceTotal.setVisibility(View.VISIBLE);
        }
        
        if (!isEditable) {
        	deleteIv.setEnabled(false);
        	imageResetPriceTotal.setEnabled(false);
        	imageEditPriceTotal.setEnabled(false);
        }

        // With prices hidden, the total views are still filled by notifyChange, because
        // setIndicator parses their text.
        if (hidePriceCatalog) {
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);
            imageEditPriceTotal.setVisibility(View.GONE);
            imageResetPriceTotal.setVisibility(View.GONE);
            priceTvTitle.setVisibility(View.GONE);
        } else {
            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);
            total.setText(price);
            cents.setText(centsValue);
            editPriceTotal.setText(price+"."+centsValue);            
        }
        
        // refreshViews sets the send controls from the row count. notifyChange picks and shows the
        // total. setIndicator runs last because it reads the text notifyChange just wrote.
        refreshViews();
        
        notifyChange();

        setIndicator();
    }

    @Override
	public void onResume() {
    	super.onResume();
    	// Only on phones, for a read-only cart not opened from a catalog, is the alternate bar
    	// shown and checkout hidden. showActionBarCC may then restore the standard bar.
    	if (!isTablet() && !isEditable && !fromCatalog) {
    		layoutActionBar.setVisibility(View.GONE);
            layoutActionBarCC.setVisibility(View.VISIBLE);
			mBtnSend.setVisibility(View.GONE);
			
			showActionBarCC();
    	} else {
    		layoutActionBar.setVisibility(View.VISIBLE);
            layoutActionBarCC.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Reads the cart row's extras and parses them as an OrderPojo. It then wires the view-order,
     * send-list, back and credit buttons of the alternate bar. The credit button is shown only
     * when the order's CreditAmount is above 0. If the flag test fails, the standard bar is
     * restored.
     */
    private void showActionBarCC() {

    	// The mask 0xa keeps the bits worth 2 and 8. A value of 2, 8 or 10 passes, 1 passes
    	// through the equality test, and 4 or 0 fails.
    	if ((syncronized & 0xa) > 0 || syncronized == 1) {
            ContentUriCarts content = new ContentUriCarts(getActivity());
            String where = "cart_id=?";
            Cursor cursor = content.query(
                    CartsQuery.PROJECTION, where, new String[]{cartId + ""}, null);
            cursor.moveToFirst();
            final String extraData = cursor.getString(CartsQuery.EXTRAS);
            OrderPojo lOrderPojo = gson.fromJson(extraData, OrderPojo.class);    	            
            cursor.close();

            title.setText(cartName);

            viewCart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the raw extras string captured above, not a re-serialised OrderPojo.
					PrivateOrderActivity.viewOrder(getActivity(), extraData);					
				}
			});
    		
            viewSendList.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
			    	openSendCart();				    	
				}
			});

    		viewBack.setOnClickListener(new View.OnClickListener() {
    			 
                @Override
                public void onClick(View v) {
                	closeFragment();
                }
            });

            paymentsView.setVisibility(lOrderPojo.totals.orderSendOrderTotals.CreditAmount > 0
                    ? View.VISIBLE : View.GONE);
            paymentsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	OrderDetailInfo.openCreditCart(getActivity(), String.valueOf(cartId), "", "");
                }
            });
    		
    	} else {
	        layoutActionBar.setVisibility(View.VISIBLE);
	        layoutActionBarCC.setVisibility(View.GONE);
    	}
    }

    /**
     * Shows the stored cart total as it is, without reloading rows or comparing with their sum,
     * then updates the light. For example, a stored 180.0 shows as the parts of "180.0".
     */
    private void notifyChangeItemTotalGeneral() {

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);

        final String[] nums = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        final String pric = nums[0];
        final String cent = nums[1];
        
        total.setText(pric);
        cents.setText(cent);

        editPriceTotal.setText(pric+"."+cent);
        
        setIndicator();

    }

    /**
     * Dialog id 1 is ignored by onPositiveClick. The parameter carries the same value as the
     * cartId field.
     */
    private void deleteCart(String cartId) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, null, getString(R.string.stencil__catalog_delete_order), getString(R.string.stencil__catalog_yes_delete), getString(android.R.string.no));        
        showDialogOnTop(dialog);
    }

    /**
     * Deletes the cart's item rows first and then the cart row, both matched by cart_id. It then
     * logs the deletion, notifies listeners and pops this fragment.
     */
    @Override
    public void onPositiveClick(int id) {
    	
        String where = "cart_id=?";
        
        // Delete CartsItems
        ContentUriCarts content = new ContentUriCarts(getActivity());
        getActivity().getContentResolver().delete(
                content.getCartItemsUri(), where, new String[]{cartId});

        // Delete Carts
        content.delete(where, new String[]{cartId});        
        
        String details = ";action=delete;";
    	ttaService.sendLog("UseFeature", "List", "0", details, "", "");
        
        notifyRefresh();

        closeFragment();

    }

    /**
     * Nothing to undo. The dialog simply closes.
     */
    @Override
    public void onNegativeClick(int id) {
    }

    public interface RefreshCartsListener {
        void refreshCartList();
    }

    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        refreshContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        refreshListContentListener = listener;
    }

    /**
     * Any listener may be unset; each is called only when present.
     */
    private void notifyRefresh() {
        // Called in order: catalog content, catalog list content, then the carts listener set by
        // openCart.
        if (refreshContentListener != null) {
            refreshContentListener.refreshCartList();
        }
        if (refreshListContentListener != null) {
        	refreshListContentListener.refreshCartList();
        }        
        if (refreshCartsListener != null) {
            refreshCartsListener.refreshCartList();
        }
    }

    /**
     * The send button and image are enabled only when rows exist. The image is visible only when
     * the resource flag also allows it.
     */
    private void refreshViews() {
		if (adapter.getCount() > 0) {
        	mBtnSend.setEnabled(true);
        	mImgSend.setEnabled(true);
        	mImgSend.setVisibility(showSendImageInActionbar ? View.VISIBLE: View.GONE);
        } else {
        	mBtnSend.setEnabled(false);
        	mImgSend.setEnabled(false);
        	mImgSend.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reloads the rows, refills the adapter and counts units for the title. The stored total is
     * shown when it is above 0 and differs from the sum of price times quantity; otherwise the sum
     * is shown. For example, stored 150 with a sum of 180 shows 150, while stored 0 shows 180. The
     * total icons are then set to match, as in the row binding.
     */
    private void notifyChange() {

        if (cartId == null || cartId.length() <= 0) {
            return;
        }

        items = OrderUtils.getItems(getActivity(), cartId);

        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        double totalProducts = 0;
        int totalItems = 0;
        
        for (CartItem item : items) {
        	totalItems += item.quantity;
        	totalProducts += Double.parseDouble(item.price) * item.quantity;
        }
        
        // The title is formatted with the cart name and the unit count. Rows with quantities 2 and
        // 3 give 5.
        titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);
        
        String[] numbers;
    	// Exact double comparison: any difference, even in rounding, counts as an edited total.
    	if (totalGerenal > 0  && totalGerenal != totalProducts) {
    		numbers = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
    	} else {
    		numbers = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));    		
    	}
    	
    	if (isTablet()) {
	    	if (totalGerenal == totalProducts) {
	            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
	    	} else {
	    		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
	    	}
    	} else {
	    	if (totalGerenal == totalProducts) {
	    		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
	    		if (isUserAnonymous()) {
	    			imageEditPriceTotal.setVisibility(View.GONE);
	    		} else {
	    			imageEditPriceTotal.setVisibility(View.VISIBLE);
	    		}
	    		imageResetPriceTotal.setVisibility(View.GONE);
			} else {
				imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
				imageEditPriceTotal.setVisibility(View.GONE);
				imageResetPriceTotal.setVisibility(View.VISIBLE);
			}
    	}
    	
		final String pric = numbers[0];
		final String cent = numbers[1];

        total.setText(pric);
        cents.setText(cent);

        editPriceTotal.setText(pric+"."+cent);
    }

    /**
     * Pops only the top entry, which is this fragment when it was opened through openCart.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    private void showDialog(){

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.stencil__myoder_not_connection_title)
	    .setMessage(R.string.stencil__myoder_not_connection_message)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    })
	    .create();
		
		dialog.show();

	}

    /**
     * Sums unweighted margins per row, ignoring quantity. Because price is replaced by the origin
     * price whenever they differ, each special margin equals the suggested one. With unchanged
     * totals the result is 100 whenever the suggested total is not zero. For example, origin 100
     * and cost 60 give 40 / 40 * 100 = 100.
     */
    private double getSpecialMarginPercentage1() {

    	ContentUriCarts content = new ContentUriCarts(getActivity());
        double suggestedMarginTotal = 0.0;
        double specialMarginTotal = 0.0;
        double specialMarginPercentage;
                
        List<CartItem> items = OrderUtils.getItems(getActivity(), cartId);

        for (CartItem item : items) {
            double originPrice = Double.parseDouble(item.originPrice);
            double amountProduct = getAmountProduct(item.sku);
            double price = Double.parseDouble(item.price);
            price = originPrice != price ? Double.parseDouble(item.originPrice) : price;

            double suggestedMargin = originPrice - amountProduct;
            double specialMargin = price - amountProduct;

            suggestedMarginTotal += suggestedMargin;
            specialMarginTotal += specialMargin;
        }

        double totalCart = content.getTotal(cartId);
        String totalStr = total.getText()+"";
        String centsStr = cents.getText()+"";
        double totalTextView = Double.parseDouble(totalStr+"."+centsStr);

        // When the shown total differs from the stored one, this divides the shown total itself,
        // not a margin, by the suggested margin total.
        if (totalTextView != totalCart) {
            specialMarginPercentage = ((totalTextView) / suggestedMarginTotal) * 100;
        } else {
            specialMarginPercentage = (specialMarginTotal / suggestedMarginTotal) * 100;
        }

        return specialMarginPercentage;

    }

    /**
     * Margin rule used by the traffic light. Cost per unit is the MEMBER_PRICE price-list amount
     * for the SKU. The suggested margin, cost and price totals are all multiplied by quantity.
     * Example: one item with origin 100, cost 60, price 90 and quantity 2 gives suggested 80, cost
     * total 120, price total 180, and (180 - 120) * 100 / 80 = 75. With an empty cart or a zero
     * suggested margin the double division yields NaN or Infinity, not an exception.
     */
    private double getSpecialMarginPercentage() {

        double specialMarginPercentage;
        double suggestedMarginTotal = 0.0;

        List<CartItem> items = OrderUtils.getItems(getActivity(), cartId);
        double totalCosto = 0;
        double totalOrigen = 0;
        
        for (CartItem item : items) {
            double originPrice = Double.parseDouble(item.originPrice);
            double amountProduct = getAmountProduct(item.sku);
            double price = Double.parseDouble(item.price);
            double suggestedMargin = originPrice - amountProduct;
            suggestedMarginTotal += item.quantity * suggestedMargin;
            totalCosto += item.quantity * amountProduct;
            totalOrigen += item.quantity * price;
        }
        
        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalCart = content.getTotal(cartId);
        // The shown total is rebuilt from the two text views, so "170" and "00" read as 170.0.
        // Text that does not parse as a double throws.
        String totalStr = total.getText()+"";
        String centsStr = cents.getText()+"";
        double totalTextView = Double.parseDouble(totalStr+"."+centsStr);
        
        // A shown total that differs from the stored one replaces the price sum. With suggested 80
        // and cost 120, a shown 170 gives (170 - 120) * 100 / 80 = 62.5.
        if (totalTextView != totalCart) {
        	specialMarginPercentage = ((totalTextView - totalCosto) * 100) / suggestedMarginTotal;
        } else {
        	specialMarginPercentage = (((totalOrigen - totalCosto) *100) / suggestedMarginTotal);
        }

        return specialMarginPercentage;

    }
    
    private void hideKeyboard(PopupEditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the editor's own window token, so the editor must still be
        // attached.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open by toggling it, rather than requesting it for one specific
        // view.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Reads the first price row matching the SKU and the member price list. It returns 0 when no
     * row matches or the amount is empty, so an unknown SKU counts as zero cost. For example,
     * amount "60" gives 60.0.
     */
    private double getAmountProduct(String sku) {
    	
    	StencilContentUri content = new StencilContentUri(getActivity());
    	String where = "sku=? AND priceList=?";
        Cursor cursor = getActivity().getContentResolver().query(
        		content.getPriceUri(), PriceQuery.PROJECTION, where, new String []{sku, memberPrice}, null);

        String amountProduct = "";
        if (cursor.moveToNext()) {
        	amountProduct = cursor.getString(PriceQuery.AMMOUNT);
        }
        
    	cursor.close();
    	
    	return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
    	
    }
    
    /**
     * A NaN margin fails both comparisons and lights yellow. A positive Infinity lights green, and
     * a negative one lights red. Exactly one light is on after every call.
     */
    private void setIndicator() {

        double specialMarginPercentage = getSpecialMarginPercentage();

        if (specialMarginPercentage > acceptableMarginPercentage + tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_on);
        } else if (specialMarginPercentage < acceptableMarginPercentage - tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_on);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        } else {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_on);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        }
    }

    /**
     * A profile with a non-empty anonymousId counts as anonymous. A LeapException is printed and
     * treated as not anonymous.
     */
    private boolean isUserAnonymous() {
    	
    	boolean uerAnonymous = false;
    	
    	try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();	        
			if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
			    uerAnonymous = true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
    	
    	return uerAnonymous;
	}
    

	/**
	 * The purchase notice, shown by the page viewer when it hosts the cart.
	 */
	private void notifyPurchase() {
		// Any other host gets the static purchase notice of BaseFragmentActivity.
		if (getActivity() instanceof Gallery) {
			((Gallery) getActivity()).notifyPurchase();
		} else {
			BaseFragmentActivity.notifyPurchase();
		}
	}
}
