package com.nordenia.stencil.lib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

/**
 * The main screen: the content frame, the left drawer with the menu of the injected FactoryMenu
 * (its header first) and the right drawer list that screens fill with their filters.
 */
public class MainActivity extends BaseFragmentActivity {

	@Inject
	private FactoryMenu factoryMenu;
	@Inject
	private DrawerItemClickListener drawerItemClickListener;

	protected DrawerLayout mDrawerLayout;
	private ListView mLeftDrawerList;
	private ListView mRightDrawerList;
	private List<MenuItem> mItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
		mRightDrawerList = (ListView) findViewById(R.id.right_drawer);
		mItems = factoryMenu.getItems(this);
		mLeftDrawerList.addHeaderView(factoryMenu.getHeader(this), null, false);
		mLeftDrawerList.setAdapter(new MenuItem.MenuAdapter(this, mItems));
		drawerItemClickListener.init(this, mDrawerLayout, mItems, mLeftDrawerList, -1);
		mLeftDrawerList.setOnItemClickListener(drawerItemClickListener);
		if (savedInstanceState == null) {
			drawerItemClickListener.selectItem(factoryMenu.getInitialItem());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (MenuItem item : mItems) {
			item.subscribe();
			item.update(null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (MenuItem item : mItems) {
			item.unsubscribe();
		}
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	/**
	 * Shows the screen of a menu item in the content frame, dropping the screens stacked over the
	 * previous one and the right drawer's filters, which a screen sets when it opens.
	 */
	@Override
	public void replaceFragment(Fragment fragment) {
		mRightDrawerList.setAdapter(null);
		mRightDrawerList.setOnItemClickListener(null);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	/**
	 * A signed-in member must enter the PIN again: an unlock activity declared in meta-data takes
	 * precedence over UnlockActivity.
	 */
	@Override
	public void lockApp() {
		super.lockApp();
		if (!isUserAnonymous()) {
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
			if (intent == null) {
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
	}

	/**
	 * Back to the menu's first screen.
	 */
	public void goHome() {
		drawerItemClickListener.selectItem(factoryMenu.getInitialItem());
	}

	public void setMenuListRightAdapter(ListAdapter adapter) {
		mRightDrawerList.setAdapter(adapter);
	}

	public ListView getMenuListRight() {
		return mRightDrawerList;
	}
}
