/*
 * Shows a catalog's product search list, the current buyer's carts and, when the catalog has them,
 * its resources grouped by category, inside a host activity that is cast to Gallery. Four loaders
 * feed the screen: id 0 queries products filtered by cursorFilter, id 1 the buyer's carts, id 3
 * the resource category names and id 2 the resources of currentCategory. Each loader reads
 * catalogId, catalogPage, cursorFilter or currentCategory only when it is created, so a change to
 * one of those fields takes effect only after the matching restartLoader call. The
 * areResourcesShown flag switches the layout between products and resources through updateList,
 * and tapping a product row pops this fragment and asks loadCatalogPageListener to open that
 * product's catalog page.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartsView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemSearchView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.util.List;

public class ProductListSearchFragment extends BaseFragment implements SearchView.OnQueryTextListener,
		View.OnClickListener, TwoWayAdapterView.OnItemClickListener, View.OnFocusChangeListener {

	/**
	 * Argument keys read in onViewCreated; EXTRA_CATALOG_TITLE and EXTRA_CATALOG_NAME hold the
	 * same key string, so both address the same entry in the bundle.
	 */
	public static final String EXTRA_CATALOG_TITLE = "catalogTitle", EXTRA_CATALOG_NAME = "catalogTitle",
			EXTRA_CONTAINS_PRODUCTS = "bookProducts", EXTRA_CATALOG_PAGE = "catalogPage",
			EXTRA_CONTAINS_RESOURCES = "hasResources", EXTRA_CATALOG_ID = "catalogId";

	private ListView productsListSearchView;
	private TwoWayGridView resourcesList;
	private ResourceItemAdapter catGridAdapter;
	private ProductsSearchAdapter productsSearchAdapter;
	private Gallery.LoadCatalogPageListener loadCatalogPageListener;
	private LinearLayout categoriesLayout;
	private TextView tvResourcesNotFound, tvProductsNotFound, labCatalogTitle;
	private ImageButton resourcesImageButton;
	private ImageButton mBtnBack;
	private LinearLayout mLinearSearch;
	private SearchView searchView;
    private ContentValues valuesCart, valuesTotal;
	private ImageView cartIcon;
	@Inject
	private ResourcesService resourceService;
	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	/**
	 * cursorFilter is null when the search box is empty and otherwise holds the raw search text;
	 * currentCategory is the resource category whose resources loader 2 fetches and whose label is
	 * drawn highlighted.
	 */
	private String cursorFilter, currentCategory, catalogId;
	/**
	 * areResourcesShown selects resources mode over products mode; areResourcesLoaded records
	 * whether the last category load produced at least one category; hasResources and bookProducts
	 * come from the arguments and gate the resources button and the search box.
	 */
	private boolean areResourcesShown, areResourcesLoaded, hasResources, bookProducts,
			hidePriceCatalog;
	@Inject private TTAHelper ttaService;
	@Inject private Application application;
	private LinearLayout cartsLinearLayout;
	private ImageView imgSwitch;
	private ImageFetcherUsingThumbnailGenerator imageFetcher;
	private String catalogTitle;
	private int catalogPage;

	public interface TabProductSearchCatalogListener {
		void loadProductSearchCatalog();
	}

	/**
	 * Needs searchView to be attached, because its window token identifies which window's soft
	 * keyboard is hidden.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	/**
	 * Callbacks for loader id 2, the resources of the selected category and current catalog page,
	 * shown in the resources grid.
	 */
	private LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderCallbacks<List<Resource>>() {
		@Override
		public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<List<Resource>> cl = new ResourcesLoader(getActivity(), currentCategory,
					resourceService, catalogId, catalogPage);
			// Throttling limits how often a reloading loader delivers results, to at most once
			// every 100 milliseconds.
			cl.setUpdateThrottle(100L);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
			catGridAdapter.swap(data);
		}

		@Override
		public void onLoaderReset(Loader<List<Resource>> loader) {
			// Emptying the adapter on reset keeps the grid from holding results the loader no
			// longer owns.
			catGridAdapter.swap(null);
		}
	};

	/**
	 * Callbacks for loader id 0, the product list, rebuilt whenever onQueryTextChange changes
	 * cursorFilter and restarts it.
	 */
	private LoaderCallbacks<Cursor> productsSearchLoaderCallback = new LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			if (cursorFilter != null) {
				// the search text is passed as selection arguments, never concatenated into the SQL
				String selection = "products.catalogId=? and (products.name like ? OR products.sku like ?)"
						+ " AND (case when prices_lists.priceList is null then '' else prices_lists.priceList end) = ?";
				// The text is wrapped for a substring match, so typing "ab" becomes "%ab%" and
				// matches any name or SKU that contains "ab".
				String likeFilter = "%" + cursorFilter + "%";
				StencilContentUri content = new StencilContentUri(getActivity());

				// The filtered query also keeps only rows whose price list equals the base price
				// list string, with a missing price list compared as the empty string.
				loader = new CursorLoader(getActivity(), content.getProductPriceUri(),
						ProductsQuery.PROJECTION, selection, new String[] {
								catalogId, likeFilter, likeFilter,
								getString(R.string.STENCIL_BASE_PRICE_LIST) }, null);
			} else {
				// With no search text every product of the catalog is listed and no price-list
				// condition is applied.
				String selection = "products.catalogId=?";
				StencilContentUri content = new StencilContentUri(getActivity());
				loader = new CursorLoader(getActivity(), content.getProductPriceUri(),
						ProductsQuery.PROJECTION, selection, new String[] { catalogId }, null);

			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursor, Cursor data) {
            productsSearchAdapter.swapCursor(data);

            // The count stays 0 for an empty cursor, because moveToNext then returns false.
            int count = 0;
            if(data.moveToNext())
                count = data.getCount();

            // The not-found label appears only for an active search with no results; an empty
            // catalog with no search text shows no label.
            if(count <= 0 && cursorFilter != null){
                tvProductsNotFound.setVisibility(View.VISIBLE);
            } else {
                tvProductsNotFound.setVisibility(View.GONE);
            }
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			productsSearchAdapter.swapCursor(null);
		}

	};

	/**
	 * Callbacks for loader id 1, the current buyer's carts, newest first by creation_date.
	 */
	private LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// If the profile lookup throws, subscriberId stays empty and the query matches carts
			// whose buyer is the empty string.
			String subscriberId = "";
			try {
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				subscriberId = profile.subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
			// The three arguments below bind buyer to the subscriber, type_order to "0" and
			// sincronized to 0, so carts with sincronized 0 or 4 are listed.
			String selection = "buyer=? AND type_order =? AND (sincronized=? OR (sincronized = 4 ))";
			String notSyncronized = String.valueOf(0);
			String sortOrder = "creation_date DESC";
			StencilContentUri content = new StencilContentUri(getActivity());
			return new CursorLoader(getActivity(), content.getCartsUri(),
					CartsQuery.PROJECTION, selection, new String[] {
					subscriberId ,"0", notSyncronized}, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursor, Cursor data) {
			// Each delivery rebuilds the cart row views from scratch, so repeated loads never
			// duplicate rows.
			cartsLinearLayout.removeAllViews();
			while (data.moveToNext()) {
				CartsView v = new CartsView(getActivity());
				final String cartId = data.getString(CartsQuery.CARTID), name = data
						.getString(CartsQuery.NAME), total = data
						.getString(CartsQuery.TOTAL), buyerType = data
						.getString(CartsQuery.BUYERTYPE);
				v.set(name, total, hidePriceCatalog, buyerType);
				// The cart fields are also stored as view tags under resource ids so other code
				// can read them from the view.
				v.setTag(R.id.stencil__cart_id, cartId);
				v.setTag(R.id.stencil__cart_name, name);
				v.setTag(R.id.stencil__cart_amount, total);
				v.setTag(R.id.stencil__cart_buyer_type, buyerType);

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click passes the values captured for this row, not a cursor
						// position, so it stays valid after the cursor moves or closes.
						openCart(cartId, name, total);
					}
				});
				cartsLinearLayout.addView(v);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursor) {
			cartsLinearLayout.removeAllViews();
		}

	};

	/**
	 * Handed to the cart dialog and cart screen so that after they change carts the cart list is
	 * reloaded through loader id 1.
	 */
	DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {

		@Override
		public void refreshCartList() {
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	};

	DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener = new DynamicCatalogListFragment.NewCartListContentListener() {

		@Override
		public void newCart(String cartId) {
            ContentUriCarts content = new ContentUriCarts(getActivity());

            valuesCart.put("cart_id",
                    cartId);
            valuesCart.put("quantity",
                    String.valueOf(1));
            valuesTotal.put("cart_id",
                    cartId);

            getActivity().getContentResolver().insert(
                    content.getCartItemsUri(), valuesCart);
            content.update(valuesTotal, "cart_id"
                            + "=?",
                    new String[] { cartId });

			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
	};


	/**
	 * Callbacks for loader id 3, the category names of the catalog page; delivering them also
	 * drives loader 2 for the first category.
	 */
	private LoaderCallbacks<List<String>> categoriesLoader = new LoaderCallbacks<List<String>>() {
		@Override
		public Loader<List<String>> onCreateLoader(int id, Bundle args) {
			AsyncTaskLoader<List<String>> cl = new ResourcesCategoriesLoader(getActivity(),
					resourceService, catalogId, catalogPage);
			cl.setUpdateThrottle(100L);
			return cl;
		}

		@Override
		public void onLoadFinished(Loader<List<String>> loader, List<String> categories) {
			categoriesLayout.removeAllViews();
			// fill the categories layout
			for (final String category : categories) {
				CategoryTextView child = new CategoryTextView(getActivity());
				child.setText(category);
				child.setPadding(10, 10, 40, 10);
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click stores the category before restarting loader 2, because the
						// resources loader reads currentCategory when it is created.
						currentCategory = category;
						getLoaderManager().restartLoader(2, null,
								resourcesLoader);
						// The labels are redrawn so their onDraw recolours them against the new
						// currentCategory.
						parseLayoutEntity(categoriesLayout);
					}
				});
				categoriesLayout.addView(child);
			}

			// Clicking the first label selects the first category automatically and loads its
			// resources without user input.
			if (categoriesLayout.getChildCount() > 0) {
				areResourcesLoaded = true;
				categoriesLayout.getChildAt(0).performClick();
				if (areResourcesShown) { // if showing resources make them visible
					categoriesLayout.setVisibility(View.VISIBLE);
					tvResourcesNotFound.setVisibility(View.GONE);
				}
			} else { // if there are no resources
				// With no categories the grid is emptied and the not-found text shown, but only
				// while resources mode is visible.
				areResourcesLoaded = false;
				if (areResourcesShown) {
					catGridAdapter.swap(null);
					categoriesLayout.setVisibility(View.GONE);
					tvResourcesNotFound.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<String>> loader) {
		}

		// redraws every category label so the selected one gets highlighted
		public void parseLayoutEntity(Object le) {
			// Only LinearLayout children are descended into; any other view that is not a
			// CategoryTextView is ignored.
			if (le instanceof LinearLayout) {
				int childcount = ((LinearLayout) le).getChildCount();
				for (int i = 0; i < childcount; ++i) {
					View v = ((LinearLayout) le).getChildAt(i);
					if (v instanceof CategoryTextView) {
						v.postInvalidate();
					} else {
						parseLayoutEntity(v);
					}
				}
			}
		}

	};

	/**
	 * Opens the tapped resource; only when Utils.openFile reports success is it marked as read and
	 * the two log events sent.
	 */
	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
		Resource item = (Resource) parent.getItemAtPosition(position);
		if (Utils.openFile(getActivity(), item.getContent().contentPath, ttaService, item)) {
			String resourceId = item.getContent().assetId;
			resourceService.setAsReaded(item.getType(), resourceId);

			ttaService.sendLog("ViewContent", item.getType().toString(),
					item.getContent().assetname, "", item.getFilePath(), "");
			ttaService.sendLog("UseFeature", "Resource",
					item.getContent().assetname, "action=thumbnails;", "", "");

		}
	}


	/**
	 * Category label whose colour is chosen at draw time: blue when its text equals
	 * currentCategory, grey otherwise.
	 */
	class CategoryTextView extends TextView {
		public CategoryTextView(Context context) {
			super(context);
			setTextAppearance(context, R.style.Stencil_AssociatedResourceCategory_TextView);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The comparison uses the label's own text, so a label is highlighted only when its
			// text exactly matches the selected category name.
			if (currentCategory.equals(getText().toString())) {
				setTextColor(getResources().getColor(R.color.stencil__blue));
			} else {
				setTextColor(getResources().getColor(R.color.stencil__grey));
			}
			super.onDraw(canvas);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_list_search, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			catalogId = args.getString(EXTRA_CATALOG_ID);
			hasResources = args.getBoolean(EXTRA_CONTAINS_RESOURCES);
            // Products mode is also enabled when the host activity's intent carries true for the
            // "bookproduct" or "bookdynamic" extra.
            bookProducts = args.getBoolean(EXTRA_CONTAINS_PRODUCTS) || getActivity().getIntent().getBooleanExtra("bookproduct",false) || getActivity().getIntent().getBooleanExtra("bookdynamic",false);
            catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
            catalogTitle = args.getString(EXTRA_CATALOG_TITLE);

		}
        tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
		tvResourcesNotFound = (TextView) view
				.findViewById(R.id.stencil__resources_not_found);
		labCatalogTitle = (TextView) view
				.findViewById(R.id.stencil__dynamic_title);
		labCatalogTitle.setText(catalogTitle);

		mLinearSearch = (LinearLayout) view.findViewById(R.id.linear_search);
		if (mLinearSearch != null) {
			mLinearSearch.setOnClickListener(this);
		}

		imgSwitch = (ImageView) view.findViewById(R.id.stencil__dynamic_switch);

        // The switch icon is shown only on tablets launched with the "bookdynamic" extra.
        if (getActivity().getIntent().getBooleanExtra("bookdynamic",false) &&  isTablet()) {
			imgSwitch.setVisibility(View.VISIBLE);
		}

		imgSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Relaunches DynamicCatalogActivity with the current intent extras plus "switch"
				// set to true, then finishes this activity so it is replaced.
				Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
				catalogActivity.putExtras(getActivity().getIntent().getExtras());
				catalogActivity.putExtra("switch", true);
				startActivity(catalogActivity);
                getActivity().finish();
			}
		});

		productsSearchAdapter = new ProductsSearchAdapter(getActivity(), null, 0);
        productsListSearchView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list_search);
        productsListSearchView.setAdapter(productsSearchAdapter);
        // The list listener does nothing; taps are handled by the listener that bindView sets on
        // each row view.
        productsListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

		/*
		 * Configure Search
		 */
		searchView = (SearchView) view.findViewById(R.id.stencil__dynamic_catalog_search);
		searchView.setOnQueryTextListener(this);
        // The search box is hidden unless products mode is enabled.
        searchView.setVisibility(!bookProducts? View.GONE : View.VISIBLE);

		searchView.setOnQueryTextFocusChangeListener(this);

		// The framework's internal ids for the search text field and the search button are looked
		// up by name so they can be restyled.
		int searchTextId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(searchTextId);
		textView.setTextColor(Color.WHITE);

		int idSearch = searchView.getContext().getResources()
				.getIdentifier("android:id/search_button", null, null);
		ImageView imageSearch = (ImageView) searchView.findViewById(idSearch);
		if (imageSearch != null) {
			imageSearch.setImageDrawable(getResources().getDrawable(
					R.drawable.stencil__selector_button_search_view));
			imageSearch.setBackgroundDrawable(null);
		}

		/*
		 * Configure resources and buttons
		 */
		resourcesImageButton = (ImageButton) view.findViewById(R.id.stencil__dynamic_catalog_resources_imagebutton);
		resourcesImageButton.setOnClickListener(this);
		resourcesList = (TwoWayGridView) view.findViewById(R.id.stencil__dynamic_catalog_list_resources);
		categoriesLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_resources_categories);
		// The image fetcher, grid adapter and row height are set up only when the catalog has
		// resources; otherwise the resources button is hidden.
		if (hasResources) {
			imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);
			catGridAdapter = new ResourceItemAdapter(getActivity(), imageFetcher);
			resourcesList.setAdapter(catGridAdapter);
			resourcesList.setOnItemClickListener(this);

            DisplayMetrics metrics = getResources()
                    .getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // Converts 200 density-independent pixels to pixels by scaling with densityDpi over
            // the default 160 dpi, for example 320 * 200 / 160 = 400 pixels.
            int px = densityDpi*200 / DisplayMetrics.DENSITY_DEFAULT;
            resourcesList.setRowHeight(px);
		} else {
			resourcesImageButton.setVisibility(View.GONE);
		}

		cartIcon = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_addcart_icon_list);
		cartIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the cart dialog for a new, empty cart, passing the buyer type that the
				// authenticator returns for this catalog.
				openCreateCart(/* IF NEW CART FOR ITEM = */false, authenticatorService
						.getDiscriminators(catalogId));
			}
		});

		cartsLinearLayout = (LinearLayout) view
				.findViewById(R.id.stencil__dynamic_catalog_carts_layout_list);

		// When this flag is true, cart rows are told to hide prices.
		hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hiding the search view when the fragment's view is torn down.
		if (searchView != null)
			searchView.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is hidden on both resume and pause, and only if the activity has one.
		if(getActivity().getActionBar() != null)
			getActivity().getActionBar().hide();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(getActivity().getActionBar() != null)
			getActivity().getActionBar().hide();
	}

	@Override
	public void onClick(View v) {
		// The resources button toggles the mode; while resources are shown the search area is made
		// non-clickable so it does not close the fragment.
		if (v == resourcesImageButton && hasResources) {
			areResourcesShown = !areResourcesShown; // toggle state
			updateList();
			if(areResourcesShown){
				mLinearSearch.setClickable(false);
			}else{
				mLinearSearch.setClickable(true);
			}
		}
		// Tapping the search area or the catalog layout pops this fragment, and the back button
		// also forwards a back press to the activity.
		if (v.getId() == R.id.stencil__dynamiccatalog_layout || v.getId() == R.id.linear_search) {
			closeFragment();
		}else if (v.getId() == R.id.btn_back) {

			closeFragment();
            getActivity().onBackPressed();
		}
	}

	/*
	 * Updates list view according to current showing mode (products list or
	 * resources)
	 */
	private void updateList() {
		if (areResourcesShown) {
			labCatalogTitle.setText(catalogTitle + " " + getString(R.string.stencil__catalog_resources_title));
			resourcesImageButton.setImageResource(R.drawable.ic_category_resources_on);
			searchView.setIconified(true); // Collapse the search widget
			// Show resources
			productsListSearchView.setVisibility(View.GONE);
			tvProductsNotFound.setVisibility(View.GONE);
			resourcesList.setVisibility(View.VISIBLE);
			categoriesLayout.setVisibility(View.VISIBLE);
			// The not-found text in resources mode depends on the last category load having found
			// categories and on labels actually being present.
			if (areResourcesLoaded && categoriesLayout.getChildCount() > 0) {
				tvResourcesNotFound.setVisibility(View.GONE);
			} else {
				tvResourcesNotFound.setVisibility(View.VISIBLE);
			}
			// In resources mode the search view is given wrap-content layout parameters.
			searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			labCatalogTitle.setText(catalogTitle);
			resourcesImageButton.setImageResource(R.drawable.ic_category_resources);
			// Show books and products
			productsListSearchView.setVisibility(View.VISIBLE);
			resourcesList.setVisibility(View.GONE);
			categoriesLayout.setVisibility(View.GONE);
			tvResourcesNotFound.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener that turns a tapped product's page number into a catalog page load; without it
	 * product taps do nothing.
	 */
	public void setCatalogPageListener(Gallery.LoadCatalogPageListener listener) {
		this.loadCatalogPageListener = listener;
	}

	/**
	 * Pops the back stack immediately so this fragment is removed before the code that follows
	 * runs.
	 */
	private void closeFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStackImmediate();
	}

	/**
	 * Builds the create-cart dialog with type 1 and the buyer type; the new-cart listener is
	 * attached only when newCartForItem is true.
	 */
	private void openCreateCart(boolean newCartForItem, String buyerType) {
		CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
		shopCartDialogFragment.setRefreshCartListContentListener(refreshCartsListListener);
		if (newCartForItem){
			shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
		}else{
            shopCartDialogFragment.seNewCartContentListener(null);
		}
        Bundle args = new Bundle();
        args.putInt("type",1);
        args.putString("buyerType",buyerType);
        shopCartDialogFragment.setArguments(args);
		showDialogOnTop(shopCartDialogFragment);
	}

	/**
	 * Opens the cart screen as editable with its id, name and total; the host activity must be a
	 * Gallery for the cast below to work.
	 */
	private void openCart(String cartId, String cartName, String total) {
		CartFragment cartFragment = new CartFragment();
		cartFragment.setRefreshCartListContentListener(refreshCartsListListener);
		Bundle args = new Bundle();
		args.putString("cartId", cartId);
		args.putString("cartName",
				cartName);
		args.putString("total", total);

        args.putInt("type",CartFragment.DYNAMIC_CATALOG_LIST);
        args.putBoolean("cartEditable",true);

		cartFragment.setArguments(args);
		((Gallery) getActivity()).addFragment(cartFragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registers the product loader (id 0) and the carts loader (id 1) once the activity
		// exists.
		super.onActivityCreated(savedInstanceState);
		// Initialize loaders
		getLoaderManager().initLoader(0, null,
				productsSearchLoaderCallback);
        getLoaderManager().initLoader(1, null, cartsLoaderCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (cartsLoaderCallback != null) {
			getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
		}
		if (productsSearchLoaderCallback != null) {
			getLoaderManager().restartLoader(0, null,
					productsSearchLoaderCallback);
		}
		if (hasResources && !areResourcesShown) {
			getLoaderManager().restartLoader(3, null,
					categoriesLoader);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		hideKeyboard();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Toggle back to product and book list if resources are displayed
		if (areResourcesShown) {
			areResourcesShown = false;
			updateList();
		}

		// Empty text maps to null, which makes the product loader list the whole catalog and keeps
		// the not-found label hidden.
		cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
		getLoaderManager().restartLoader(0, null,
				productsSearchLoaderCallback);
		return true;
	}

	/**
	 * Stores the new catalog page; categories are reloaded now only in resources mode, otherwise
	 * the new page is used the next time onStart restarts the categories loader.
	 */
	public void showMessage(int page) {
		catalogPage = page;
		if (hasResources && areResourcesShown) {
			getLoaderManager().restartLoader(3, null,
					categoriesLoader);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing the search box while resources are shown switches back to products mode.
		if (hasFocus && areResourcesShown && v == searchView) {
			areResourcesShown = false;
			updateList();
		}
	}

     /*
      * Adapter for product and book list
      */

	private class ProductsSearchAdapter extends CursorAdapter {

		/**
		 * Cursor adapter for the product rows, fed by loader 0 through swapCursor.
		 */
		public ProductsSearchAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			ProductListItemSearchView v = (ProductListItemSearchView) view;
			String sku = cursor.getString(ProductsQuery.SKU);
			String name = cursor.getString(ProductsQuery.NAME);
			// The page is zero-padded to two digits for display, so page 7 shows as "07" and
			// parseInt turns it back into 7 when the row is tapped.
			final String page = String.format("%02d", cursor.getInt(ProductsQuery.CATALOGPAGE));
			v.set(sku, name, page);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (loadCatalogPageListener != null) {
                        // The fragment is popped and the keyboard hidden before the listener loads
                        // the page, and only when a listener is set.
                        closeFragment();
                        hideKeyboard();
						loadCatalogPageListener.loadPageCatalog(Integer.parseInt(page));
					}
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}

			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			// Each row is a new ProductListItemSearchView; bindView then fills it with the SKU,
			// name and page.
			return new ProductListItemSearchView(context);
		}

	}

}
