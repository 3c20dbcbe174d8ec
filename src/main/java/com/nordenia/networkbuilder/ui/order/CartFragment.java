/*
 * Shows one stored cart as a list of product lines with a running total, where the user can change
 * quantities, line prices and the cart total, and then check out or send the cart. Each quantity,
 * price or total change is first written through ContentUriCarts or the content resolver. The
 * handler then reloads the lines with getCartItems, rewrites the cart's stored total, refills the
 * adapter or the total views, and in most cases tells the registered refresh listeners and
 * recolours the margin indicator. Several things are shared between the fragment's handlers and
 * every row's handlers: the items field, the three "selected" editor views, and the total and
 * cents TextViews. Money travels as strings and is parsed to double wherever it is summed or
 * compared.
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
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single cart. It also acts as the listener for its own delete-confirmation dialog,
 * which is why onPositiveClick checks the dialog id that deleteCart passes.
 */
public class CartFragment extends BaseFragment
    implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Values stored under EXTRA_TYPE_DYNAMICCATALOG. openCart always stores DYNAMIC_CATALOG, and
     * onStop compares against that same value.
     */
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;

    /**
     * Argument keys that onViewCreated reads back. The total is passed as a string and split into
     * whole and cents parts for display.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";

    @Inject
    private Application application;

    private CartItemsAdapter adapter;

    /**
     * Current cart lines. The field is reassigned by notifyChange and by several row handlers.
     * After notifyChange the adapter holds the same CartItem objects, so changing an item in a row
     * also changes the matching entry here until the next reload.
     */
    private List<CartItem> items;

    /**
     * Optional callbacks fired by notifyRefresh. Any of them may be null, and each is checked
     * before it is called.
     */
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
    private RefreshCartsListener refreshCartsListener;

    /**
     * Key used in every cart query and update in this class. It comes from the arguments bundle,
     * so it stays null when the fragment has no arguments.
     */
    private String cartId;
    private ListView cartItemsList;
    /**
     * The single price editor that is currently open, plus the two views it hides. The cart-total
     * editor and every row editor share these, so opening one editor first restores whatever the
     * previous one had hidden. The fields are not cleared when an editor closes.
     */
    private View editTextSelected;
    private View priceViewSelected;
    private View priceLayoutSelected;

    private Button mBtnCheckout;
    private ImageView mImgSend;
    private TextView totalTitle;
    private TextView total;
    private TextView cents;
    private ImageView imageEditPriceTotal;
    private ImageView imageResetPriceTotal;
    /**
     * Editor for the whole cart total. It is looked up after the edit and reset listeners are
     * attached, which works because those listeners only read the field when clicked.
     */
    private PopupEditText editPriceTotal;
    private String cartName;
    private String cartTotal;
    /**
     * Read from the arguments. onStop shows the action bar again only when it equals
     * DYNAMIC_CATALOG.
     */
    private int typeDynamicCatalog;
    private TextView titleTv;
    /**
     * Resource flag. When true, the total title, total and cents views, and each row's price views
     * are hidden.
     */
    private boolean hidePriceCatalog;

    private LinearLayout layoutLight;
    private ImageView imageRed, imageYellow, imageGreen;


    private boolean hideEditPrice;
    private boolean hideTrafficLight;

    /**
     * Centre of the margin band used by setIndicator, in percent. tolerancePercentage widens it
     * equally above and below.
     */
    private int acceptableMarginPercentage;
    private int tolerancePercentage;
    /**
     * Resource array whose first three entries are both the row discount labels and the rates
     * applied by the three percentage buttons. getView reads indexes 0 to 2, so the array must
     * hold at least three entries.
     */
    private String[] percentages;
    /**
     * Price-list value used by getAmountProduct to pick the reference price of each SKU.
     */
    private String memberPrice;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private TTAHelper ttaService;

    /**
     * Opens a cart in the main content frame with the total it should show. The fragment replaces
     * the current content and adds a back-stack entry, so the back button returns to the caller.
     */
    public static void openCart(FragmentActivity activity, String cartId, String name, String total,
                                RefreshCartsListener refreshCartsListener) {

        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CART_ID, cartId);
        args.putString(EXTRA_CART_NAME, name);
        args.putString(EXTRA_CART_TOTAL, total);
        // Fixed here, so carts opened through this method always show the action bar again when
        // they stop.
        args.putInt(EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
        cartFragment.setArguments(args);
        // Passed through a setter rather than the bundle, because a listener cannot be stored in a
        // Bundle.
        cartFragment.setRefreshCartsListener(refreshCartsListener);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction()
            .replace(R.id.content_frame, cartFragment)
            .addToBackStack(null).commit();
    }

    /**
     * Runs when the delete dialog's positive button is pressed. Only id 1, the id that deleteCart
     * uses, deletes anything.
     */
    @Override
    public void onPositiveClick(int id) {

        if (id == 1) {

            String where = "cart_id=?";

            ContentUriCarts content = new ContentUriCarts(getActivity());
            // Removes the cart's item rows first and then the cart row itself, both selected by
            // cart_id, so no item rows are left pointing at a deleted cart.
            getActivity().getContentResolver().delete(
                content.getCartItemsUri(),
                where,
                new String[]{cartId}
            );

            content.delete(where, new String[]{cartId});

            String detailActionParams = ";action=delete;";

            // Writes a usage log entry for the delete. The action name is passed inside the detail
            // parameter string.
            ttaService.sendLog(
                "UseFeature",
                "List",
                "0",
                detailActionParams,
                "",
                ""
            );

            // Listeners are told before the fragment closes, so the screens underneath already
            // hold the refreshed cart list when they come back.
            notifyRefresh();
            closeFragment();
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the cart layout without attaching it. The framework attaches the returned view
        // to the container.
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart,
                                container, 
                                false
        );
    }

    /**
     * Reads configuration, fills the header from the arguments, loads the lines and wires every
     * control. It ends with notifyChange, refreshViews and setIndicator, in that order.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // These flags and numbers come from resources, so each build can hide price editing, the
        // traffic light or prices altogether, and can set its own margin band.
        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);

        hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE);

        hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);

        acceptableMarginPercentage = application.getResources().getInteger(
            R.integer.ACCEPTABLE_MARGIN_PERCENTAGE
        );

        tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
        percentages =
            application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);

        memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);

        // "0" and "00" are the figures shown when there are no arguments. notifyChange overwrites
        // them at the end of this method anyway.
        final boolean hasCashCarry    = getResources().getBoolean(R.bool.cashCarry);
        String priceValue      = "0";
        String centsValue      = "00";
        Bundle args            = getArguments();

        if (args != null) {

            cartId            = args.getString(EXTRA_CART_ID);
            cartName          = args.getString(EXTRA_CART_NAME);
            cartTotal         = args.getString(EXTRA_CART_TOTAL);
            typeDynamicCatalog = args.getInt(   EXTRA_TYPE_DYNAMICCATALOG);
            // Splits the passed total into whole and cents strings for the two total TextViews.
            String[] NumberInfo =
                com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(cartTotal);

            priceValue = NumberInfo[0];
            centsValue = NumberInfo[1];
        }

        // Lines are loaded before the adapter is built, because the adapter starts out backed by
        // this list.
        items = getCartItems(cartId);

        titleTv        = (TextView) view.findViewById(R.id.stencil__title_textview);

        adapter        = new CartItemsAdapter(getActivity(),
                                              R.layout.stencil__view_cart_item,
                                              items
        );

        cartItemsList  = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);
        totalTitle     = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total          = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents          = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
        imageEditPriceTotal   = (ImageView) view.findViewById(R.id
            .stencil__dynamic_edit_price_total_image);

        imageResetPriceTotal   = (ImageView) view.findViewById(R.id
            .stencil__dynamic_reset_price_total_image);

        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

        // Opens the cart-total editor. It closes any row or total editor that is already open,
        // records this one as the open editor, hides the total and cents text, and then focuses
        // the field and raises the keyboard.
        imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Restores the views hidden by the previously opened editor, so only one price
                // editor is visible at a time.
                if (editTextSelected != null) {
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

        // Drops a manually edited cart total. The total is recomputed from the stored lines and
        // saved back, and the views, listeners and indicator are then refreshed.
        imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                if (!isTablet()) {
                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                    imageResetPriceTotal.setVisibility(View.GONE);
                }

                    // Example: stored lines of 2 × "10.00" and 1 × "5.5" give a totalGeneral of
                    // 25.5, which is saved as the string "25.5" and shown as whole and cents
                    // parts.
                    items = getCartItems(cartId);
                    Double totalGeneral = 0.0;

                    for (CartItem productItem : items) {
                        totalGeneral += Double.parseDouble(productItem.price) * productItem.quantity;
                    }

                    updateTotalCarts(cartId,String.valueOf(totalGeneral));

                String[] NumberInfo =
                    com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                        .valueOf(totalGeneral));

                String priceValue = NumberInfo[0];
                String centsValue = NumberInfo[1];

                total.setText(priceValue);
                cents.setText(centsValue);
                editPriceTotal.setText(priceValue + "." + centsValue);

                // setIndicator reads the total and cents TextViews, so it has to run after they
                // are updated.
                notifyRefresh();
                setIndicator();

            }
        });

        layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
        imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
        imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
        imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

        // Hidden here at first. notifyChange later sets the visibility again and takes this flag
        // into account.
        if(hideEditPrice) {

            imageEditPriceTotal.setVisibility(View.GONE);
        }

        if(hideTrafficLight) {

            layoutLight.setVisibility(View.GONE);
        }

        editPriceTotal = (PopupEditText) view.findViewById(R.id
            .stencil__dynamic_edit_price_total_edit);

        // Applies a typed cart total when the keyboard's Done action is pressed. An empty or
        // non-positive entry falls back to the sum of the stored lines. A positive entry is saved
        // as typed, and the edit icon shows whether it differs from the line sum.
        editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // pressed DONE on the keyboard
                    hideKeyboard(editPriceTotal);

                    total.setVisibility(View.VISIBLE);
                    cents.setVisibility(View.VISIBLE);
                    editPriceTotal.setVisibility(View.GONE);

                    // Read before any branch. NumberInfo starts empty and is always reassigned
                    // before the display step reads its first two entries.
                    String newPrice = editPriceTotal.getText().toString();
                    String[] NumberInfo = {};

                    if( newPrice.length() > 0 ) {
                        NumberInfo = NumberUtils.getDecimalNumberParts(newPrice);


                    // Only a positive value is accepted as a manual total. Anything else takes the
                    // else branch, which restores the sum of the lines.
                    if(NumberUtils.isPositive(NumberInfo)) {

                        // Sums the items field as it stands, without reloading it from storage.
                        double totalGeneral = 0;

                        for (CartItem productItem : items) {
                            totalGeneral += Double.parseDouble(productItem.price) * productItem.quantity;
                        }

                        double totalEdited = Double.parseDouble(newPrice);

                        // Exact double comparison. Example: lines summing to 25.5 with a typed
                        // "25.5" give the off icon, while a typed "24" gives the on icon and, on
                        // phones, puts the reset icon in place of the edit icon.
                        if(totalGeneral == totalEdited) {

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

                        // The typed text itself becomes the stored cart total. notifyChange later
                        // shows this stored value whenever it is above zero and differs from the
                        // line sum.
                        updateTotalCarts(cartId,newPrice);
                        }else {


                        // A non-positive entry is discarded. The lines are reloaded, their sum is
                        // saved as the total, and NumberInfo is replaced so the views show that
                        // sum.
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                        if (!isTablet()) {
                            imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }

                        items = getCartItems(cartId);
                        Double totalGeneral = 0.0;

                        for (CartItem productItem : items) {
                            totalGeneral += Double.parseDouble(productItem.price) * productItem.quantity;
                        }

                        updateTotalCarts(cartId,String.valueOf(totalGeneral));


                        NumberInfo =
                            com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                                .valueOf(totalGeneral));
                    }


                } else{

                        // An empty entry is handled in the same way: the total reverts to the sum
                        // of the freshly loaded lines.
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                        if (!isTablet()) {
                            imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }

                        items = getCartItems(cartId);
                        Double totalGeneral = 0.0;

                        for (CartItem productItem : items) {
                            totalGeneral += Double.parseDouble(productItem.price) * productItem.quantity;
                        }

                        updateTotalCarts(cartId,String.valueOf(totalGeneral));


                    NumberInfo =
                        com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                            .valueOf(totalGeneral));
                    }



                    // Whichever branch ran, the whole and cents parts are written to both the
                    // read-only views and the editor, so the editor reopens with the value that is
                    // shown.
                    String priceValue = NumberInfo[0];
                    String centsValue = NumberInfo[1];

                    total.setText(priceValue);
                    cents.setText(centsValue);
                    editPriceTotal.setText(priceValue + "." + centsValue);

                }

                // These calls sit outside the Done check, so they run for every editor action on
                // this field.
                notifyRefresh();
                setIndicator();
                // Returning false leaves the action unconsumed, so the widget's default handling
                // for it still runs.
                return false;
            }
        });

        // Only sets the starting visibility and text of the header total. Rows apply the same flag
        // in getView.
        if (hidePriceCatalog) {
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);
        } else {

            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);
            total.setText(priceValue);
            cents.setText(centsValue);
        }

        ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);

        // Asks for confirmation before deleting. The actual delete happens in onPositiveClick.
        deleteIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteCart(cartId);
            }
        });

        mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);

        mImgSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openSendCreateCart();
            }
        });

        // Set from the cash-and-carry flag. refreshViews runs later in this method and sets the
        // send icon's visibility again from the item count.
        if (hasCashCarry) {
           mImgSend.setVisibility(View.VISIBLE);
        } else {
           mImgSend.setVisibility(View.GONE);
        }

        ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        // Refreshes the caller's cart list before closing, so it reflects any changes made here.
        closeIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (refreshCartsListener != null) {
                    refreshCartsListener.refreshCartList();
                }

                closeFragment();
            }
        });

        // In cash-and-carry builds the button gets the checkout label. The click handler below
        // also branches on the same flag.
        mBtnCheckout = (Button) view.findViewById(R.id.stencil__checkout_background);

        if (hasCashCarry) {
            mBtnCheckout.setText(R.string.cash_carry__checkout);
        }

        mBtnCheckout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checked in order: first the authenticator's purchase-expiration check, then
                // cash-and-carry checkout, then sending when the network is reachable, and
                // otherwise an offline dialog. When the first check returns true, none of the
                // checkout paths run.
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity.notifyPurchase();

                } else if (hasCashCarry) {
                    checkoutCart();

                } else if (DeviceConnection.networkReachable()) {
                    openSendCreateCart();

                } else {
                    showDialog();
                }
            }
        });

        // notifyChange fills the adapter and the total views first. refreshViews needs the adapter
        // count and setIndicator parses the total and cents text, so both come after it.
        notifyChange();
        refreshViews();
        setIndicator();
    }

    public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
        this.refreshCartsListener = refreshCartsListener;
    }

    /**
     * Opens the send screen for this cart. The string keys and numbers in the bundle are the
     * contract that SendCartFragment reads.
     */
    private void openSendCreateCart() {

        SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("cartId", cartId);
        bundle.putBoolean("fromCatalogs", true);
        bundle.putInt("sendCart", 4);
        sendCartFragment.setArguments(bundle);
        // Uses add rather than replace, so this cart fragment stays in the container underneath
        // the send screen.
        fm.beginTransaction()
                .add(R.id.content_frame, sendCartFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Shown when checkout needs the network and none is reachable. Its single button only
     * dismisses it.
     */
    private void showDialog() {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stencil__myoder_not_connection_title)
                .setMessage(R.string.stencil__myoder_not_connection_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * Builds the order JSON from the stored lines and opens the private order screen with it. If
     * the cart has saved extra data, that saved order is reused, and only its items and subtotal
     * are replaced with the current ones.
     */
    private void checkoutCart() {

        ContentUriCarts content = new ContentUriCarts(getActivity());
        String extraData        = content.getExtraData(cartId);
        String jsonData         = getJsonItems();

        // Saved data shorter than three characters is treated as no saved order. For example, "{}"
        // has length 2, so it takes the fresh-JSON path.
        if (extraData == null || extraData.length() < 3) {

            PrivateOrderActivity.viewOrder(getActivity(), jsonData);

        } else {

            // The saved order keeps all its other fields. Only order.OrderItems and
            // totals.subtotal are overwritten below.
            OrderPojo data = gson.fromJson(extraData, OrderPojo.class);

            // If the generated JSON cannot be re-read, the exception is swallowed and no order
            // screen opens.
            try {

                // Takes the "Order" object that getJsonItems builds, which holds the OrderItems
                // array, and maps it onto OrderItemPojo.
                String jsonItems         = new JSONObject(jsonData).getJSONObject("Order").toString();

                OrderItemPojo itemPojo = gson.fromJson(jsonItems, OrderItemPojo.class);

                data.order.OrderItems = itemPojo.OrderItems;
                // The subtotal comes from the cart's stored total, so a manually edited cart total
                // goes to checkout instead of the line sum.
                data.totals.subtotal  = content.getTotal(cartId);

                String newJsonData = gson.toJson(data);
                PrivateOrderActivity.viewOrder(getActivity(), newJsonData);

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Single entry point for loading the lines of a cart. Every reload in this class goes through
     * it.
     */
    private List<CartItem> getCartItems(String cartId) {

        return OrderUtils.getItems(getActivity(), cartId);
    }

    private void deleteCart(String cartId) {

        // Id 1 is what onPositiveClick checks. The title is null, and the message and the two
        // button labels come from string resources.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                                            this,
                                                            1,
                                                            null,
                                                            getString(R.string
                                                                          .stencil__catalog_delete_order
                                                            ),
                                                            getString(R.string
                                                                          .stencil__catalog_yes_delete
                                                            ),
                                                            getString(android.R.string.no)
        );

        showDialogOnTop(dialog);
    }

    /**
     * Deletes one SKU line from a cart and saves a new cart total. It returns cartTotal minus qty
     * × price, formatted by rest. What gets stored depends on items: when items is non-null, the
     * stored total is the sum of the other lines in that list; when it is null, the returned
     * figure is stored.
     */
    public String deleteCartItem(String cartId, String sku, String price, String qty,
                               String cartTotal, List<CartItem> items) {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        String whereDelete = "cart_id=? AND sku=?";

        // Deletes every row of the cart that has this SKU, whatever its quantity.
        getActivity().getContentResolver().delete(content.getCartItemsUri(),
                                                  whereDelete,
                                                  new String[] {cartId, sku}
        );

        // Callers in this class pass "0" as cartTotal, so the returned value is the negative of
        // the line's value. For example, qty "1" and price "12.5" give rest("0", "12.50").
        String total = rest(cartTotal, mult(qty, price));
        double totalProducts = 0;

        // Skips every entry with the deleted SKU. Example: lines A 2×10 and B 1×5, deleting B,
        // store the total "20.0".
        if (items != null) {

            for (CartItem productItem : items) {

                if(!productItem.sku.equals(sku)) {
                    totalProducts += Double.parseDouble(productItem.price) * productItem.quantity;
                }
            }
        }


        String whereUpdate = "cart_id=?";

        ContentValues values = new ContentValues();

        values.put("total", items != null ? String.valueOf(totalProducts) : total);

        content.update(values, whereUpdate, new String[] {cartId});

        // Callers here ignore the return value. They immediately rewrite the total with
        // updateTotalCarts from a fresh reload.
        return total;

    }

    /**
     * Saves a line's quantity and unit price and then a new cart total. It returns cartTotal plus
     * qty × price, formatted by sum. When items is non-null, the stored total is that list summed
     * as passed, so it includes the update only where the caller already changed the matching
     * CartItem.
     */
    public String updateCartItem(String cartId, String sku, String price, String qty,
                                 String cartTotal, List<CartItem> items) {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues values  = new ContentValues();
        // Removing the minus sign stores the absolute quantity, so a text such as "-2" is saved as
        // "2".
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);

        getActivity().getContentResolver().update(
            content.getCartItemsUri(),
            values,
            whereUpdateItem,
            new String[] {cartId, sku}
        );

        // Example: qty "3", price "10" and cartTotal "0" give mult → "30.00" and sum → "30.00", in
        // a locale whose decimal mark is a dot.
        String total = sum(cartTotal, mult(qty, price));

        double totalProducts = 0;

        if (items != null) {

            for (CartItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.price) * productItem.quantity;
            }
        }

        String whereUpdate = "cart_id=?";

        ContentValues values1 = new ContentValues();

        // Every caller in this class follows with updateTotalCarts on a fresh getCartItems result,
        // which overwrites the value written here.
        values1.put("total", items != null ? String.valueOf(totalProducts) : total);

        content.update(values1, whereUpdate, new String[] {cartId});

        return total;

    }

    /**
     * Writes a cart total exactly as given, with no parsing or formatting. Both the typed total
     * and the String.valueOf of a double sum end up here.
     */
    public void updateTotalCarts(String cartId, String total) {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", total);
        content.update(values, whereUpdate, new String[] {cartId});

    }

    /**
     * Stores the sum of price × quantity over the given lines, or "0.0" for null or empty input.
     * Example: 2 × "10" plus 1 × "5.5" is stored as "25.5".
     */
    public void updateTotalCarts(String cartId, List<CartItem> items) {

        double totalProducts = 0;

        if (items != null) {

            for (CartItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.price) * productItem.quantity;
            }
        }

        updateTotalCarts(cartId,String.valueOf(totalProducts));
    }


    /**
     * Adds two decimal strings and returns the result with two decimals.
     */
    private String sum(String valueA, String valueB) {

        // The parser always treats '.' as the decimal mark. The output uses the default locale, so
        // in a locale whose decimal mark is a comma, sum("1.5", "2") returns "3,50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0, valueBd = 0 ;

        // If parsing fails, the trace is printed and any operand not yet parsed stays 0. When only
        // the second operand fails, the first one is still used.
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", valueAd + valueBd);
    }

    /**
     * Shows the cart's stored total in the header, updates the total editor and recolours the
     * indicator, without reloading the adapter. It is used after single-row edits, where the row
     * views were already updated in place.
     */
    private void notifyChangeItemTotalGeneral() {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        double totalGerenal = content.getTotal(cartId);

        String[] NumberInfo =
            NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));

        total.setText(NumberInfo[0]);
        cents.setText(NumberInfo[1]);
        editPriceTotal.setText(NumberInfo[0] + "." + NumberInfo[1]);
        setIndicator();
    }

    /**
     * Lights exactly one of the three lamps. Above acceptable + tolerance is green, below
     * acceptable − tolerance is red, and anything in between, bounds included, is yellow. Example
     * with 20 and 5: a margin of 30 is green, 10 is red, and 15 or 25 is yellow. A NaN margin
     * fails both comparisons and so shows yellow.
     */
    private void setIndicator() {
        double specialMarginPercentage = getSpecialMarginPercentage();
        if (specialMarginPercentage > (acceptableMarginPercentage + tolerancePercentage)) {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_on);
        } else if (specialMarginPercentage < (acceptableMarginPercentage - tolerancePercentage)) {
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
     * Compares the cart's value above the member price with the summed per-unit margins (origin
     * price minus member price), as a percentage. The suggested margin is added once per line,
     * while the member and modified totals are multiplied by quantity. When the summed margin is
     * 0, the division yields an infinity or NaN.
     */
    private double getSpecialMarginPercentage () {

        double suggestedMarginTotal = 0;
        List<CartItem> items = getCartItems(cartId);
        double totalSecondaryPrice= 0;
        double totalModifiedPrice = 0;

        for (CartItem productItem : items) {
            double basePrice = Double.parseDouble(productItem.originPrice);
            double secondaryPrice = getAmountProduct(productItem.sku);
            double modifiedPrice = Double.parseDouble(productItem.price);
            double suggestedMargin = basePrice - secondaryPrice;
            suggestedMarginTotal += suggestedMargin;
            totalSecondaryPrice += ( productItem.quantity * secondaryPrice );
            totalModifiedPrice += ( productItem.quantity * modifiedPrice );
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalCart = content.getTotal(cartId);
        String totalNow = total.getText().toString();
        String centsNow = cents.getText().toString();

        // Rebuilt from the displayed whole and cents text, so both views must hold numeric text
        // when this runs. An empty view makes parseDouble throw.
        double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);
        double specialMarginPercentage;

        // One line with origin 100, member price 60, price 90 and quantity 1 gives a margin total
        // of 40. If the displayed total equals the stored total, (90 − 60) × 100 / 40 = 75. If the
        // display shows 80 while the stored total is different, the result is (80 − 60) × 100 / 40
        // = 50.
        if (modifiedTotal != totalCart) {
            specialMarginPercentage = (modifiedTotal - totalSecondaryPrice) * 100 / suggestedMarginTotal;
        } else {
            specialMarginPercentage = (totalModifiedPrice - totalSecondaryPrice) * 100 / suggestedMarginTotal;
        }

        return specialMarginPercentage;
    }

    /**
     * Looks up the price of a SKU in the member price list. Only the first matching row is used,
     * and its value is read from projection index 1. With no match, the method returns 0.
     */
    private double getAmountProduct(String sku) {

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection          = "sku=? AND priceList=?";
        Cursor cursor             = getActivity().getContentResolver().query(
            content.getPriceUri(),
            PriceQuery.PROJECTION,
            selection,
            new String[]{sku, memberPrice},
            null
        );

        String amountProduct = "";

        if (cursor.moveToNext()) {
            amountProduct = cursor.getString(1);
        }

        cursor.close();

        // An empty value, whether from no row or an empty column, becomes 0. That makes the line's
        // member price zero in the margin calculation.
        return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
    }

    /**
     * Used by the catalog screens to be told when this cart changes. The list variant below works
     * the same way.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        this.refreshContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        this.refreshListContentListener = listener;
    }

    /**
     * Fires every registered refresh callback, in a fixed order. Unset callbacks are skipped.
     */
    private void notifyRefresh() {

        if( refreshContentListener != null ) {
            refreshContentListener.refreshCartList();
        }

        if( refreshListContentListener != null ) {
            refreshListContentListener.refreshCartList();
        }

        if( refreshCartsListener != null ) {
            refreshCartsListener.refreshCartList();
        }
    }

    /**
     * Enables checkout and shows the send icon only when the adapter has at least one line. It is
     * called last in onViewCreated, so its choice replaces the send visibility set there from the
     * cashCarry flag.
     */
    private void refreshViews() {

        if (adapter.getCount() > 0) {
            mBtnCheckout.setEnabled(true);
            mImgSend.setEnabled(true);
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mBtnCheckout.setEnabled(false);
            mImgSend.setEnabled(false);
            mImgSend.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the lines, refills the adapter, and fills the title, the total views and the total's
     * edit and reset icons. The stored total is shown when it is above zero and differs from the
     * line sum; otherwise the line sum is shown.
     */
    private void notifyChange() {

        items = getCartItems(cartId);

        // The adapter was built on the first items list. clear() empties its own backing list
        // before addAll copies in the newly loaded lines, so the rows then share CartItem objects
        // with the items field.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        double totalProducts = 0;
        int totalItems = 0;

        // The item count in the title is the sum of quantities, not the number of lines. Two lines
        // of 3 and 1 give 4.
        for (CartItem productItem : items) {
            totalItems += productItem.quantity;
            totalProducts += Double.parseDouble(productItem.price) * productItem.quantity;
        }

        titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName,
                                                 totalItems));

        ContentUriCarts content = new ContentUriCarts(getActivity());

        double totalGerenal = content.getTotal(cartId);
        String[] NumberInfo;

        // Example: lines summing to 50 with a stored total of 45 show 45. A stored total of 0
        // shows the line sum of 50.
        if(totalGerenal > 0 && totalGerenal != totalProducts) {

            NumberInfo =
                NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));

        }else  {

            NumberInfo =
                NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
        }

        // The icons follow the raw comparison. A stored 0 against a sum of 50 still counts as
        // edited and shows the reset icon, unless price editing is hidden.
        if (totalGerenal == totalProducts) {
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
            imageEditPriceTotal.setVisibility(hideEditPrice ? View.GONE : View.VISIBLE);
            imageResetPriceTotal.setVisibility(View.GONE);
        } else {
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
            imageEditPriceTotal.setVisibility(View.GONE);
            imageResetPriceTotal.setVisibility(hideEditPrice ? View.GONE : View.VISIBLE);
        }

        total.setText(NumberInfo[0]);
        cents.setText(NumberInfo[1]);
        editPriceTotal.setText(NumberInfo[0] + "." + NumberInfo[1]);
    }

    /**
     * Row adapter. Each row can change its quantity, line price or discount, and it writes through
     * the fragment's methods and fields.
     */
    private class CartItemsAdapter extends ArrayAdapter<CartItem> {

        private final LayoutInflater inflater;

        public CartItemsAdapter(Context context, int textViewResourceId, List<CartItem> objects) {

            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Binds one cart line. The child views are cached as tags on the row on first inflation,
         * and every listener is attached again on each bind, so a recycled row acts only on the
         * item it currently shows.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;

            // Tags are keyed by each child's id. A recycled row skips all the findViewById calls
            // and reads the same children back with getTag.
            if (v == null) {

                v = inflater.inflate(R.layout.stencil__view_cart_item, viewGroup, false);
                v.setTag(R.id.stencil__layout_parent,
                         v.findViewById(R.id.stencil__layout_parent)
                );

                v.setTag(R.id.layout_percentage,
                    v.findViewById(R.id.layout_percentage)
                );

                v.setTag(R.id.layout_percentage_1,
                    v.findViewById(R.id.layout_percentage_1)
                );

                v.setTag(R.id.layout_percentage_2,
                    v.findViewById(R.id.layout_percentage_2)
                );

                v.setTag(R.id.layout_percentage_3,
                    v.findViewById(R.id.layout_percentage_3)
                );

                v.setTag(R.id.layout_price,
                    v.findViewById(R.id.layout_price)
                );

                v.setTag(R.id.stencil__dynamic_catalog_detail_title,
                         v.findViewById(R.id.stencil__dynamic_catalog_detail_title)
                );

                v.setTag(R.id.stencil__dynamic_catalog_detail_image,
                         v.findViewById(R.id.stencil__dynamic_catalog_detail_image)
                );

                v.setTag(R.id.stencil__dynamic_catalog_detail_price_title,
                         v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title)
                );

                v.setTag(R.id.textViewPriceViewPrice,
                         v.findViewById(R.id.textViewPriceViewPrice)
                );

                v.setTag(R.id.stencil__dynamic_catalog_cents,
                         v.findViewById(R.id.stencil__dynamic_catalog_cents)
                );

                v.setTag(R.id.stencil__dynamic_catalog_detail_sku,
                         v.findViewById(R.id.stencil__dynamic_catalog_detail_sku)
                );

                v.setTag(R.id.stencil__dynamic_catalog_quantity,
                         v.findViewById(R.id.stencil__dynamic_catalog_quantity)
                );

                v.setTag(R.id.stencil__dynamic_catalog_delete,
                         v.findViewById(R.id.stencil__dynamic_catalog_delete)
                );

                v.setTag(R.id.stencil__dynamic_catalog_buyer_type,
                    v.findViewById(R.id.stencil__dynamic_catalog_buyer_type)
                );

                v.setTag(R.id.percent_1,
                    v.findViewById(R.id.percent_1)
                );

                v.setTag(R.id.percent_2,
                    v.findViewById(R.id.percent_2)
                );

                v.setTag(R.id.percent_3,
                    v.findViewById(R.id.percent_3)
                );

                v.setTag(R.id.stencil__dynamic_edit_price,
                    v.findViewById(R.id.stencil__dynamic_edit_price)
                );

                v.setTag(R.id.stencil__dynamic_reset_price,
                    v.findViewById(R.id.stencil__dynamic_reset_price)
                );

                v.setTag(R.id.stencil__edit_price,
                         v.findViewById(R.id.stencil__edit_price)
                );

            }

            final LinearLayout layoutParent    = (LinearLayout) v.getTag(
                R.id.stencil__layout_parent);

            final LinearLayout layoutPercentages    = (LinearLayout) v.getTag(
                R.id.layout_percentage);

            final RelativeLayout layoutPercentage1  = (RelativeLayout) v.getTag(
                R.id.layout_percentage_1);
            final RelativeLayout layoutPercentage2  = (RelativeLayout) v.getTag(
                R.id.layout_percentage_2);

            final RelativeLayout layoutPercentage3 = (RelativeLayout) v.getTag(
                R.id.layout_percentage_3);

            final LinearLayout layoutPrice    = (LinearLayout) v.getTag(
                R.id.layout_price);

            final ImageView picture        = (ImageView) v.getTag(
                R.id.stencil__dynamic_catalog_detail_image);

            final TextView title           = (TextView) v.getTag(
                R.id.stencil__dynamic_catalog_detail_title);

            final TextView priceTitle      = (TextView) v.getTag(
                R.id.stencil__dynamic_catalog_detail_price_title);

            final TextView priceRow        = (TextView) v.getTag(
                R.id.textViewPriceViewPrice);

            final TextView centsRow        = (TextView) v.getTag(
                R.id.stencil__dynamic_catalog_cents);

            final TextView sku             = (TextView) v.getTag(
                R.id.stencil__dynamic_catalog_detail_sku);

            final TextView qty             = (TextView) v.getTag(
                R.id.stencil__dynamic_catalog_quantity);

            final ImageView deletePic      = (ImageView) v.getTag(
                R.id.stencil__dynamic_catalog_delete);

           final LinearLayout buyerTypeLinearlayout = (LinearLayout) v.getTag(
                R.id.stencil__dynamic_catalog_buyer_type);

            final PopupEditText editPriceText   = (PopupEditText) v.getTag(
                R.id.stencil__edit_price);

            TextView percentage1   = (TextView) v.getTag(
                R.id.percent_1);

            TextView percentage2   = (TextView) v.getTag(
                R.id.percent_2);

           TextView percentage3   = (TextView) v.getTag(
                R.id.percent_3);

            // The labels come from the first three configured percentages. For example, "10" is
            // shown as "%10". The same entries drive the discount buttons below.
            percentage1.setText("%"+ percentages[0]);
            percentage2.setText("%"+ percentages[1]);
            percentage3.setText("%"+ percentages[2]);

            // The adapter's object at this position. After notifyChange it is the same instance as
            // the matching entry in the items field.
            final CartItem item = getItem(i);

            final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);

            final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);

            // On tablets the reset icon stays visible whenever editing is allowed. On phones the
            // edit and reset icons swap depending on whether price equals originPrice. The
            // comparison is on strings, so "10" and "10.0" count as edited. With price editing
            // hidden, the edit icon is hidden too.
            if(!hideEditPrice) {

                if(isTablet()) {

                    if(item.price.equals(item.originPrice)){

                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

                    }else {

                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);

                    }

                    resetPriceImage.setVisibility(View.VISIBLE);

                }else{

                    if(item.price.equals(item.originPrice)){

                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);

                    }else {

                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                        editPriceImage.setVisibility(View.GONE);
                        resetPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);

                    }
                }
            } else {
                editPriceImage.setVisibility(View.GONE);
            }

            // The line's current price, split into whole and cents parts for the row views and its
            // editor.
            String[] NumberInfo =
                com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(item.price);
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.discriminator);

            String priceValue = NumberInfo[0];
            String centsValue = NumberInfo[1];

            // Loads the product image from its stored file path, and uses the placeholder when the
            // path is null or empty.
            if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
                picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            } else {
                picture.setImageResource(R.drawable.stencil__product_placeholder);
            }

            title.setText(item.name);

            if (hidePriceCatalog) {
                priceTitle.setVisibility(View.GONE);
                priceRow.setVisibility(View.GONE);
                centsRow.setVisibility(View.GONE);
            } else {

                priceTitle.setVisibility(View.VISIBLE);
                priceRow.setVisibility(View.VISIBLE);
                centsRow.setVisibility(View.VISIBLE);
                priceRow.setText(priceValue);
                centsRow.setText(centsValue);
                editPriceText.setText(priceValue + "." + centsValue);
            }

            sku.setText(item.sku);
            // Quantities are shown with at least two digits. For example, 5 shows as "05" and 123
            // as "123".
            qty.setText(String.format("%02d", item.quantity));

            // A tap adds one unit. item is shared with items only until a handler reloads items
            // without refilling the list (a price edit or reset does), so the cart total is summed
            // again from the stored lines, which replaces any edited cart total.
            layoutParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                    item.quantity += 1;

                    qty.setText(String.format("%02d", item.quantity));

                    // Passing "0" as cartTotal makes the return value just qty × price. The stored
                    // cart total is then rewritten from a fresh reload.
                    updateCartItem(cartId,
                                   item.sku,
                                   item.price,
                                   String.valueOf(item.quantity),
                                   "0",
                                   items
                    );
                    updateTotalCarts(cartId, getCartItems(cartId));

                    notifyChange();
                    notifyRefresh();
                    setIndicator();
                }
            });

            // Without price editing, rows get no long-press handler, so the discount buttons never
            // appear.
            if(!hideEditPrice) {

                layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Shows the three discount buttons. On phones the product picture is
                        // hidden to make room, and a discount choice or opening the editor brings
                        // it back.
                        layoutPercentages.setVisibility(View.VISIBLE);

                        if (!isTablet()) {
                            picture.setVisibility(View.GONE);
                        }

                        return false;
                    }
                });
            }

            // Removes one unit. At zero the whole line is deleted; otherwise the lower quantity is
            // saved. The total is then resummed, the adapter refilled, the listeners told, and
            // checkout disabled if the cart is now empty.
            deletePic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                    item.quantity -= 1;
                    qty.setText(String.format("%02d", item.quantity));

                    // Only an exact zero deletes. "1" is passed as qty, so the ignored return
                    // value is minus one unit of the price.
                    if (item.quantity == 0) {


                            deleteCartItem(cartId,
                                item.sku,
                                item.price,
                                "1",
                                "0",
                                items
                            );
                    } else {

                            updateCartItem(cartId,
                                item.sku,
                                item.price,
                                String.valueOf(item.quantity),
                                "0",
                                items
                            );
                        }
                    updateTotalCarts(cartId, getCartItems(cartId));

                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });


            // Opens this row's price editor in place of its price views. Like the total editor, it
            // first restores whatever the previously open editor had hidden. The price title is
            // set INVISIBLE rather than GONE, so the row keeps its layout.
            editPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(editTextSelected != null ) {
                        editTextSelected.setVisibility(View.GONE);
                        priceLayoutSelected.setVisibility(View.VISIBLE);
                        priceViewSelected.setVisibility(View.VISIBLE);
                    }

                    editTextSelected =  editPriceText;
                    priceLayoutSelected =  layoutPrice;
                    priceViewSelected =  priceTitle;
                    layoutPrice.setVisibility(View.GONE);
                    priceTitle.setVisibility(View.INVISIBLE);
                    editPriceText.setVisibility(View.VISIBLE);
                    editPriceText.requestFocus();
                    showKeyboard();

                    // Opening the editor closes the discount buttons if they are showing, and
                    // brings back the picture that the long press hid.
                    if(layoutPercentages.isShown()) {
                        layoutPercentages.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }

                }
            });

            // Returns the line to its origin price. The row views are updated in place, the stored
            // total is rebuilt from the lines, and the header then shows that stored total.
            resetPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

                    if (!isTablet()) {
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    }

                    // The shared item is updated as well as storage, so the items list and this
                    // row agree before the reload below.
                    item.price = item.originPrice;
                    String[] NumberInfo = NumberUtils.getDecimalNumberParts(item.originPrice);
                    updateCartItem(cartId,
                        item.sku,
                        item.originPrice,
                        String.valueOf(item.quantity),
                        "0",
                        items
                    );

                    String priceValue = NumberInfo[0];
                    String centsValue = NumberInfo[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);

                    // Resumming from a fresh reload replaces any manually edited cart total with
                    // the line sum.
                    items = getCartItems(cartId);

                    updateTotalCarts(cartId,items);

                    notifyChangeItemTotalGeneral();
                    notifyRefresh();
                    setIndicator();
                }
            });

            // First discount button. The new line price is the origin price less the first
            // configured percentage, computed from the origin price so repeated taps do not
            // compound.
            layoutPercentage1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Example: origin "200" with percentages[0] "10" gives 200 − (10 / 100) × 200
                    // = 180.0, which is stored as "180.0".
                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(
                        percentages[0]) / 100) * priceCalculate);

                    updateCartItem(cartId,
                                   item.sku,
                                   String.valueOf(priceCalculate),
                                   String.valueOf(item.quantity),
                                   "0",
                                   items
                    );

                    String[] NumberInfo =
                        com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                            .valueOf(priceCalculate));

                    String priceValue = NumberInfo[0];
                    String centsValue = NumberInfo[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    // The line sum becomes the stored total, and notifyChange then redraws every
                    // row from storage. The CartItem itself is not changed here; the reload
                    // carries the new price into the adapter.
                    items = getCartItems(cartId);

                    updateTotalCarts(cartId,items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Second discount button. It is the same as the first but uses percentages[1].
            layoutPercentage2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(
                        percentages[1]) / 100) * priceCalculate);

                    updateCartItem(cartId,
                                   item.sku,
                                   String.valueOf(priceCalculate),
                                   String.valueOf(item.quantity),
                                   "0",
                                   items
                    );

                    String[] NumberInfo =
                        com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                            .valueOf(priceCalculate));

                    String priceValue = NumberInfo[0];
                    String centsValue = NumberInfo[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);

                    updateTotalCarts(cartId,items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Third discount button. It is the same as the first but uses percentages[2].
            layoutPercentage3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(
                        percentages[2]) / 100) * priceCalculate);

                    updateCartItem(cartId,
                                   item.sku,
                                   String.valueOf(priceCalculate),
                                   String.valueOf(item.quantity),
                                   "0",
                                   items
                    );

                    String[] NumberInfo =
                        com.nordenia.stencil.lib.ui.util.NumberUtils.getDecimalNumberParts(String
                            .valueOf(priceCalculate));

                    String priceValue = NumberInfo[0];
                    String centsValue = NumberInfo[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);

                    updateTotalCarts(cartId,items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Applies a typed line price when the keyboard's Done action is pressed. An empty or
            // non-positive entry, or one equal to the origin price, resets the line to the origin
            // price. Any other entry is stored as typed. The line is saved, the cart total is
            // resummed, and the header is redrawn from the stored total.
            editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // pressed DONE on the keyboard
                        Utils.hideKeyboard(editPriceText);
                        hideKeyboard(editPriceText);

                        layoutPrice.setVisibility(View.VISIBLE);
                        priceTitle.setVisibility(View.VISIBLE);
                        editPriceText.setVisibility(View.GONE);

                        if(!picture.isShown()) {
                            picture.setVisibility(View.VISIBLE);
                        }

                        String newPrice = editPriceText.getText().toString();
                        String[] NumberInfo ={};

                        // NumberInfo always ends up holding the parts that the row shows. Those
                        // are the typed value's parts for a kept positive entry, and the origin
                        // price's parts otherwise.
                        if( newPrice.length() > 0 ) {
                            NumberInfo = NumberUtils.getDecimalNumberParts(newPrice);

                            if(NumberUtils.isPositive(NumberInfo)) {

                                String[] decimalOriginPrice =
                                    NumberUtils.getDecimalNumberParts(item.originPrice);

                                // Equality is checked on the whole and cents parts rather than on
                                // the raw text, so a typed value with the origin's parts is
                                // treated as no edit and the stored price becomes the origin
                                // string.
                                if(NumberUtils.equals(NumberInfo,decimalOriginPrice)) {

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

                                    // The typed text is stored as the price, and it is also what
                                    // the icons compare against origin on the next bind.
                                    item.price = newPrice;
                                }
                            }else {

                                // A non-positive value is replaced by the origin price, both in
                                // the display parts and on the item.
                                NumberInfo = NumberUtils.getDecimalNumberParts(item.originPrice);

                                editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

                                if (!isTablet()) {
                                    editPriceImage.setVisibility(View.VISIBLE);

                                }

                                item.price = item.originPrice;
                            }

                            updateCartItem(cartId,
                                item.sku,
                                item.price,
                                String.valueOf(item.quantity),
                                "0",
                                items
                            );

                        }else{

                            // An empty entry also restores the origin price, and saves it
                            // directly.
                            editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

                            if (!isTablet()) {
                                editPriceImage.setVisibility(View.VISIBLE);

                            }

                            item.price = item.originPrice;

                            NumberInfo = NumberUtils.getDecimalNumberParts(item.originPrice);

                            updateCartItem(cartId,
                                item.sku,
                                item.originPrice,
                                String.valueOf(item.quantity),
                                "0",
                                items
                            );
                        }
                        String priceValue = NumberInfo[0];
                        String centsValue = NumberInfo[1];

                        priceRow.setText(priceValue);
                        centsRow.setText(centsValue);
                        editPriceText.setText(priceValue + "." + centsValue);

                        // Resumming the fresh lines makes the stored cart total the line sum
                        // again, which drops any manual cart total.
                        items = getCartItems(cartId);

                        updateTotalCarts(cartId,items);

                        notifyChangeItemTotalGeneral();

                        notifyRefresh();
                        setIndicator();
                    }
                    // Returns false for every action, so the widget's default handling also runs.
                    return false;
                }
            });

            return v;
        }
    }

    /**
     * Pops two back-stack entries: the cart's own, and the one beneath it.
     */
    private void closeFragment() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        fm.popBackStack();
    }

    @Override
    public void onStop() {

        if(typeDynamicCatalog == DYNAMIC_CATALOG){
            // Only carts opened as DYNAMIC_CATALOG show the action bar again when the fragment
            // stops.
            getActivity().getActionBar().show();
        }

        super.onStop();

    }

    /**
     * Subtracts valueB from valueA using the same parsing and output formatting as sum. For
     * example, rest("0", "12.50") gives "-12.50" in a locale whose decimal mark is a dot.
     */
    private String rest(String valueA, String valueB) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0, valueBd = 0 ;

        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", valueAd - valueBd);
    }

    /**
     * Multiplies two decimal strings and formats the product with two decimals in the default
     * locale. Example: "3" × "12.5" gives "37.50" where the decimal mark is a dot.
     */
    private String mult(String  valueA, String valueB) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0, valueBd = 0 ;

        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String mult = String.format(Locale.getDefault(), "%.2f", valueAd * valueBd);

        // When the formatted product contains more than one comma, only the text up to the first
        // comma plus one following character is kept.
        if(countDecimal(mult)>1) {

            int index = mult.indexOf(",");

            if(index > 0) {
                mult = mult.substring(0, index + 2);
            }

        }

        return mult;
    }

    /**
     * Counts the comma characters in a string. mult uses the count to decide whether to trim its
     * result.
     */
    private int countDecimal (String mult) {

        int counter = 0;

        for(int i=0; i < mult.length(); i++) {

            if( mult.charAt(i) == ',' )
                counter++;
        }

        return counter;
    }

    /**
     * Implemented by the screen that opened the cart, so it can reload its cart list after this
     * fragment changes or deletes a cart.
     */
    public interface RefreshCartsListener {

        void refreshCartList();
    }

    /**
     * Builds the checkout JSON: the cart id, an "Order" object holding one entry per stored line,
     * and a "TOTALS" object. In TOTALS only subtotal is filled in, from the stored cart total, and
     * every other field is 0.0.
     */
    private String getJsonItems() {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        final JsonObject json   = new JsonObject();

        json.addProperty("CartId",  cartId);

        final JsonObject orderJson = new JsonObject();
        double subTotal            = 0;

        final JsonArray orderItemsJsonArray = new JsonArray();

        final List<CartItem> itemsUpdating = getCartItems(cartId);

        for (CartItem productItem : itemsUpdating) {

            final JsonObject orderItemJson = new JsonObject();

            orderItemJson.addProperty("Sku",         productItem.sku);
            orderItemJson.addProperty("Qty",         productItem.quantity);
            // Every line carries these numeric fields as fixed zeros. Only Sku, Qty, Price,
            // Description and Path come from the line.
            orderItemJson.addProperty("PV",          0);
            orderItemJson.addProperty("AvailQty",    0);
            orderItemJson.addProperty("UV",          0);
            orderItemJson.addProperty("BkOdrQty",    0);
            orderItemJson.addProperty("Price",       Double.parseDouble(productItem.price));
            orderItemJson.addProperty("Description", productItem.name);
            orderItemJson.addProperty("Path",        productItem.drawablePath);

            orderItemsJsonArray.add(orderItemJson);

            subTotal += productItem.quantity * Double.parseDouble(productItem.price);
        }

        orderJson.add("OrderItems", orderItemsJsonArray);
        json.add("Order", orderJson);

        final JsonObject totalsJson = new JsonObject();

        totalsJson.addProperty("initialOrderTaxesAmount",       0.0);
        totalsJson.addProperty("total",                         0.0);
        totalsJson.addProperty("totalUv",                       0.0);
        totalsJson.addProperty("initialOrderTaxesPercent",      0.0);
        totalsJson.addProperty("initialOrderPv",                0.0);
        // The stored total is used rather than the sum of the lines, so a manually edited cart
        // total reaches checkout.
        totalsJson.addProperty("subtotal",                      content.getTotal(cartId));
        totalsJson.addProperty("initialOrderShippingCost",      0.0);
        totalsJson.addProperty("autoshipOrderTaxesPercent",     0.0);
        totalsJson.addProperty("autoshipOrderPv",               0.0);
        totalsJson.addProperty("initialOrderShipTaxPercent",    0.0);
        totalsJson.addProperty("initialOrderShippingTax",       0.0);
        totalsJson.addProperty("autoshipOrderShipTaxPercent",   0.0);
        totalsJson.addProperty("autoshipOrderShippingCost",     0.0);
        totalsJson.addProperty("initialOrderSubtotal",          0.0);
        totalsJson.addProperty("initialOrderTotal",             0.0);
        totalsJson.addProperty("autoshipOrderShippingTax",      0.0);
        totalsJson.addProperty("autoshipOrderUv",               0.0);
        totalsJson.addProperty("autoshipOrderSubtotal",         0.0);
        totalsJson.addProperty("initialOrderUv",                0.0);
        totalsJson.addProperty("autoshipOrderTotal",            0.0);
        totalsJson.addProperty("totalPv",                       0.0);
        totalsJson.addProperty("autoshipOrderTaxesAmount",      0.0);

        json.add("TOTALS", totalsJson);

        return json.toString();
    }

    /**
     * Hides the soft keyboard using the given editor's window token.
     */
    private void hideKeyboard(PopupEditText editText) {

        InputMethodManager imm = (InputMethodManager) getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput switches the keyboard's current state with SHOW_FORCED. It does not target
     * the focused editor by view.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
