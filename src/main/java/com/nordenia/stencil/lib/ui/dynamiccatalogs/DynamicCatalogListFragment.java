/*
 * Shows a grid of the products on a pair of catalog pages, loaded through a CursorLoader from the
 * product-price content URI. onViewCreated reads the arguments and builds the adapter.
 * onActivityCreated then starts loader 0, whose query onCreateLoader builds from those fields, so
 * they must be set before the loader starts. Each cursor row binds to a ProductItemView, whose
 * click carries the row's values to ProductDetailActivity.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * Lists, over a catalog page, the products of that page and the next one (a displayed image holds
 * two pages), with their base price. A tap opens the product's detail.
 */
public class DynamicCatalogListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument keys read in onViewCreated; a missing page reads as 0.
	 */
	public static final String EXTRA_CATALOG_ID = "catalogId";
	public static final String EXTRA_CATALOG_PAGE = "catalogPage";

	public interface RefreshCartListContentListener {
		void refreshCartList();
	}

	public interface NewCartListContentListener {
		void newCart(String cartId);
	}

	private String mCatalogId;
	private int mCatalogPage;
	private boolean mHidePrice;
	private ProductsAdapter mProductsAdapter;
	private TextView mNotFound;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_dynamiccatalog_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		mCatalogId = args.getString(EXTRA_CATALOG_ID);
		mCatalogPage = args.getInt(EXTRA_CATALOG_PAGE);
		// The HIDE_PRICE resource hides prices both in the cells and in the detail screen.
		mHidePrice = getResources().getBoolean(R.bool.HIDE_PRICE);

		mNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
		mProductsAdapter = new ProductsAdapter(getActivity());
		GridView grid = (GridView) view.findViewById(R.id.stencil__dynamic_catalog_grid);
		grid.setAdapter(mProductsAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader 0, so onCreateLoader runs only when none exists
		// yet.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The case turns a null priceList into '', so comparing with the base price list's name
		// keeps only rows priced from that list. If that name is empty, rows with no price list
		// match instead.
		String selection = "products.catalogId=? AND products.catalogPage in (?,?) AND ("
				+ "case when prices_lists.priceList is null then '' else prices_lists.priceList end"
				+ ") = ?";
		// For example, page 4 gives the arguments catalogId, "4", "5" and the base price list's
		// name.
		String[] selectionArgs = new String[]{mCatalogId, String.valueOf(mCatalogPage),
				String.valueOf(mCatalogPage + 1), getString(R.string.STENCIL_BASE_PRICE_LIST)};
		StencilContentUri content = new StencilContentUri(getActivity());
		// Sorting by page first lists page 4's products before page 5's, each page by name.
		return new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION,
				selection, selectionArgs, "products.catalogPage, products.name");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mProductsAdapter.swapCursor(cursor);
		// The not-found text shows exactly when the query returns no rows.
		mNotFound.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor hands back the old cursor without closing it; the loader owns and closes its
		// cursors.
		mProductsAdapter.swapCursor(null);
	}

	private class ProductsAdapter extends CursorAdapter {

		public ProductsAdapter(Context context) {
			// Starts with no cursor and flag 0, so the adapter never requeries by itself; only the
			// loader supplies cursors.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new ProductItemView(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			// Read into finals so the click listener keeps this row's values after the cursor
			// moves on.
			final String name = c.getString(ProductsQuery.NAME);
			final String detail = c.getString(ProductsQuery.DESCRIPTION);
			final String sku = c.getString(ProductsQuery.SKU);
			// The price goes through getDouble and String.valueOf; for example, 12.5 becomes
			// "12.5" before ProductItemView formats it.
			final String price = String.valueOf(c.getDouble(ProductsQuery.PRICE));
			final String path = c.getString(ProductsQuery.CONTENTPATH);
			final String discriminator = c.getString(ProductsQuery.DESCRIMINATOR);
			((ProductItemView) view).set(sku, name, price, path, mHidePrice, discriminator);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
					intent.putExtra(ProductDetailActivity.NAME, name);
					intent.putExtra(ProductDetailActivity.SKU, sku);
					intent.putExtra(ProductDetailActivity.PRICE, price);
					intent.putExtra(ProductDetailActivity.PATH, path);
					intent.putExtra(ProductDetailActivity.DETAIL, detail);
					intent.putExtra(ProductDetailActivity.DISCRIMINATOR, discriminator);
					intent.putExtra(ProductDetailActivity.HIDEPRICE, mHidePrice);
					intent.putExtra(ProductDetailActivity.CATALOG_ID, mCatalogId);
					// Passes on the host activity's bookresources flag, false when it is absent.
					intent.putExtra("bookresources", getActivity().getIntent().getBooleanExtra("bookresources", false));
					startActivity(intent);
				}
			});
		}
	}
}
