/*
 * Builds the content URIs for the app's provider and the matcher that maps those URIs back to
 * integer codes. The authority comes from a string resource read once in the constructor. Every
 * public getter joins that authority with a path constant, and the id variants append a numeric
 * segment. getUriMatcher registers the same path constants against the code constants, so a path,
 * its getter and its matcher entry must change together. Most literal paths equal table names
 * created in DatabaseOpenHelper, and the read-marker paths are taken from ReadedTableInfo table
 * names.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

public class StencilContentUri {

    /**
     * The matcher returns these codes for the registered paths; every value is distinct, and
     * UriMatcher.NO_MATCH (-1) comes back when no pattern fits.
     */
    public static final int POLL = 100;
    public static final int POLLOPTION = 200;
    public static final int ASSET = 300;
    public static final int SETTING = 400;
    public static final int PRODUCT = 500;
    public static final int PRICE = 600;
    public static final int PRODUCT_PRICE = 1500;
    public static final int PRODUCT_DISCRIMINATOR= 1600;
    public static final int CATALOG_READED = 700;
    public static final int MESSAGE_READED = 800;
    public static final int POLL_READED = 900;
    public static final int DOCUMENT_READED = 1000;
    public static final int VIDEO_READED = 1100;
    public static final int CARTS = 1200;
    public static final int CARTS_ID = 1300;
    public static final int CART_ITEMS = 1400;
    public static final int REPORTS = 2000;
    public static final int PAYMENTS = 3000;
    public static final int PAYMENTS_FOR_CARTS_ID = 3100;
    public static final int RAW_QUERY = 10000;

    private static final String CONTENT = "content://";
    private static final String PATH_POLLS = "polls";
    private static final String PATH_POLLS_OPTION = "polls_options";
    private static final String PATH_ASSET = "assets";
    private static final String PATH_SETTING = "settings";
    private static final String PATH_PRODUCT = "products";
    private static final String PATH_PRODUCT_DISCRIMINATOR = "ProductTableInfo.PRODUCT_DISCRIMINATOR";
    private static final String PATH_PRICE = "prices_lists";
    private static final String PATH_PRODUCT_PRICE = "products INNER JOIN prices_lists";
    /**
     * These are evaluated when the class loads, by calling ReadedTableInfo, so each read-marker
     * URI path is exactly that table's name.
     */
    private static final String PATH_CATALOG_READED = ReadedTableInfo.CATALOG.getTableName();
    private static final String PATH_MESSAGE_READED = ReadedTableInfo.MESSAGE.getTableName();
    private static final String PATH_POLL_READED = ReadedTableInfo.POLL.getTableName();
    private static final String PATH_DOCUMENT_READED = ReadedTableInfo.DOCUMENT.getTableName();
    private static final String PATH_VIDEO_READED = ReadedTableInfo.VIDEO.getTableName();
    private static final String PATH_CARTS = "carts";
    /**
     * In a UriMatcher pattern, # matches one all-digit segment, so carts/42 matches CARTS_ID and
     * plain carts matches CARTS.
     */
    private static final String PATH_CARTS_ID = "carts/#";
    private static final String PATH_CART_ITEMS = "cart_items";
    private static final String PATH_REPORTS = "reports";
    private static final String PATH_PAYMENTS = "payments";
    private static final String PATH_PAYMENTS_FOR_CARTS_ID = "payments/#";
    private static final String PATH_RAW_QUERY = "raw_query";

    private String authority;

    public StencilContentUri(Context context) {
        // The context's resources must define PROVIDER_AUTORITY; the value then stays fixed for
        // the life of this object.
        authority = context.getString(R.string.PROVIDER_AUTORITY);
    }

    public String getAuthority() {
        return authority;
    }

    private Uri getUri(String basePath) {
        return Uri.parse(CONTENT + authority + "/" + basePath);
    }

    private Uri getUri(String basePath, long id) {
        Uri uri = getUri(basePath);
        return ContentUris.withAppendedId(uri, id);
    }

    public Uri getPollsUri() {
        return getUri(PATH_POLLS);
    }

    public Uri getPollsIdUri(long id) {
        return getUri(PATH_POLLS, id);
    }

    public Uri getPollsOptionUri() {
        return getUri(PATH_POLLS_OPTION);
    }

    public Uri getPollsOptionIdUri(long id) {
        return getUri(PATH_POLLS_OPTION, id);
    }

    public Uri getAssetUri() {
        return getUri(PATH_ASSET);
    }

    public Uri getAssetIdUri(long id) {
        return getUri(PATH_ASSET, id);
    }

    public Uri getSettingUri() {
        return getUri(PATH_SETTING);
    }

    public Uri getSettingIdUri(long id) {
        return getUri(PATH_SETTING, id);
    }

    public Uri getProductUri() {
        return getUri(PATH_PRODUCT);
    }

    public Uri getProductDiscriminatorUri(){
        return getUri(PATH_PRODUCT_DISCRIMINATOR);
    }

    public Uri getProductIdUri(long id) {
        return getUri(PATH_PRODUCT, id);
    }

    public Uri getPriceUri() {
        return getUri(PATH_PRICE);
    }

    public Uri getPriceIdUri(long id) {
        return getUri(PATH_PRICE, id);
    }

    public Uri getProductPriceUri() {
        return getUri(PATH_PRODUCT_PRICE);
    }

    public Uri getCatalogReadedUri() {
        return getUri(PATH_CATALOG_READED);
    }

    public Uri getCatalogReadedIdUri(long id) {
        return getUri(PATH_CATALOG_READED, id);
    }

    public Uri getMessageUri() {
        return getUri(PATH_MESSAGE_READED);
    }

    public Uri getMessageIdUri(long id) {
        return getUri(PATH_MESSAGE_READED, id);
    }

    public Uri getPollReadedUri() {
        return getUri(PATH_POLL_READED);
    }

    public Uri getPollReadeIdUri(long id) {
        return getUri(PATH_POLL_READED, id);
    }

    public Uri getDocumentUri() {
        return getUri(PATH_DOCUMENT_READED);
    }

    public Uri getDocumentIdUri(long id) {
        return getUri(PATH_DOCUMENT_READED, id);
    }

    public Uri getVideoUri() {
        return getUri(PATH_VIDEO_READED);
    }

    public Uri getCartsUri() {
        return getUri(PATH_CARTS);
    }

    public Uri getCartsUri(long id) {
        return getUri(PATH_CARTS, id);
    }

    public Uri getCartItemsUri() {
        return getUri(PATH_CART_ITEMS);
    }

    public Uri getCartItemsUri(long id) {
        return getUri(PATH_CART_ITEMS, id);
    }

    public Uri getReportsUri() {
        return getUri(PATH_REPORTS);
    }

    public Uri getReportsIdUri(long id) {
        return getUri(PATH_REPORTS, id);
    }

    public Uri getPaymentsUri() {
        return getUri(PATH_PAYMENTS);
    }

    public Uri getPaymentsIdUri(long id) {
        return getUri(PATH_PAYMENTS_FOR_CARTS_ID, id);
    }

    public Uri getRawQueryUri() {
        return getUri(PATH_RAW_QUERY);
    }

    public UriMatcher getUriMatcher() {
        // A new matcher is built on every call, so a caller should create it once and reuse it.
        // Only carts and payments have an id pattern registered, so an id URI from the other
        // getters, such as polls/5, matches nothing and yields NO_MATCH.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, PATH_POLLS, POLL);
        uriMatcher.addURI(authority, PATH_POLLS_OPTION, POLLOPTION);
        uriMatcher.addURI(authority, PATH_ASSET, ASSET);
        uriMatcher.addURI(authority, PATH_SETTING, SETTING);
        uriMatcher.addURI(authority, PATH_PRODUCT, PRODUCT);
        uriMatcher.addURI(authority, PATH_PRICE, PRICE);
        uriMatcher.addURI(authority, PATH_PRODUCT_DISCRIMINATOR, PRODUCT_DISCRIMINATOR);
        uriMatcher.addURI(authority, PATH_CATALOG_READED, CATALOG_READED);
        uriMatcher.addURI(authority, PATH_MESSAGE_READED, MESSAGE_READED);
        uriMatcher.addURI(authority, PATH_POLL_READED, POLL_READED);
        uriMatcher.addURI(authority, PATH_DOCUMENT_READED, DOCUMENT_READED);
        uriMatcher.addURI(authority, PATH_VIDEO_READED, VIDEO_READED);
        uriMatcher.addURI(authority, PATH_CARTS, CARTS);
        uriMatcher.addURI(authority, PATH_CARTS_ID, CARTS_ID);
        uriMatcher.addURI(authority, PATH_CART_ITEMS, CART_ITEMS);
        // The product-price path contains spaces, and it matches only when the incoming path
        // segment is that exact string.
        uriMatcher.addURI(authority, PATH_PRODUCT_PRICE, PRODUCT_PRICE);
        uriMatcher.addURI(authority, PATH_REPORTS, REPORTS);
        uriMatcher.addURI(authority, PATH_PAYMENTS, PAYMENTS);
        uriMatcher.addURI(authority, PATH_PAYMENTS_FOR_CARTS_ID, PAYMENTS_FOR_CARTS_ID);
        uriMatcher.addURI(authority, PATH_RAW_QUERY, RAW_QUERY);
        return uriMatcher;
    }

}
