package com.nordenia.stencil.lib.ui.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CatalogsFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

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
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.ziplf");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ContentValues values = new ContentValues();
		values.put("assetid", "cat.ziplf");
		values.put("custom1", "Name:Spring");
		values.put("custom4", "StartAt=0");
		values.put("updateat", 1000L);
		values.put("contentpath", file.getPath());
		CatalogsServiceImpl service = (CatalogsServiceImpl) RoboGuice.getInjector(host).getInstance(CatalogsService.class);
		service.feedUpdated("catalogs", Arrays.asList(new AssetContentVO("catalogs", values)));
		RecyclerView shelf = (RecyclerView) host.findViewById(R.id.gridview);
		for (int i = 0; i < 100 && shelf.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals(1, shelf.getChildCount());
		assertEquals("Spring", ((TextView) shelf.getChildAt(0).findViewById(R.id.stencil__catalog_title_progress)).getText().toString());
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
		preview.put("assetid", "FP_cat.jpglf");
		preview.put("contentpath", new File(RuntimeEnvironment.getApplication().getFilesDir(), "FP_cat.jpglf").getPath());
		CatalogsServiceImpl service = (CatalogsServiceImpl) RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CatalogsService.class);
		service.feedUpdated("catalogs", Arrays.asList(new AssetContentVO("catalogs", book), new AssetContentVO("catalogs", preview)));
		assertEquals(1, service.countCatalogs());
		assertEquals(preview.getAsString("contentpath"), service.getCatalogs().get(0).getPreviewImagePath());
	}

	@Test
	public void aTapOnTheStatusRowPausesThenResumesTheDownloads() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		FeedService feeds = RoboGuice.getInjector(host).getInstance(FeedingModuleManager.class).getFeedService();
		host.findViewById(R.id.stencil__catalogs_progress_layout).performClick();
		assertTrue(feeds.isPausedDownload);
		host.findViewById(R.id.stencil__catalogs_progress_layout).performClick();
		assertFalse(feeds.isPausedDownload);
	}
}
