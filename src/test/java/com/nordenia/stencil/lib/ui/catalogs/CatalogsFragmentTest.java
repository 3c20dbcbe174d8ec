/*
 * Robolectric tests of the catalogs shelf, hosted in a small activity that adds CatalogsFragment
 * to its content frame. Most tests feed catalog records straight into
 * CatalogsServiceImpl.feedUpdated as ContentValues wrapped in AssetContentVO, then idle the main
 * looper until the RecyclerView shows the rows. One test instead signs in through TestApp on a
 * central folder, so the feed arrives while the shelf is already open. The tests check the row
 * title and the Gallery intent, how previews are told apart from books and named, that a recycled
 * row keeps its own thumbnail, that pausing drops the status checker, and that tapping the status
 * row toggles the download pause.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.api.FeedService;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsServiceImpl;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CatalogsFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The fragment is added only when there is no saved state, so a recreated host keeps the
	 * restored fragment instead of adding a second one.
	 */
	public static class Host extends BaseFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.stencil__activity_fragment_container);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, CatalogsFragment.createNewInstance(false)).commit();
			}
		}
	}

	@Test
	public void shelfListsTheCatalogsAndOpensABookInTheGallery() throws Exception {
		// The file is never written; only its path is used, as the catalog's contentpath and as
		// the value expected in the Gallery extra.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.ziplf");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ContentValues values = new ContentValues();
		values.put("assetid", "cat.ziplf");
		// custom1's "Name:Spring" is expected to become the title shown on the row.
		values.put("custom1", "Name:Spring");
		values.put("custom4", "StartAt=0");
		values.put("updateat", 1000L);
		values.put("contentpath", file.getPath());
		CatalogsServiceImpl service = (CatalogsServiceImpl) RoboGuice.getInjector(host).getInstance(CatalogsService.class);
		// Feeding the service directly needs no central folder or sign-in, and the shelf is
		// expected to show the one catalog given here.
		service.feedUpdated("catalogs", Arrays.asList(new AssetContentVO("catalogs", values)));
		RecyclerView shelf = (RecyclerView) host.findViewById(R.id.gridview);
		// Polls up to 100 rounds, each 20 ms of looper time plus 20 ms of real sleep, until the
		// shelf has a row.
		for (int i = 0; i < 100 && shelf.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals(1, shelf.getChildCount());
		assertEquals("Spring", ((TextView) shelf.getChildAt(0).findViewById(R.id.stencil__catalog_title_progress)).getText().toString());
		// A tap on the cover must start Gallery, with the book's contentpath in the file extra.
		shelf.getChildAt(0).findViewById(R.id.stencil__catalog_image).performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), opened.getComponent().getClassName());
		assertEquals(file.getPath(), opened.getStringExtra("file"));
	}

	@Test
	public void theShelfOpenWhileACatalogDownloadsListsItAfterwards() throws Exception {
		File central = temp.newFolder("central");
		TestApp.write(central, "feeds/catalogs/records.json", "[{\"assetid\": \"new.pdf\", \"custom1\": \"Name:New\", \"custom4\": \"Document\"}]");
		TestApp.write(central, "feeds/catalogs/new.pdf", "%PDF-1.4");
		// The host is built before signIn, so the shelf already exists when the catalogs feed
		// arrives.
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		TestApp.signIn(central);
		final RecyclerView shelf = (RecyclerView) host.findViewById(R.id.gridview);
		assertTrue(TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shelf.getChildCount() == 1;
			}
		}));
	}

	@Test
	public void aPreviewImageInTheCatalogsFeedIsNoCatalog() throws Exception {
		ContentValues book = new ContentValues();
		book.put("assetid", "cat.ziplf");
		book.put("custom1", "Name:Spring");
		book.put("custom4", "StartAt=0");
		book.put("contentpath", new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.ziplf").getPath());
		ContentValues preview = new ContentValues();
		// An id with the FP_ prefix and the .jpglf extension beside the book is expected to count
		// as the book's preview, not as a second catalog.
		preview.put("assetid", "FP_cat.jpglf");
		preview.put("contentpath", new File(RuntimeEnvironment.getApplication().getFilesDir(), "FP_cat.jpglf").getPath());
		CatalogsServiceImpl service = (CatalogsServiceImpl) RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CatalogsService.class);
		service.feedUpdated("catalogs", Arrays.asList(new AssetContentVO("catalogs", book), new AssetContentVO("catalogs", preview)));
		assertEquals(1, service.countCatalogs());
		// From cat.ziplf the preview name is FP_cat.jpglf in the same folder, which matches the
		// contentpath of the preview record.
		assertEquals(preview.getAsString("contentpath"), service.getCatalogs().get(0).getPreviewImagePath());
	}

	@Test
	public void aFileNameWithParenthesesGetsItsPreviewPath() {
		ContentValues book = new ContentValues();
		book.put("assetid", "spring (2).ziplf");
		book.put("custom1", "Name:Spring");
		book.put("custom4", "StartAt=0");
		book.put("contentpath", "/files/spring (2).ziplf");
		CatalogsServiceImpl service = (CatalogsServiceImpl) RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CatalogsService.class);
		service.feedUpdated("catalogs", Arrays.asList(new AssetContentVO("catalogs", book)));
		// Traced: /files/spring (2).ziplf becomes /files/FP_spring (2).jpglf, FP_ in front of the
		// file name and .jpglf in place of .ziplf; the parentheses must pass through unchanged.
		assertEquals("/files/FP_spring (2).jpglf", service.getCatalogs().get(0).getPreviewImagePath());
	}

	/** A thumbnail still loading for the catalog a row showed before is not set on the row. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRowRecycledWhileAThumbnailLoadsKeepsItsOwn() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Only b gets a preview file, and its 44 px width makes b's bitmap recognizable on the
		// row.
		ImageIO.write(new BufferedImage(44, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "FP_b.jpglf"));
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		List<AssetContentVO> books = new ArrayList<AssetContentVO>();
		for (String id : new String[] { "a", "b" }) {
			ContentValues book = new ContentValues();
			book.put("assetid", id + ".ziplf");
			book.put("custom1", "Name:" + id);
			book.put("custom4", "StartAt=0");
			// a gets the later updateat, and the bindings below take a at position 0 and b at
			// position 1.
			book.put("updateat", id.equals("a") ? 2000L : 1000L);
			book.put("contentpath", new File(dir, id + ".ziplf").getPath());
			books.add(new AssetContentVO("catalogs", book));
		}
		((CatalogsServiceImpl) RoboGuice.getInjector(host).getInstance(CatalogsService.class)).feedUpdated("catalogs", books);
		final RecyclerView shelf = (RecyclerView) host.findViewById(R.id.gridview);
		assertTrue(TestApp.idleUntil(() -> shelf.getChildCount() == 2));
		final RecyclerView.ViewHolder row = shelf.findViewHolderForAdapterPosition(1);
		final ImageView image = (ImageView) row.itemView.findViewById(R.id.stencil__catalog_image);
		// Waits until b's 44 px thumbnail is set on the row at position 1.
		assertTrue(TestApp.idleUntil(() -> width(image) == 44));
		// Scrolled: the row shows "a", whose preview is missing and never cached, then "b" again.
		shelf.getAdapter().onBindViewHolder(row, 0);
		shelf.getAdapter().onBindViewHolder(row, 1);
		// Ten rounds of 50 ms sleep plus idle give any load still pending for a time to finish,
		// and the row must still show b's 44 px bitmap afterwards.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(44, width(image));
	}

	@Test
	public void thePausedShelfStopsItsStatusChecker() {
		// After setup and pause, the handler must hold no pending run of the status checker; both
		// fields are read by reflection, so renaming mHandler or mStatusChecker breaks this test.
		Host host = Robolectric.buildActivity(Host.class).setup().pause().get();
		Object shelf = host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Handler handler = ReflectionHelpers.getField(shelf, "mHandler");
		assertFalse(handler.hasCallbacks((Runnable) ReflectionHelpers.getField(shelf, "mStatusChecker")));
	}

	private static int width(ImageView image) {
		// Returns -1 for anything that is not a BitmapDrawable, including a null drawable, since
		// instanceof is false for null.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void aTapOnTheStatusRowPausesThenResumesTheDownloads() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		FeedService feeds = RoboGuice.getInjector(host).getInstance(FeedingModuleManager.class).getFeedService();
		// Each tap on the progress row flips the feed service's isPausedDownload: the first sets
		// it to true, the second back to false.
		host.findViewById(R.id.stencil__catalogs_progress_layout).performClick();
		assertTrue(feeds.isPausedDownload);
		host.findViewById(R.id.stencil__catalogs_progress_layout).performClick();
		assertFalse(feeds.isPausedDownload);
	}
}
