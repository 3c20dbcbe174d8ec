/*
 * Opens CatalogActivity for a dynamic book of catalog spring, recreates it, and checks that the
 * content frame again holds a DynamicCatalogFragment.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

	@Test
	public void aDynamicBookInPortraitShowsTheDynamicCatalogAgainAfterRecreation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class);
		intent.putExtra("bookdynamic", true);
		intent.putExtra("catalogId", "spring");
		ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
		// recreate destroys the activity and builds a new one from the saved state, so the check
		// runs on the fragment that exists after recreation.
		controller.recreate();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DynamicCatalogFragment);
	}
}
