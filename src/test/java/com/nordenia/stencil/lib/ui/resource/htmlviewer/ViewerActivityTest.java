package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordenia.stencil.lib.ui.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

	@Test
	public void zippedHtmlCatalogOpensItsIndexInTheViewer() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File zip = new File(dir, "promo.ziplf");
		// The zip file is created empty; the page content comes only from the "promo_zip" folder
		// beside it.
		zip.createNewFile();
		new File(dir, "promo_zip").mkdirs();
		try (FileWriter index = new FileWriter(new File(dir, "promo_zip/index.html"))) {
			index.write("<html><body>Promo</body></html>");
		}

		Activity host = Robolectric.setupActivity(Activity.class);
		// openFile is expected to return true and to start the next activity from the host.
		assertTrue(Utils.openFile(host, zip.getPath(), null, null));
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), opened.getComponent().getClassName());

		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, opened).setup().get();
		ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
		// The WebView is reached as the first child at each of three levels below the activity's
		// content view.
		WebView webView = (WebView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals("file://" + dir.getPath() + "/promo_zip/index.html", shadowOf(webView).getLastLoadedUrl());
	}
}
