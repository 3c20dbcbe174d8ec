/*
 * Runs the app's launch screen: it fixes the screen orientation, makes sure storage and
 * phone-state permissions are granted, starts the director in the background behind a progress
 * dialog, and then opens the next screen. The flow is onCreate, then onStart, which either calls
 * startApp or asks for permissions; onRequestPermissionsResult calls startApp once every requested
 * permission is granted. startApp runs StartTask, whose onPostExecute picks the login, first-time
 * or anonymous sign-in path. The running StartTask is handed on through the non-configuration
 * instance, so a recreated splash keeps the start already under way instead of beginning another.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.utils.CacheManager;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SplashActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener {

    /**
     * Request codes for the three permission requests; onRequestPermissionsResult handles all
     * three codes the same way.
     */
    private static final int ALL_PERMISSION = 1;
    private static final int STORAGE_PERMISSION = 2;
    private static final int PHONE_STATE_PERMISSION = 3;
    /**
     * Intent action that makes onCreate finish this activity and end the process.
     */
    public static final String CLEAR_STACK_AND_CLOSE_APP = "CLEAR_STACK";

    /**
     * Injected service that starts the library and reports the last subscriber that logged in.
     */
    @Inject
    private DirectorService director;
    @Inject
    private Application application;

    /**
     * Built in onCreate, shown by StartTask.onPreExecute and dismissed in onPostExecute.
     */
    private DialogFragment progress;
    /**
     * Non-null once a start has begun, including one carried over from a previous instance;
     * startApp uses it to avoid a second start.
     */
    private StartTask startTask;

    /**
     * Kept as a field only while the permission rationale dialog is built and shown.
     */
    AlertDialog.Builder alertDialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // An intent with this action closes the app instead of starting it.
        if (action != null && action.equals(CLEAR_STACK_AND_CLOSE_APP)){
            finish();
            System.exit(0);
        }

        // On a tablet, a landscape display (for example 1280x800) is locked to sensor landscape,
        // while a portrait display is left free; phones are always locked to portrait.
        if (isTablet()) {
            if(getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A splash recreated in the same process (e.g. turned to portrait) goes on with the start
        // task of the one it replaces.
        if (!ApplicationBack.init || savedInstanceState != null) {
            // Marks the process as started, so a later fresh launch in the same process takes the
            // exit branch below.
            ApplicationBack.init = true;
            // Returns the StartTask retained by the previous instance, or null on a first launch.
            startTask = (StartTask) getLastCustomNonConfigurationInstance();

            setContentView(R.layout.stencil__splash);
            // Only created here; StartTask shows it once the start begins.
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__stencil_preparing));
        } else {
            // A fresh launch, with no saved state, in a process where a splash already ran ends
            // the process.
            System.exit(0);
        }
    }

    private void startApp() {
        // One start per launch, though onStart comes again when the user returns.
        if (startTask != null) {
            return;
        }

        CacheManager.setRemoveOldFilesFlag(this);

        // Both branches fill the same thirteen keys, and the director reads its start properties
        // from this map.
        Hashtable<String, String> params = new Hashtable<String, String>();
        Bundle bundleExtras = getIntent().getExtras();
        // Only a debuggable build takes its start properties from the launching intent.
        if ((bundleExtras != null) && bundleExtras.containsKey("debug")
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            params.put("debug", bundleExtras.getString("debug"));
            params.put("applicationcode", bundleExtras.getString("applicationcode"));
            params.put("urlleapcentral", bundleExtras.getString("urlleapcentral"));
            params.put("applicationversion", bundleExtras.getString("applicationversion"));
            params.put("urlwebsocket", bundleExtras.getString("urlwebsocket"));
            params.put("priorityfeeds", bundleExtras.getString("priorityfeeds"));
            params.put("logMode", bundleExtras.getString("logMode"));
            params.put("accountcode", bundleExtras.getString("accountcode"));
            params.put("activationcode", bundleExtras.getString("activationcode"));
            params.put("max_use_reports_queue_size", bundleExtras.getString("max_use_reports_queue_size"));
            params.put("excludedreports", bundleExtras.getString("excludedreports"));
            params.put("autoacceptoondemand", bundleExtras.getString("autoacceptoondemand"));
            params.put("timeoutinseconds", bundleExtras.getString("timeoutinseconds"));
        } else {
            // Otherwise values come from resources, with boolean resources stored as the strings
            // "true" or "false".
            params.put("debug", String.valueOf(getResources().getBoolean(R.bool.debug)));
            params.put("applicationcode", getString(R.string.APPLICATION_CODE));
            params.put("urlleapcentral", getString(R.string.URL_CENTRAL));
            params.put("applicationversion", getString(R.string.APPLICATION_VERSION));
            params.put("urlwebsocket", getString(R.string.URL_WEBSOCKET));
            params.put("priorityfeeds", getString(R.string.PRIORITY_FEEDS));
            params.put("logMode", String.valueOf(getResources().getBoolean(R.bool.LOG_MODE)));
            params.put("accountcode", getString(R.string.ACCOUNT_CODE));
            params.put("activationcode", getString(R.string.ACTIVATION_CODE));
            params.put("max_use_reports_queue_size", getString(R.string.MAX_USE_REPORTS_QUEUESIZE));
            params.put("excludedreports", getString(R.string.EXCLUDED_REPORTS));
            params.put("autoacceptoondemand", String.valueOf(getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND)));
            params.put("timeoutinseconds", getString(R.string.BackgroundTimeoutInSeconds));
        }

        // execute returns the task itself, so later onStart calls see a non-null startTask and
        // return early.
        startTask = (StartTask) new StartTask().execute(params);
    }


    /**
     * Derives orientation from the display size: 1080x1920 gives portrait, 1920x1080 landscape,
     * and equal sides square.
     */
    public int getScreenOrientation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation;
        if(display.getWidth() == display.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else
        {
            if(display.getWidth() < display.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // The splash screen has no navigation drawer.
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible; startApp's guard keeps repeat calls from
        // starting twice.
        if (!appHasPermissions()) {
            requestPermissions();
        } else {
            startApp();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running task to the instance created after a configuration change, which reads
        // it back in onCreate.
        return startTask;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs director.start off the UI thread and waits for its callback, then routes the user on
     * the UI thread.
     */
    private class StartTask extends AsyncTask<Hashtable<String, String>, Void, Void> {
        /**
         * Set to true by either callback; the waiting loop in doInBackground ends when it sees it.
         */
        volatile Boolean started = false;
        /**
         * Non-null only after startFailed; onPostExecute reads it when startedSuccessful is false.
         */
        LeapError startedError;
        boolean startedSuccessful;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up while the director
            // starts.
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Hashtable<String, String>... params) {

            // The callback may arrive later and on another thread, so its results are written to
            // fields that the loop below and onPostExecute read.
            director.start(params[0], new StartCallback() {
                @Override
                public void startSuccess() {
                    startedSuccessful = true;
                    synchronized (started) {
                        started = true;
                    }
                }


                @Override
                public void startFailed(LeapError error) {
                    startedError = error;
                    synchronized (started) {
                        started = true;
                    }
                }
            });

            // Poll until the director reports success or failure
            while (true) {
                // Re-checks the flag at least every 100 ms; an interrupt is ignored and the loop
                // keeps waiting until a callback sets the flag.
                synchronized (started) {
                    if (started) {
                        break;
                    }
                    try {
                        started.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the wait ends, whichever callback fired.
            dismissDialogOnTop(progress);
            // Login screen class named in the app's metadata; the branches below fall back to
            // LoginActivity when this is null.
            Intent intent = BaseFragmentActivity.loadActivityFromMetadata(SplashActivity.this,
                    "com.nordenia.stencil.LoginClass");
            if(startedSuccessful){
                // Tablets skip the profile checks and always go to the login screen with the
                // TO_LOAD preference set.
                if(isTablet()){
                    application.getSharedPreferences("loadResources", Context.MODE_PRIVATE).edit().putBoolean("TO_LOAD", true).commit();
                    if(intent ==null){
                        intent = new Intent(SplashActivity.this, LoginActivity.class);
                    }

                    startActivity(intent);
                    finish();
                } else{
                    boolean logedIn;
                    try {
                        // The user counts as logged in when at least one local profile is stored;
                        // a LeapException counts as not logged in.
                        ProfileService profileService = mobileLibraryManager.getProfileService();
                        SubscriberInfoVOList subscriberInfoVOList = profileService.localProfileEmailList();
                        logedIn = subscriberInfoVOList.size()>0;
                    } catch (LeapException e) {
                        logedIn = false;
                        e.printStackTrace();
                    }

                    String anonymousId = null;
                    SubscriberInfoVO lastSubscriber = director.getLastSubscriberLoggedIn();
                    if (lastSubscriber != null) {
                        anonymousId = lastSubscriber.anonymousId;
                    }

                    // Stored profiles without an anonymous id go to login; an anonymous id starts
                    // the anonymous sign-in; with neither, the first-time screen opens, or the
                    // login screen when no first-time class is set.
                    if(logedIn && anonymousId == null){
                        application.getSharedPreferences("loadResources", Context.MODE_PRIVATE).edit().putBoolean("TO_LOAD", true).commit();
                        if(intent ==null){
                            intent = new Intent(SplashActivity.this, LoginActivity.class);
                        }

                        startActivity(intent);
                        finish();
                    } else if(anonymousId!= null){

                        // The anonymous sign-in runs on its own thread, and its dialogs come back
                        // through onDialogShow and onDialogDismis; this activity is not finished
                        // on this path.
                        Executor executor = Executors.newSingleThreadExecutor();

                        executor.execute(new AnonymousSignupOrLoginTask(SplashActivity.this, SplashActivity.this,"","").future());

                    }else{
                        Intent intentFirstTimeActivity = BaseFragmentActivity.loadActivityFromMetadata(SplashActivity.this,
                                "com.nordenia.stencil.FirstTimeClass");

                        if(intentFirstTimeActivity!=null){
                            intent = intentFirstTimeActivity;
                        }

                        startActivity(intent);
                        finish();
                    }
                }
            }else{
                // On failure the dialog title is the error code and domain, such as "code -
                // domain", and the body is the error description.
                String msgTitle = startedError.code + " - " + startedError.domain;
                String msg = startedError.description;

                DialogUtil.closeDialog(SplashActivity.this, msgTitle, msg).show();
            }
        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * Reads the "isConciliationMode" session string, where an empty or missing value counts as
     * "false"; parseBoolean gives true only for "true" in any letter case.
     */
    private boolean inConciliationMode(){

        String inConciliationMode = getSharedPreferences("Session", MODE_PRIVATE).getString("isConciliationMode", "false");

        if (inConciliationMode.equals("")) {
            inConciliationMode = null;
        }

        if (inConciliationMode == null) {
            inConciliationMode = "false";
        }

        return Boolean.parseBoolean(inConciliationMode);
    }

    /**
     * Below Android M permissions are granted at install, so this returns true; otherwise both
     * storage write and phone state must be granted.
     */
    private boolean appHasPermissions() {
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE);

            if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED ||
                    hasReadPhoneStatePermission == PackageManager.PERMISSION_DENIED) {
                hasPermissions = false;
            } else {
                hasPermissions = true;
            }
        }

        return hasPermissions;
    }


    /**
     * Does nothing below Android M; otherwise it explains the need first when the system asks for
     * a rationale, where Yes goes on to the requests and No ends the process.
     */
    private void requestPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)){

                TextView msg = new TextView(this);
                msg.setText(getString(R.string.should_request_permission_message));
                msg.setPadding(50,50,50,50);
                msg.setGravity(Gravity.LEFT | Gravity.START);
                msg.setTextSize(20.0f);

                alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder
                        .setView(msg)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showPermissionsDialog();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // if this button is clicked, close the app
                                        System.exit(0);
                                    }
                                });

                // create alert dialog
                alertDialogBuilder.create();
                // show alert dialog
                alertDialogBuilder.show();
            }else{
                showPermissionsDialog();
            }
        }

    }

    /**
     * When both permissions are missing, one request covers all three; otherwise only the missing
     * group is requested, each with its own code.
     */
    private void showPermissionsDialog(){
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED &&
                hasReadPhoneStatePermission == PackageManager.PERMISSION_DENIED) {
            requestAllPermissions();
        } else {

            if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED){
                requestStoragePermission();
            }

            if (hasReadPhoneStatePermission == PackageManager.PERMISSION_DENIED){
                requestPhoneStatePermission();
            }
        }
    }

    /**
     * Also asks for external storage reading, though appHasPermissions checks only writing and
     * phone state.
     */
    private void requestAllPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    ALL_PERMISSION);
        }
    }

    private  void requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
        }
    }

    private  void requestPhoneStatePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    PHONE_STATE_PERMISSION);
        }
    }

    /**
     * Counts granted entries, so three results with two granted end the process; an empty result
     * array changes nothing and the next onStart checks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allPermissionsAllowed = false;
        int countPermissions = 0;

        for(int r:grantResults)
        {
            if(r== PackageManager.PERMISSION_GRANTED) countPermissions++;
        }


        if(grantResults.length != 0){
            if(countPermissions == grantResults.length) {
                allPermissionsAllowed = true;
            } else {
                allPermissionsAllowed = false;
            }

            if(allPermissionsAllowed) {

                // With separate storage and phone requests this can run once per result; the
                // startTask guard in startApp keeps it to one start.
                startApp();
            } else{
                System.exit(0);
            }
        }
    }
}
