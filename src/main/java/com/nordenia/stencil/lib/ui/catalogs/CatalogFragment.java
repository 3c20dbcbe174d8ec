package com.nordenia.stencil.lib.ui.catalogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.gallery3d.PhotoPage;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.io.File;

/**
 * The pages of the catalog file in the "file" argument, as CatalogActivity shows it: in landscape
 * the images of "cat_zip" for "cat.ziplf", in portrait those of "cat_zip_single", as in Gallery.
 */
public class CatalogFragment extends Fragment {

	private final ThreadPool mThreadPool = new ThreadPool();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String ext = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "_zip_single" : "_zip";
		File folder = new File(getArguments().getString("file").replace(".ziplf", ext));

		ViewPager pager = new ViewPager(getActivity());
		pager.setBackgroundResource(R.color.stencil__gallery_background);
		pager.setAdapter(new PhotoPage.PageAdapter(getActivity(), mThreadPool, folder));
		return pager;
	}
}
