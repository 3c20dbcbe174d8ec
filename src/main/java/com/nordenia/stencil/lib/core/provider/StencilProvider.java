/*
 * Backs the app's content URIs with one SQLite database, opened through DatabaseOpenHelper in
 * onCreate. getTables maps each matched URI to a table name or a join. For carts/# and payments/#,
 * where and whereArgs put the id from the last path segment first in the clause and in its
 * arguments, so the two must stay in step. Inserts replace rows on conflict, each write method
 * notifies the URI it was given, and query cursors watch that same URI.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

/**
 * Serves the tables of stencil.db at the paths StencilContentUri matches: each table, carts/# (by
 * _id), payments/# (by cart_id), the product-price join and raw_query (the selection is run as
 * SQL with its arguments).
 */
public class StencilProvider extends ContentProvider {

	/**
	 * Products with their price lists and, for the image, the asset named after the product's sku
	 * with the "-01" suffix.
	 */
	private static final String PRODUCT_PRICE_TABLES = "products LEFT JOIN prices_lists"
			+ " ON prices_lists._id = products._id AND prices_lists.catalogId = products.catalogId"
			+ " LEFT JOIN assets ON assets.assetid = products.sku || '-01'";

	/**
	 * Set in onCreate and used by every read and write below.
	 */
	private DatabaseOpenHelper openHelper;
	/**
	 * Built from StencilContentUri in onCreate; each method matches URIs against it.
	 */
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		openHelper = new DatabaseOpenHelper(getContext());
		uriMatcher = new StencilContentUri(getContext()).getUriMatcher();
		return true;
	}

	public DatabaseOpenHelper getOpenHelper() {
		return openHelper;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor;
		// For raw_query the selection string is the whole SQL statement; the projection, sort
		// order and URI-based filters are ignored.
		if (uriMatcher.match(uri) == StencilContentUri.RAW_QUERY) {
			cursor = db.rawQuery(selection, selectionArgs);
		} else {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(getTables(uri));
			// Only the product discriminator path asks for DISTINCT rows, so duplicate product
			// rows collapse there.
			builder.setDistinct(uriMatcher.match(uri) == StencilContentUri.PRODUCT_DISCRIMINATOR);
			cursor = builder.query(db, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		}
		// Ties the cursor to the query's URI so that writes notifying that URI tell its observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE removes a row clashing on a unique key before inserting; the returned
		// row id, -1 on error, is appended to the URI.
		long id = openHelper.getWritableDatabase().insertWithOnConflict(getTables(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String table = getTables(uri);
		// One transaction for the batch: endTransaction in finally commits only if
		// setTransactionSuccessful was reached, so an exception from any insert rolls back the
		// whole batch.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		// Returns the number of values passed in, not a count of rows written.
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = openHelper.getWritableDatabase().update(getTables(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = openHelper.getWritableDatabase().delete(getTables(uri), where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		// A null observer excludes nobody from the change notice.
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private String getTables(Uri uri) {
		// Several codes share a table: product and product discriminator map to products, carts
		// and carts/# to carts, and payments and payments/# to payments.
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.POLL:
			return "polls";
		case StencilContentUri.POLLOPTION:
			return "polls_options";
		case StencilContentUri.ASSET:
			return "assets";
		case StencilContentUri.SETTING:
			return "settings";
		case StencilContentUri.PRODUCT:
		case StencilContentUri.PRODUCT_DISCRIMINATOR:
			return "products";
		case StencilContentUri.PRICE:
			return "prices_lists";
		case StencilContentUri.PRODUCT_PRICE:
			return PRODUCT_PRICE_TABLES;
		case StencilContentUri.CATALOG_READED:
			return ReadedTableInfo.CATALOG.getTableName();
		case StencilContentUri.MESSAGE_READED:
			return ReadedTableInfo.MESSAGE.getTableName();
		case StencilContentUri.POLL_READED:
			return ReadedTableInfo.POLL.getTableName();
		case StencilContentUri.DOCUMENT_READED:
			return ReadedTableInfo.DOCUMENT.getTableName();
		case StencilContentUri.VIDEO_READED:
			return ReadedTableInfo.VIDEO.getTableName();
		case StencilContentUri.CARTS:
		case StencilContentUri.CARTS_ID:
			return "carts";
		case StencilContentUri.CART_ITEMS:
			return "cart_items";
		case StencilContentUri.REPORTS:
			return "reports";
		case StencilContentUri.PAYMENTS:
		case StencilContentUri.PAYMENTS_FOR_CARTS_ID:
			return "payments";
		default:
			// Unmatched URIs fail here, before any database work, in every operation except
			// raw_query queries.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * carts/# selects the cart by _id and payments/# the payments of a cart_id, besides the
	 * caller's selection.
	 */
	private String where(Uri uri, String selection) {
		String column;
		switch (uriMatcher.match(uri)) {
		case StencilContentUri.CARTS_ID:
			column = "_id=?";
			break;
		case StencilContentUri.PAYMENTS_FOR_CARTS_ID:
			column = "cart_id=?";
			break;
		default:
			return selection;
		}
		// E.g. carts/7 with selection "total>?" gives "_id=? AND (total>?)"; a null or empty
		// selection gives just "_id=?".
		return selection == null || selection.length() == 0 ? column : column + " AND (" + selection + ")";
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		if (match != StencilContentUri.CARTS_ID && match != StencilContentUri.PAYMENTS_FOR_CARTS_ID) {
			return selectionArgs;
		}
		// Null and empty caller arguments both give a one-element array with the id; e.g. carts/7
		// with {"0"} gives {"7","0"}, the order where() uses.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
