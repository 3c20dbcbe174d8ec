/*
 * Robolectric tests of the resource browser fragment and its adapter. They run over one fixed data
 * set, which the show helper writes into a fresh central folder as feed records. The set has a
 * root category 400 with children 400.1 (Brochures) and 400.2 (Clips), two PDFs in 400.1 and one
 * video in 400.2. show signs in and waits until the resources service counts all three resources
 * under 400. It then places the fragment in a LoginActivity's content container and sets the host
 * and central fields that the other helpers read. Lists, thumbnails and shares all complete
 * asynchronously, so each check polls through TestApp.idleUntil.
 */
package com.nordenia.stencil.lib.ui.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.stencil.app.TestApp;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.resource.ResourceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Documents and a video in two categories arrive through the feeds; the browser lists them and
 * shares the video's link.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Both fields are set by show, so every test calls show exactly once before touching them.
	 */
	private FragmentActivity host;
	private File central;

	@Test
	public void listsTheCategoriesThenACategorysResources() throws Exception {
		// With root true, category 400 lists its subcategories rather than resources.
		VideosFragment fragment = show(Category.create("400", "Resources", "400"), true);
		ListView list = (ListView) fragment.getView().findViewById(R.id.stencil__resource_main_list);
		idleUntil(list, 2);
		assertEquals("Brochures", ((ResourceTreeItem) list.getItemAtPosition(0)).category.getName());
		assertEquals("Clips", ((ResourceTreeItem) list.getItemAtPosition(1)).category.getName());

		// Clicking Brochures replaces the fragment in the same container; idling the main looper
		// runs that transaction before it is looked up.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		VideosFragment child = (VideosFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView childList = (ListView) child.getView().findViewById(R.id.stencil__resource_main_list);
		idleUntil(childList, 2);
		// Price list has updateat 2 and Guide updateat 1, so the test expects the newer document
		// first.
		assertEquals("Name:Price list", ((ResourceTreeItem) childList.getItemAtPosition(0)).resource.getContent().custom1);
		assertEquals(Type.DOCUMENT, ((ResourceTreeItem) childList.getItemAtPosition(1)).resource.getType());
	}

	@Test
	public void sharingAVideoSharesTheLinkTextOfTheReply() throws Exception {
		// Root false on Clips (400.2), whose only resource is the intro video.
		VideosFragment fragment = show(Category.create("2", "Clips", "400.2"), false);
		ListView list = (ListView) fragment.getView().findViewById(R.id.stencil__resource_main_list);
		idleUntil(list, 1);
		// A row is built directly from the adapter and its share icon clicked.
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_resource_share).performClick();
		TestApp.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(host).getNextStartedActivity();
		// The started intent is a chooser, and the share intent it wraps carries the text under
		// EXTRA_TEXT.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Example: the sender's email and " shares with you:", a newline, then the name taken from
		// custom1 "Name:Intro", a colon and a space, and the video file's URI inside the central
		// folder.
		assertEquals("ana@example.com shares with you:\nIntro: " + new File(central, "feeds/videos/intro.mp4").toURI(), text);
	}

	@Test
	public void theTitleIsTheMenuItemsThenTheCategoryPath() throws Exception {
		VideosFragment fragment = show(Category.create("400", "Library", "400"), true);
		// At the root, the title is the name passed in with the category.
		assertEquals("Library", title());
		ListView list = (ListView) fragment.getView().findViewById(R.id.stencil__resource_main_list);
		idleUntil(list, 2);
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// In the child, the title joins the feed's names for 400 and 400.1, each followed by a
		// slash, so "Library" no longer appears.
		assertEquals("Resources/Brochures/", title());
	}

	@Test
	public void aRowRecycledWhileItsThumbnailLoadsKeepsItsNewItemsThumbnail() throws Exception {
		// Row 0 is the price list and row 1 the guide, in the order the fragment listed them.
		final VideosAdapter adapter = newAdapter(show(Category.create("1", "Brochures", "400.1"), false), 2);
		final ImageView guide = (ImageView) adapter.getView(1, null, null).findViewById(R.id.img_resource_thumbnail);
		final Bitmap loading = thumbnail(guide);
		// The first drawable is the loading bitmap; waiting until it changes means the guide's
		// thumbnail has arrived.
		assertTrue(TestApp.idleUntil(() -> thumbnail(guide) != loading));

		// The row starts loading the price list's thumbnail, then shows the guide's from the cache.
		View row = adapter.getView(0, null, null);
		// The same row view is first bound to the price list, which starts that load, then reused
		// for the guide.
		adapter.getView(1, row, null);
		// A separate row waits until the price list's thumbnail has also loaded.
		TestApp.idleUntil(() -> thumbnail((ImageView) adapter.getView(0, null, null).findViewById(R.id.img_resource_thumbnail)) != loading);
		// The pause and idle let any late result for the price list reach the recycled row. That
		// row must still hold the guide's bitmap instance.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(thumbnail(guide), thumbnail((ImageView) row.findViewById(R.id.img_resource_thumbnail)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCategorysThumbnailIsMadeWithoutExternalStorage() throws Exception {
		// External storage points at a path under the temporary folder that is never created.
		ShadowEnvironment.setExternalStorageDirectory(temp.getRoot().toPath().resolve("unmounted"));
		VideosAdapter adapter = newAdapter(show(Category.create("400", "Resources", "400"), true), 1);
		final ImageView brochures = (ImageView) adapter.getView(0, null, null).findViewById(R.id.img_resource_thumbnail);
		final Bitmap loading = thumbnail(brochures);
		assertTrue(TestApp.idleUntil(() -> thumbnail(brochures) != loading));
		// The category row ends up with a real bitmap in place of the loading one.
		assertNotNull(thumbnail(brochures));
	}

	/** An adapter of its own, so with no thumbnail in its cache, over the list's first rows. */
	private VideosAdapter newAdapter(VideosFragment fragment, int rows) throws Exception {
		ListView list = (ListView) fragment.getView().findViewById(R.id.stencil__resource_main_list);
		idleUntil(list, rows);
		List<ResourceTreeItem> items = new ArrayList<>();
		for (int i = 0; i < rows; i++) {
			items.add((ResourceTreeItem) list.getItemAtPosition(i));
		}
		// A new adapter starts with an empty thumbnail cache, so its loads cannot be answered by
		// the fragment's own adapter.
		VideosAdapter adapter = new VideosAdapter(host, ResourceType.DOCUMENT_AND_VIDEO, "ana@example.com", null);
		adapter.swap(items);
		return adapter;
	}

	private static Bitmap thumbnail(ImageView image) {
		// Assumes the image holds a BitmapDrawable; any other drawable throws ClassCastException.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private String title() {
		return ((TextView) host.getActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText().toString();
	}

	private VideosFragment show(Category category, boolean root) throws Exception {
		// TemporaryFolder.newFolder throws if the folder already exists, so show can run only once
		// per test.
		central = temp.newFolder("central");
		TestApp.write(central, "feeds/resource_categories/records.json", "[{\"assetid\": \"400\", \"assetname\": \"Resources\", \"category\": \"400\"},"
				+ " {\"assetid\": \"1\", \"assetname\": \"Brochures\", \"category\": \"400.1\"}, {\"assetid\": \"2\", \"assetname\": \"Clips\", \"category\": \"400.2\"}]");
		TestApp.write(central, "feeds/documents/records.json", "[{\"assetid\": \"guide.pdf\", \"custom1\": \"Name:Guide\", \"category\": \"400.1\", \"updateat\": 1},"
				+ " {\"assetid\": \"prices.pdf\", \"custom1\": \"Name:Price list\", \"category\": \"400.1\", \"updateat\": 2}]");
		TestApp.write(central, "feeds/documents/guide.pdf", "pdf");
		TestApp.write(central, "feeds/documents/prices.pdf", "pdf");
		TestApp.write(central, "feeds/videos/records.json", "[{\"assetid\": \"intro.mp4\", \"custom1\": \"Name:Intro\", \"category\": \"400.2\"}]");
		TestApp.write(central, "feeds/videos/intro.mp4", "mp4");
		TestApp.signIn(central);
		final ResourcesService resources = TestApp.get(ResourcesService.class);
		// Two documents plus one video make three under 400. Building the fragment before the
		// feeds have synced could show empty lists.
		TestApp.idleUntil(() -> resources.count(Type.DOCUMENT_AND_VIDEO, "400") == 3);
		host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		VideosFragment fragment = VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, root);
		// commitNow makes the fragment's view available as soon as this returns.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	private static void idleUntil(final ListView list, final int count) throws Exception {
		// Passes once at least count rows are present, and fails the test if that never happens.
		assertTrue(TestApp.idleUntil(() -> list.getCount() >= count));
	}
}
