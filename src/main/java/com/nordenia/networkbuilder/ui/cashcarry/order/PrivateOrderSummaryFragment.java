/*
 * Shows the private cash-and-carry order summary: it reads the order JSON held by
 * PrivateOrderNavegationManager, lists its items through SummaryProductsAdapter and shows totals
 * through TotalsHelper. For an editable order it builds a submit-order request and sends it as
 * "CCCalculateOrder" through MessengerTask. onResponse then copies the returned prices, PV, UV and
 * quantities onto the listed items and the stored order, and recalculates the totals. For a
 * read-only order it just shows the stored items and hides the help button. The Next button reads
 * the backorder and delivered quantities from each product row, writes the backorder into the cart
 * content provider, and saves the rewritten order JSON back to the manager. It then adds the next
 * fragment to whichever known host activity is running.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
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

import java.util.ArrayList;
import java.util.List;

public class PrivateOrderSummaryFragment extends BaseFragment
        implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

    /**
     * Created in onViewCreated; it supplies the action bar title, holds the order JSON shared
     * between the steps of the flow, and picks the next fragment.
     */
    private PrivateOrderNavegationManager ponm;
    /**
     * The order parsed from the manager's JSON; it is changed in place on this screen and
     * serialized back in updateProducts and nextFragment.
     */
    private OrderPojo data;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private ListView initialOrderProductsList;
    private TextView title;
    /**
     * Backing list of the adapter: index 0 is the header string and the order items follow;
     * updateProducts skips any entry that is not a Product.
     */
    private List<Object> localOrderItems;
    private SummaryProductsAdapter mOrderProductsAdapter;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Copied from the order; it chooses between server recalculation and plain display.
     */
    private boolean editableOrder;
    /**
     * Rebuilt on every Next press by updateCartItems, in list row order, from the order items
     * whose SKU matches a product row.
     */
    private List<OrderItem> newItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_private_order_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the helper to this view before the totals are set and updateTotals is called
        // later.
        mTotalsHelper.onViewCreated(getActivity(), view, savedInstanceState);

        title = (TextView) view.findViewById(R.id.summary_title);
        if (title != null) {
            title.setText(getResources().getString(R.string.cash_carry_order_summary_title));
        }

        ponm = new PrivateOrderNavegationManager(getActivity());
        // This local title shadows the field: it is the action bar title from the manager, while
        // the field is the summary TextView.
        String title = ponm.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                nextFragment();
            }
        }, getString(R.string.stencil__back), 0, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getFragmentManager().popBackStack();
            }
        }, getActivity());

        initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
        String jsonData = ponm.getJsonData();
        data = gson.fromJson(jsonData, OrderPojo.class);

        editableOrder = data.editableOrder;

        // Editable orders show the list at once with stored totals, and server totals replace them
        // when onResponse arrives; read-only orders keep the stored values.
        if (editableOrder) {
            MessengerTask.execute(getActivity(), this, prepareJsons(jsonData), "CCCalculateOrder");
        } else {
            proccessJSON();
            mTotalsHelper.hideHelpButton();
        }
    }

    /**
     * Builds the local list and adapter from the stored order and totals, then fills the
     * submitOrder fields the server needs and returns it as the JSON request body.
     */
    private String prepareJsons(String jsonData) {
        mTotalsHelper.mTotals = data.totals;

        localOrderItems = new ArrayList<Object>();
        localOrderItems.add(getString(R.string.cash_carry__cart_detail));

        // With no data.order, only the header is listed and submitOrder keeps its own items.
        if (data.order != null) {
            localOrderItems.addAll(data.order.OrderItems);
            // Both fields now refer to the same list, so later updates through either one reach
            // the same OrderItem objects.
            data.submitOrder.Order.OrderItems = data.order.OrderItems;
        }
        mTotalsHelper.mTotals.calculate();
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);

        initialOrderProductsList.setAdapter(mOrderProductsAdapter);
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);

        String corporateID = Utils.getCurrentMemberId(getActivity(), this.mobileLibraryManager);
        data.submitOrder.Order.CorporateID = corporateID;
        // The order bills to the consumer's bill address.
        data.submitOrder.Order.BillingAddress = data.submitOrder.Consumer.BillAddress;

        // ModifiedSubtotal
        if (data.totals.orderSendOrderTotals.TotalAmount == 0)
            data.submitOrder.Order.ModifiedSubtotal = data.totals.orderSendOrderTotals.SubtotalAmount;
        else
            data.submitOrder.Order.ModifiedSubtotal = data.totals.orderSendOrderTotals.TotalAmount;

        // Subtotal comes from the cart through OrderUtils; ModifiedSubtotal above uses
        // TotalAmount, or SubtotalAmount when TotalAmount is 0 (total 0 with subtotal 45.5 gives
        // 45.5; total 40 gives 40).
        data.submitOrder.Order.Subtotal = OrderUtils.getSubTotalOriginal(getActivity(), data.CartId);

        return gson.toJson(data.submitOrder);
    }

    @Override
    public void onPositiveClick(int id) {
        // Id 1 is the error dialog from proccessResponse, so confirming it returns to the previous
        // screen.
        switch (id) {
            case 1:
                moveToPrevFragment();
                break;
            default:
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
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        proccessResponse(gson.fromJson(msg, CalculateOrder.class));
    }

    /**
     * A null response is ignored. A non-empty ErrorCode shows the server Message and leaves totals
     * and items unchanged. Otherwise the response totals replace the order totals, are
     * recalculated and shown, and the returned item values are merged by SKU before the adapter
     * reloads.
     */
    private void proccessResponse(CalculateOrder ceResponse) {
        if (ceResponse != null) {
            boolean error = false;
            ResponseStatus ioRespStatus = ceResponse.responseStatus;
            if (ioRespStatus.ErrorCode != null && ioRespStatus.ErrorCode.length() != 0) {
                error = true;
                String calculateOrderRes = ioRespStatus.Message;
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", calculateOrderRes,
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }

            if (!error) {
                // The new totals based on the order response.
                mTotalsHelper.mTotals.orderSendOrderTotals = ceResponse.order.OrderTotal;

                if (!error) {
                    mTotalsHelper.mTotals.calculate();
                    mTotalsHelper.updateTotals(TotalsHelper.ORDER);

                    updateProducts(localOrderItems, ceResponse.order.OrderItems);
                    mOrderProductsAdapter.reloadItems(localOrderItems);
                }
            }
        }
    }

    /**
     * Read-only path: it lists the submitOrder items rather than data.order and sends nothing to
     * the server.
     */
    private void proccessJSON() {
        mTotalsHelper.mTotals = data.totals;

        localOrderItems = new ArrayList<Object>();
        localOrderItems.add(getString(R.string.cash_carry__cart_detail));
        localOrderItems.addAll(data.submitOrder.Order.OrderItems);
        mTotalsHelper.mTotals.calculate();
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        initialOrderProductsList.setAdapter(mOrderProductsAdapter);
    }

    /**
     * Matches items by SKU with nested loops, so every local item with a duplicate SKU is updated,
     * and the last matching remote item wins (local SKU A with remote A at price 10 ends with
     * price 10). The list entries and submitOrder's items may be the same objects, so they can be
     * updated twice with the same values.
     */
    public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems) {
        Product localProduct;
        OrderItem remoteProduct;
        for (Object aux : localOrderItems) {
            try {
                localProduct = (Product) aux;
                for (OrderItem res : ioItems) {
                    remoteProduct = res;
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.UV = remoteProduct.UV;
                        localProduct.availQty = remoteProduct.AvailQty;
                        localProduct.bkOdrQty = remoteProduct.BkOdrQty;
                    }
                }
            } catch (ClassCastException cce) {
                // not product
            }
        }
        // Only when there is a submitOrder are its items updated and the new totals saved back to
        // the manager as JSON.
        if (data.submitOrder != null) {
            for (OrderItem local : data.submitOrder.Order.OrderItems) {
                for (OrderItem result : ioItems) {
                    if (local.Sku.equals(result.Sku)) {
                        local.Price = result.Price;
                        local.PV = result.PV;
                        local.UV = result.UV;
                        local.AvailQty = result.AvailQty;
                        local.BkOdrQty = result.BkOdrQty;
                    }
                }
            }
            data.totals = mTotalsHelper.mTotals;
            ponm.setJsonData(gson.toJson(data));
        }
    }

    /**
     * Walks every adapter position, including off-screen rows, and reads the SKU and both
     * quantities from product rows. Text that is not an integer throws NumberFormatException.
     * Example: backorder quantities 0 and 3 give a total of 3, so the cart's backorder flag is
     * set.
     */
    private void nextFragment() {
        TextView backOrderQuantityTextView;
        TextView deliveredQuantityTextView;

        int countProduct = mOrderProductsAdapter.getCount();
        int totalBkOrdQty = 0;

        newItems = new ArrayList<OrderItem>();

        ContentUriCarts cartsContent = new ContentUriCarts(getActivity());

        for (int i = 0; i < countProduct; i++) {

            // fetches the ListElement # i
            View listElement = getViewByPosition(i);

            // Fetches the ViewType of i
            int viewType = mOrderProductsAdapter.getItemViewType(i);

            // If the view Type is a product row, then gets the delivered and
            // backorder fields of ListElement#i and updates them Also
            // updates the internal representation of data to be send as Order
            // Items If viewType is different, then
            // continues
            if (viewType == SummaryProductsAdapter.TYPE_PRODUCT) {

                TextView tvSku = (TextView) listElement.findViewById(R.id.cc__product_sku);
                String sku = tvSku.getText().toString();

                backOrderQuantityTextView = (TextView) listElement.findViewById(R.id.cc__product_backorder_quantity);
                int boq = Integer.parseInt(backOrderQuantityTextView.getText().toString());

                deliveredQuantityTextView = (TextView) listElement.findViewById(R.id.cc__product_delivered_quantity);
                int dq = Integer.parseInt(deliveredQuantityTextView.getText().toString());

                updateCartItems(cartsContent, sku, boq, dq);
                totalBkOrdQty += boq;
            }
        }
        cartsContent.setBackorderFlag(data.CartId, totalBkOrdQty > 0);

        // Order items whose SKU matched no product row are dropped from both item lists here.
        data.submitOrder.Order.OrderItems = newItems;
        if (data.order == null) {
            data.order = new OrderItemPojo();
        }
        data.order.OrderItems = newItems;

        String jsonData = gson.toJson(data);
        ponm.setJsonData(jsonData);
        // The next fragment gets this fragment's arguments; if the host activity is none of the
        // four types below, it is never added.
        Fragment fragment = ponm.next(this);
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

    /**
     * Gets the ViewListItem corresponding to the position pos given By looking
     * over the first and last visible position and returning mapped View using
     * getChildAt method if the position is between firstPostion and
     * lastPosition. If pos is out of the range, then Adapter's getView is used
     */

    private View getViewByPosition(int pos) {

        // Example: first visible position 3 with 4 children gives last position 6; pos 5 maps to
        // child index 2, and pos 8 gets a fresh view from the adapter.
        final int firstListItemPosition = initialOrderProductsList.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + initialOrderProductsList.getChildCount() - 1;
        View retView;

        if ((pos < firstListItemPosition) || (pos > lastListItemPosition)) {
            retView = mOrderProductsAdapter.getView(pos, null, initialOrderProductsList);
        } else {
            final int childIndex = pos - firstListItemPosition;
            retView = initialOrderProductsList.getChildAt(childIndex);
        }
        return retView;
    }

    /**
     * Only the backOrder column is written to the cart rows matching this cart id and SKU; the
     * delivered quantity is kept only in the in-memory order. Each matching order item is appended
     * to newItems, so a duplicate SKU adds several entries.
     */
    private void updateCartItems(ContentUriCarts contentCarts, String sku, int backOrderQuantity,
            int deliveredQuantity) {

        ContentValues valuesItems = new ContentValues();
        valuesItems.put("backOrder", backOrderQuantity);

        getActivity().getContentResolver().update(contentCarts.getCartItemsUri(), valuesItems,
                "cart_id=? AND sku =?",
                new String[] { data.CartId, sku });

        // update internal structure to be sent to IO
        for (OrderItem local : data.submitOrder.Order.OrderItems) {
            if (local.Sku.equals(sku)) {
                local.BkOdrQty = backOrderQuantity;
                local.Delivered = deliveredQuantity;
                newItems.add(local);
            }
        }
    }
}
