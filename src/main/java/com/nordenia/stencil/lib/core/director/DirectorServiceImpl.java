/*
 * Ties the registered modules to the mobile library's lifecycle. addModule collects modules, and
 * start sorts them by ascending priority and prepares each one before starting the library,
 * forwarding the outcome to a StartCallback. Once startup has succeeded, no more modules can be
 * added. The class registers itself as the library's poison-pill delegate, so execute passes a
 * subscriber id to every module in priority order when the account code matches this app's
 * configured one. checkVersion, stop and getLastSubscriberLoggedIn wrap library calls and turn
 * their delegate results into the caller's callbacks or return values.
 */
package com.nordenia.stencil.lib.core.director;

import android.app.Application;
import android.content.Context;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectorServiceImpl implements DirectorService, PoisonPillDelegate {

	private static final Logger LOG = LoggerFactory.getLogger(DirectorServiceImpl.class);
	
	@Inject
	private Context context;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * start and execute both sort this list in place, so after either call it is held in priority
	 * order.
	 */
	private List<Module> modulesList = new ArrayList<Module>();
	
	/**
	 * Orders modules by ascending getPriority, so priority 1 comes before priority 5. Equal
	 * priorities compare as 0, and because Collections.sort is stable, modules with the same
	 * priority keep the order in which they were added.
	 */
	private final static Comparator<Module> MODULES_COMPARATOR = new Comparator<Module>() {
		@Override
		public int compare(Module m1, Module m2) {
			return (m1.getPriority() < m2.getPriority() ? -1 : (m1.getPriority() == m2.getPriority() ? 0 : 1));
		}
	};
	
	/**
	 * Both codes are read once from string resources in the constructor. checkVersion sends both
	 * of them, and execute compares incoming account codes with configAccountCode.
	 */
	private final String configAccountCode;
	private final String configApplicationCode;

	/**
	 * Set to true only on the startup success path, which a non-critical startup error also
	 * reaches. Nothing in this class sets it back to false.
	 */
	private boolean isStarted = false;
	
	@Inject
	public DirectorServiceImpl(Application application) {
		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		this.configApplicationCode = application.getString(R.string.APPLICATION_CODE);
	}
	
	@Override
	public void addModule(Module m) {
		// A start that failed leaves isStarted false, so modules can still be added before start
		// is tried again.
		if (isStarted) {
			throw new RuntimeException("You can't add a module when the director object has already been started");
		}
		modulesList.add(m);
	}
	
	@Override
	public void start(Hashtable<String, String> properties, final StartCallback callback) {
		//
		//We order the list of modules asc by priority and we execute the prepare
		//Module methods
		//
		Collections.sort(modulesList, MODULES_COMPARATOR);
		// prepare runs synchronously on each module in priority order, before the library startup
		// is requested.
		for (Module m : modulesList) {
			m.prepare();
		}
		
		// Registering this object lets the library call execute with poison-pill commands. It
		// happens on every start call.
		mobileLibraryManager.registerPoisonPill(this);
		
		//
		//Mobile Library method startup
		//If startup is successful, isStarted is set to true and callback object is notified
		//
		mobileLibraryManager.startup(context, properties, null, new MobileLibraryManagerDelegate() {
			@Override
			public void startupSuccessful() {
				isStarted = true;
				// callback may be null. In that case the outcome shows only through isStarted.
				if (callback != null) {
					callback.startSuccess();
				}
			}
			@Override
			public void startupFailed(LeapError leapError) {
				if (callback != null) {
					callback.startFailed(leapError);
				}
			}
			@Override
			public void shutdownSuccessful() { }
			@Override
			public void shutdownFailed(LeapError error) { }
			@Override
			public void startupDetectedNonCriticalError(LeapError error) {
				LOG.error("non critical error in startup {}", error);
				// A non-critical error is logged and then handled exactly like a successful
				// startup, so isStarted becomes true and startSuccess is reported.
				startupSuccessful();
			}
		});
	}
	
	@Override
	public void stop(final StopCallback callback) {
		// Only the shutdown outcomes are forwarded to the caller; the startup methods of this
		// delegate are left empty.
		mobileLibraryManager.shutdown(new MobileLibraryManagerDelegate() {
			@Override
			public void startupSuccessful() {}
			@Override
			public void startupFailed(LeapError leapError) {}
			@Override
			public void shutdownSuccessful() {
				if (callback != null) {
					callback.stopSucessful();
				}
			}
			@Override
			public void shutdownFailed(LeapError error) {
				if (callback != null) {
					callback.stopFailed(error);
				}
			}
			@Override
			public void startupDetectedNonCriticalError(LeapError error) { }
		});
	}
	
	@Override
	public void checkVersion(final CheckVersionCallback callback){
		LOG.info("checkVersion");
		// Without a reachable network no library call is made, and the callback receives a locally
		// built LeapError described as "No network".
		if(DeviceConnection.networkReachable()){
			try{
				// If getUtilityService throws a LeapException, the catch below wraps it in a
				// LeapError and reports it through sendCheckVersionFailed.
				UtilityService utilityService = mobileLibraryManager.getUtilityService();
				utilityService.checkVersion(configAccountCode, configApplicationCode, "Android", "Android phone", new UtilityServiceDelegate(){
					@Override
					public void isDeviceInUseSuccessful(boolean isDeviceInUse) {}
					@Override
					public void isDeviceInUseFailed(LeapError error) {}
					@Override
					public void getTermsURLSuccessful(String termsUrl) {}
					@Override
					public void getTermsURLFailed(LeapError error) {}
					@Override
					public void getBaseURLSuccessful(String baseUrl) {}
					@Override
					public void getBaseURLFailed(LeapError error) {}
					@Override
					public void checkVersionSuccessfulILocalVersionIsMinor(boolean isAppUpdated, boolean isAppKilled, LeapException leapException) {
						//get the string from leapException.description
						String message = "";
						String url = "";
						
						// leapException may be null. In that case message stays empty and no URL
						// is parsed.
						if(leapException != null){
							message = leapException.description;
						}
						
						if(message.length() > 0){
							// The marker "AdditionalData=" is 15 characters long. Text before it
							// is the message and text after it is the URL. For "Please
							// updateAdditionalData=x", markerIndex is 13, url is "x" and message is
							// "Please update". If the text has no marker, all of it stays the
							// message.
							int markerIndex = message.indexOf("AdditionalData=");//15 characters
							// For "AdditionalData=x" the marker is at index 0, so url becomes "x"
							// and message becomes empty.
							if(markerIndex == 0){
								url = message.substring(15, message.length());
								message = "";
							}else if(markerIndex > 0){
								//it has both
								url = message.substring(markerIndex+15, message.length());
								message = message.substring(0, markerIndex);
							}
						}
						
						// isAppUpdated selects the callback. True passes isAppKilled together with
						// the parsed message and url; false reports no update and drops the parsed
						// text.
						if(isAppUpdated){
							if (callback != null) {
								callback.sendCheckVersionSuccessfulWithUpdate(isAppKilled, message, url);
							}
						}else{
							if (callback != null) {
								callback.sendCheckVersionSuccessfulWithoutUpdate();
							}
						}
						
					}
					
					@Override
					public void checkVersionSuccessful() {
						// A plain success is reported the same way as the no-update case.
						if (callback != null) {
							callback.sendCheckVersionSuccessfulWithoutUpdate();
						}
					}
					@Override
					public void checkVersionFailed(LeapError leapError) {
						if (callback != null) {
							callback.sendCheckVersionFailed(leapError);
						}
					}
					@Override
					public void registerPushTokenSuccesful() {}
					@Override
					public void registerPushTokenFailed(LeapError error) {}
				});
			}catch(LeapException e){
				if(callback != null){
					callback.sendCheckVersionFailed(new LeapError(e));
				}
			}
		}else{
			if(callback != null){
				LeapError leapError = new LeapError(789, "Application");
				leapError.description = "No network";
				callback.sendCheckVersionFailed(leapError);
			}
		}
	}
	
	@Override
	public void execute(String accountCode, String subscriberId) {
		// Poison pills for other account codes are ignored. accountCode must not be null, because
		// equals is called on it.
		if (accountCode.equals(configAccountCode)) {
			// Sorting again keeps the modules in priority order even if execute runs before start
			// has sorted the list.
			Collections.sort(modulesList, MODULES_COMPARATOR);
			for (Module m : modulesList) {
				m.executePoissonPill(subscriberId);
			}
		}
	}
	
	@Override
	public void notifyLogin(String subscriberId) {
		// Unlike start and execute, this loop uses the list's current order without sorting it;
		// before start, that is the order in which modules were added.
		for (Module m : modulesList) {
			m.notifyLogin(subscriberId);
		}
	}
	
	
	/**
	 * Gets if the mobile library is in conciliation mode
	 * @return a boolean is in conciliation mode
	 */
	public boolean isConciliationMode(){
		return mobileLibraryManager.isConciliationMode();
	}
	
	@Override
	public SubscriberInfoVO getLastSubscriberLoggedIn() {
		// Returns null when the utility service cannot be obtained or the lookup throws a
		// LeapException; the exception is only printed.
		SubscriberInfoVO lastSubsc = null;
		try {
			UtilityService utilityService = mobileLibraryManager.getUtilityService();
			lastSubsc = utilityService.getLastSubscriberLoggedIn();
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return lastSubsc;
	}

}
