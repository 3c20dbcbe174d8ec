/*
 * Signs in on a central folder that holds two resource categories, one document and one video,
 * then checks the ResourcesService counts and unread flags across the category hierarchy.
 * Resources arrive after sign-in, so the test idles until both are counted before it asserts
 * anything. Marking the document read must clear the unread state of its own category only.
 */
package com.nordenia.stencil.lib.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordenia.stencil.app.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourcesServiceImplTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void readingAResourceChangesItsCategorysCountsAndUnreadState() throws Exception {
		File central = temp.newFolder("central");
		// 400 is the parent and 400.1 its child, so counting under 400 takes the document in 400.1
		// plus the video in 400, which gives 2.
		TestApp.write(central, "feeds/resource_categories/records.json", "[{\"assetid\": \"400\", \"assetname\": \"Resources\", \"category\": \"400\"},"
				+ " {\"assetid\": \"1\", \"assetname\": \"Brochures\", \"category\": \"400.1\"}]");
		TestApp.write(central, "feeds/documents/records.json", "[{\"assetid\": \"guide.pdf\", \"custom1\": \"Name:Guide\", \"category\": \"400.1\"}]");
		TestApp.write(central, "feeds/documents/guide.pdf", "pdf");
		TestApp.write(central, "feeds/videos/records.json", "[{\"assetid\": \"intro.mp4\", \"custom1\": \"Name:Intro\", \"category\": \"400\"}]");
		TestApp.write(central, "feeds/videos/intro.mp4", "mp4");
		TestApp.signIn(central);
		final ResourcesService service = TestApp.get(ResourcesService.class);
		TestApp.idleUntil(() -> service.count(Type.DOCUMENT_AND_VIDEO, "400") == 2);
		assertEquals(2, service.count(Type.DOCUMENT_AND_VIDEO, "400"));
		// Only the video matches Type.VIDEO, so the same category counts 1.
		assertEquals(1, service.count(Type.VIDEO, "400"));
		assertTrue(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400.1"));

		service.setAsReaded(Type.DOCUMENT_AND_VIDEO, "guide.pdf");
		assertFalse(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400.1"));
		// The video filed directly under 400 is still unread, so the parent keeps its unread
		// state.
		assertTrue(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400"));
		assertEquals("Brochures", service.getCategoryNameByHierarchy(Type.DOCUMENT_AND_VIDEO, "400.1"));
	}
}
