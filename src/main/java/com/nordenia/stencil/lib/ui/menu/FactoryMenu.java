package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Builds the main screen's drawer menu: its header and items.
 */
public interface FactoryMenu {

	int getApertureSize(int density);

	/**
	 * @return the index of the item opened when the main screen starts.
	 */
	int getInitialItem();

	View getHeader(Context ctx);

	List<MenuItem> getItems(Context ctx);
}
