/*
 * Builds the app's side menu: a logo header, a menu width chosen by screen density, and an ordered
 * list of items. Four resource items share one pattern. Each registers with ResourcesService for
 * DOCUMENT_AND_VIDEO. On every update it re-reads the count and unread flag for its own hierarchy
 * code. On click it opens a VideosFragment for a Category built from that same code. The logout
 * item asks for confirmation, then runs LogoutTask off the UI thread. The services are
 * field-injected, so getItems must not run before injection or the items receive null services.
 */
package com.nordenia.stencil.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.videos.VideosFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Kept as a non-static inner class so doInBackground can reach the outer mobileLibraryManager. The
 * errors and message fields are written on the background thread and read in onPostExecute, which
 * AsyncTask runs on the UI thread only after doInBackground returns. The context passed in must be
 * a MainActivity, or the cast throws ClassCastException.
 */
public class FactoryMenuImpl implements FactoryMenu { private class LogoutTask extends AsyncTask<Void, Void, Intent> {
        private boolean errors; private String message; private ProfileService profileService; private MainActivity activity; private DialogFragment progress;
        public LogoutTask(Context context) {
            activity = (MainActivity) context;
        }
        @Override
        protected void onPreExecute() {
            // The progress dialog is stored in a field so onPostExecute can dismiss it on both the
            // success and the error path.
            progress = MyProgressDialogFragment.newInstance("");
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(progress, null);
            ft.commit();
        }
        @Override
        protected Intent doInBackground(Void... params) {
            try {
                // Only LeapException is caught below. Any other runtime exception from
                // getProfileService or logout escapes doInBackground, and onPostExecute is never
                // reached to dismiss the progress dialog.
                profileService = mobileLibraryManager.getProfileService();
                profileService.logout();

                // The login intent is built only after logout returns normally.
                return new Intent(activity, LoginActivity.class);
            } catch (LeapException e) {
                errors = true;
                // getMessage may be null if the exception carries no text, in which case the
                // dialog shows no body.
                message = e.getMessage();
                return null;
            }
        }
        @Override
        protected void onPostExecute(Intent result) {
            // Dismissed before branching, so the progress dialog never stays open alongside the
            // error dialog.
            progress.dismiss();
            if (!errors) {
                if (result != null) {
                    activity.startActivity(result);
                }
                // On success the main activity always finishes, whether or not an intent was
                // returned, so the user cannot navigate back into it.
                activity.finish();
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(1,
                    activity.getString(com.nordenia.renaware.phone.salesfactor.R.string.stencil__dialog_Error),
                    message,
                    activity.getString(android.R.string.ok),
                    null);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.add(dialog, null);
                ft.commit();
            }
        }
    }


	/**
	 * These fields are filled by Guice after construction and stay null until then. The
	 * constructor therefore does no work with them.
	 */
	@Inject private CatalogsService catalogsService; @Inject private MessagesService messagesService; @Inject private ResourcesService resourcesService; @Inject private MobileLibraryManager mobileLibraryManager;
	public FactoryMenuImpl() {
	}
	@Override
	public int getApertureSize(int density) { int size = 0;
        switch (density) { case DisplayMetrics.DENSITY_MEDIUM: size = 300;  break;
            case DisplayMetrics.DENSITY_HIGH: size = 400;  break;
            case DisplayMetrics.DENSITY_XHIGH: size = 600; break;
            case DisplayMetrics.DENSITY_XXHIGH: size = 800; break;
        }
        return size;
	}
	@Override
	public int getInitialItem() { return 0;
	}
	@Override
	public View getHeader(Context ctx) { return ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stencil__menu_logo, null, false);
	}
	@Override
	public List<MenuItem> getItems(Context ctx) {
		// The list order is the menu's display order and defines the indices that getInitialItem
		// refers to. Each call builds fresh item instances.
		final List<MenuItem> result = new ArrayList<MenuItem>();
		// MenuItem.CatalogMenuItem
		result.add(new MenuItem.CatalogMenuItem(catalogsService, ctx));
		result.add(new FirstContactMenuItem(resourcesService, ctx));
		result.add(new DemoMenuItem(resourcesService, ctx));
		// MenuItem.Order
		result.add(new MenuItem.OrderMenuItem());
		result.add(new ResourcestMenuItem(resourcesService, ctx));
		result.add(new TrainingMenuItem(resourcesService, ctx));
		// MenuItem.MessageMenuItem
		result.add(new MenuItem.MessageMenuItem(messagesService, ctx));
		// MenuItem.Account
		result.add(new MenuItem.AccountMenuItem());
        result.add(new LogoutMenuItem());
		return result;
	}

    /**
     * Non-static so that click can create the inner LogoutTask, which needs the enclosing
     * FactoryMenuImpl instance.
     */
    public class LogoutMenuItem extends MenuItem {
        private MainActivity act;
        /**
         * A fixed literal, unlike the title, which comes from a string resource.
         */
        private final String ttaTitle = "Logout";
        public LogoutMenuItem() {
            super(com.nordenia.renaware.phone.salesfactor.R.layout.stencil__view_menuitem_type2, com.nordenia.renaware.phone.salesfactor.R.drawable.stencil__menu_countbgread, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_badge, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_menu_selected, 0, 0, 0);
            setIcons(R.drawable.logon,com.nordenia.renaware.phone.salesfactor.R.drawable.logon_on);
            setTitle(R.string.stencil__myaccount_logout);
            setTtaTitle(ttaTitle);
        }
        @Override
        public void click(Context context) {
            // Stored in a field so the anonymous positive-button listener can pass it to
            // LogoutTask. The context must be a MainActivity.
            act = (MainActivity) context;
            String message = act.getString(com.nordenia.renaware.phone.salesfactor.R.string.stencil__myaccount_logout_dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setMessage(message);
            builder.setPositiveButton(act.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Logout starts only on the positive button; the negative button has a null
                    // listener, so it just closes the dialog.
                    new LogoutTask(act).execute();
                }
            });
            builder.setNegativeButton(act.getString(android.R.string.cancel), null);
            builder.create().show();
            // show() does not block, so the adapter refresh runs immediately after the dialog
            // appears, not after the user chooses.
            getAdapter().notifyDataSetChanged();
        }
    }


	/**
	 * Opens the training list for hierarchy code "200". The three classes below follow the same
	 * pattern and differ only in their code, icons and titles.
	 */
	public static class TrainingMenuItem extends MenuItem {
		/**
		 * The same code is used as the category id, as the third Category.create argument, and as
		 * the filter in update, tying the badge and the opened list to one hierarchy.
		 */
		private static final String hierarchyName = "200";
		private final ResourcesService resourcesService;
		public TrainingMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.renaware.phone.salesfactor.R.layout.stencil__view_menuitem_type2, com.nordenia.renaware.phone.salesfactor.R.drawable.stencil__menu_countbgread, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_badge, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.training,R.drawable.training_on);
			setTitle(R.string.stencil__item_training);
			setTtaTitle(ctx.getString(R.string.stencil__item_training));
			this.resourcesService = resourcesService;
		}
		@Override
		public void subscribe() {
			// Registers this item for DOCUMENT_AND_VIDEO changes. unsubscribe passes the same type
			// and instance so the same registration is removed.
			this.resourcesService.registerObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void unsubscribe() {
			this.resourcesService.unregisterObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			// The category's display name is read from resources at click time, so it follows the
			// current locale.
			Category category = Category.create(TrainingMenuItem.hierarchyName, act.getString(R.string.stencil__item_training), hierarchyName);
			act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}
		@Override
		public void update(Observable observable, Object data) {
			// Both arguments are ignored. Any DOCUMENT_AND_VIDEO change triggers a re-query, and
			// each item reads only its own hierarchy code, so all four items refresh their badges
			// from one notification.
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, TrainingMenuItem.hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, TrainingMenuItem.hierarchyName));
		}
	}
	/**
	 * Opens hierarchy code "400".
	 */
	public static class ResourcestMenuItem extends MenuItem {
		private static final String hierarchyName = "400";
		private final ResourcesService resourcesService;
		public ResourcestMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.renaware.phone.salesfactor.R.layout.stencil__view_menuitem_type2, com.nordenia.renaware.phone.salesfactor.R.drawable.stencil__menu_countbgread, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_badge, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(com.nordenia.renaware.phone.salesfactor.R.drawable.ic_resources, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_resources_on);
			setTitle(R.string.stencil__item_resources);
			setTtaTitle(ctx.getString(R.string.stencil__item_resources));
			this.resourcesService = resourcesService;
		}
		@Override
		public void subscribe() {
			this.resourcesService.registerObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void unsubscribe() {
			this.resourcesService.unregisterObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			// The category name comes from stencil__item_document, while the menu title set in the
			// constructor uses stencil__item_resources, so the opened screen and the menu entry
			// can show different text.
			Category category = Category.create(ResourcestMenuItem.hierarchyName, act.getString(com.nordenia.renaware.phone.salesfactor.R.string.stencil__item_document), hierarchyName);
			act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}
		@Override
		public void update(Observable observable, Object data) {
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, ResourcestMenuItem.hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, ResourcestMenuItem.hierarchyName));
		}
	}
	/**
	 * Opens hierarchy code "500". Unlike the other resource items, its constructor passes two
	 * colour resources as the last two super arguments instead of 0.
	 */
	public static class DemoMenuItem extends MenuItem {
		private static final String hierarchyName = "500";
        /**
         * A fixed literal, while the visible title comes from stencil__item_video.
         */
        private final String ttaTitle = "Demo";
		private final ResourcesService resourcesService;
		public DemoMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.renaware.phone.salesfactor.R.layout.stencil__view_menuitem_type2, com.nordenia.renaware.phone.salesfactor.R.drawable.stencil__menu_countbgread, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_badge, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_menu_selected, 0, com.nordenia.renaware.phone.salesfactor.R.color.stencil__white, com.nordenia.renaware.phone.salesfactor.R.color.stencil__white);
			setIcons(com.nordenia.renaware.phone.salesfactor.R.drawable.ic_video,com.nordenia.renaware.phone.salesfactor.R.drawable.ic_video_on);
			setTitle(com.nordenia.renaware.phone.salesfactor.R.string.stencil__item_video);
			setTtaTitle(ttaTitle);
			this.resourcesService = resourcesService;
		}
		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			Category category = Category.create(DemoMenuItem.hierarchyName, act.getString(com.nordenia.renaware.phone.salesfactor.R.string.stencil__item_video), hierarchyName);
			act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}
		@Override
		public void subscribe() {
			this.resourcesService.registerObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void unsubscribe() {
			this.resourcesService.unregisterObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void update(Observable observable, Object data) {
			// Same refresh as the other items, filtered on "500", so this item's badge counts only
			// that hierarchy.
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, DemoMenuItem.hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, DemoMenuItem.hierarchyName));
		}
	}
	/**
	 * Opens hierarchy code "300", titled with the first-contact string both in the menu and in the
	 * created category.
	 */
	public static class FirstContactMenuItem extends MenuItem {
		private static final String hierarchyName = "300";
		private final ResourcesService resourcesService;
		public FirstContactMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.renaware.phone.salesfactor.R.layout.stencil__view_menuitem_type2, com.nordenia.renaware.phone.salesfactor.R.drawable.stencil__menu_countbgread, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_badge, com.nordenia.renaware.phone.salesfactor.R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.initial_contact,R.drawable.initial_contact_on);
			setTitle(R.string.stencil__item_first_contact);
			setTtaTitle(ctx.getString(R.string.stencil__item_first_contact));
			this.resourcesService = resourcesService;
		}
		@Override
		public void click(Context context) {
			MainActivity act = (MainActivity) context;
			Category category = Category.create(FirstContactMenuItem.hierarchyName, act.getString(R.string.stencil__item_first_contact), hierarchyName);
			act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}
		@Override
		public void subscribe() {
			this.resourcesService.registerObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void unsubscribe() {
			this.resourcesService.unregisterObserver(com.nordenia.stencil.lib.core.resources.Type.DOCUMENT_AND_VIDEO, this);
		}
		@Override
		public void update(Observable observable, Object data) {
			// Re-queries the count and unread state for "300" on every DOCUMENT_AND_VIDEO
			// notification, whatever the observable and data arguments hold.
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, FirstContactMenuItem.hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, FirstContactMenuItem.hierarchyName));
		}
	}
}
