/*
 * Shows one level of the video resource tree and lets the user open subfolders and videos. The
 * newInstance arguments carry the resource type, category hierarchy, root flag and title. onCreate
 * reads them; onViewCreated builds the action bar, list and VideosAdapter; and onActivityCreated
 * starts a CategoryTreeLoader whose results are swapped into the adapter. Tapping a category opens
 * a new instance for it with a breadcrumb title, while tapping a resource opens its file, marks it
 * read and logs the view. The root flag and root category live in static fields shared by all
 * instances.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeLoader;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class VideosFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<ResourceTreeItem>> {
    private static final String ARG_TYPE = "type";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_ROOT_CATEGORY = "root_category";
    private static final String ARG_TITLE = "title";

    /**
     * Overwritten in onCreate by every instance, so it reflects the most recently created
     * fragment.
     */
    public static boolean isRootCategory;
    /**
     * Changed only when a root instance is created, so it keeps the last root category while
     * subfolders are browsed.
     */
    public static String rootCategory;
    private static final String CACHE_DIR = "thumb.videos";

    @Inject private ResourcesService resourceService;
    private ResourceType resourceType;
    private String mCategory;
    private VideosAdapter adapter;
    private ListView grid;
    private ResourceTreeItem item;
    private VerticalCatalogImageFetcherUsingThumbnailGenerator imageFetcher;
    @Inject  private MobileLibraryManager mobileLibraryManager;
    @Inject	 private MessagingModuleManager messagingModuleManager;
    /**
     * Part of the profile email before the first "#"; stays null if reading the profile throws.
     */
    private String emailUser;
    private TextView textWaitDownload;

    @Inject TTAHelper ttaService;
    private String title;

    /**
     * The type is stored by its enum name so onCreate can restore it with valueOf.
     */
    public static VideosFragment newInstance(final ResourceType type, String category, final boolean isRootCategory, final String title) {
        final VideosFragment result = new VideosFragment();

        final Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.toString());
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_ROOT_CATEGORY, isRootCategory);
        args.putString(ARG_CATEGORY, category);
        result.setArguments(args);

        return result;
    }

    /**
     * Top-level entry: passes a null category, which the overload below turns into category "root"
     * with no title, so the title falls back to getTitle.
     */
    public static VideosFragment newInstance(final ResourceType type) {
        return newInstance(type, null, true);
    }

    public static VideosFragment newInstance(final ResourceType type, final Category category, final boolean isRootCategory) {
        // The category's path becomes the new screen's title; navigate sets that path before
        // calling this.
        return newInstance(type, category == null ? "root" : category.getHierarchy(), isRootCategory, category == null ? null : category.getPath());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
        mCategory = getArguments().getString(ARG_CATEGORY);
        isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
        if (isRootCategory) {
            rootCategory = getArguments().getString(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.limu__fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = getArguments().getString(ARG_TITLE);
        // A missing, empty or "root" title is replaced by the default title for the resource type.
        if (title == null || title.equals("") || title.equals("root")) {
            title = getTitle();
        }


        try {

            emailUser = mobileLibraryManager.getProfileService().getCurrentProfile().email.split("#")[0];

        } catch (final LeapException e) {
            e.printStackTrace();

        }

        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        // The fetcher is paused while the list flings and resumed on any other scroll state.
        imageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.createGenerator(getActivity(), getFragmentManager(), CACHE_DIR);

        grid = (ListView) view.findViewById(R.id.stencil__resource_main_list);
        textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);
        textWaitDownload.setText(getString(R.string.stencil__resource_video_application_available));
        grid.setOnItemClickListener(this);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });
        // Created after emailUser is read, so share requests carry that address, or null.
        adapter = new VideosAdapter(getActivity(), resourceType, emailUser, messagingModuleManager);
        grid.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader; initLoader reuses an existing loader and its last result
        // when the fragment is recreated.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        item = (ResourceTreeItem) parent.getItemAtPosition(position);
        navigate(item);

    }

    /**
     * Picks the title from the resource type and also writes it into the title field, so calls
     * from navigate overwrite that field as well.
     */
    private String getTitle() {
        if (resourceType.type == Type.DOCUMENT) {
            title = getString(R.string.stencil__resource_document_title);
            return title;
        } else if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
            title = getString(R.string.stencil__resource_document_video_category_title);
            return title;
        } else {
            title = getString(R.string.stencil__resource_video_title);

        }

        return title;
    }

    private void navigate(final ResourceTreeItem item) {
        if (item.type == ItemType.ITEM_CATEGORY) {

            if (item.category.getHierarchy() != null) {

                // Breadcrumb of category names after the type title, skipping the first hierarchy
                // segment: for "a.b.c" it looks up "a.b" and "a.b.c", giving
                // title/name(a.b)/name(a.b.c)/.
                String path = getTitle() + "/";
                final String[] pathHierarchy = item.category.getHierarchy().split("\\.");
                String pathHierarchyTemp = "";
                for (int i = 0; i < pathHierarchy.length; i++) {
                    pathHierarchyTemp = pathHierarchyTemp + pathHierarchy[i];
                    if (i != 0) {
                        path = path + resourceService.getCategoryNameByHierarchy(resourceType.type, pathHierarchyTemp) + "/";
                    }
                    pathHierarchyTemp = pathHierarchyTemp + ".";
                }
                item.category.setPath(path);
            }

            // The new instance is not a root, so rootCategory keeps its value; the log records the
            // type and the category name.
            replaceCurrentFragment(VideosFragment.newInstance(resourceType, item.category, false), true);
            ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type + "." + item.category.getName());
        } else {
            final Resource resource = item.resource;
            final String path = resource.getContent().contentPath;
            // The resource is marked read by its asset id and the view logged only when openFile
            // reports success.
            if (Utils.openFile(getActivity(), path, ttaService, resource)) {
                final String resourceId = resource.getContent().assetId;
                resourceService.setAsReaded(resourceType.type, resourceId);
                ttaService.sendLog("ViewContent", resource.getType().toString(), resource.getContent().assetname, "", resource.getFilePath(),
                        "");
            }
        }
    }

    @Override
    public Loader<List<ResourceTreeItem>> onCreateLoader(final int id, final Bundle args) {
        final AsyncTaskLoader<List<ResourceTreeItem>> loader = new CategoryTreeLoader(getActivity(), resourceService, resourceType.type, mCategory);
        // Results are delivered at most once per 100 ms, so rapid data changes don't rebind the
        // list each time.
        loader.setUpdateThrottle(100);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<List<ResourceTreeItem>> loader, final List<ResourceTreeItem> data) {
        adapter.swap(data);
        // The hint text shows only while the list is empty.
        if (adapter.getCount() > 0) {
            textWaitDownload.setVisibility(View.GONE);
        } else {
            textWaitDownload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<ResourceTreeItem>> loader) {
        // Clears the adapter so it holds no rows from the released data.
        adapter.swap(null);
    }

}
