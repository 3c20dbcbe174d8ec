/*
 * Shows the synced catalogs as a horizontal strip of thumbnails above a status row that reports
 * catalog and resource download progress, sync and reconcile state. A loader fills the adapter
 * from the catalogs service, and tapping a finished thumbnail opens it in a viewer activity or as
 * a plain file. Progress reaches the fragment two ways: a result receiver registered with the
 * catalogs and resources services, and Observer callbacks from several feed observers. Both set a
 * flag and a timestamp that a repeating status checker reads to hide the status row after a quiet
 * spell. Everything is registered in onResume and removed in onPause, and tapping the status row
 * pauses or resumes the feed service downloads.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.CatalogsNotification;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesNotification;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CatalogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Catalog>>, Observer {

    /**
     * Argument key holding the tablet flag; onViewCreated reads it to choose the locked screen
     * orientation.
     */
    private final static String IS_TABLET_ARG = "isTablet";
    /**
     * Argument keys read in onActivityResult to fill the CloseContent log entry.
     */
    private static final String OPT_CONTENT = "content";
    private static final String OPT_NAME = "name";
    /**
     * A reported speed below this value makes the progress handlers warn about a slow connection:
     * a dialog the first time, a toast after that.
     */
    private static final int MIN_SPEED = 64;
    /**
     * Only results carrying this request code are logged in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * These flags are static, so they are shared by every instance and last as long as the
     * process, not as long as the fragment. The slow-connection flag is never cleared here; the
     * reconcile flag is cleared when update receives null.
     */
    private static boolean slowConnectionDialogShowed = false;
    private static boolean reconcileDialogShowed = false;
    private RecyclerView gridView;
    private CustomCatalogAdapter adapter;
    private String title;
    private final String ttaTitle = "Catalogs";
    private LinearLayout layoutProgress;
    private ProgressBar progressBar;
    private DownloadReceiver receiver;
    /**
     * Thumbnails that miss the image cache are loaded on this pool, off the main thread.
     */
    private final ThreadPool mThreadPool = new ThreadPool();
    private TextView textWaitDownload;
    private TextView textSync;
    /**
     * Set by containsProductInCatalog only when its query finds rows, and passed to the viewer as
     * the "productscount" extra; until then it stays 0.
     */
    private int catalogProductsCount = 0;

    @Inject private TTAHelper ttaService;
    @Inject private CatalogsService catalogsService;
    @Inject private MessagesService messageService;
    @Inject private CommonsService commonsService;
    @Inject private FeedingModuleManager feedingModule;
    @Inject private ResourcesService resourcesService;
	@Inject MobileLibraryManager mobileLibraryService;

    /**
     * Creates a new instance of this fragment.
     */
    public static CatalogsFragment createNewInstance(boolean isTablet) {
        CatalogsFragment f = new CatalogsFragment();
        Bundle args = new Bundle();
        // Storing the flag in the arguments bundle lets it survive fragment recreation, unlike a
        // constructor parameter.
        args.putBoolean(IS_TABLET_ARG, isTablet);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_catalog_catalogs, container, false);
    }

    /**
     * Toggles the feed service between paused and running. When resuming it shows the progress bar
     * and status text; when pausing it hides them. The adapter is then refreshed because
     * onBindViewHolder reads the same pause flag to label each unfinished cell as paused or
     * downloading. A DataAccessException from the service is only printed, and the visibility
     * changes made before the call stay in place.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            boolean isPaused = feedingModule.getFeedService().isPausedDownload;

            try {
                if(isPaused){//we are paused
                    progressBar.setVisibility(View.VISIBLE);
                    textSync.setVisibility(View.VISIBLE);
                    feedingModule.getFeedService().resumeDownloads();
                } else {//we are not in pause
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                    feedingModule.getFeedService().pauseDownloads();
                }
                adapter.notifyDataSetChanged();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles taps on a thumbnail. The catalog comes from the view's tag, which onBindViewHolder
     * sets on every bind.
     */
    private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Catalog catalog = (Catalog) view.getTag();
			String name = catalog.getContent().assetId;
			// Drops the last six characters of the asset id, so an id of 12 characters gives a
			// 6-character name. The id must have at least six characters, or substring throws.
			String catalogName = name.substring(0, name.length() - 6);
			String contentPath = catalog.getContent().contentPath;
			String preview = catalog.getPreviewImagePath();
			boolean bookdynamic = catalog.isBookDynamic();
			boolean bookproducts = catalog.isBookWithProducts();
			boolean bookresources = catalog.hasReources();
			boolean downloading = catalog.isDownloading();
			boolean dynamic = catalog.isDynamic();
			String assetType = catalog.getContent().custom4;

			// A tap does nothing while the catalog is still downloading or has no content path
			// yet.
			if (!downloading && contentPath != null) {
				// Assets whose custom4 contains "StartAt" open in an in-app viewer with the
				// catalog details as extras; every other asset is handed to Utils.openFile.
				// custom4 must not be null here.
				if (assetType.contains("StartAt")) {
					Bundle args = new Bundle();
					args.putString("catalogId", catalogName);
					args.putString("title", catalog.getContent().custom1.replaceAll("Name:", "").trim());
					args.putString("name", catalogName);
					args.putString("file", contentPath);
					args.putString("preview", preview);
					args.putBoolean("bookdynamic", bookdynamic);
					args.putBoolean("bookproduct", bookproducts);
					args.putBoolean("bookresources", bookresources);
					args.putBoolean("dynamic", dynamic);
					args.putInt("productscount", catalogProductsCount);
					Intent catalogActivity = null;
					// Dynamic catalogs always open in DynamicCatalogActivity. Book-dynamic
					// catalogs do so only when the isTablet resource is false; on tablets they
					// open in Gallery, like all other catalogs.
					if (dynamic || (bookdynamic && !getResources().getBoolean(R.bool.isTablet))) {
						catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
					} else {
						catalogActivity = new Intent(getActivity(), Gallery.class);
					}
					
					catalogActivity.putExtras(args);
					startActivity(catalogActivity);
				} else {
					Utils.openFile(getActivity(), contentPath, null, null);
				}

				// Marks the catalog as read using the full asset id, while the two log entries
				// below use the shortened name.
				catalogsService.setAsReaded(name);

				ttaService.sendLog("ViewContent", ttaTitle, catalogName, "", contentPath, "");
				ttaService.sendLog("UseFeature", "Catalog", catalogName, "action=thumbnails;", "", "");

			}
		}

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with this fragment as callbacks; onCreateLoader builds the CatalogsLoader.
        // The receiver is given mHandler, so its results are delivered on that handler's thread
        // and can touch views.
        getLoaderManager().initLoader(0, null, this);
        receiver = new DownloadReceiver(mHandler);
    }

    /**
     * Receives progress pushed by the catalogs and resources services and turns it into the
     * status-row text and visibility.
     */
    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results that arrive after the fragment is detached are dropped, because views and
            // resources are no longer usable.
            if (isAdded()) {
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;
                // Starts from the text already shown, so a result code that matches neither branch
                // leaves the status text unchanged.
                String textToShow = textSync.getText().toString();
                // Result code 8344 carries a float "progress" and an int "speed". Setting checked
                // and the time tells the status checker that an update arrived.
                if (resultCode == CatalogsService.UPDATE_PROGRESS) {
                    checked = true;
                    lastTimeMillis = System.currentTimeMillis();
                    float progress = resultData.getFloat("progress");
                    int speed = resultData.getInt("speed");
                    // Progress is a fraction scaled to a whole percent, e.g. 0.456 becomes 45.6
                    // and then 45. Only 1 to 98 counts as downloading; 0 and 99 or more fall
                    // through to the reconcile or sync text.
                    Float num = progress * 100;
                    int progressBarStatus = num.intValue();
                    if(progressBarStatus > 0 && progressBarStatus < 99){
                        layoutProgress.setVisibility(View.VISIBLE);
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog,
                            progressBarStatus, speed);
                        // Checked only while a download is in progress, so a low speed reported at
                        // 0% or at 99% or more never warns.
                        if(speed < MIN_SPEED){
                            if (!slowConnectionDialogShowed) {
                            	slowConnectionDialogShowed = true;
                                showSimpleDialog(getResources().getString(R.string.stencil__catalogs_slow_connection_title),
                                        getResources().getString(R.string.stencil__catalogs_slow_connection));
                            } else {
                            	// Later slow results show a toast instead of repeating the dialog,
                            	// passing the speed as a format argument to the title string.
                            	Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                	    // Outside the in-progress window the row stays visible during
                	    // reconciliation and is hidden during an ordinary sync.
                	    if (mobileLibraryService.isConciliationMode()) {
                        	layoutProgress.setVisibility(View.VISIBLE);
                        	textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
                        	
                        } else {
                        	layoutProgress.setVisibility(View.INVISIBLE);
                        	textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
                        }
                    }
                } else if(resultCode == ResourcesService.UPDATE_PROGRESS) {
                    ResourcesNotification downloadProgress = (ResourcesNotification) resultData.getSerializable("progress");
                    int speed = resultData.getInt("speed");
                    String type = downloadProgress.getType();
                    // Capitalizes only the first letter, e.g. "IMAGES" becomes "Images". The type
                    // must not be null or empty.
                    type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
                    Float num = downloadProgress.getDownloadingPercentage() * 100;
                    int progressBarStatus = num.intValue();
                    if(progressBarStatus > 0 && progressBarStatus < 99){//if we are in progress
                        layoutProgress.setVisibility(View.VISIBLE);
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res_speed,
                            type, progressBarStatus, speed);
                        if(speed < MIN_SPEED){
                            if (!slowConnectionDialogShowed) {
                            	slowConnectionDialogShowed = true;
                                showSimpleDialog(getResources().getString(R.string.stencil__catalogs_slow_connection_title),
                                        getResources().getString(R.string.stencil__catalogs_slow_connection));
                            } else {
                            	Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Clamps the percentage to 0..100 for display, e.g. 1.2 becomes 120 and is
                        // shown as 100, while -0.1 becomes -10 and is shown as 0. Unlike catalog
                        // progress, the row stays visible here.
                        progressBarStatus = Math.min(progressBarStatus, 100);
                        if(progressBarStatus < 0){
                            progressBarStatus = 0;
                        }
                        layoutProgress.setVisibility(View.VISIBLE);
                        textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res,
                             type, progressBarStatus);
                    }
                }

                // The pause flag decides visibility after either branch, so a paused download
                // hides the bar and text even while progress keeps arriving.
                if(isPaused){
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    textSync.setVisibility(View.VISIBLE);
                }

                textSync.setText(textToShow);
            }
        }
    }

    @Override
    public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
        return new CatalogsLoader(getActivity(), catalogsService);
    }

    @Override
    public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
        // swap replaces the list, and a null list leaves it empty. The waiting message shows only
        // when no catalogs are loaded.
        adapter.swap(data);
        if(adapter.getItemCount() > 0){
            textWaitDownload.setVisibility(View.GONE);
        } else {
            textWaitDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is released on reset, so the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<List<Catalog>> loader) {
    }

    /**
     * lastTimeMillis and checked are set by the receiver and by update each time progress arrives.
     * mStatusChecker reads and clears them, and all of this runs on the main thread.
     */
    private long lastTimeMillis = 0;
    private boolean checked = false;
    /**
     * The checker runs every 10 s, while the timeout it tests is 15 s. An update just after one
     * check is therefore cleared 20 s later, and one just before a check is cleared about 15 to 25
     * s later.
     */
    private int mInterval = 10000;
    private Handler mHandler = new Handler();
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // Acts when no update arrived in the last 15 s, or when none arrived since the
            // previous check cleared the flag.
            if(System.currentTimeMillis()-lastTimeMillis > 15*1000 || !checked) {
                boolean isPaused = feedingModule.getFeedService().isPausedDownload;
                // Both branches hide the bar and text, so the pause state makes no difference
                // here.
                if (isPaused) {
                    progressBar.setVisibility(View.INVISIBLE);
                    textSync.setVisibility(View.INVISIBLE);
                } else {
                    textSync.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // Resets the markers, so the next tick hides the row again unless fresh progress
                // sets them.
                lastTimeMillis = 0;
                checked = false;
            }
            // Reposts itself to keep the loop going. onPause removes the pending post, which stops
            // the loop.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // With the timestamp at 0, the first tick after resuming hides the status row unless
        // progress arrives within the first interval.
        lastTimeMillis = 0;
        mHandler.postDelayed(mStatusChecker, mInterval);
        commonsService.registerFeedsObserver(this);
        catalogsService.registerObserver(this);
        catalogsService.registerFeedsObserver(this);
        resourcesService.registerFeedsObserver(this);
        messageService.registerFeedsObserver(this);
        // The checker, receivers and observers are registered here and removed in onPause, so
        // results only arrive while the fragment is resumed.
        catalogsService.registerResultReceiver(receiver);
        resourcesService.registerResultReceiver(receiver);
    }

    

    @Override
    public void onPause() {
        super.onPause();
        // Stops the checker loop and removes each receiver and observer that onResume added, so no
        // callback reaches the views while the fragment is paused.
        mHandler.removeCallbacks(mStatusChecker);
        catalogsService.unRegisterResultReceiver(receiver);
        resourcesService.unRegisterResultReceiver(receiver);
        catalogsService.unregisterObserver(this);
        catalogsService.unregisterFeedsObserver(this);
        commonsService.unregisterFeedsObserver(this);
        resourcesService.unregisterFeedsObserver(this);
        messageService.unregisterFeedsObserver(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Locks orientation from the creation-time flag: sensor landscape on tablets, portrait
        // otherwise.
        getActivity().setRequestedOrientation(
                getArguments().getBoolean(IS_TABLET_ARG) ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );

        super.onViewCreated(view, savedInstanceState);
        // Set ActionBar

        title = getString(R.string.stencil__catalog_title);
        boolean isPaused = feedingModule.getFeedService().isPausedDownload;

        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getActivity());

        Context ctx = getActivity();
        gridView = (RecyclerView) view.findViewById(R.id.gridview);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);

        gridView.setLayoutManager(layoutManager);

        adapter = new CustomCatalogAdapter(ctx);
        gridView.setAdapter(adapter);


        layoutProgress = (LinearLayout) view.findViewById(R.id.stencil__catalogs_progress_layout);
        // A tap on the status row pauses or resumes the downloads.
        layoutProgress.setOnClickListener(onClickListener);
        textWaitDownload = (TextView) view.findViewById(R.id.stencil__catalogs_text);
        textSync = (TextView) view.findViewById(R.id.stencil__catalogs_sync_text);
        progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalogs_progress);
        textSync.setText("");
        // With no network the bar and text are hidden whatever the pause state is; otherwise the
        // pause flag decides.
        if(!DeviceConnection.networkReachable()){
            textSync.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            if (isPaused) {
                progressBar.setVisibility(View.INVISIBLE);
                textSync.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                textSync.setVisibility(View.VISIBLE);
            }
        }
                
        // The reconcile-started dialog needs the runtime permissions and shows once, until
        // update(null) clears the static flag at the end of reconciliation.
        if (appHasPermissions() && mobileLibraryService.isConciliationMode() && !reconcileDialogShowed) {
        	reconcileDialogShowed = true;
            showSimpleDialog(getString(R.string.stencil__dialog_alert), getString(R.string.stencil__catalogs_reconcile_started));
        } 

    }
    
    /**
     * Returns true below Android M, where permissions are granted at install time. From M on it
     * returns true only when both write-external-storage and read-phone-state are granted. Each of
     * the three denied branches gives false, so the result is the same as denying when either one
     * is missing.
     */
    private boolean appHasPermissions() {
    	boolean hasPermissions = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Context context = getActivity();
			int permissionCheckWrite = ContextCompat.checkSelfPermission(context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			int permissionCheckReadPhoneState = ContextCompat
					.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
			if (permissionCheckWrite == PackageManager.PERMISSION_DENIED && permissionCheckReadPhoneState == PackageManager.PERMISSION_DENIED) {
				hasPermissions = false;
			} else if (permissionCheckWrite == PackageManager.PERMISSION_DENIED){
				hasPermissions = false;
			} else if (permissionCheckReadPhoneState == PackageManager.PERMISSION_DENIED){
				hasPermissions = false;
			} else {
				hasPermissions = true;
			}
    	}

		Log.d("APP PERMISSIONS", "Has permissions " + hasPermissions);		
		return hasPermissions;
    }
    

    private void showSimpleDialog(String title, String message){
    	// Builds an alert dialog with request code 0, the given title and message, and a single OK
    	// button, then passes it to showDialogOnTop.
    	DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, title, message, getString(android.R.string.ok), null);
    	showDialogOnTop(dialog);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        ImageView image;
        ImageView cartIcon;
        TextView progressText;

        public ViewHolder(View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalog_progressbar);
            this.image = (ImageView) view.findViewById(R.id.stencil__catalog_image);
            this.cartIcon = (ImageView) view.findViewById(R.id.stencil__catalog_image_icon);
            this.progressText = (TextView) view.findViewById(R.id.stencil__catalog_title_progress);
            // The per-cell bar is indeterminate, so a cell never shows a percentage, only that its
            // download is unfinished.
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * Binds each Catalog to a cell: thumbnail, cart icon, and either a download/paused label or
     * the catalog title.
     */
    public class CustomCatalogAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<Catalog> catalogs = new ArrayList<Catalog>();
        private CatalogsFragment.OnClickListenerImpl listener = new CatalogsFragment.OnClickListenerImpl();
        private ImageCacheService cacheService;
	    private Context ctx;

        public CustomCatalogAdapter(Context context) {
            // The cache service falls back to the default document thumbnail when no image is
            // found.
            cacheService = new ImageCacheService(context,  R.drawable.document_thumbnail_default);
	        ctx = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stencil_item_catalog, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return catalogs.size();
        }

        public Catalog getItem(int position) {
            return catalogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            boolean isPaused = feedingModule.getFeedService().isPausedDownload;

            // If the cache service has lost its default image, a new service is built before this
            // cell is bound.
            Bitmap defaultImage = cacheService.getDefaultImage();
            if(defaultImage == null){
                cacheService = new ImageCacheService(ctx,  R.drawable.document_thumbnail_default);
            }
            Catalog catalog = getItem(position);
            // The title is custom1 with "Name:" removed and trimmed, e.g. "Name: Spring" becomes
            // "Spring". custom1 must not be null.
            String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
            String contentPath = catalog.getContent().contentPath;
            String preview = catalog.getPreviewImagePath();
            boolean dynamic = catalog.isDynamic();
            boolean bookdynamic = catalog.isBookDynamic();
            boolean bookproducts = catalog.isBookWithProducts();
            float progress = catalog.getDownloadProgress();
            String assetType = catalog.getContent().custom4;
            final Asset asset = catalog.getContent();
            ImageCacheRequest imageJob;
            // The cart icon marks catalogs that are dynamic, book-dynamic or book-with-products.
            if (dynamic || bookdynamic || bookproducts) {
            	holder.cartIcon.setVisibility(View.VISIBLE);
            } else {
            	holder.cartIcon.setVisibility(View.GONE);
            }

            if(assetType.contains("StartAt")) {
                // With no preview, the path is built from the content path, e.g. "/x/cat.ziplf"
                // becomes "/x/cat_zip/1T.jpglf". Every ".ziplf" in the path is replaced.
                if((preview == null || preview.length() == 0) && contentPath != null){
                    preview = contentPath.replace(".ziplf", "_zip") +File.separator+"1T.jpglf";
                }
                imageJob = new ImageCacheRequest(cacheService, preview);
			} else if(asset != null && preview != null && !preview.equals("")){
				// Other assets with a preview path get their image path through a document
				// Resource built from the asset.
				Resource resource = Resource.create(Type.DOCUMENT, asset, false,"", preview);
                imageJob = new ImageCacheRequest(cacheService, resource.getPreviewImagePath());
            } else {
                // With no usable preview, an empty path is requested.
                imageJob = new ImageCacheRequest(cacheService, "");
            }
	        // A cache hit is set right away. A miss is loaded on the thread pool, and
	        // ImageCacheListener sets the bitmap later on the UI thread.
	        final Bitmap bmp = imageJob.getCache();
	        if(bmp == null){
                mThreadPool.submit(imageJob, new ImageCacheListener(holder.image, catalog));
	        } else {
	        	holder.image.setImageBitmap(bmp);
            }


            // Any progress below 1.0 counts as unfinished and shows the bar with a paused or
            // downloading label. Finished catalogs show their title and have their progress pinned
            // to exactly 1.0.
            if(progress < 1.0f) {
                if (isPaused) {
                    holder.progressText.setText(getResources().getString(R.string.stencil__catalog_paused));
                } else {
                    holder.progressText.setText(getResources().getString(R.string.stencil__catalog_download));
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.itemView.setClickable(true);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText(titleCatalog);
                catalog.setProgress(1.0f);
                holder.itemView.setClickable(false);
            }
            // The tag is set after the load is submitted, but the listener compares it on the UI
            // thread only after this bind has finished, so a current cell's image is still
            // applied. The click listener reads the same tag.
            holder.image.setTag(catalog);
            holder.image.setOnClickListener(listener);
        }

        /**
         * Empties the list before copying, so a null or empty result clears the strip; the whole
         * list is then redrawn.
         */
        public void swap(List<Catalog> newCatalogs) {
            catalogs.clear();
            if (newCatalogs != null) {
                catalogs.addAll(newCatalogs);
            }
            notifyDataSetChanged();
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        // Observer callback from the feed observers registered in onResume. What it shows depends
        // on the runtime type of data, and any call marks the status as fresh for the checker.
        if(!isAdded()){ return;}

        checked = true;
        lastTimeMillis = System.currentTimeMillis();

        String textToShow = textSync.getText().toString();
        // hadWarning lives in the "Session" preferences, so the pending-download warning survives
        // restarts. commit writes it synchronously before returning.
        boolean hadWarning = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("hadWarning", false);
        // An Integer payload means the download finished with items still pending; the dialog
        // appears only once, as long as the preference stays set.
        if(data instanceof Integer && !hadWarning){
            showSimpleDialog(getResources().getString(R.string.stencil__catalogs_down_finished_with_pending_title),
                    getResources().getString(R.string.stencil__catalogs_down_finished_with_pending));
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("hadWarning", true).commit();
        } else if (data == null) {
        	showSimpleDialog("Alert", getResources().getString(R.string.stencil__catalogs_reconcile_finished));
        	reconcileDialogShowed = false;

        } else if(data instanceof CatalogsNotification) {
            CatalogsNotification downloadProgress = (CatalogsNotification) data;
            Float num = downloadProgress.getDownloadingPercentage() * 100;
            int progressBarStatus = num.intValue();
            // Here any value from 1 to 99 counts as downloading, one more than in the receiver,
            // and the catalog string gets only the percentage, with no speed.
            if (progressBarStatus > 0 && progressBarStatus < 100) {
                layoutProgress.setVisibility(View.VISIBLE);
                textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog, progressBarStatus);
            } else {
                if (mobileLibraryService.isConciliationMode()) {
                	layoutProgress.setVisibility(View.VISIBLE);
					textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
				} else {
                	layoutProgress.setVisibility(View.INVISIBLE);
                	textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
				}
            }
        } else if(data instanceof ResourcesNotification){
            ResourcesNotification downloadProgress = (ResourcesNotification) data;
            String type = downloadProgress.getType();
            type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
            Float num = downloadProgress.getDownloadingPercentage() * 100;
            // Clamps the resource percentage to 0..100, as the receiver does, and always keeps the
            // row visible.
            int progressBarStatus = Math.min(num.intValue(), 100);
            if(progressBarStatus < 0){
                progressBarStatus = 0;
            }
            layoutProgress.setVisibility(View.VISIBLE);
            textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressBarStatus);
        } else {
        	// For any other payload, the text reflects reconcile or sync state, and the pause flag
        	// sets the bar and text visibility.
        	if (mobileLibraryService.isConciliationMode()) {
            	layoutProgress.setVisibility(View.VISIBLE);
				textToShow = getResources().getString(R.string.stencil__catalogs_reconcile_in_progress);
			} else {
            	layoutProgress.setVisibility(View.INVISIBLE);
            	textToShow = getResources().getString(R.string.stencil__catalogs_sync_in_progress);
			}
            boolean isPaused = feedingModule.getFeedService().isPausedDownload;
            if (isPaused) {
                progressBar.setVisibility(View.INVISIBLE);
                textSync.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                textSync.setVisibility(View.VISIBLE);
            }
        }
        textSync.setText(textToShow);
    }

    /**
     * Returns whether the product-price table has any row for the catalog id. When it does, it
     * also stores the row count in catalogProductsCount; when it doesn't, the field keeps its old
     * value.
     */
    private boolean containsProductInCatalog(String catalogId){
        boolean containsProduct = false;
        Cursor cursor;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "products.catalogId=?";
        cursor = getActivity().getContentResolver().query(content.getProductPriceUri(),
                ProductsQuery.PROJECTION, selection, new String[] { catalogId }, null);
        // moveToNext succeeds only when at least one row exists, which is the containment test.
        if(cursor != null && cursor.moveToNext()){
            containsProduct = true;
            catalogProductsCount  = cursor.getCount();
        }
        // The cursor is closed whether or not it had rows; a null cursor counts as no products.
        if (cursor != null) {
            cursor.close();
        }
        return containsProduct;
    }

    // Sets the loaded bitmap on the image view once the cache request completes
    class ImageCacheListener implements Runnable, FutureListener<Bitmap> {

    	/**
    	 * The image view and the catalog it was bound to when the request was made; run compares
    	 * them later.
    	 */
    	final ImageView image;
    	final Catalog catalog;
    	private Future<Bitmap> mFuture;
    	ImageCacheListener(ImageView image, Catalog catalog){
    		this.image = image;
    		this.catalog = catalog;
    	}
    	
		@Override
		public void onFutureDone(Future<Bitmap> future) {
			// Keeps the finished future and moves to the UI thread. Any exception from scheduling,
			// such as a missing activity after detach, is caught and ignored, and the bitmap is
			// then not set.
			mFuture = future;
            try{
                getActivity().runOnUiThread(this);
            }catch(Exception e){

            }
		}

		@Override
		public void run() {
			// A view holder rebound to another catalog meanwhile keeps that catalog's image.
			if (image.getTag() == catalog) {
				// The future is already done, so get returns the loaded bitmap.
				image.setImageBitmap(mFuture.get());
			}
		}
    	
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if the request code is same as what is passed

        if(requestCode == REQUEST_CODE) {
            // Logs the CloseContent event with the name and content path taken from the fragment
            // arguments.
            ttaService.sendLog("CloseContent", ttaTitle,  getArguments().getString(OPT_NAME), "", getArguments().getString(OPT_CONTENT), "");
        }


    }
}
