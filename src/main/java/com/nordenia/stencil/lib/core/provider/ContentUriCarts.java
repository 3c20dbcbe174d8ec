/*
 * Wraps ContentResolver calls against the carts content URI and adds cart-level reads and writes
 * keyed by the text cart_id column. The four CRUD methods at the bottom all target the carts URI.
 * The getters getStatusFlags, getTotal, isValidProductInCart and getExtraData each run one query,
 * read only the first row and close the cursor. setFlag builds on getStatusFlags to rewrite the
 * bit field in the sincronized column. The resolver is held through a weak reference, so it must
 * still be reachable elsewhere whenever a method runs.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class ContentUriCarts {
    private final WeakReference<ContentResolver> reference;
    private final Uri cartsUri;
    private final Uri cartItemsUri;

    public ContentUriCarts(Context context) {
        reference = new WeakReference<>(context.getContentResolver());
        StencilContentUri stencilContent = new StencilContentUri(context);
        this.cartsUri = stencilContent.getCartsUri();
        this.cartItemsUri = stencilContent.getCartItemsUri();
    }

    public int getStatusFlags(String cartId) {
        String selection = "cart_id=? ";
        String[] selectionArgs = new String[]{cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, selectionArgs, null);
        int flags = 0;
        // Only the first matching row is read; when no row exists for the cart the flags stay 0.
        if (cursor.moveToNext()) {
            flags = cursor.getInt(CartsQuery.SYNCRONIZED);
        }
        cursor.close();
        return flags;
    }

    public double getTotal(String cartId) {
        String selection = "cart_id=?";
        Cursor cursor = query(CartsQuery.PROJECTION, selection, new String[]{cartId}, null);
        String totalGerenal = "0";
        if (cursor.moveToNext()) {
            totalGerenal = cursor.getString(CartsQuery.TOTAL);
        }
        cursor.close();
        // A missing cart yields 0.0, while stored text that is not a number makes parseDouble
        // throw NumberFormatException.
        return Double.parseDouble(totalGerenal);
    }

    public boolean isValidProductInCart(String cartId, String discriminator) {
        boolean valid = true;

        // The regex [|] matches a literal pipe, so "A|B" becomes the two entries A and B, and the
        // cart's buyerType must equal one of them exactly.
        String[] list = discriminator.split("[|]");
        List<String> discriminators = Arrays.asList(list);

        String[] PROJECTION = new String[]{"carts.cart_id", "carts.buyerType"};

        String buyerTypeFromCart = null;

        Cursor cursor = query(PROJECTION, "cart_id=? ", new String[]{cartId}, null);

        if (cursor.moveToNext()) {
            buyerTypeFromCart = cursor.getString(1);
        }
        if (cursor != null) {
            cursor.close();
        }

        // valid is always true at this point, so the result is just the condition: a cart with
        // buyerType B checked against "A|B" gives true, and a missing cart or null buyerType gives
        // false.
        return buyerTypeFromCart != null && discriminators.contains(buyerTypeFromCart) ? valid : false;
    }

    public String getExtraData(String cartId) {
        String selection = "cart_id=? ";
        String[] selectionArgs = new String[]{cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, selectionArgs, null);
        String extraData = null;
        if (cursor.moveToNext()) {
            extraData = cursor.getString(CartsQuery.EXTRAS);
        }
        cursor.close();
        // An empty JSON object is returned as null, so callers see "no extras" the same way
        // whether the column is NULL, holds "{}", or the cart is missing.
        if ("{}".equals(extraData)) {
            extraData = null;
        }
        return extraData;
    }

    public int setBackorderFlag(String cartId, boolean value) {
        // Uses bit value 4 of the sincronized field; the result is the updated row count, 0 when
        // no cart has this id.
        return setFlag(4, cartId, value);
    }

    /**
     * Sets or clears the given flag bits in the sincronized attribute of the cart.
     */
    public int setFlag(int flag, String cartId, boolean value) {
        ContentValues valuesCard = new ContentValues();

        // Read-modify-write keeps the other bits: a stored 3 with flag 4 set becomes 7, and
        // clearing 4 from 7 gives 3 again.
        int flags = getStatusFlags(cartId);
        if (value)
            flags |= flag;//Equivalence to flags=flags|flag
        else
            flags &= (~flag);//Equivalence to flags=flags&(~flag)

        valuesCard.put("sincronized", flags);

        return update(valuesCard, "cart_id=?", new String[]{cartId});

    }

    @Nullable
    public final Cursor query(@Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return reference.get().query(cartsUri, projection, selection, selectionArgs, sortOrder);
    }

    public final int update(@Nullable ContentValues values, @Nullable String where, @Nullable String[] selectionArgs) {
        return reference.get().update(cartsUri, values, where, selectionArgs);
    }

    @Nullable
    public final Uri insert(@Nullable ContentValues values) {
        return reference.get().insert(cartsUri, values);
    }

    public final int delete(@Nullable String where, @Nullable String[] selectionArgs) {
        return reference.get().delete(cartsUri, where, selectionArgs);
    }

    public Uri getCartItemsUri() {
        return cartItemsUri;
    }
}
