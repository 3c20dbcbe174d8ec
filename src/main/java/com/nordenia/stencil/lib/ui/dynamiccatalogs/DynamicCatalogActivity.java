/*
 * Routes a catalog request, based on intent extras, either to a DynamicCatalogFragment in this
 * activity or to the Gallery activity, finishing itself when it hands off. A pure dynamic catalog
 * always gets the fragment. A book-dynamic one gets it in portrait, or in landscape only when
 * "switch" is set; otherwise Gallery opens. A later rotation to landscape also hands off to
 * Gallery with "switch" forced false. Back presses pop the fragment back stack before leaving, and
 * lockApp sends a user who is not anonymous to an unlock screen marked as an expired session.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

public class DynamicCatalogActivity extends BaseFragmentActivity {

	private DynamicCatalogFragment mDynamicCatalogFragment;
	private boolean bookdynamic;
	private boolean bookproducts;
	private boolean dynamic;
	private boolean switchCatalog;
	private boolean bookresources;
	
    @Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_fragment_container);
              
        // Without extras every flag stays false, which falls through to the Gallery branch.
        Bundle extra = getIntent().getExtras();
        if(extra!=null){
        	bookdynamic = extra.getBoolean("bookdynamic");
        	bookproducts = extra.getBoolean("bookproduct");
        	bookresources = extra.getBoolean("bookresources");
        	dynamic = extra.getBoolean("dynamic", false);
        	switchCatalog = extra.getBoolean("switch");
        }
        // Example: dynamic=true with bookdynamic and bookproduct false shows the fragment here,
        // while bookproduct=true sends the request to Gallery even when dynamic is set.
        if(!bookdynamic && !bookproducts && dynamic){
               	FragmentManager fm = getSupportFragmentManager();
            	mDynamicCatalogFragment = new DynamicCatalogFragment() ;
           		mDynamicCatalogFragment.setArguments(getIntent().getExtras());    	        	    
           		fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
        }else if(bookdynamic){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Without "switch", landscape book-dynamic requests open Gallery with the same
				// extras, and this activity finishes.
				if(!switchCatalog){
					Intent catalogActivity = new Intent(DynamicCatalogActivity.this, Gallery.class);
					catalogActivity.putExtras(getIntent().getExtras());
					startActivity(catalogActivity);
	       			finish();
				}
				else{
					//serve per imporre di tenere l'orientation presa dal sensore (portrait e landscape)
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            	    FragmentManager fm = getSupportFragmentManager();
                	mDynamicCatalogFragment = new DynamicCatalogFragment() ;
               		mDynamicCatalogFragment.setArguments(getIntent().getExtras());    	        	    
               		fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
				}
			}
        	else{
        		// On recreation nothing is rebuilt; the fragment manager restores the fragment
        		// already committed.
        		if (savedInstanceState == null) {
    				//serve per permettere l'orientation presa dal sensore (portrait e landscape)
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            	    FragmentManager fm = getSupportFragmentManager();
                	mDynamicCatalogFragment = new DynamicCatalogFragment() ;
               		mDynamicCatalogFragment.setArguments(getIntent().getExtras());    	        	    
               		fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
        		}	
        	}
        	
        }else{
           	Intent catalogActivity = new Intent(DynamicCatalogActivity.this, Gallery.class);
           	// This overload copies the extras from the launching intent.
           	catalogActivity.putExtras(getIntent());
           	startActivity(catalogActivity);
           	finish();
        }
    }
    
    @Override
	public void onBackPressed() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The most recent back-stack transaction is undone first; only an empty back stack lets
		// the activity handle back itself.
		boolean hasPoppedFragment = fragmentManager.popBackStackImmediate();
		if (!hasPoppedFragment) {
			super.onBackPressed();
		}
	}
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
       {	
        	Intent catalogActivity = new Intent(DynamicCatalogActivity.this, Gallery.class);
        	catalogActivity.putExtras(getIntent().getExtras());
        	// The copied extras carry "switch" as false, whatever this activity received.
        	catalogActivity.putExtra("switch", false);
        	startActivity(catalogActivity);
        	finish();
         
       }
    }
    
    public void initialFragment(){
    	FragmentManager fm = getSupportFragmentManager();
    	// Popping inclusively from the first entry's id removes every back-stack entry, e.g. three
    	// stacked screens all go. What remains is the fragment committed without a back-stack
    	// entry.
    	if(fm.getBackStackEntryCount()>0)
        	fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
    @Override
 	public void lockApp() {
   		super.lockApp();
   		System.out.println("@@@CLoseApp-MainActivity");
   		// se l'utente e' connesso come un utente reale allora lo mando alla schermata di sblocco
   		if(!isUserAnonymous()){

   			// When the metadata lookup returns null, the library's UnlockActivity is used instead.
   			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
			if(intent==null){
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
            startActivity(intent);

   		}
   }


	
	
}
