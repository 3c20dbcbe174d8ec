/*
 * Hosts the private order flow inside a drawer layout. viewOrder starts it with an "extraData"
 * string, and onCreate locks the orientation, sets the layout and hands that string to
 * PrivateOrderInfoFragment.viewOrder. Fragments are swapped into content_frame either directly or
 * with slide animations and a back-stack entry.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

import roboguice.activity.RoboFragmentActivity;

public class PrivateOrderActivity extends RoboFragmentActivity 
implements IMenuActivity {
	
	protected DrawerLayout mDrawerLayout;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Large and extra-large screens lock to landscape, either way round by sensor; smaller
		// screens lock to portrait.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		
		setContentView(R.layout.stencil__activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		String extraData = getIntent().getStringExtra("extraData");
		
		PrivateOrderInfoFragment.viewOrder(this, extraData);
		    
	}
	

    
	@Override
	public void onDestroy() {
		// Hides the action bar that the order fragments show while they are resumed.
		if(getActionBar().isShowing())  {
			getActionBar().hide();
		}
		super.onDestroy();

	}

    static public void viewOrder(Activity activity, String extraData) {
		Intent activityIntent = new Intent(activity, PrivateOrderActivity.class);
		activityIntent.putExtra("extraData", extraData);

		activity.startActivity(activityIntent);
    }	

	 
	   public boolean isTablet(){
	        // Keeps only the size bits of screenLayout, so both the large and the extra-large size
	        // values pass the comparison.
	        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	    }
	   
	    /**
	     * Replaces without a back-stack entry, so Back cannot return to the replaced fragment.
	     */
	    void replaceFragment(Fragment newFragment) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, newFragment).commit();
		}

	    /**
	     * The back-stack entry lets the fragments' popBackStack return to the previous step with
	     * the reverse slide animation.
	     */
	    public void addFragment(Fragment newFragment) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().setCustomAnimations(
					R.animator.slide_left_in, R.animator.slide_left_out,
					R.animator.slide_right_in, R.animator.slide_right_out)
					.replace(R.id.content_frame, newFragment).addToBackStack(null)
					.commit();
		}	    

	    
		@Override
		public DrawerLayout getDrawerLayout() {
			return mDrawerLayout;
		}
	    	    
 
}
