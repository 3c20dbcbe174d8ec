/*
 * Shows a catalog screen whose fragment depends on orientation. When the intent's "bookdynamic"
 * flag is set and the device is in portrait, a DynamicCatalogFragment fills the content frame with
 * the action bar shown; otherwise a new CatalogFragment fills it with the action bar hidden.
 * onCreate only reads the intent and prepares fragments. onResume clears the paused flag and
 * replays onConfigurationChanged with the current configuration, which does the actual fragment
 * swap. lockApp sends a user who is not anonymous to an unlock screen marked as an expired
 * session.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class CatalogActivity extends BaseFragmentActivity {

	private FragmentManager fm;
	private CatalogFragment mCatalogFragment;
	private DynamicCatalogFragment mDynamicCatalogFragment;
	private boolean isBookdynamic;
	private boolean isBookproduct;
	/**
	 * Set between onPause and onResume; while true, configuration changes commit no fragment
	 * transaction.
	 */
	private boolean isPaused = false;

    @Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
        setContentView(R.layout.stencil__activity_fragment_container);
       
        isBookdynamic = getIntent().getBooleanExtra("bookdynamic", false);
        isBookproduct = getIntent().getBooleanExtra("bookproduct", false);
      
		fm = getSupportFragmentManager();
        
        // Fragments are only built here. Nothing is committed, so the first commit happens in
        // onResume through onConfigurationChanged. The dynamic fragment is built after recreation
        // too, since onResume may replace the restored screen with it.
        if (savedInstanceState == null) {
		    mCatalogFragment = new CatalogFragment();
		    mCatalogFragment.setArguments(getIntent().getExtras());
        }
		mDynamicCatalogFragment = new DynamicCatalogFragment();
		mDynamicCatalogFragment.setArguments(getIntent().getExtras());
      }

	@Override
    public void onConfigurationChanged(final Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// Skipping commits while paused avoids a transaction after the state has been saved. The
		// change is not lost, because onResume calls this method again with the current
		// configuration.
		if(!isPaused){
			if(isBookdynamic && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			    getActionBar().show();
		     	FragmentTransaction fragmentTransaction = fm.beginTransaction();
           	    fragmentTransaction.replace(R.id.content_frame, mDynamicCatalogFragment);
           	    fragmentTransaction.commit();
			}else{
				getActionBar().hide();
				// A new instance is built on every non-dynamic pass, so the one prepared in
				// onCreate is replaced on each resume.
				mCatalogFragment = new CatalogFragment();
			    mCatalogFragment.setArguments(getIntent().getExtras());
			    fm.beginTransaction().replace(R.id.content_frame, mCatalogFragment).commit();
	       }
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
 	public void lockApp() {
   		super.lockApp();
   		System.out.println("@@@CLoseApp-MainActivity");
   		// se l'utente e' connesso come un utente reale allora lo mando alla schermata di sblocco
   		if(!isUserAnonymous()){
	   		// When the metadata lookup returns null, the library's own UnlockActivity is used
	   		// instead.
	   		Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
			if(intent==null){
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
            startActivity(intent);
   		}
   }


	
}
