/*
 * Lists the current buyer's carts and lets the user filter, open or delete them. onViewCreated
 * loads every cart through OrderUtils.getCart, binds them to OrderAdapter and builds a right-hand
 * drawer menu of two sections, order states and order types, in which item ids equal list
 * positions. A menu tap updates the selection, getFilters turns the selected ids into filter
 * values and notifyChange reloads the list. A tap opens CartFragment with the cart's details in
 * its arguments, while a long press stores cartId and shows a confirmation dialog whose positive
 * answer deletes the cart and reloads with the current filters.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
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
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight.ItemMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Keys for the arguments bundle that onItemClick hands to CartFragment; EXTRA_SYNCRONIZED
     * carries cart.syncronized and EXTRA_CART_EDITABLE the editableOrder flag from the cart's
     * extra data.
     */
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_SYNCRONIZED = "sincronized";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TYPE = "cartType";
    public static final int TYPE_CC = 1;
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_CART_EDITABLE = "cartEditable";

    /**
     * CARTID and QUANTITY are indexes into PROJECTION and must follow its order; SELECTION binds a
     * single cart id.
     */
    private interface OrderItemQuery {

        int CARTID = 0;
        int QUANTITY = 1;

        String[] PROJECTION = {
                "cart_items.cart_id",
                "cart_items.quantity",
        };

        String SELECTION = "cart_id=?";

    }


    /**
     * Values passed to OrderUtils.getCart, the type ones for type_order and the sync ones for
     * sincronized. FILTER_ALL equals OrderUtils.FILTER_ALL, and FILTER_CUSTOMER and
     * FILTER_NOTSINCRONIZED share 0 but apply to different columns.
     */
    private final int FILTER_CUSTOMER = 0;
    private final int FILTER_MYORDER = 1;
    private final int FILTER_ALL = -1;
    private final int FILTER_NOTSINCRONIZED = 0 ;
    private final int FILTER_SINCRONIZED = 1;

    private ListAdapterMenuRight listAdapterMenu;
    private OrderAdapter adapter;
    /**
     * Latest result of OrderUtils.getCart; notifyChange replaces it along with the adapter
     * contents.
     */
    private List<Cart> carts;
    private ListView cartList;
    /**
     * Cart picked by a long press, held until the delete dialog answers in onPositiveClick.
     */
    private String cartId;
    private boolean hidePriceCatalog;
    /**
     * The lengths of these arrays fix where each menu section starts, so cleanSelectedFilter and
     * getFilters depend on getItemsAdapter having filled them first.
     */
    private String[] orderStates;
    private String[] orderTypes;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private Application application;
    @Inject
    private TTAHelper ttaService;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Boolean.valueOf gives true only for the text "true" in any case, and false for anything
        // else.
        hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
        String title = getString(R.string.stencil__catalog_list_order);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        // If the profile lookup throws, the query still runs, with this initial value as the
        // buyer.
        String subscriberId ="";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        // Both filters at -1 load every cart of the buyer, which matches the menu's starting
        // selection, since the first entry of each section maps to FILTER_ALL in getFilters.
        carts = OrderUtils.getCart(getActivity(), subscriberId,-1,-1);
        adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
        cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
        cartList.setAdapter(adapter);
        cartList.setOnItemClickListener(this);
        cartList.setOnItemLongClickListener(this);

        // look and initing the adapterMenu
        listAdapterMenu = getItemsAdapter();
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);

        // Selection Menu
        ListView listView = ((MainActivity) getActivity()).getMenuListRight();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // only regular menu rows, not section headers
                        if(listAdapterMenu.getItemViewType(position)==0){
                            // The returned data has the tapped row selected and the rest of its
                            // section cleared, so getFilters sees at most one selection per
                            // section.
                            ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = updateSelectMenuRight(listAdapterMenu,position);
                            int[] filters = getFilters(mData);
                            // getFilters returns {sync, type}, while notifyChange takes (type,
                            // sync), hence the swapped indexes.
                            notifyChange(filters[1],filters[0]);
                        }
                    }
                });

        // action bar buttons toggling the filter and main drawers
        ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.ic_filters, new View.OnClickListener() {
            // Toggles the filter drawer at the end edge; the second listener below does the same
            // for the main drawer at the start edge.
            @Override
            public void onClick(View v) {
                DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();

                dLayout.closeDrawers();
                if (dLayout.isDrawerOpen(GravityCompat.END)) {
                    dLayout.closeDrawer(GravityCompat.END);

                } else {
                    dLayout.openDrawer(GravityCompat.END);
                }

            }
        },"", R.drawable.ic_menu_menu,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();

                dLayout.closeDrawers();
                if (dLayout.isDrawerOpen(GravityCompat.START)) {
                    dLayout.closeDrawer(GravityCompat.START);

                } else {
                    dLayout.openDrawer(GravityCompat.START);
                }

            }
        }, getActivity());



        }


    /**
     * Builds the filter menu so that each item's id equals its list position: header 0, states
     * 1..n, a second header at n+1, types from n+2. With 5 states and 3 types, the states sit at 1
     * to 5, the type header at 6 and the types at 7 to 9, and the first entry of each section
     * starts selected.
     */
    private ListAdapterMenuRight getItemsAdapter() {
        orderStates = getResources().getStringArray(
                R.array.stencil__spinner_filter_state);
        ListAdapterMenuRight mListAdapterMenu = new ListAdapterMenuRight(
                getActivity());
        ItemMenuRight itemMenuRight = new ItemMenuRight(0,
                getString(R.string.stencil__spinner_filter_state_name), false);
        mListAdapterMenu.addSectionHeaderItem(itemMenuRight);
        int pos = 1;
        for (String entry : orderStates) {
            itemMenuRight = new ItemMenuRight(pos, entry, pos == 1);
            mListAdapterMenu.addItem(itemMenuRight);
            pos++;
        }
        itemMenuRight = new ItemMenuRight(pos,
                getString(R.string.stencil__spinner_filter_name), false);
        mListAdapterMenu.addSectionHeaderItem(itemMenuRight);
        pos++;
        orderTypes = getResources()
                .getStringArray(R.array.stencil__spinner_filter);

        for (String entry : orderTypes) {
            // orderStates.length + 2 is the position of the first type entry.
            itemMenuRight = new ItemMenuRight(pos, entry, pos == orderStates.length + 2);
            mListAdapterMenu.addItem(itemMenuRight);
            pos++;
        }

        return mListAdapterMenu;
    }

    /**
     * Writing back with mData.set at getId() works only because getItemsAdapter made ids equal
     * positions. After refreshing the menu it closes all drawers and then toggles the end drawer,
     * as the filter button does.
     */
    private ArrayList<ItemMenuRight> updateSelectMenuRight(
            ListAdapterMenuRight listAdapterMenu, int position) {

        ArrayList<ItemMenuRight> mData = listAdapterMenu.getmData();
        mData = cleanSelectedFilter(position, mData);
        ItemMenuRight itemMenuRight = listAdapterMenu.getItem(position);
        itemMenuRight.setSelected(true);
        mData.set(itemMenuRight.getId(), itemMenuRight);
        listAdapterMenu.setmData(mData);
        listAdapterMenu.notifyDataSetChanged();
        DrawerLayout dLayout = ((MainActivity) getActivity())
                .getDrawerLayout();
        dLayout.closeDrawers();
        if (dLayout.isDrawerOpen(GravityCompat.END)) {
            dLayout.closeDrawer(GravityCompat.END);
        } else {
            dLayout.openDrawer(GravityCompat.END);
        }

        return mData;
    }

    /**
     * Clears the selection only in the section that holds the tapped row. With 5 states and 3
     * types, a tap at 3 clears 1 to 5, and a tap at 8 clears 7 to 9 (initIndex 7, topIndex 7 + 3 -
     * 1).
     */
    private ArrayList<ItemMenuRight> cleanSelectedFilter(int position,
                                                         ArrayList<ItemMenuRight> mData) {

        int initIndex;
        int topIndex;
        if (position >= 1 && position <= orderStates.length) {
            initIndex = 1;
            topIndex = orderStates.length;
        } else {
            initIndex = orderStates.length + 2;
            topIndex = initIndex + orderTypes.length - 1;
        }
        for (int index = initIndex; index <= topIndex; index++) {
            ItemMenuRight itemMenuRight = mData.get(index);
            itemMenuRight.setSelected(false);
            mData.set(index, itemMenuRight);
        }

        return mData;
    }


    /**
     * Turns the selected rows into a 1-based state index and a 1-based type index; a type id
     * becomes an index by subtracting n + 1, so with 5 states, id 8 gives 2 and maps to
     * FILTER_CUSTOMER. Returns {sync, type}, and a slot whose index matches no case stays 0.
     */
    private int[] getFilters(ArrayList<ItemMenuRight> mData) {
        int[] filters = new int[2];
        int filterSyncronized = 0;
        int filterType = 0;
        for (ItemMenuRight itemMenuRight : mData) {
            if (itemMenuRight.isSelected()) {
                if (itemMenuRight.getId() >= 1
                        && itemMenuRight.getId() <= orderStates.length)
                    filterSyncronized = itemMenuRight.getId();
                else
                    filterType = itemMenuRight.getId() - (orderStates.length + 1);
            }
        }
        // State entries 1 to 5 become sync values; 1, 2 and 4 are not 0 or -1, so getCart applies
        // its equality-or-bit test to them.
        switch (filterSyncronized) {
            case 1:
                filters[0] = FILTER_ALL;
                break;
            case 2:
                filters[0] = FILTER_NOTSINCRONIZED;
                break;
            case 3:
                filters[0] = FILTER_SINCRONIZED;
                break;
            case 4:
                filters[0] = 4;
                break;
            case 5:
                filters[0] = 2;
                break;
            default:
                break;

        }
        // Type entries 1 to 3 become FILTER_ALL, FILTER_CUSTOMER and FILTER_MYORDER.
        switch (filterType) {
            case 1:
                filters[1] = FILTER_ALL;
                break;
            case 2:
                filters[1] = FILTER_CUSTOMER;
                break;
            case 3:
                filters[1] = FILTER_MYORDER;
                break;
            default:
                break;
        }
        return filters;

    }


    /**
     * Redraws the rows without reloading carts: getView re-queries item counts, but names and
     * totals come from the Cart objects already loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }


    /**
     * One cart per row: its name, its summed item quantity and, unless prices are hidden, its
     * total split into whole and cent parts.
     */
    private class OrderAdapter extends ArrayAdapter<Cart> {

        private final LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId, List<Cart> items) {
            super(context, textViewResourceId, items);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // Child views are cached as tags keyed by their own ids, so recycled rows skip
            // findViewById.
            if (view == null) {
                int layout = R.layout.stencil__activity_view_listorder_item;
                view = inflater.inflate(layout, parent, false);
                view.setTag(R.id.stencil__view_listorder_name, view.findViewById(R.id.stencil__view_listorder_name));
                view.setTag(R.id.linear_total, view.findViewById(R.id.linear_total));
                view.setTag(R.id.stencil__view_listorder_amount, view.findViewById(R.id.stencil__view_listorder_amount));
                view.setTag(R.id.stencil__view_listorder_price, view.findViewById(R.id.stencil__view_listorder_price));
                view.setTag(R.id.stencil__view_listorder_price_cents, view.findViewById(R.id.stencil__view_listorder_price_cents));
            }
            View linearTotal = (View) view.getTag(R.id.linear_total);
            TextView txtItem = (TextView) view.getTag(R.id.stencil__view_listorder_name);
            TextView txtItemAmount = (TextView) view.getTag(R.id.stencil__view_listorder_amount);
            TextView txtPrice = (TextView) view.getTag(R.id.stencil__view_listorder_price);
            TextView txtPriceCent = (TextView) view.getTag(R.id.stencil__view_listorder_price_cents);

            Cart cart = getItem(position);
            // NumberUtils splits cart.total into whole part (index 0) and cents (index 1).
            String[] stringPricePartsTotal = NumberUtils.getDecimalNumberParts(cart.total);
            String price = stringPricePartsTotal[0];
            String priceCents = stringPricePartsTotal[1];
            // Runs a provider query on every bind, and shows summed quantities rather than the
            // number of distinct items.
            int totalItems = getCountItem(cart.id);
            txtItemAmount.setText(getString(R.string._2_item_s_, totalItems));
            txtItem.setText(cart.name);
            // With prices hidden the total block is removed and the count is aligned to the right
            // edge in its place.
            if(hidePriceCatalog){
                linearTotal.setVisibility(View.GONE);
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)txtItemAmount.getLayoutParams();
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                txtItemAmount.setLayoutParams(rp);
            }else{
                linearTotal.setVisibility(View.VISIBLE);
                txtPrice.setText(getString(R.string.stencil__currency_symbol) + " " + price);
                txtPriceCent.setText(priceCents);
            }
            return view;
        }


    }

    /**
     * Adds the quantity of every cart_items row of the cart; rows with quantities 2 and 3 give 5.
     */
    private int getCountItem(long id) {
        StencilContentUri content = new StencilContentUri(getActivity());
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), OrderItemQuery.PROJECTION, OrderItemQuery.SELECTION, new String[]{String.valueOf(id)}, null);
        int total = 0;
        while (cursor.moveToNext()) {
            total += cursor.getInt(OrderItemQuery.QUANTITY);
        }

        if (cursor != null)
            cursor.close();
        return total;
    }


    /**
     * Stores the id and shows a confirmation dialog with id 1; the delete itself runs in
     * onPositiveClick when that id comes back.
     */
    private void deleteCart(String id) {
        this.cartId = id;
        int resStringYes = R.string.stencil__catalog_yes_delete;
        int resStringNo = android.R.string.no;
        String message = getString(R.string.stencil__catalog_delete_order);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, null, message, getString(resStringYes), getString(resStringNo));
        showDialogOnTop(dialog);
    }

    /**
     * Reloads carts for the current profile with the given type and sync filters and swaps them
     * into the adapter.
     */
    private void notifyChange(int filter,int filterSincronized)
    {
        String subscriberId ="";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        carts = OrderUtils.getCart(getActivity(), subscriberId,filter,filterSincronized);
        adapter.clear();
        adapter.addAll(carts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPositiveClick(int id) {
        // Dialog id 1 is the delete confirmation raised by deleteCart.
        switch (id) {
            case 1:
                String WHERE = "cart_id=?";
                ContentUriCarts content = new ContentUriCarts(getActivity());
                // Items are removed first, then the cart row through ContentUriCarts, both matched
                // by the stored cartId.
                getActivity().getContentResolver().delete(content.getCartItemsUri(), WHERE, new String[]{cartId});
                content.delete(WHERE, new String[]{cartId});
                String detailActionParams =";action=delete;";
                ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
                // Reloads with the filters still selected in the menu, swapping {sync, type} into
                // notifyChange's (type, sync) order.
                int[] filters = getFilters(listAdapterMenu.getmData());
                notifyChange(filters[1],filters[0]);
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    /**
     * Opens the tapped cart in CartFragment. cart.type must parse as an integer and extraData must
     * hold OrderPojo JSON; type 1 becomes "Promoter" and any other value "Customer".
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        Cart cart = (Cart) adapter.getItemAtPosition(position);
        int totalItems = getCountItem(cart.id);
        String memberType = Integer.parseInt(cart.type) == 1 ? "Promoter" : "Customer";
        OrderPojo data = gson.fromJson(cart.extraData, OrderPojo.class);

        CartFragment cartFragment = new CartFragment();
        // Existing arguments of this fragment are reused when present, so extras it received are
        // passed on to the cart screen.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(EXTRA_CART_ID, String.valueOf(cart.id));
        args.putString(EXTRA_CART_NAME, cart.name);
        args.putString(EXTRA_CART_TOTAL, cart.total);
        args.putInt(EXTRA_CART_TOTAL_ITEMS, totalItems);
        args.putBoolean(EXTRA_FROM_CATALOGS, false);
        args.putString(EXTRA_MEMBER_TYPE, memberType);
        args.putInt(EXTRA_SYNCRONIZED, cart.syncronized);
        args.putInt("sendCart", 2);
        args.putInt("type", 1);
        args.putBoolean(EXTRA_CART_EDITABLE, data.editableOrder);
        cartFragment.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(
                R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out);
        ft.replace(R.id.content_frame, cartFragment);
        // Because the transaction is on the back stack, going back returns to this list, where
        // onResume redraws the rows.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Starts deletion of the long-pressed cart by asking for confirmation first.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

        Cart cart = (Cart) adapterView.getItemAtPosition(i);
        deleteCart(String.valueOf(cart.id));
        // Returning true consumes the long press, so lifting the finger does not also open the cart.
        return true;
    }
}
