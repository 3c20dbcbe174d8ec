package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * Opens the menu item tapped in the drawer's list, whose first row is the header.
 */
public interface DrawerItemClickListener extends AdapterView.OnItemClickListener {

	void init(Context context, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList, int currentPosition);

	void selectItem(int position);

	MenuItem getCurrentMenuItem();

	boolean isNavigationAllowed();

	/**
	 * While false, taps on the menu do not navigate (a screen is in the middle of a payment).
	 */
	void setNavigationAllowed(boolean isNavigationAllowed);

	void setLastItemSelected(int position);
}
