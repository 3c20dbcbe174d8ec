package com.nordenia.stencil.lib.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ResourcesServiceImplTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void readingAResourceChangesItsCategorysCountsAndUnreadState() throws Exception {
		File central = temp.newFolder("central");
		write(central, "feeds/resource_categories/records.json", "[{\"assetid\": \"400\", \"assetname\": \"Resources\", \"category\": \"400\"},"
				+ " {\"assetid\": \"1\", \"assetname\": \"Brochures\", \"category\": \"400.1\"}]");
		write(central, "feeds/documents/records.json", "[{\"assetid\": \"guide.pdf\", \"custom1\": \"Name:Guide\", \"category\": \"400.1\"}]");
		write(central, "feeds/documents/guide.pdf", "pdf");
		write(central, "feeds/videos/records.json", "[{\"assetid\": \"intro.mp4\", \"custom1\": \"Name:Intro\", \"category\": \"400\"}]");
		write(central, "feeds/videos/intro.mp4", "mp4");
		ResourcesService service = start(central);
		for (int i = 0; i < 100 && service.count(Type.DOCUMENT_AND_VIDEO, "400") < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, service.count(Type.DOCUMENT_AND_VIDEO, "400"));
		assertEquals(1, service.count(Type.VIDEO, "400"));
		assertTrue(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400.1"));

		service.setAsReaded(Type.DOCUMENT_AND_VIDEO, "guide.pdf");
		assertFalse(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400.1"));
		assertTrue(service.hasUnreaded(Type.DOCUMENT_AND_VIDEO, "400"));
		assertEquals("Brochures", service.getCategoryNameByHierarchy(Type.DOCUMENT_AND_VIDEO, "400.1"));
	}

	static ResourcesService start(File central) {
		Application app = RuntimeEnvironment.getApplication();
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("urlleapcentral", central.getPath());
		RoboGuice.getInjector(app).getInstance(DirectorService.class).start(properties, new StartCallback() {
			@Override
			public void startSuccess() {
			}

			@Override
			public void startFailed(LeapError error) {
			}
		});
		return RoboGuice.getInjector(app).getInstance(ResourcesService.class);
	}

	static void write(File central, String path, String text) throws IOException {
		File file = new File(central, path);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
