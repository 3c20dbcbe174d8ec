/*
 * Builds a custom action bar for screens whose activity implements IMenuActivity. Each builder
 * shows the bar with the home icon and default title hidden and inflates view_actionbar as the
 * custom view. It puts the border background on its container, then fills a left button, a title,
 * a logo shown only for an empty title, and a right button. The left button either toggles the
 * activity's left drawer or is a caller-defined previous button with its own icon, text and
 * listener. The makeActionBar overloads cast the Activity and forward to the matching
 * showMenuTitleAndNext or showMenuAndTitle.
 */
package com.nordenia.stencil.lib.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

public class ActionBarCustomizationUtil {
	/**
	 * With a drawer, the left button becomes an icon-only menu toggle. Without one it is set to
	 * GONE, so it takes up no space in the bar rather than leaving an empty slot.
	 */
	private static void bindMenuButton(View container, final DrawerLayout drawerLayout){
		Button left = (Button)container.findViewById(R.id.actionbar_left);
		if(drawerLayout!=null){
			left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// isDrawerVisible is true while the drawer is even partly shown, so a tap
					// during the slide closes it instead of reopening it.
					if(drawerLayout.isDrawerVisible(Gravity.LEFT))drawerLayout.closeDrawer(Gravity.LEFT);
					else drawerLayout.openDrawer(Gravity.LEFT);
				}
			});
			left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_menu, 0, 0, 0);
			clearBackground(left);
			left.setText(null);
		}else{
			left.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * setBackground exists only from Jelly Bean on, so older devices get the deprecated
	 * setBackgroundDrawable; TargetApi keeps lint from flagging the newer call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void clearBackground(Button button){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(null);
		} else {
			button.setBackground(null);
		}
	}
	
	/**
	 * Text-only next button: sets the listener, the shared next colour, no background and the
	 * given text, and always makes it VISIBLE. Compound drawables are left as the layout defines
	 * them.
	 */
	private static void bindNextButton(View container, String text, OnClickListener listener){
		Button right = (Button)container.findViewById(R.id.actionbar_right);
    	right.setOnClickListener(listener);
		right.setTextColor(container.getResources().getColor(
				R.color.stencil__bar_next_color));
		clearBackground(right);
		right.setText(text);
		right.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Icon-only next button: when isBind is true it puts ic_menu_next at the right edge and
	 * removes any text. Otherwise it uses INVISIBLE, which hides the button but keeps its width,
	 * so the title stays where it would be with the button shown.
	 */
	private static void bindNextButton(View container, boolean isBind, OnClickListener listener){
		Button right = (Button)container.findViewById(R.id.actionbar_right);
		if(isBind){
			right.setOnClickListener(listener);
			right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_next, 0);;
			clearBackground(right);
			right.setText(null);
		}else{
			right.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The button is hidden only when there is neither an icon (resourceId 0) nor text. For
	 * example, 0 with "Done" gives a text-only button, and 0 with "" hides it. nextText must not
	 * be null because equals is called on it.
	 */
	private static void bindNextButton(View container, int resourceId, String nextText, OnClickListener listener){
		Button right = (Button)container.findViewById(R.id.actionbar_right);
		if(resourceId == 0 && nextText.equals(""))
		{
			right.setVisibility(View.INVISIBLE);
		}
		else
		{
			right.setVisibility(View.VISIBLE);
		}
		
    	right.setOnClickListener(listener);
    	// A resource id of 0 means no drawable, so passing 0 clears the right icon instead of
    	// keeping the layout's.
    	right.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);;
    	right.setBackgroundResource(0);
		right.setTextColor(container.getResources().getColor(
				R.color.stencil__bar_next_color));
		right.setText(nextText);
	}
	

	/**
	 * The ActionBar calls here exist only from Honeycomb on, so the NewApi lint check is
	 * suppressed.
	 */
	@SuppressLint("NewApi")
	private static void setupActionBar(ActionBar actionBar){
		actionBar.show();
		// Hiding the home icon and the built-in title and enabling the custom view leaves only the
		// custom layout visible; without setDisplayShowCustomEnabled(true) the custom view would
		// not be drawn.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Drawer toggle on the left, title in the middle, and the right button hidden through the
	 * isBind=false path. title must not be null, since equals is called on it after it is set.
	 */
	private static void showMenuAndTitle(IMenuActivity context, String title){
		ActionBar actionBar = context.getActionBar();
		DrawerLayout drawerLayout = context.getDrawerLayout();
		setupActionBar(actionBar);
		// Setting the custom view by layout id inflates a new view, replacing the previous one.
		// Each call therefore starts from the layout's default visibilities and listeners, not
		// from an earlier call's state.
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, drawerLayout);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);

		
   		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		// An empty title shows the logo in its place: "" shows the logo, "Settings" hides it and
   		// shows the text.
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}		
		
		bindNextButton(container, false, null);
		
		
	}
	
	/**
	 * Same as showMenuAndTitle, but the right button shows the ic_menu_next icon and calls
	 * nextListener.
	 */
	public static void showMenuTitleAndNext(IMenuActivity context, String title, OnClickListener nextListener){
		ActionBar actionBar = context.getActionBar();
		DrawerLayout drawerLayout = context.getDrawerLayout();
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, drawerLayout);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
   		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}
   		
		bindNextButton(container, true, nextListener);
	}
	
	/**
	 * Same steps, with a text-only right button that is always made visible.
	 */
	public static void showMenuTitleAndNext(IMenuActivity context, String title, String nextText, OnClickListener nextListener){
		ActionBar actionBar = context.getActionBar();
		DrawerLayout drawerLayout = context.getDrawerLayout();
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, drawerLayout);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
   		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}   		
		
		bindNextButton(container, nextText, nextListener);
	}

	/**
	 * Same steps, with a right button that can carry an icon, text or both; it is hidden only when
	 * both are empty.
	 */
	public static void showMenuTitleAndNext(IMenuActivity context, String title, int resourceId, String nextText, OnClickListener nextListener){
		ActionBar actionBar = context.getActionBar();
		DrawerLayout drawerLayout = context.getDrawerLayout();
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, drawerLayout);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
   		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}   		
		
		bindNextButton(container, resourceId, nextText, nextListener);
	}		
	
	
	public static void makeActionBar(String title, Activity context)
	{
		// The cast throws ClassCastException if the activity does not implement IMenuActivity, so
		// every makeActionBar overload requires that interface.
		IMenuActivity menuActivity = (IMenuActivity) context;
		showMenuAndTitle(menuActivity, title);
	}
	
	public static void makeActionBar(String title, OnClickListener nextListener, Activity context)
	{
		IMenuActivity menuActivity = (IMenuActivity) context;
		showMenuTitleAndNext(menuActivity, title, nextListener);
	}
	
	public static void makeActionBar(String title, String nextText, OnClickListener nextListener, Activity context)
	{
		IMenuActivity menuActivity = (IMenuActivity) context;	
		showMenuTitleAndNext(menuActivity, title, nextText, nextListener);
	}

	/**
	 * The argument order changes here: res comes before nextText in the forwarded call.
	 */
	public static void makeActionBar(String title, String nextText, int res, OnClickListener nextListener, Activity context)
	{
		IMenuActivity menuActivity = (IMenuActivity) context;	
		showMenuTitleAndNext(menuActivity, title, res, nextText, nextListener);
	}
	
	/**
	 * Uses a caller-defined previous button instead of the drawer toggle, so no DrawerLayout is
	 * needed.
	 */
	public static void makeActionBar(String title, String nextText, int resourceId , OnClickListener nextListener, String preText, int preResourceId , OnClickListener preListener, Activity context){
		IMenuActivity activity = (IMenuActivity) context;
		showMenuTitleAndNext(activity, title, resourceId, nextText, nextListener, preResourceId, preText, preListener);
	}
	/**
	 * Sets an action bar for the specified screen with the specified parameters for next and prev button. 
	 *  
	 * @param title The title of the parent menu
	 * @param resourceId The resource id for the next button
	 * @param showItemsCount Flag used for showing/hiding the items count for the parent menu.
	 * @param context The activity
	 */
	public static void makeActionBar(String title, String nextText, int resourceId , OnClickListener nextListener, String preText, int preResourceId , OnClickListener preListener, boolean showItemsCount, Activity context){
		IMenuActivity activity = (IMenuActivity) context;
		showMenuTitleAndNext(activity, title, resourceId, nextText, nextListener, preResourceId, preText, preListener, showItemsCount);
	}		
	
	public static void makeActionBar(String title, String nextText, int resourceId , OnClickListener nextListener, String preText, int preResourceId , OnClickListener preListener, OnClickListener switchListener ,boolean showItemsCount, Activity context){
		IMenuActivity activity = (IMenuActivity) context;
		showMenuTitleAndNext(activity, title, resourceId, nextText, nextListener, preResourceId, preText, preListener, switchListener,showItemsCount);
	}
	
	/**
	 * deleteListener moves to the second argument in the forwarded call, which picks the overload
	 * that adds the delete image.
	 */
	public static void makeActionBar(String title, OnClickListener deleteListener, String nextText, int resourceId , OnClickListener nextListener, String preText, int preResourceId , OnClickListener preListener, Activity context){
		IMenuActivity activity = (IMenuActivity) context;
		showMenuTitleAndNext(activity, deleteListener, title, resourceId, nextText, nextListener, preResourceId, preText, preListener);
	}			
	
	/**
	 * Any exception while inflating is swallowed, so getCustomView then returns whatever custom
	 * view the bar already had. The left button's visibility follows the same icon-or-text rule as
	 * the right one.
	 */
	public static void showMenuTitleAndNext(IMenuActivity context, String title, int resourceId, String nextText, OnClickListener nextListener, int preResourceId, String preText, OnClickListener preListener){
		ActionBar actionBar = context.getActionBar();
		setupActionBar(actionBar);		
		try
		{
			actionBar.setCustomView(R.layout.view_actionbar);
		}
		catch(Exception e)
		{
		}
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, preResourceId, preText, preListener);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
    			// The null checks let this path work with a custom view that has no logo_iv.
    			if(logoImage != null)
    				logoImage.setVisibility(View.VISIBLE);
   		} else {
   			if(logoImage != null)
   			logoImage.setVisibility(View.GONE);
   		}		
		
		// The right button is bound only when an icon or a listener is given. With resourceId 0
		// and a null listener it stays as the layout defines it, even if nextText is not empty.
		if(resourceId != 0 || nextListener != null)
		bindNextButton(container, resourceId, nextText, nextListener);
	}
	
	public static void showMenuTitleAndNext(IMenuActivity context, 
											String title, int resourceId, 
											String nextText, OnClickListener nextListener, 
											int preResourceId, String preText, OnClickListener preListener, boolean showItemsCount){
		ActionBar actionBar = context.getActionBar();
		setupActionBar(actionBar);		
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, preResourceId, preText, preListener);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		// The count view is only ever made visible. When showItemsCount is false it keeps the
		// visibility from the freshly inflated layout.
		TextView tvItemsCount = (TextView)container.findViewById(R.id.actionbar_items_count);
		if(showItemsCount == true) {
			tvItemsCount.setVisibility(View.VISIBLE);
		}
		
		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
    			if(logoImage != null)
    				logoImage.setVisibility(View.VISIBLE);
   		} else {
   			if(logoImage != null)
   			logoImage.setVisibility(View.GONE);
   		}		
		
		if(resourceId != 0 || nextListener != null)
		bindNextButton(container, resourceId, nextText, nextListener);
	}		
	
	public static void showMenuTitleAndNext(IMenuActivity context, 
											String title, int resourceId, 
											String nextText, OnClickListener nextListener, 
											int preResourceId, String preText, OnClickListener preListener, OnClickListener switchListener,boolean showItemsCount){
		ActionBar actionBar = context.getActionBar();
		setupActionBar(actionBar);		
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, preResourceId, preText, preListener);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
		TextView tvItemsCount = (TextView)container.findViewById(R.id.actionbar_items_count);
		if(showItemsCount == true){
			tvItemsCount.setVisibility(View.VISIBLE);
		}
		
		
		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}		
		
		if(resourceId != 0 || nextListener != null)
		bindNextButton(container, resourceId, nextText, nextListener);
		
		// The switch image is shown and wired only when a listener is passed; otherwise it keeps
		// its layout visibility.
		ImageView imgSwitch = (ImageView) container.findViewById(R.id.stencil__switch);
		if(switchListener != null){
			imgSwitch.setVisibility(View.VISIBLE);
			imgSwitch.setOnClickListener(switchListener);
		}			
	}	
	
	public static void showMenuTitleAndNext(IMenuActivity context, 
			OnClickListener deleteListener,
			String title, int resourceId, 
			String nextText, OnClickListener nextListener, 
			int preResourceId, String preText, OnClickListener preListener){
		ActionBar actionBar = context.getActionBar();
		setupActionBar(actionBar);		
		actionBar.setCustomView(R.layout.view_actionbar);
		View container = actionBar.getCustomView();
		View layoutContainer = container.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(container, preResourceId, preText, preListener);
		TextView tv = (TextView)container.findViewById(R.id.actionbar_title);
		tv.setText(title);
		
		ImageView logoImage = (ImageView) container.findViewById(R.id.logo_iv);
   		if (title.equals("")) {
   			logoImage.setVisibility(View.VISIBLE);
   		} else {
   			logoImage.setVisibility(View.GONE);
   		}		
		
		if(resourceId != 0 || nextListener != null)
		bindNextButton(container, resourceId, nextText, nextListener);
		
		// The delete image follows the same rule: visible and clickable only when deleteListener
		// is not null.
		ImageView imgDelete = (ImageView) container.findViewById(R.id.actionbar__delete);
		if(deleteListener != null){
			imgDelete.setVisibility(View.VISIBLE);
			imgDelete.setOnClickListener(deleteListener);
		}			
	}		
	
	/**
	 * Sets the listener and left icon and removes the background and text, without changing
	 * visibility.
	 */
	private static void bindMenuButton(View container, int resourceId, OnClickListener listener){
		Button left = (Button)container.findViewById(R.id.actionbar_left);
		left.setOnClickListener(listener);
		left.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
		clearBackground(left);
		left.setText(null);
	}
	
	private static void bindMenuButton(View container, int resourceId, String text, OnClickListener listener){
		Button left = (Button)container.findViewById(R.id.actionbar_left);
		// The left button is hidden (INVISIBLE, so it keeps its space) only when there is no icon
		// and text is "". text must not be null.
		if(resourceId == 0 && text.equals(""))
		{
			left.setVisibility(View.INVISIBLE);
		}
		else
		{
			left.setVisibility(View.VISIBLE);
		}
		
		left.setOnClickListener(listener);
		left.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);;
		// Resource 0 removes the background entirely. The text uses the same colour as the next
		// button, so both sides of the bar match.
		left.setBackgroundResource(0);
		left.setTextColor(container.getResources().getColor(
				R.color.stencil__bar_next_color));
		left.setText(text);
		
	}	

	/**
	 * Returns the {@link View} that is used for the custom Action Bar of the specified {@link Activity}
	 * @param context The {@link Activity} for which the custom ActionBar is retrieved
	 * @return The {@link View} of the custom Action Bar, {@code null} if no custom view exists
	 */
	public static View getCustomActionBarView(Activity context){
		// Returns whatever the bar currently holds, so the result reflects the last builder or
		// showCustomActionBar call on this activity.
		IMenuActivity activity = (IMenuActivity) context;
		ActionBar actionBar = activity.getActionBar();
		return actionBar.getCustomView();
	}
	
	/**
	 * Sets the specified {@link View} as the custom ActionBar for the specified {@link Activity}
	 * @param context The {@link Activity} for which the custom ActionBar is applied
	 * @param view The custom ActionBar {@link View} to apply
	 */
	public static void showCustomActionBar(Activity context, View view){
		IMenuActivity activity = (IMenuActivity) context;
		ActionBar actionBar = activity.getActionBar();
		setupActionBar(actionBar);
		actionBar.setCustomView(view);
		// The supplied view must contain an actionbar_container child; otherwise findViewById
		// returns null and setting the background throws.
		View layoutContainer = view.findViewById(R.id.actionbar_container);
		layoutContainer.setBackgroundResource(R.drawable.title_bar_border);
	}
}
