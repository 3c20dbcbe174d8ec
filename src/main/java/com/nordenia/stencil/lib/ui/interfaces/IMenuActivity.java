package com.nordenia.stencil.lib.ui.interfaces;

import android.app.ActionBar;
import android.support.v4.widget.DrawerLayout;

/**
 * An activity whose action bar ActionBarCustomizationUtil customizes, with the drawer that its
 * menu button opens.
 */
public interface IMenuActivity {

	ActionBar getActionBar();

	DrawerLayout getDrawerLayout();
}
