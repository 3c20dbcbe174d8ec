package com.nordenia.stencil.lib.ui.catalogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * The bar the page viewer shows over a catalog without products on a single tap: the catalog's
 * title, the pages of the image shown ("catalogPage" is the first, 0-based) and a button that
 * closes the catalog.
 */
public class CatalogTopBarFragment extends Fragment {

	private static final String ARG_CATALOG_TITLE = "catalogTitle";
	private static final String ARG_CATALOG_PAGE = "catalogPage";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stencil__fragment_catalog_topbar, container, false);
		Bundle args = getArguments();
		int page = args.getInt(ARG_CATALOG_PAGE);

		TextView title = (TextView) view.findViewById(R.id.stencil__catalog_topbar_title);
		title.setText(args.getString(ARG_CATALOG_TITLE));
		TextView pages = (TextView) view.findViewById(R.id.stencil__catalog_topbar_pages);
		pages.setText(getString(R.string.stencil__catalog_topbar_pages, page + 1, page + 2));
		view.findViewById(R.id.stencil__catalog_topbar_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return view;
	}
}
