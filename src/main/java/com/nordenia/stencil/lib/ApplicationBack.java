/*
 * Application subclass with multidex support that starts Crashlytics reporting and records its own
 * process id in a static field on creation. It also offers a static helper that schedules a single
 * delayed subscription check on a shared Handler.
 */
package com.nordenia.stencil.lib;

import android.app.Application;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import io.fabric.sdk.android.Fabric;

public class ApplicationBack extends MultiDexApplication{

	private static Handler mHandler = new Handler();		
	public static int pid = 0;
	public static boolean init = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		pid = android.os.Process.myPid();
		System.out.println("Process ID "+pid);
	}


	/**
	 * Posts one check, not a repeating one. The delay in milliseconds comes from a string
	 * resource, and Integer.valueOf throws if that string is not numeric. When the check runs, it
	 * asks the service to validate the purchase expiration only while some BaseFragmentActivity is
	 * active, and it notifies activities only when that returns true.
	 */
	public static void startCheckSubscriptionTimer(final AuthenticatorService service, Application application){
		int timerInitial = Integer.valueOf(application.getString(R.string.STENCIL_TIMER_INITIAL));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run(){
				if(BaseFragmentActivity.hasActiveActivity() && service != null){
					if(service.validatePurchaseExpiration()){
						BaseFragmentActivity.notifyPurchase();
					}
				}
			}
		}, timerInitial);
	}

}
