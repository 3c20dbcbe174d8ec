/*
 * Builds and draws the rows of the main screen's drawer menu. Each item keeps its own display
 * state (icons, title, count, unread flag, checked) and redraws through the MenuAdapter that owns
 * it: the adapter's constructor hands itself to every item, and each setter then calls
 * notifyDataSetChanged on it. The nested subclasses decide what a tap opens, and they cast the
 * given Context to the hosting activity. The catalog item recomputes its count and badge from its
 * service on each notification it gets between subscribe and unsubscribe.
 */
package com.nordenia.stencil.lib.ui.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.order.MyOrdersFragment;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.networkbuilder.ui.shopfactor.SponsorFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderFragment;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An item of the main screen's drawer menu: icon, title, a count and an unread badge, checked
 * while its screen shows. Items that show counts observe their service between subscribe and
 * unsubscribe.
 */
public abstract class MenuItem implements Observer {

	/**
	 * Layout resource inflated anew for every row. It must contain the icon, title, count and
	 * badge views that getView looks up.
	 */
	private final int layout;
	/**
	 * Drawable set behind the count text, whether or not the count shows.
	 */
	private final int countBackground;
	private final int badge;
	/**
	 * Row background while checked. An unchecked row's background is cleared to none.
	 */
	private final int selectedBackground;
	private final int textColor;
	private final int selectedTextColor;
	/**
	 * icon and selectedIcon are drawable resources, picked by the checked flag. Both stay 0 until
	 * setIcons is called.
	 */
	private int icon;
	private int selectedIcon;
	private int title;
	private String ttaTitle;
	/**
	 * Shown in the count view only when above zero, so 0 or a negative value hides it.
	 */
	private int quantity;
	private boolean unreaded;
	private boolean checked;
	/**
	 * Set by the MenuAdapter constructor. Until then it is null, and the setters change state
	 * without redrawing anything.
	 */
	private MenuAdapter adapter;

	/**
	 * @param textColor and selectedTextColor are colour resources, or 0 for the layout's colour
	 */
	public MenuItem(int layout, int countBackground, int badge, int selectedBackground, int unused, int textColor, int selectedTextColor) {
		this.layout = layout;
		this.countBackground = countBackground;
		this.badge = badge;
		this.selectedBackground = selectedBackground;
		this.textColor = textColor;
		this.selectedTextColor = selectedTextColor;
	}

	public void setIcons(int icon, int selectedIcon) {
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public void setTtaTitle(String ttaTitle) {
		this.ttaTitle = ttaTitle;
	}

	/**
	 * Opens the item's screen on the main screen.
	 */
	public abstract void click(Context context);

	/**
	 * subscribe and unsubscribe are hooks for items that observe a service. The base item observes
	 * nothing, so both do nothing unless overridden.
	 */
	public void subscribe() {
	}

	public void unsubscribe() {
	}

	@Override
	public void update(Observable observable, Object data) {
	}

	/**
	 * Each setter stores its value and asks the owning adapter to redraw the whole list, so
	 * several changes in a row cause several redraws.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
		notifyAdapter();
	}

	public void setUnreaded(boolean unreaded) {
		this.unreaded = unreaded;
		notifyAdapter();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		notifyAdapter();
	}

	/**
	 * Returns null for an item not yet passed to a MenuAdapter. The click methods below call
	 * notifyDataSetChanged on it, so they need the item to be in one.
	 */
	public BaseAdapter getAdapter() {
		return adapter;
	}

	private void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inflates a new row on each call, without reusing an old view, and fills it from the current
	 * state. For example, a checked item with quantity 3 and unreaded false shows selectedIcon on
	 * selectedBackground, the count "3" and no badge.
	 */
	View getView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		view.setBackgroundResource(checked ? selectedBackground : 0);
		((ImageView) view.findViewById(R.id.stencil__menuitem_icon)).setImageResource(checked ? selectedIcon : icon);
		TextView titleView = (TextView) view.findViewById(R.id.stencil__menuitem_title);
		titleView.setText(title);
		int color = checked ? selectedTextColor : textColor;
		// A colour of 0 keeps the layout's own text colour, so an item built with 0, 0 keeps that
		// colour in both states.
		if (color != 0) {
			titleView.setTextColor(view.getResources().getColor(color));
		}
		TextView count = (TextView) view.findViewById(R.id.stencil__menuitem_count);
		count.setText(String.valueOf(quantity));
		count.setBackgroundResource(countBackground);
		count.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
		ImageView badgeView = (ImageView) view.findViewById(R.id.stencil__menuitem_badge);
		badgeView.setImageResource(badge);
		badgeView.setVisibility(unreaded ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * The drawer list's adapter over the items.
	 */
	public static class MenuAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final List<MenuItem> items;

		/**
		 * Keeps the given list itself, not a copy, and points every item already in it at this
		 * adapter. Items added to the list later get no adapter.
		 */
		public MenuAdapter(Context context, List<MenuItem> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			for (MenuItem item : items) {
				item.adapter = this;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Hands drawing to the item without passing convertView, so rows are never recycled.
			return getItem(position).getView(inflater, parent);
		}
	}

	/**
	 * Opens the suggestions dialog.
	 */
	public static class MessageMenuItem extends MenuItem {

		public MessageMenuItem(MessagesService messagesService, Context ctx) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.ic_message, R.drawable.ic_message_on);
			setTitle(R.string.stencil__item_message);
			setTtaTitle(ctx.getString(R.string.stencil__item_message));
		}

		@Override
		public void click(Context context) {
			// The context must be a FragmentActivity. The dialog is shown with no tag.
			new SuggestionsDialogFragment().show(((FragmentActivity) context).getSupportFragmentManager(), null);
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Opens the catalog shelf; counts the catalogs and tells of unread ones.
	 */
	public static class CatalogMenuItem extends MenuItem {

		private final CatalogsService catalogsService;

		public CatalogMenuItem(CatalogsService catalogsService, Context ctx) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.ic_catalog, R.drawable.ic_catalog_on);
			setTitle(R.string.stencil__item_catalog);
			setTtaTitle(ctx.getString(R.string.stencil__item_catalog));
			this.catalogsService = catalogsService;
		}

		@Override
		public void click(Context context) {
			// The context must be the MainActivity. The shelf fragment is created for the tablet
			// or phone layout according to isTablet.
			MainActivity act = (MainActivity) context;
			act.replaceFragment(CatalogsFragment.createNewInstance(act.isTablet()));
			getAdapter().notifyDataSetChanged();
		}

		@Override
		public void subscribe() {
			catalogsService.registerObserver(this);
		}

		@Override
		public void unsubscribe() {
			catalogsService.unregisterObserver(this);
		}

		/**
		 * Ignores the observable and data arguments and reads both values back from the service.
		 * Each of the two setters triggers its own redraw.
		 */
		@Override
		public void update(Observable observable, Object data) {
			setQuantity(catalogsService.countCatalogs());
			setUnreaded(catalogsService.hasUnreadedCatalog());
		}
	}

	/**
	 * Offers the orders screens of the app's flavour: my orders for cash & carry, the orders list
	 * with the network builder, and my carts (the open carts); a single one opens at once.
	 */
	public static class OrderMenuItem extends MenuItem {

		public OrderMenuItem() {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.ic_order, R.drawable.ic_order_on);
			setTitle(R.string.stencil__item_order);
		}

		@Override
		public void click(Context context) {
			final MainActivity act = (MainActivity) context;
			// screens and titles are filled in pairs, so a dialog choice at index which opens the
			// fragment at that same index. My carts is always added last. With neither flag set
			// the list has one entry, which opens at once. With cashCarry true and
			// hasNetworkbuilder false it has two entries, and which 1 opens OrderFragment.
			final List<Fragment> screens = new ArrayList<Fragment>();
			List<String> titles = new ArrayList<String>();
			if (act.getResources().getBoolean(R.bool.cashCarry)) {
				screens.add(new MyOrdersFragment());
				titles.add(act.getString(R.string.stencil__orders_my_orders));
			}
			if (act.getResources().getBoolean(R.bool.hasNetworkbuilder)) {
				screens.add(new OrdersFragment());
				titles.add(act.getString(R.string.stencil__orders_list));
			}
			screens.add(new OrderFragment());
			titles.add(act.getString(R.string.stencil__orders_my_carts));
			if (screens.size() == 1) {
				act.replaceFragment(screens.get(0));
			} else {
				// Every candidate fragment is created before the user picks; the ones not picked
				// are dropped.
				new AlertDialog.Builder(act).setTitle(R.string.stencil__item_order).setItems(titles.toArray(new String[0]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								act.replaceFragment(screens.get(which));
							}
						}).show();
			}
			// Redraws at once, before the dialog is answered.
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * The account: pre-enrolling a lead, or an enrollment through its steps.
	 */
	public static class AccountMenuItem extends MenuItem {

		public AccountMenuItem() {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, 0, 0);
			setIcons(R.drawable.ic_account, R.drawable.ic_account_on);
			setTitle(R.string.stencil__item_account);
		}

		@Override
		public void click(Context context) {
			final MainActivity act = (MainActivity) context;
			// Choice 0 opens SponsorFragment. Choice 1 opens the fragment that next(null) returns,
			// on a new EnrollNavegationManager built for each tap.
			new AlertDialog.Builder(act).setTitle(R.string.stencil__item_account)
					.setItems(new String[] { act.getString(R.string.stencil__account_pre_enroll), act.getString(R.string.stencil__account_enroll) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									act.replaceFragment(which == 0 ? new SponsorFragment() : new EnrollNavegationManager(act).next(null));
								}
							}).show();
			getAdapter().notifyDataSetChanged();
		}
	}
}
