/*
 * Handles taps on the navigation drawer list by closing the drawer and running the matching menu
 * item. It tracks which item is checked and uses an allow-navigation flag. List positions are
 * offset by one from the items list. Taps are ignored when navigation is blocked, or when the
 * current item is tapped again, unless it is the last entry.
 */
package com.nordenia.stencil.app;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

public class DrawerItemClickListenerImpl implements DrawerItemClickListener{

	private ListView mLeftDrawerList;
	private List<MenuItem> items;
	private Context mContext;
	private DrawerLayout mDrawerLayout;
	/**
	 * Index into items of the checked entry; -1 means none.
	 */
	private int lastClickedPosition = -1;
	/**
	 * Cleared by setNavigationAllowed(false) to block taps; every selectItem sets it back to true.
	 */
	private boolean isNavigationAllowed = true;

	@Override
	public void init (Context contex, DrawerLayout drawerLayout, List<MenuItem> items, ListView leftDrawerList, int currentPosition){

		this.mLeftDrawerList=leftDrawerList;
		this.items=items;
		this.mDrawerLayout=drawerLayout;
		this.mContext=contex;
		this.lastClickedPosition=currentPosition;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// List position 0 has no entry; for example, position 3 maps to items.get(2).
		int itemIndex = position-1;

		closeDrawer();

		// Navigates when a different item is tapped; tapping the current item again runs it only
		// if it is the last entry.
		if (position>0 && lastClickedPosition != itemIndex){
			if (isNavigationAllowed) {
				selectItem(itemIndex);
			}
		} else if (items.size()-1 == itemIndex && isNavigationAllowed) {
			selectItem(itemIndex);
		}
	}

	@Override
	public void selectItem(int position) {

		// The previous item is unchecked before the new one is checked, so only one item is
		// checked at a time.
		if (lastClickedPosition >= 0) {
			items.get(lastClickedPosition).setChecked(false);
		}

		items.get(position).setChecked(true);

		items.get(position).click(mContext);

		lastClickedPosition = position;

		isNavigationAllowed = true;
	}

	protected void closeDrawer() {

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}

	}

	@Override
	public MenuItem getCurrentMenuItem() {

		MenuItem currentItem = null;

		if (lastClickedPosition >= 0) {
			currentItem = this.items.get(lastClickedPosition);
		}

		return currentItem;
	}

	@Override
	public boolean isNavigationAllowed() {

		return isNavigationAllowed;
	}

	@Override
	public void setNavigationAllowed(boolean isNavigationAllowed) {

		this.isNavigationAllowed = isNavigationAllowed;
	}

	@Override
	public void setLastItemSelected(int position) {

		// Moves the index without changing checked states or running the item's click.
		lastClickedPosition = position;

	}

}
