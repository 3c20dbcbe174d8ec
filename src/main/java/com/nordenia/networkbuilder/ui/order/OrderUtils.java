/*
 * Static helpers that read carts, their items and their payment totals through the stencil content
 * provider. getCart builds a selection from a type filter and a sync filter, queries carts sorted
 * by name, and for each row calls getPayments and getItems, keeping only carts that have items.
 * getItems and getSubTotalOriginal query cart items by cart id, while getPayments reads the
 * provider's database directly. No state is shared between calls, and the private constructor
 * stops instantiation.
 */
package com.nordenia.networkbuilder.ui.order;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils class to manage Orders
 */

public class OrderUtils {

    /**
     * Sentinel for either filter argument of getCart that leaves its column out of the selection;
     * OrdersFragment uses the same -1.
     */
    public static final  int FILTER_ALL = -1 ;

    private OrderUtils(){

    }

    /**
     * Loads the buyer's carts ordered by name. filter matches type_order and filterSincronized
     * matches sincronized; -1 in either leaves that column unfiltered. Every cart returned has at
     * least one item.
     */
    public static List<Cart> getCart(Context context, String subscriberId,int filter,int filterSincronized) {
        // Exactly one branch below assigns these, and the ? placeholders are bound in order from
        // selectionArgs.
        String SELECTION = null;
        String[] selectionArgs = null;

        // The branches cover every combination. Each ==0 test must stay ahead of its !=FILTER_ALL
        // test, since 0 also passes !=FILTER_ALL and "sincronized & 0 > 0" never holds.
        if (filter==FILTER_ALL && filterSincronized==FILTER_ALL){
            SELECTION = "buyer=?";
            selectionArgs = new String[]{subscriberId};

        }else if (filter==FILTER_ALL && filterSincronized==0){
            SELECTION = "buyer=? AND (sincronized =? OR (sincronized = 4 ) )";
            selectionArgs = new String[]{subscriberId,String.valueOf(filterSincronized)};

        }else if (filter==FILTER_ALL && filterSincronized!=FILTER_ALL){
            // Example: filterSincronized 2 matches rows whose sincronized is 2 or has that bit
            // set, such as 3 or 6, because & binds tighter than > in SQLite.
            SELECTION = "buyer=? AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[]{subscriberId,String.valueOf(filterSincronized),String.valueOf(filterSincronized)};

        }else if (filter!=FILTER_ALL && filterSincronized==FILTER_ALL){
            SELECTION = "buyer=? AND type_order =?";
            selectionArgs = new String[]{subscriberId,String.valueOf(filter)};
        }else if (filter!=FILTER_ALL && filterSincronized==0){
            SELECTION = "buyer=? AND type_order =?  AND (sincronized =? OR (sincronized  = 4 ) )";
            selectionArgs = new String[]{subscriberId,String.valueOf(filter),String.valueOf(filterSincronized)};
        }else if (filter!=FILTER_ALL && filterSincronized!=FILTER_ALL){
            SELECTION = "buyer=? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[]{subscriberId,String.valueOf(filter),
                    String.valueOf(filterSincronized),
                    String.valueOf(filterSincronized)};
        }

        Cart cart;
        ContentUriCarts content = new ContentUriCarts(context);
        Cursor cursor=null;
        List<Cart> carts = new ArrayList<Cart>();
        String sortOrder = "name ASC";
        // Column indexes read below follow the order of CartsQuery.PROJECTION.
        cursor = content.query(
                CartsQuery.PROJECTION
                , SELECTION
                , selectionArgs
                ,sortOrder);
        List<CartItem> items ;

        // Each cart row triggers two more queries, for payments and items, so the cost grows with
        // the number of carts, including carts later dropped for having no items.
        while (cursor.moveToNext()) {
            cart = new Cart();
            cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
            cart.type = cursor.getString(6);
            cart.total = cursor.getString(4);
            cart.syncronized = cursor.getInt(7);
            cart.credit = cursor.getString(8);
            cart.extraData = cursor.getString(9);
            cart.pendingPayment = getPayments(context, cart.id);
            items = getItems(context, cart.id);
            cart.items = items;
            // carts without items are not listed
            if (items.size() > 0)
                carts.add(cart);
        }

        if (cursor != null)
            cursor.close();
        return carts;
    }

    /**
     * Sums every payment amount recorded for the cart. It casts the local provider and opens its
     * database, so it relies on the provider running in this process.
     */
    public static double getPayments(Context context, long cartId) {


        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(context.getString(R.string.PROVIDER_AUTORITY));
        StencilProvider mProvider = (StencilProvider) client.getLocalContentProvider();
        SQLiteDatabase db = mProvider.getOpenHelper().getReadableDatabase();
        // SUM returns exactly one row even when the cart has no payments, which is why moveToNext
        // is called without checking its result.
        Cursor paymentsCursor = db.rawQuery("SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?"
                , new String[]{String.valueOf(cartId)});

        paymentsCursor.moveToNext();
        double paymentsSum = paymentsCursor.getDouble(0);
        paymentsCursor.close();
        // The provider client is released only after the cursor is closed.
        client.release();

        return paymentsSum;

    }

    /**
     * Converts the id to text so both overloads share one query.
     */
    public static List<CartItem> getItems(Context context, long cartId) {
        return getItems(context, String.valueOf(cartId));
    }

    /**
     * Cursor reading and the list building are left to CartItem.getListWithCursor.
     */
    public static List<CartItem> getItems(Context context, String cartId) {
        StencilContentUri content = new StencilContentUri(context);
        Cursor cursor;
        String SELECTION = "cart_id=?";
        cursor = context.getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, SELECTION, new String[]{cartId}, null);
        return CartItem.getListWithCursor(cursor);
    }

    /**
     * Subtotal from the item rows themselves, not from the cart's stored total.
     */
    public static double getSubTotalOriginal(Context context, String cartId) {
        StencilContentUri content = new StencilContentUri(context);
        Cursor cursor;
        String SELECTION = "cart_id=?";
        cursor = context.getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, SELECTION, new String[]{cartId}, null);
        double subtotaloriginal =0;
        // price (column 3) times quantity (column 2)
        while (cursor.moveToNext()) {
            // Example: price "2.50" and quantity "3" add 7.5; a value that is not a number throws
            // NumberFormatException.
            subtotaloriginal+=Double.parseDouble(cursor.getString(3))*Double.parseDouble(cursor.getString(2));
        }
        if (cursor != null)
            cursor.close();
        return subtotaloriginal;
    }
}
