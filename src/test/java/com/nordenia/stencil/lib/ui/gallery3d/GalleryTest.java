/*
 * Robolectric tests for the Gallery page viewer, run in landscape. Page images are written as
 * bitmaps of distinct widths into the "_zip" folder next to the catalog path, and shownWidth tells
 * which page the pager shows by polling until the bitmap in view is decoded. One test covers the
 * first page, a tap that opens the top bar, a swipe and jumps to catalog pages. Another covers a
 * tap on a catalog with products, which opens the product search. A third covers restoring from
 * saved state and turning to portrait.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.catalogs.CatalogTopBarFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Landscape by default; the last test switches to "port" itself to reach the single-page folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GalleryTest {

	@Test
	public void showsTheCatalogPagesPagesOnSwipeAndJumpsToAPage() throws Exception {
		// Landscape spreads of "cat.ziplf" are in "cat_zip"; each image is told apart by its width.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File pages = new File(dir, "cat_zip");
		pages.mkdirs();
		for (int i = 0; i < 3; i++) {
			// Widths 40, 50 and 60 for page_0 to page_2, the numbers that shownWidth returns
			// below.
			ImageIO.write(new BufferedImage(40 + 10 * i, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pages, "page_" + i + ".jpglf"));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class);
		intent.putExtra("file", new File(dir, "cat.ziplf").getPath());
		intent.putExtra("catalogId", "cat");
		intent.putExtra("title", "Spring");
		Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		// The top state's view is the ViewPager that shows the pages.
		ViewPager pager = (ViewPager) gallery.getStateManager().getTopState().getView();
		assertEquals(40, shownWidth(pager));

		// A tap on a catalog without products shows the top bar; a swipe then turns the page.
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a tap; advancing the clock by a second
		// lets delayed tap handling run before the top bar is looked for.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(gallery.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CatalogTopBarFragment);
		// A leftward drag from x 400 to 100 in 60-pixel steps over 60 ms, so the pager moves to
		// item 1, the 50-wide image.
		pager.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 400, 200, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000 + 10 * i, MotionEvent.ACTION_MOVE, 400 - 60 * i, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2060, MotionEvent.ACTION_UP, 100, 200, 0));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(50, shownWidth(pager));

		// Catalog page 4 is on image 2; a page past the last image falls back to the index hint, 1.
		gallery.loadCatalogPageListener.loadPageCatalog(4);
		pager = (ViewPager) gallery.getStateManager().getTopState().getView();
		assertEquals(60, shownWidth(pager));
		assertSame(gallery.onPageChangedListener, gallery.getStateManager().getTopState().mOnPageChangedListener);
		gallery.loadCatalogPageListener.loadPageCatalog(40);
		pager = (ViewPager) gallery.getStateManager().getTopState().getView();
		assertEquals(50, shownWidth(pager));
	}

	@Test
	public void aTapOnABookWithProductsOpensTheProductSearch() throws Exception {
		// A product row with only catalogId "cat" and a name is enough for the catalog to count as
		// having products.
		ContentValues lamp = new ContentValues();
		lamp.put("catalogId", "cat");
		lamp.put("name", "Table lamp");
		RuntimeEnvironment.getApplication().getContentResolver().insert(new StencilContentUri(RuntimeEnvironment.getApplication()).getProductUri(), lamp);
		Intent intent = onePageBook();
		// bookproduct marks the book as having products, which together with the row above turns
		// the tap into the product search.
		intent.putExtra("bookproduct", true);
		Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		ViewPager pager = (ViewPager) gallery.getStateManager().getTopState().getView();
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Fragment search = gallery.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(search instanceof ProductListSearchFragment);
		// Before anything is typed the list holds the catalog's products.
		final ListView products = (ListView) search.getView().findViewById(R.id.stencil__dynamic_catalog_list_search);
		assertTrue(TestApp.idleUntil(() -> products.getCount() == 1));
	}

	@Test
	public void aViewerRecreatedFromItsStateKeepsItsListenersAndTurnsToPortrait() throws Exception {
		Intent intent = onePageBook();
		Bundle saved = new Bundle();
		// The first activity only fills the saved bundle; a second one built with setup(saved) is
		// the one restored from it.
		Robolectric.buildActivity(Gallery.class, intent).setup().saveInstanceState(saved);
		ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class, intent).setup(saved);
		Gallery gallery = controller.get();
		// The restored top state must hold the gallery's own tap listener.
		assertSame(gallery.tapListener, gallery.getStateManager().getTopState().mTapListener);
		RuntimeEnvironment.setQualifiers("port");
		// After the change to portrait, the top state's media-set-path is expected to end in
		// "cat_zip_single" instead of the landscape "cat_zip" folder.
		controller.configurationChange();
		assertTrue(gallery.getStateManager().getTopState().getData().getString("media-set-path").endsWith("cat_zip_single"));
	}

	/** A catalog "cat.ziplf" whose landscape spread folder holds one page. */
	private static Intent onePageBook() throws Exception {
		// Writes one 40-wide page_0 into "cat_zip"; only the folder is created, not the
		// "cat.ziplf" file the intent names, and no title extra is set.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		new File(dir, "cat_zip").mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "cat_zip/page_0.jpglf"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery.class);
		intent.putExtra("file", new File(dir, "cat.ziplf").getPath());
		intent.putExtra("catalogId", "cat");
		return intent;
	}

	/** Waits for the pool to decode the image shown, then returns the width of its bitmap. */
	private static int shownWidth(ViewPager pager) throws InterruptedException {
		// Each try idles the main looper for 20 ms and sleeps 20 ms so the decode pool can finish,
		// giving up after 100 tries with -1.
		for (int tries = 0; tries < 100; tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Nothing draws under Robolectric, so the pager's scroll is advanced here.
			pager.computeScroll();
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageView image = (ImageView) pager.getChildAt(i);
				// The child whose left edge equals the pager's scroll offset is the page in view;
				// a child without a drawable yet is skipped until a later try.
				if (image.getLeft() == pager.getScrollX() && image.getDrawable() != null) {
					return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
				}
			}
			Thread.sleep(20);
		}
		return -1;
	}
}
