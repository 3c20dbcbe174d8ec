/*
 * Activity that shows a catalog file page by page through the state manager's PhotoPage, and
 * overlays product fragments in content_frame. onCreate reads the intent extras, sets the
 * requested orientation and opens the first page. File paths come from the file name, with
 * ".ziplf" replaced by an orientation-dependent suffix. Whenever a PhotoPage becomes the top
 * state, the tap and page-change listeners must be set on it again. Taps map a shown page index to
 * catalog page index × 2 and query the content provider for products. A portrait rotation either
 * reloads the pages or hands the intent on to DynamicCatalogActivity.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.Toast;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.catalogs.CatalogTopBarFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.GalleryUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Gallery extends AbstractGalleryActivity implements
		DialogInterface.OnCancelListener, IMenuActivity {
	private static final String TAG = "Gallery";

	public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";
	public static final String KEY_GET_CONTENT = "get-content";
	public static final String KEY_GET_ALBUM = "get-album";
	public static final String KEY_TYPE_BITS = "type-bits";
	public static final String KEY_MEDIA_TYPES = "mediaTypes";
	public static final String EXTRA_SLIDESHOW = "slideshow";
	public static final String EXTRA_DREAM = "dream";
	public static final String EXTRA_CROP = "crop";

	/**
	 * When set, it is shown on resume, hidden on pause, and dropped when cancelled.
	 */
	private Dialog mVersionCheckDialog;
	private ThreadPool mThreadPool;
	private Bundle mExtras;
	private boolean mIsSwicth;
	protected boolean bookdynamic;
	protected boolean bookProducts;
	protected boolean hasResources;
	private String ext;
	protected String fileName;

	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;

	@Override
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The suffix replaces ".ziplf" in the file name. For example, "book.ziplf" becomes
		// "book_zip" in landscape and "book_zip_single" in portrait. Orientations other than
		// portrait use "_zip".
		int orientation = this.getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			ext = "_zip";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			ext = "_zip_single";
			break;
		default:
			ext = "_zip";
			break;
		}
		
		final Intent intent = getIntent();
		
		// The code below reads mExtras, so the launching intent must carry extras.
		if (intent.getExtras() != null)
			mExtras = intent.getExtras();

		// On recreation the state manager restores its pages; the file, the dynamic-book flag and
		// the listeners of the top page are taken again, and the rest of the setup below is skipped.
		if (savedInstanceState != null) {
			getStateManager().restoreFromState(savedInstanceState);
			bookdynamic = mExtras.getBoolean("bookdynamic", false);
			fileName = intent.getStringExtra("file");
			getStateManager().getTopState().setTapListener(tapListener);
			getStateManager().getTopState().setOnPageChangedListener(onPageChangedListener);
		} else {
			bookdynamic = mExtras.getBoolean("bookdynamic", false);
			bookProducts = mExtras.getBoolean("bookproduct", false);
			mIsSwicth = mExtras.getBoolean("switch", false);
			if (bookdynamic) {

				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}else{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			
			// This block settles the final orientation request and overrides the one just set. A
			// non-dynamic book on a tablet with products is locked to sensor landscape. A dynamic
			// book on a tablet is also landscape. Every other case follows the full sensor.
			if (!bookdynamic) {
				if (isTablet()&&!bookProducts || !isTablet()) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} else if (isTablet()) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			} else {
				if (isTablet()) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
			}

			GalleryUtils.initialize(this);
			// look on the extras
			fileName = intent.getStringExtra("file");

			
			try {
				initializeByIntent(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Recomputed after both branches. It is true when either "bookproduct" or "bookdynamic" is
		// set, and it replaces the value read earlier.
		bookProducts = getIntent().getBooleanExtra("bookproduct", false)||getIntent().getBooleanExtra("bookdynamic",false);
		hasResources = getIntent().getBooleanExtra("bookresources", false);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
	}
	
	/**
	 * Slides the fragment into content_frame and records it on the back stack, so Back returns to
	 * the previous content.
	 */
	public void addFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction()
				.setCustomAnimations(R.animator.slide_left_in,
						R.animator.slide_left_out, R.animator.slide_right_in,
						R.animator.slide_right_out).replace(R.id.content_frame, fragment)
				.addToBackStack(null).commit();
	}
	
	/**
	 * Pops up to and including the first entry, which leaves the back stack empty.
	 */
	public void initialFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	/**
	 * Clears the back stack first, and does not record this replacement. A later Back then falls
	 * through to the activity.
	 */
	public void replaceFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	/**
	 * Removes the current stack entry, if there is one, and starts a PhotoPage at index hint 0.
	 * For "book.ziplf" in portrait, the set path is "/local/image/book_zip_single" and the item
	 * path ends with "book_zip_single/page_0.jpglf".
	 */
	private void initializeByIntent(String fileName)
			throws UnsupportedEncodingException {
		StateManager stateManager = getStateManager();
		if (!stateManager.getStacks().isEmpty()) {
			stateManager.getStacks().pop();
		}

		Bundle data = new Bundle();
		data.putInt("index-hint", 0);
		data.putString(
				"media-set-path",
				"/local/image/"
						+ URLEncoder.encode(fileName.replace(".ziplf",
								ext)));
		data.putString(
				"media-item-path",
				LocalImage.ITEM_PATH
						+ URLEncoder.encode(fileName.replace(".ziplf", ext))+ "/page_0.jpglf");
		stateManager.startState(
				PhotoPage.class, data);

		// The new top state has no listeners until they are set here.
		getStateManager().getTopState().setTapListener(tapListener);
		getStateManager().getTopState().setOnPageChangedListener(onPageChangedListener);
	}
	
	public void notifyPurchase() {
		new AlertDialog.Builder(this).setMessage(R.string.stencil__purchase_expired).setPositiveButton(R.string.stencil__ok, null).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The action bar stays hidden whenever the activity returns to the foreground.
		if (getActionBar().isShowing()) {
			getActionBar().hide();
		}
		if (mVersionCheckDialog != null) {
			mVersionCheckDialog.show();
		}
	}
	
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVersionCheckDialog != null) {
			mVersionCheckDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == mVersionCheckDialog) {
			mVersionCheckDialog = null;
		}
	}

	@Override
	public synchronized ThreadPool getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}

	PhotoPage.TapListener tapListener = new PhotoPage.TapListener() {

		@Override
		public void onDoubleTap(int actualIndex) {
			Log.w(TAG, "onDoubleTap");
			// Each shown index stands for two catalog pages. For example, index 3 gives catalog
			// page 6, and the check covers pages 6 and 7.
			int mCurrentIndex = (actualIndex * 2);
			DynamicCatalogListFragment catalogListFragment = new DynamicCatalogListFragment();
			boolean containsProducInCatalog = containsProductInCatalog(
					Gallery.this.getIntent().getStringExtra("catalogId"),
					mCurrentIndex);
			if (containsProducInCatalog) {

				Bundle args = new Bundle();
				args.putString("catalogId", Gallery.this.getIntent()
						.getStringExtra("catalogId"));
				args.putInt("catalogPage", mCurrentIndex);
				catalogListFragment.setArguments(args);

				FragmentManager fragmentManager = getSupportFragmentManager();
				// Drops one overlay immediately, so the new list replaces an open overlay instead
				// of stacking on it.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStackImmediate();
				}
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.content_frame,
						catalogListFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			} else {
				Toast.makeText(
						Gallery.this,
						Gallery.this
								.getString(R.string.stencil__catalog_no_product_page),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSingeTap(int actualIndex) {
			Log.w(TAG, "onSingeTap");
			FragmentManager fragmentManager = getSupportFragmentManager();
			// A single tap does nothing while an overlay fragment is on the back stack.
			if (fragmentManager.getBackStackEntryCount() <= 0) {
				int mCurrentIndex = (actualIndex * 2);
				// Unlike the double-tap check, this one looks at the whole catalog, not just the
				// tapped pages.
				boolean containsProducInCatalog = containsProductInCatalog(
						Gallery.this.getIntent().getStringExtra("catalogId"));
				if (containsProducInCatalog || hasResources
						|| bookProducts) {
					
					Bundle args = new Bundle();
					args.putString("catalogId", Gallery.this.getIntent()
							.getStringExtra("catalogId"));
					args.putString("catalogTitle", Gallery.this.getIntent().getStringExtra("name"));
					args.putString("catalogTitle", Gallery.this.getIntent().getStringExtra("title"));
					args.putInt("catalogPage", mCurrentIndex);
					args.putBoolean("hasResources", hasResources);
					// The "bookProducts" argument carries the catalog-wide product check. The
					// field of the same name only helps choose this branch.
					args.putBoolean("bookProducts", containsProducInCatalog);
					
					ProductListSearchFragment productListSearchFragment = new ProductListSearchFragment();
					productListSearchFragment.setArguments(args);
					// Lets the search fragment move the gallery to a chosen catalog page through
					// loadPageCatalog.
					productListSearchFragment.setCatalogPageListener(Gallery.this.loadCatalogPageListener);

					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();

					fragmentTransaction.add(R.id.content_frame,
							productListSearchFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.commit();
				}else {
					
					
					// With no products, no resources and no product book, only the top bar overlay
					// is shown.
					Bundle args = new Bundle();
					args.putString("catalogId", Gallery.this.getIntent()
							.getStringExtra("catalogId"));
					args.putString("catalogTitle", Gallery.this.getIntent().getStringExtra("name"));
					args.putString("catalogTitle", Gallery.this.getIntent().getStringExtra("title"));
					args.putInt("catalogPage", mCurrentIndex);
					args.putBoolean("hasResources", hasResources);
					args.putBoolean("bookProducts", containsProducInCatalog);
					
					CatalogTopBarFragment topBarFragment = new CatalogTopBarFragment();
					topBarFragment.setArguments(args);

					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();

					fragmentTransaction.add(R.id.content_frame,
							topBarFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					fragmentTransaction.commit();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Back closes one overlay first. The activity itself handles Back only when nothing is
		// left to pop.
		if (!fragmentManager.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	/**
	 * True when any product row exists for the catalog on the given page or the next one. For page
	 * 6, the selection becomes "in (6,7)".
	 */
	private boolean containsProductInCatalog(String catalogId, int catalogPage) {
		boolean containsProduct = false;
		StencilContentUri content = new StencilContentUri(this);

		String selection = "products.catalogId" + "=?" + " AND "
				+ "products.catalogPage" + " in " + "(?,?)";
		Cursor cursor = this.getContentResolver().query(
				content.getProductPriceUri(), ProductsQuery.PROJECTION,
				selection,
				new String[] { catalogId, String.valueOf(catalogPage),String.valueOf(catalogPage+1) },
				null);

		// The loop stops at the first row, so it acts as a check for a non-empty cursor.
		while (cursor != null && cursor.moveToNext()) {
			containsProduct = true;
			break;
		}

		if (cursor != null)
			cursor.close();

		return containsProduct;
	}

	/**
	 * True when the catalog has at least one product row on any page.
	 */
	private boolean containsProductInCatalog(String catalogId) {
		boolean containsProduct = false;
		StencilContentUri content = new StencilContentUri(this);

		String selection = "products.catalogId" + "=?";
		Cursor cursor = this.getContentResolver().query(
				content.getProductPriceUri(), ProductsQuery.PROJECTION,
				selection,
				new String[] { catalogId }, null);

		while (cursor != null && cursor.moveToNext()) {
			containsProduct = true;
			break;
		}

		if (cursor != null)
			cursor.close();

		return containsProduct;
	}

	public interface LoadCatalogPageListener {
		void loadPageCatalog(int catalogPage);
	}

	LoadCatalogPageListener loadCatalogPageListener = new LoadCatalogPageListener() {

		@Override
		public void loadPageCatalog(int catalogPage) {
			Bundle data = new Bundle();
			// Integer division maps a catalog page back to a file page. For example, catalog page
			// 7 opens "page_3.jpglf". The top state is switched rather than stacked.
			data.putInt("index-hint", 1);
			data.putString(
					"media-set-path",
					"/local/image/"
							+ URLEncoder.encode(fileName.replace(".ziplf",
									ext)));
			data.putString(
					"media-item-path",
					LocalImage.ITEM_PATH
							+ URLEncoder.encode(fileName.replace(".ziplf", ext))+ "/page_" + catalogPage / 2 + ".jpglf");

			getStateManager().switchState(
					getStateManager().getTopState(), PhotoPage.class, data);
			
			// The replacement state needs both listeners again.
			getStateManager().getTopState().setTapListener(tapListener);
			getStateManager().getTopState().setOnPageChangedListener(onPageChangedListener);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getActionBar().hide();

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && bookdynamic && !isTablet()) {
			setBookDynamic();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && bookdynamic && isTablet()) {
			this.setBookDynamic();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ext = "_zip_single";
			try {
				initializeByIntent(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ext = "_zip";
			try {
				initializeByIntent(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Copies every original extra, sets "switch" to false, and finishes, so Back does not return
	 * to this gallery.
	 */
	private void setBookDynamic() {
		Intent catalogActivity = new Intent(this,
				DynamicCatalogActivity.class);
		catalogActivity.putExtras(getIntent().getExtras());
		catalogActivity.putExtra("switch", false);
		startActivity(catalogActivity);
		finish();
	}

	PhotoPage.OnPageChangedListener onPageChangedListener = new PhotoPage.OnPageChangedListener() {
		
		@Override
		public void onPageChanged(int actualIndex) {
			// Converts the new shown index to a catalog page, for example 2 becomes 4. Only a
			// ProductListSearchFragment currently in content_frame is told about it.
			int mCurrentIndex = (actualIndex * 2);
			Fragment fragmentList = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (fragmentList instanceof ProductListSearchFragment) {
				((ProductListSearchFragment) fragmentList).showMessage(mCurrentIndex); 
			}
			
		}
	};
}
