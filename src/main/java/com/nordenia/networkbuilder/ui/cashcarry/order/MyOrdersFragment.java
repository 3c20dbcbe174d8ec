/*
 * Shows the current profile's saved carts as a table with a fixed header row and a fixed first
 * column: one summary row per cart, followed by one row per item of that cart. Each refresh builds
 * a new OrderAdapter. onResume and refreshCartsListener pass -1 for both filter codes, while
 * onItemSelected maps the positions of both spinners to codes. Building the adapter loads the
 * carts through OrderUtils and also writes the grand total and the receivable amount into the
 * fragment's footer TextViews, so those views must be bound in onViewCreated first. Icons in each
 * cart row open the cart editor, checkout, order view, credit view or send screen.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to both filter spinners itself; onItemSelected tells them apart by comparing the parent
 * with the two spinner fields.
 */
public class MyOrdersFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    public final static String EXTRA_MEMBER_TYPE = "MemberType";
    public final static String EXTRA_CART_TYPE = "cartType";

    /**
     * Supplies the current Profile, whose subscriberId selects which carts OrderAdapter loads.
     */
    @Inject private MobileLibraryManager mobileLibraryManager;

    private TableFixHeaders tableFixHeaders;
    private TextView totalText;
    private TextView totalPendingPaymentText;
    private Spinner filterSpinner;
    private Spinner stateFilterSpinner;
    /**
     * Hold the rows of the type filter (left) and state filter (right) spinners; the same arrays
     * back the SpinnerAdpater instances, so changing the selected flags here changes how rows are
     * drawn next time.
     */
    private ItemMenu[] valuesLeft;
    private ItemMenu[] valuesRight;

    /**
     * Spinner row model: id is the row's index in its string array, name its label, and selected
     * decides whether SpinnerAdpater draws it bold white or grey.
     */
    public static class ItemMenu {

        private int id;
        private String name;
        private boolean selected;

        public ItemMenu() {

        }

        public ItemMenu(int id, String name, boolean selected) {
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_myorders, container, false);
    }

    /**
     * Binds the views and spinners; it must run before any OrderAdapter is built, because the
     * adapter's constructor writes into totalText and totalPendingPaymentText.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title = getString(R.string.stencil__catalog_list_order);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        String[] spinnerFiler = getActivity().getResources().getStringArray(R.array.stencil__spinner_filter);
        String[] spinnerFilerStates = getActivity().getResources().getStringArray(R.array.stencil__spinner_filter_state);

        // Every entry starts selected, so until the first selection each dropdown row is drawn
        // bold white.
        valuesLeft = new ItemMenu[spinnerFiler.length];
        for (int i = 0; i < spinnerFiler.length; i++) {
            ItemMenu item = new ItemMenu(i, spinnerFiler[i], true);
            valuesLeft[i] = item;
        }

        valuesRight = new ItemMenu[spinnerFilerStates.length];
        for (int i = 0; i < spinnerFilerStates.length; i++) {
            ItemMenu item = new ItemMenu(i, spinnerFilerStates[i], true);
            valuesRight[i] = item;
        }

        filterSpinner = (Spinner) view.findViewById(R.id.filter_sppiner);
        SpinnerAdpater adapterLeft = new SpinnerAdpater(getActivity(), R.layout.spinner_item, valuesLeft);
        filterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_name));
        // Both spinners use this fragment as listener, and each wraps its SpinnerAdpater in a
        // NothingSelectedSpinnerAdapter with its own layout.
        filterSpinner.setOnItemSelectedListener(this);
        filterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterLeft,
                R.layout.networkbuilder_filter_not_select,
                getActivity()));
        stateFilterSpinner = (Spinner) view.findViewById(R.id.state_filter_sppiner);
        SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(), R.layout.spinner_item, valuesRight);
        stateFilterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_state_name));
        stateFilterSpinner.setOnItemSelectedListener(this);
        stateFilterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterRight,
                R.layout.networkbuilder_filter_state_not_select,
                getActivity()));

        tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
        totalPendingPaymentText = (TextView) view.findViewById(R.id.total_pending_payment_text);
        totalText = (TextView) view.findViewById(R.id.total_text);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableFixHeaders.getLayoutParams();
        // Sizes the table to 67% of the screen height in pixels, for example 1920 * 67 / 100 =
        // 1286 px; the cast requires the table's layout params to be LinearLayout params.
        params.height = (height * 67) / 100;
        tableFixHeaders.setLayoutParams(params);
    }

    /**
     * Reloads the carts on every resume, so returning from the cart, checkout or send screens
     * shows current data; the spinner selections are not applied here.
     */
    @Override
    public void onResume() {
        super.onResume();
        final BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), -1, -1);
        tableFixHeaders.setAdapter(baseTableAdapter);
    }

    /**
     * Builds the checkout payload from a cart's stored extraData JSON: it keeps the root fields,
     * adds CartId, replaces Order.OrderItems with the locally stored items and adds a TOTALS
     * object in which only subtotal is non-zero. The json must parse to a JSON object, otherwise
     * the cast throws.
     */
    private String getJsonItems(String json, String cartId) {
        JsonParser parser = new JsonParser();

        JsonObject mainOjs = (JsonObject) parser.parse(json);            // json full
        JsonObject jObj = mainOjs.getAsJsonObject("Order");              // json Order
        // A missing Order member is replaced with an empty object so OrderItems can still be
        // attached.
        jObj = (jObj != null) ? jObj : new JsonObject();

        // CartId goes on the root object, beside Order, as a string.
        mainOjs.addProperty("CartId", cartId);

        JsonArray jArray = new JsonArray();                              // List of items for each order json

        List<CartItem> items = OrderUtils.getItems(getActivity(), cartId);

        // Accumulates quantity * price over the items; for quantities 2 and 1 at prices "3.5" and
        // "4" the subtotal is 11.0. Each price must parse as a double, otherwise
        // NumberFormatException ends the build.
        double subTotal = 0;
        for (CartItem c : items) {
            JsonObject jObjItems = new JsonObject();      //Item of the order json
            jObjItems.addProperty("Sku", c.sku);
            jObjItems.addProperty("Qty", c.quantity);
            // PV, availQty, UV and BkOdrQty are always sent as 0; only Sku, Qty, Price and Path
            // come from the local item.
            jObjItems.addProperty("PV", 0);
            jObjItems.addProperty("availQty", 0);
            jObjItems.addProperty("UV", 0);
            jObjItems.addProperty("BkOdrQty", 0);
            jObjItems.addProperty("Price", Double.parseDouble(c.price));
            jObjItems.addProperty("Path", c.drawablePath);
            jArray.add(jObjItems);
            subTotal += (c.quantity * Double.parseDouble(c.price));
        }

        jObj.add("OrderItems", jArray);
        // Re-adding under Order puts the object, existing or new, on the root; any OrderItems
        // array it already had is overwritten by the local list.
        mainOjs.add("Order", jObj);

        // Every total except subtotal is fixed at 0.0; taxes, shipping, PV and UV are not computed
        // here.
        JsonObject jObjTotal = new JsonObject();

        jObjTotal.addProperty("initialOrderTaxesAmount", 0.0);
        jObjTotal.addProperty("total", 0.0);
        jObjTotal.addProperty("totalUv", 0.0);
        jObjTotal.addProperty("initialOrderTaxesPercent", 0.0);
        jObjTotal.addProperty("initialOrderPv", 0.0);
        jObjTotal.addProperty("subtotal", subTotal);
        jObjTotal.addProperty("initialOrderShippingCost", 0.0);
        jObjTotal.addProperty("autoshipOrderTaxesPercent", 0.0);
        jObjTotal.addProperty("autoshipOrderPv", 0.0);
        jObjTotal.addProperty("initialOrderShipTaxPercent", 0.0);
        jObjTotal.addProperty("initialOrderShippingTax", 0.0);
        jObjTotal.addProperty("autoshipOrderShipTaxPercent", 0.0);
        jObjTotal.addProperty("autoshipOrderShippingCost", 0.0);
        jObjTotal.addProperty("initialOrderSubtotal", 0.0);
        jObjTotal.addProperty("initialOrderTotal", 0.0);
        jObjTotal.addProperty("autoshipOrderShippingTax", 0.0);
        jObjTotal.addProperty("autoshipOrderUv", 0.0);
        jObjTotal.addProperty("autoshipOrderSubtotal", 0.0);
        jObjTotal.addProperty("initialOrderUv", 0.0);
        jObjTotal.addProperty("autoshipOrderTotal", 0.0);
        jObjTotal.addProperty("totalPv", 0.0);
        jObjTotal.addProperty("autoshipOrderTaxesAmount", 0.0);

        mainOjs.add("TOTALS", jObjTotal);
        return mainOjs.toString();
    }

    /**
     * Sums price * quantity over cart.items and returns the double's text, for example 2 x "3.5"
     * plus 1 x "4" gives "11.0"; an empty item list gives "0.0".
     */
    private String getTotalCart(Cart cart) {
        double total = 0;
        List<CartItem> items = cart.items;
        for (CartItem cartItem : items) {
            total += (Double.parseDouble(cartItem.price) * cartItem.quantity);
        }
        return String.valueOf(total);
    }

    /**
     * Leaves exactly one left-spinner row selected: all flags are cleared, then the row at
     * position is set, or row 0 when position is negative. A position at or beyond
     * valuesLeft.length throws ArrayIndexOutOfBoundsException.
     */
    private void checkItemSelectMenuLeft(int position) {
        for (int i = 0; i < valuesLeft.length; i++) {
            valuesLeft[i].setSelected(false);
        }
        if (position < 0) {
            valuesLeft[0].setSelected(true);
        } else if (position >= 0) {
            valuesLeft[position].setSelected(true);
        }
    }

    /**
     * Same as checkItemSelectMenuLeft, for the state spinner's valuesRight array.
     */
    private void checkItemSelectMenuRight(int position) {
        for (int i = 0; i < valuesRight.length; i++) {
            valuesRight[i].setSelected(false);
        }
        if (position < 0) {
            valuesRight[0].setSelected(true);
        } else if (position >= 0) {
            valuesRight[position].setSelected(true);
        }
    }

    /**
     * Rebuilds the table whenever either spinner changes, combining the new position of the
     * changed spinner with the current position of the other, so both filters apply together.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Restyles the view the spinner shows for its choice, its first child, to grey 17sp text;
        // the null check covers a spinner with no child yet.
        TextView text = (TextView) parent.getChildAt(0);
        int positionFilter, positionStateFilter;
        if (text != null) {
            text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyhint));
            text.setTextSize(17);
        }
        // Fallback adapter with codes -1, -1, kept only if parent is neither spinner.
        BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), -1, -1);

        if (parent == filterSpinner) {
            // The spinner position is one ahead of the ItemMenu index, hence position - 1;
            // position 0 gives -1, which selects row 0.
            checkItemSelectMenuLeft(position - 1);
            positionFilter = position;
            if (text != null) {
                text.setGravity(Gravity.LEFT);
            }
            positionStateFilter = stateFilterSpinner.getSelectedItemPosition();
            // Filter codes are taken from the raw positions, not position - 1; see
            // getLeftFilterPosition and getRightFilterPosition.
            baseTableAdapter = new OrderAdapter(getActivity(), getLeftFilterPosition(positionFilter),
                    getRightFilterPosition(positionStateFilter));
        } else if (parent == stateFilterSpinner) {
            checkItemSelectMenuRight(position - 1);
            if (text != null) {
                text.setGravity(Gravity.LEFT);
            }
            positionFilter = filterSpinner.getSelectedItemPosition();
            baseTableAdapter = new OrderAdapter(getActivity(), getLeftFilterPosition(positionFilter),
                    getRightFilterPosition(position));
        }

        tableFixHeaders.setAdapter(baseTableAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Maps a state spinner position to the second filter code for OrderUtils.getCart: positions 0
     * and 1 give -1, the code onResume also uses, 2 gives 0, 3 gives 1, 4 gives 4, 5 gives 2, and
     * any other position -1.
     */
    private int getRightFilterPosition(int positionFilterState) {
        int filterState = -1;
        switch (positionFilterState) {
            case 0:
                filterState = -1;
                break;
            case 1:
                filterState = -1;
                break;
            case 2:
                filterState = 0;
                break;
            case 3:
                filterState = 1;
                break;
            case 4:
                filterState = 4;
                break;
            case 5:
                filterState = 2;
                break;
        }
        return filterState;
    }

    /**
     * Maps a type spinner position to the first filter code for OrderUtils.getCart: positions 0
     * and 1 give -1, 2 gives 0, 3 gives 1, and any other position -1.
     */
    private int getLeftFilterPosition(int positionFilterState) {
        int filterState = -1;
        switch (positionFilterState) {
            case 0:
                filterState = -1;
                break;
            case 1:
                filterState = -1;
                break;
            case 2:
                filterState = 0;
                break;
            case 3:
                filterState = 1;
                break;
        }
        return filterState;
    }

    /**
     * Table model over the filtered carts. Rows run cart by cart: one summary (family) row, then
     * one row per item, so carts with 2 and 1 items give row 0 (cart A), rows 1-2 (A's items), row
     * 3 (cart B) and row 4 (B's item). Row -1 is the fixed header and column -1 the fixed first
     * column, which is why widths and headers are indexed with column + 1.
     */
    public class OrderAdapter extends BaseTableAdapter {

        private final float density;

        /**
         * One title per table column from -1 to 4, read when the adapter is created.
         */
        private final String[] headers = {getResources().getString(R.string.order_table_sku),
                getResources().getString(R.string.order_table_name_product),
                getResources().getString(R.string.order_table_price),
                getResources().getString(R.string.order_table_quantity),
                getResources().getString(R.string.order_table_to_deliver),
                getResources().getString(R.string.order_table_total)};

        /**
         * Column widths in dp, indexed by column + 1 and scaled by density in getWidth.
         */
        private final int[] widths = {100, 120, 40, 40, 50, 80};

        /**
         * Text gravity for body cells, indexed directly by column 0 to 4.
         */
        private final int[] gravitys = {Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.CENTER, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT};

        /**
         * Carts as loaded; getRowCount counts from this list while the row lookups walk familys,
         * which holds one entry per cart in the same order.
         */
        private List<Cart> carts;
        private final OrderName[] familys;

        /**
         * Loads the carts for the current profile and the two filter codes, turns each into an
         * OrderName with its OrderItem rows, and updates the fragment's two footer totals as a
         * side effect.
         */
        public OrderAdapter(Context context, int typeFilter, int filterSincronized) {

            // If the profile lookup throws LeapException, the error is printed and the carts are
            // loaded with an empty subscriberId.
            String subscriberId = "";
            try {
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                subscriberId = profile.subscriberId;
            } catch (LeapException ex) {
                ex.printStackTrace();
            }
            carts = com.nordenia.networkbuilder.ui.order.OrderUtils.getCart(
                    getActivity(), subscriberId, typeFilter, filterSincronized);

            familys = new OrderName[carts.size()];
            int indexCart = 0;

            String totalFamily = "";
            // totalGeneral sums price * quantity over every item of the loaded carts, so it
            // follows the filters; totalCredit and totalPendingPayment sum credit and payments per
            // cart.
            double totalGeneral = 0;
            double totalCredit = 0;
            double totalPendingPayment = 0;

            for (Cart cart : carts) {
                // The family total is taken from cart.total as stored. It is not recomputed from
                // the items, so it can differ from the summed item subtotals.
                totalFamily = cart.total;

                // A null or empty credit counts as 0; any other text must parse as a double.
                totalCredit += ((cart.credit != null) && (cart.credit.length() > 0)) ? Double
                        .parseDouble(cart.credit) : 0;
                totalPendingPayment += com.nordenia.networkbuilder.ui.order.OrderUtils.getPayments(
                        getActivity(), cart.id);

                // Integer.parseInt throws NumberFormatException when cart.type is not an integer
                // string. In that case the whole adapter fails to build.
                familys[indexCart] = new OrderName(cart.id, cart.name, totalFamily,
                        Integer.parseInt(cart.type), cart.syncronized, cart.credit, cart.pendingPayment,
                        cart.extraData);
                List<CartItem> cartItems = cart.items;
                for (CartItem item : cartItems) {
                    // Each item's subtotal is price times quantity, for example "3.5" x 2 = "7.0",
                    // and the same product is added to the grand total.
                    String subTotal = String.valueOf(Double.parseDouble(item.price) * item.quantity);
                    totalGeneral += (Double.parseDouble(item.price) * item.quantity);
                    // The third argument is the unit price, stored as text and formatted later in
                    // getBody.
                    familys[indexCart].list.add(new OrderItem(item.sku, item.name, item.price,
                            String.valueOf(item.quantity), String.valueOf(item.BkOdrQty), subTotal));
                }
                indexCart++;
            }

            // Splits the grand total's text into integer and decimal parts, which the
            // sup_number_total format receives separately with the currency symbol.
            String[] sTotalGeneral = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));

            final String parteEnteraTotalGeneral = sTotalGeneral[0];
            final String parteDecimalTotalGeneral = sTotalGeneral[1];

            totalText.setText(Html.fromHtml(
                    getResources().getString(R.string.sup_number_total, getString(R.string.stencil__currency_symbol),
                            parteEnteraTotalGeneral, parteDecimalTotalGeneral)));

            // The receivable is credit minus payments over all carts, for example credits 100 and
            // 50 with payments of 40 give 110. If either sum is negative the label keeps whatever
            // text it had.
            if (totalCredit >= 0 && totalPendingPayment >= 0) {

                double credits = totalCredit - totalPendingPayment;

                String[] totalCreditCart = NumberUtils.getDecimalNumberParts(String.valueOf(credits));

                final String parteEnteraTotalCredit = totalCreditCart[0];
                final String parteDecimalTotalCredit = totalCreditCart[1];

                totalPendingPaymentText.setText(Html.fromHtml(getResources().getString(R.string.sup_total_receivable,
                        getString(R.string.stencil__currency_symbol), parteEnteraTotalCredit,
                        parteDecimalTotalCredit)));
            }

            // Pixels per dp, used by getWidth and getHeight.
            density = context.getResources().getDisplayMetrics().density;
        }

        /**
         * One summary row per cart plus one row per item; with no carts only the header row
         * remains.
         */
        @Override
        public int getRowCount() {
            int rows = 0;
            for (Cart cart : carts) {
                rows += cart.items.size() + 1;
            }
            return rows;
        }

        /**
         * Body columns 0 to 4; the fixed column -1 is not counted.
         */
        @Override
        public int getColumnCount() {
            return 5;
        }

        /**
         * Dispatches on getItemViewType; the type numbers here must match that method and
         * getViewTypeCount.
         */
        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getFirstHeader(row, column, convertView, parent);
                    break;
                case 1:
                    view = getHeader(row, column, convertView, parent);
                    break;
                case 2:
                    view = getFirstBody(row, column, convertView, parent);
                    break;
                case 3:
                    view = getBody(row, column, convertView, parent);
                    break;
                case 4:
                    view = getFamilyView(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }
            return view;
        }

        /**
         * Top-left corner cell, showing the first title.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_header_first, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[0]);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Header cell for columns 0 to 4, titled from headers[column + 1] and padded on the left.
         */
        private View getHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_header, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[column + 1]);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(10, 0, 0, 0);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Fixed-column cell of an item row; column -1 reads data[0], the SKU of the item that
         * getOrden finds for this row.
         */
        private View getFirstBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_first, parent, false);
            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

            textView.setText(getOrden(row).data[column + 1]);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return convertView;
        }

        private View getBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table, parent,
                        false);
            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

            // Columns 1 (unit price) and 4 (subtotal) are split into integer and decimal parts for
            // the sup_number format; columns 0, 2 and 3 show name, quantity and BkOdrQty as
            // stored.
            if (column == 1 || column == 4) {
                String[] sprice = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 1]));
                final String parteEnteraPrice = sprice[0];
                final String parteDecimalPrice = sprice[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number, parteEnteraPrice,
                        parteDecimalPrice)));
            } else {
                textView.setText(getOrden(row).data[column + 1]);
            }

            // Gravity and padding are set on every bind because cells are recycled between
            // columns.
            textView.setGravity(gravitys[column]);
            textView.setPadding(10, 0, 10, 0);
            return convertView;
        }

        /**
         * Draws one cell of a cart's summary row: column -1 has the name and stored total, column
         * 0 the receivable amount, column 4 the action icons, and the other columns are blank.
         * Recycled views of this type may come from another column, so every branch resets what
         * the others set.
         */
        private View getFamilyView(int row, int column, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cashcarry__item_table_family, parent,
                        false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            TextView textView1 = (TextView) convertView.findViewById(android.R.id.text2);

            // Column -1 shows the cart name and stored total. Column 0 holds the receivable line.
            // Each clears the other's text, as the other columns clear both, since cells are
            // recycled between columns.
            if (column == -1) {
                String[] amountTotal = NumberUtils.getDecimalNumberParts(String.valueOf(getFamily(row).total));
                final String unitsTotal = amountTotal[0];
                final String decimalNumber = amountTotal[1];

                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family,
                        getFamily(row).name, getString(R.string.stencil__currency_symbol), unitsTotal, decimalNumber)));
                textView1.setText("");

            } else if (column == 0) {
                textView.setText("");
                // The literal 10 is decimal, so this mask is non-zero when syncronized has the bit
                // worth 2 or the bit worth 8 set; syncronized 3 gives 2, syncronized 1 gives 0.
                if ((getFamily(row).syncronized & 10) > 0) {

                    double totalCredit = (getFamily(row).totalCredit != null && getFamily(row).totalCredit.length() > 0) ? Double
                            .parseDouble(getFamily(row).totalCredit) : 0;

                    // This is credit minus payments for one cart, for example "50" - 20.0 = 30.0.
                    // It is shown only when positive. A null or empty credit counts as 0.
                    double pendingPayment = totalCredit - getFamily(row).pendingPayment;

                    if (pendingPayment > 0) {

                        textView1.setVisibility(View.VISIBLE);

                        String[] amountReceivable = NumberUtils.getDecimalNumberParts(String.valueOf(pendingPayment));
                        final String totalReceivable = amountReceivable[0];
                        final String decimalTotalReceivable = amountReceivable[1];

                        textView1.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_receivable,
                                getString(R.string.stencil__currency_symbol), totalReceivable,
                                decimalTotalReceivable)));

                    } else {
                        textView1.setVisibility(View.INVISIBLE);
                    }
                } else {
                    textView1.setVisibility(View.INVISIBLE);
                }
            } else {
                textView.setText("");
                textView1.setText("");
            }

            // The icons exist in every family cell layout, so they are looked up in each column
            // and hidden outside column 4.
            final TextView checkOutOrder = (TextView) convertView.findViewById(R.id.order_checkout);
            final ImageView updateOrder = (ImageView) convertView.findViewById(R.id.order_update);
            final ImageView sendList = (ImageView) convertView.findViewById(R.id.order_sendlist);
            final ImageView viewCredit = (ImageView) convertView.findViewById(R.id.order_credit);
            final TextView viewOrder = (TextView) convertView.findViewById(R.id.order_view);

            if (column == 4) {

                sendList.setVisibility(View.VISIBLE);

                // When the lowest bit of syncronized is set, View order shows, and View credit
                // shows under the same 2-or-8 mask; otherwise Update and Checkout show instead.
                // For syncronized 3 the result is View order plus View credit.
                if ((getFamily(row).syncronized & 1) > 0) {
                    updateOrder.setVisibility(View.INVISIBLE);
                    checkOutOrder.setVisibility(View.INVISIBLE);
                    viewOrder.setVisibility(View.VISIBLE);
                    if ((getFamily(row).syncronized & 10) > 0) {
                        viewCredit.setVisibility(View.VISIBLE);
                    } else {
                        viewCredit.setVisibility(View.INVISIBLE);
                    }
                } else {
                    updateOrder.setVisibility(View.VISIBLE);
                    checkOutOrder.setVisibility(View.VISIBLE);
                    viewOrder.setVisibility(View.INVISIBLE);
                    viewCredit.setVisibility(View.INVISIBLE);
                }

                // Listeners are replaced on every bind, so a recycled cell acts on the row it now
                // shows; all of them except sendList act only when the cart has at least one item.
                viewCredit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String cartId = String.valueOf(getFamily(row).cartId);
                        String cartName = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if (getFamily(row).list.size() > 0) {
                            OrderDetailInfo.openCreditCart(getActivity(), cartId, cartName, total);
                        }
                    }
                });

                viewOrder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getFamily(row).list.size() > 0) {

                            // Opens the order view with the cart's stored extraData as it is,
                            // whereas checkout first rebuilds the payload through getJsonItems.
                            PrivateOrderActivity.viewOrder(getActivity(), getFamily(row).extraData);
                        }
                    }
                });

                updateOrder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String cartId = String.valueOf(getFamily(row).cartId);
                        String cartName = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        int syncronized = getFamily(row).syncronized;

                        // extraData is parsed into OrderPojo before the item check; its
                        // editableOrder flag goes to CartFragment together with
                        // refreshCartsListener, through which that screen can have this table
                        // rebuilt.
                        OrderPojo orderPojo = gson.fromJson(getFamily(row).extraData, OrderPojo.class);
                        if (getFamily(row).list.size() > 0) {
                            CartFragment.openCart(getActivity(), cartId, cartName, total, orderPojo.editableOrder, 2,
                                    refreshCartsListener);
                        }
                    }
                });

                checkOutOrder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checkout needs a reachable network; without one, the no-connection alert
                        // is shown through showDialogOnTop instead.
                        boolean hasInternet = DeviceConnection.networkReachable();

                        if (hasInternet) {
                            if (getFamily(row).list.size() > 0) {
                                PrivateOrderActivity.viewOrder(getActivity(), getJsonItems(getFamily(row).extraData, String.valueOf(getFamily(row).cartId)));
                            }
                        } else {
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrdersFragment.this, 1,
                                    getString(R.string.stencil__myoder_not_connection_title),
                                    getString(R.string.stencil__myoder_not_connection_message),
                                    getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                    }
                });

                // Opens SendCartFragment over content_frame on the back stack, passing the cart id
                // and name, fromCatalogs false and sendCart 4.
                sendList.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SendCartFragment send = new SendCartFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();

                        String cartId = String.valueOf(getFamily(row).cartId);
                        String cartName = String.valueOf(getFamily(row).name);

                        bundle.putString("cartId", cartId);
                        bundle.putString("cartName", cartName);
                        bundle.putBoolean("fromCatalogs", false);
                        bundle.putInt("sendCart", 4);

                        send.setArguments(bundle);

                        fm.beginTransaction().add(R.id.content_frame, send).addToBackStack(null).commit();
                    }

                });

            } else {
                // Columns other than 4 hide every icon, including any a recycled view had shown.
                updateOrder.setVisibility(View.INVISIBLE);
                checkOutOrder.setVisibility(View.INVISIBLE);
                viewOrder.setVisibility(View.INVISIBLE);
                sendList.setVisibility(View.INVISIBLE);
                viewCredit.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Width in pixels for columns -1 to 4; column 0 is 120 dp, which is 240 px at density 2.0.
         */
        @Override
        public int getWidth(int column) {
            return Math.round(widths[column + 1] * density);
        }

        /**
         * The header row is 35 dp and every other row 45 dp; at density 1.5 these round to 53 and
         * 68 px.
         */
        @Override
        public float getHeight(int row) {
            return Math.round(((row == -1) ? 35 : 45) * density);
        }

        /**
         * Type 0 is the corner, 1 the header row, 4 any cell of a summary row including its fixed
         * column, 2 an item's fixed column and 3 an item's body cells. The family test comes
         * before the column test, so summary rows never get types 2 or 3.
         */
        @Override
        public int getItemViewType(int row, int column) {
            final int itemViewType;
            if ((row == -1) && (column == -1)) {
                itemViewType = 0;
            } else if ((row == -1)) {
                itemViewType = 1;
            } else if (isFamily(row)) {
                itemViewType = 4;
            } else if ((column == -1)) {
                itemViewType = 2;
            } else {
                itemViewType = 3;
            }

            return itemViewType;
        }

        /**
         * Subtracts each cart's block size (items + 1) until row reaches 0 or below; landing
         * exactly on 0 means the row starts a block. With blocks of 3 and 2, row 3 gives 3 - 3 = 0
         * (true) and row 4 gives 4 - 3 - 2 = -1 (false).
         */
        private boolean isFamily(int row) {
            int family = 0;
            while (row > 0) {
                row -= (familys[family].size() + 1);
                family++;
            }
            return row == 0;
        }

        /**
         * Walks the blocks while row is non-negative, so the block that drives row below zero
         * contains it; with blocks of 3 and 2, row 4 goes 4, 1, -1 and returns familys[1].
         */
        private OrderName getFamily(int row) {
            int family = 0;
            while (row >= 0) {
                row -= (familys[family].size() + 1);
                family++;
            }
            return familys[family - 1];
        }

        /**
         * Same walk as getFamily; afterwards row is negative and size + row is the item's index in
         * its block, for example row 2 in a block of two items gives 2 - 3 = -1 and index 2 - 1 =
         * 1. getItemViewType sends only item rows here, since a summary row would give index -1.
         */
        private OrderItem getOrden(int row) {
            int family = 0;
            while (row >= 0) {
                row -= (familys[family].size() + 1);
                family++;
            }
            family--;
            return familys[family].get(familys[family].size() + row);
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }
    }

    /**
     * Cell texts of one item row in display order: sku, name, unit price, quantity, BkOdrQty and
     * subtotal; body column c reads data[c + 1].
     */
    private class OrderItem {
        private final String[] data;

        private OrderItem(String sku, String nameProduct, String vat, String quantity, String orderToPick, String total) {
            data = new String[]{sku, nameProduct, vat, quantity, orderToPick, total};
        }
    }

    /**
     * One cart's summary row plus the item rows beneath it in list; syncronized is a bit mask that
     * getFamilyView reads to choose the icons and the receivable line.
     */
    private class OrderName {

        private final long cartId;
        private final String name;
        private final String total;
        private final int cartType;
        private final int syncronized;
        private final String totalCredit;
        private final double pendingPayment;
        private final String extraData;
        private final List<OrderItem> list;

        OrderName(long cartId, String name, String total, int cartType, int synchronized_, String totalCredit,
                  double pendingPayments, String extraData) {

            super();

            this.cartId = cartId;
            this.name = name;
            this.total = total;
            this.cartType = cartType;
            this.syncronized = synchronized_;
            this.totalCredit = totalCredit;
            this.pendingPayment = pendingPayments;
            this.extraData = extraData;
            this.list = new ArrayList<OrderItem>();
        }

        /**
         * Number of item rows; the cart's block in the table spans size() + 1 rows.
         */
        public int size() {
            return list.size();
        }

        public OrderItem get(int i) {
            return list.get(i);
        }
    }

    /**
     * Draws spinner rows from the ItemMenu array it was given, both for the closed spinner and for
     * the dropdown.
     */
    private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {
        ItemMenu[] values;

        public SpinnerAdpater(Context ctx, int txtViewResourceId, ItemMenu[] values) {
            super(ctx, txtViewResourceId, values);
            this.values = values;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt, false);
        }

        /**
         * Inflates a new spinner_item view on every call, without reusing convertView; dropdown
         * rows get extra padding, selected rows are bold white and the rest grey.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinner_item, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(android.R.id.text1);
            if (isDropDown) {
                main_text.setPadding(10, 13, 10, 13);
            }

            main_text.setText(values[position].getName());
            main_text.setTextSize(17);

            if (values[position].isSelected()) {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greytitle));
            }

            return mySpinner;
        }
    }

    /**
     * Called back from CartFragment; it rebuilds the table with filter codes -1, -1, so the
     * current spinner choices are not reapplied.
     */
    CartFragment.RefreshCartsListener refreshCartsListener = new CartFragment.RefreshCartsListener() {
        @Override
        public void refreshCartList() {
            final BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), -1, -1);
            tableFixHeaders.setAdapter(baseTableAdapter);
        }
    };

    /**
     * Builds and shows an alert with the no-connection title and message; its positive button only
     * dismisses it.
     */
    private void showDialog() {
        AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle(R.string.stencil__myoder_not_connection_title)
                .setMessage(R.string.stencil__myoder_not_connection_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        ad.show();
    }

}
