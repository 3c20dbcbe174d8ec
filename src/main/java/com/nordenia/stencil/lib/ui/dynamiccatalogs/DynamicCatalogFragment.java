/*
 * Shows one catalog's products in a grid and the current buyer's carts in a strip, and lets the
 * user add products to carts by dragging them. Loader 0 fills the grid from the product/price
 * table and reloads on every search keystroke. Loader 1 rebuilds the cart strip and reloads after
 * any cart change. A long press on a product remembers its grid position and starts a drag; the
 * cart views and the add-cart icon act as drop targets, and putItem reads the remembered row to
 * check or write the item. A drop on the icon instead opens a create-cart dialog, whose callback
 * later stores the values prepared by putItem in the new cart.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.OrderUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartsView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NameUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnQueryTextListener so that each change in the action-bar SearchView restarts the
 * product loader with a new filter.
 */
public class DynamicCatalogFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Field-injected dependencies; application is only used to read the hide-price flag at the end
     * of onViewCreated.
     */
    @Inject
    private Application application;

    @Inject
    private DynamicCatalogService dynamicCatalogService;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private AuthenticatorService authenticatorService;

    /**
     * Passed to every product view, cart view and detail screen so that they can hide prices.
     */
    private boolean hidePriceCatalog;

    public static final String EXTRA_CATALOG_ID = "catalogId";

    private static final String SUFIX_IMAGE_LARGE = "-01";// El suffijo para las
    // imagenes Grandes de
    // producto
    private GridView productsGridView;
    /**
     * Cursor adapter for the grid; it starts empty and gets its cursor when loader 0 finishes.
     */
    private ProductsAdapter productsAdapter;
    private LinearLayout cartsLinearLayout;
    private String catalogId;
    private String catalogName;
    private String catalogTitle;
    /**
     * Null means no search is active; otherwise the text is wrapped in percent signs and matched
     * against product name and SKU.
     */
    private String cursorFilter; // filtro para los registros
    private boolean hasResources;

    /**
     * Rebuilt by every putItem call, including the validity checks on drag enter, and read later
     * by newCartContentListener; both are null until putItem has run once.
     */
    private ContentValues valuesCart;
    private ContentValues valuesTotal;
    private SearchView searchView;
    private ImageView cartIcon;
    private TextView itemsCount;
    /**
     * Denominator of the "shown/total" counter; it starts from the arguments and is replaced by
     * the row count of each unfiltered load.
     */
    private int productsCount;
    private TextView tvProductsNotFound;
    /**
     * When set on a tablet, the action bar gets a second button that switches to the Gallery
     * screen.
     */
    private boolean bookdynamic = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog, container,
                false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fallback title, used only when no arguments were passed.
        String title = getString(R.string.stencil__catalog_title);
        Bundle args = getArguments();
        if (args != null) {
            catalogId = args.getString(EXTRA_CATALOG_ID);
            // When "name" is present, "title" must also be present, because replace is called on
            // it directly; hyphens become spaces, so "summer-sale" shows as "summer sale".
            if (args.containsKey("name")) {
                catalogName = args.getString("name");
                title = args.getString("title").replace('-', ' ');
            } else {
                title = NameUtils.beautifyCatalogName(catalogId);
            }
            catalogTitle = title;
            hasResources = args.getBoolean("bookresources", false);
            bookdynamic = args.getBoolean("bookdynamic");
            // A missing count gives 0, so the counter reads "0/0" until the first load replaces
            // it.
            productsCount = args.getInt("productscount",0);
        }

        // The tablet variant adds a second click listener that reopens Gallery with this
        // activity's extras and then finishes this activity.
        if (isTablet() && bookdynamic) {
            ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
                                                     R.drawable.back_big,
                                                     new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View arg0) {
                                                             getActivity().finish();
                                                         }
                                                     }, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent catalogActivity = new Intent(getActivity(), Gallery.class);
                            // Copies the whole extras bundle so that Gallery receives the same
                            // catalog arguments this screen got.
                            catalogActivity.putExtras(getActivity().getIntent().getExtras());// put
                            startActivity(catalogActivity);
                            getActivity().finish();
                        }
                    }, true, getActivity());
        } else {
            ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
                                                     R.drawable.back_big,
                                                     new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View arg0) {
                                                             getActivity().finish();
                                                         }
                                                     }, true, getActivity());
        }

        tvProductsNotFound = (TextView) view
                .findViewById(R.id.stencil__dynamic_catalog_not_found);

        // No cursor yet; the grid stays empty until productsLoaderCallback swaps one in.
        productsAdapter = new ProductsAdapter(getActivity(), null, 0);
        productsGridView = (GridView) view
                .findViewById(R.id.stencil__dynamic_catalog_grid);

        productsGridView.setAdapter(productsAdapter);
        // SDK level 11 and above supports View.startDrag, so only those devices get drag and drop;
        // older ones get a plain dialog.
        if (Build.VERSION.SDK_INT > 10) {
            productsGridView
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public boolean onItemLongClick(AdapterView<?> parent,
                                View view, int pos, long id) {
                            // Saved because the drag listeners only receive the target view;
                            // putItem moves the adapter cursor to this position to read the
                            // dragged product.
                            productsAdapter.setClickedPos(pos);
                            ClipData data = ClipData.newPlainText("", "");
                            MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(
                                    view);
                            // The grid cell is passed as local state so that MyDragListener can
                            // hide it during the drag and show it again when the drag ends.
                            view.startDrag(data, shadowBuilder, view, 0);
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
        } else {
            productsGridView
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent,
                                View view, int pos, long id) {
                            // Both buttons have null listeners, so the dialog only closes and
                            // nothing is added to any cart.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Agregar a carrito").setCancelable(false)
                                    .setPositiveButton(R.string.stencil__ok, null)
                                    .setNegativeButton(R.string.stencil__cancel, null)
                                    .show();

                            return true;
                        }
                    });
        }

        cartIcon = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_addcart_icon);
        // The icon is a drop target too; putItem recognizes it because it is an ImageView, unlike
        // the cart views.
        cartIcon.setOnDragListener(new MyDragListener());
        cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes false for the shop flow, so a cart created from a plain click gets no
                // product.
                openCreateCart(false,authenticatorService.getDiscriminators(catalogId));
            }
        });

        cartsLinearLayout = (LinearLayout) view
                .findViewById(R.id.stencil__dynamic_catalog_carts_layout);
        ActionBar actionBar = getActivity().getActionBar();
        // The counter and search box live in the custom action-bar view built by makeActionBar
        // above, so these lookups must come after it.
        itemsCount = (TextView) actionBar.getCustomView().findViewById(
                R.id.actionbar_items_count);
        // Shows "N/N" from the argument count until the first product load replaces it.
        itemsCount.setText(productsCount+"/"+productsCount);

        searchView = (SearchView) actionBar.getCustomView().findViewById(
                R.id.stencil__dynamic_catalog_search);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opening the search makes room for the box: on tablets the title is left-aligned
                // past the back area; on phones the title is hidden and the search view is shifted
                // by the back area's width.
                TextView title = (TextView) getActivity().getActionBar()
                        .getCustomView().findViewById(R.id.actionbar_title);
                if (isTablet()) {
                    title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    title.setPadding(
                            getActivity().getActionBar().getCustomView()
                                    .findViewById(R.id.actionbar_left).getWidth(), 0,
                            0, 0);
                } else {
                    title.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView
                            .getLayoutParams();
                    params.setMargins(
                            getActivity().getActionBar().getCustomView()
                                    .findViewById(R.id.actionbar_left).getWidth(), 0,
                            0, 0);
                    searchView.setLayoutParams(params);

                }

            }
        });

        searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Undoes the layout changes made by the search click listener. Returning false
                // lets the SearchView carry out its own close handling.
                TextView title = (TextView) getActivity().getActionBar()
                        .getCustomView().findViewById(R.id.actionbar_title);

                if (isTablet()) {
                    title.setGravity(Gravity.CENTER);
                    title.setPadding(0, 0, 0, 0);
                } else {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView
                            .getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    searchView.setLayoutParams(params);
                    title.setVisibility(View.VISIBLE);
                }

                return false;
            }

        });
        /*Force to white text color*/
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        // The inner text field of the platform SearchView has no public id, so it is resolved by
        // name at runtime.
        TextView searchTextView = (TextView) searchView.findViewById(searchTextId);
        searchTextView.setTextColor(Color.WHITE);

        // The boolean resource is read as its string form and parsed, so "true" gives true and any
        // other text gives false.
        this.hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search view belongs to the activity's action bar, which outlives this view, so it is
        // hidden here to keep it from showing on the next screen.
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Called back with the id of a cart that the create-cart dialog has just made.
     */
    public interface NewCartContentListener {
        void newCart(String cartId);
    }

    /**
     * Uses the valuesCart and valuesTotal left by the last putItem call: inserts that product into
     * the new cart with quantity 1 and writes the prepared total (the product's price) as the cart
     * total.
     */
    NewCartContentListener newCartContentListener = new NewCartContentListener() {
        @Override
        public void newCart(String cartId) {
            ContentUriCarts content = new ContentUriCarts(getActivity());
            valuesCart.put("cart_id", cartId);
            valuesCart.put("quantity", String.valueOf(1));
            valuesTotal.put("cart_id", cartId);
            getActivity().getContentResolver().insert(content.getCartItemsUri(),
                                                      valuesCart);
            content.update(valuesTotal, "cart_id=?", new String[]{cartId});
        }
    };

    /**
     * Hides the shared search box first, then pops this fragment synchronously.
     */
    private void closeFragment() {
        searchView.setVisibility(View.GONE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * With add set to false, this only answers whether the target accepts the dragged product:
     * true for the icon, and the buyer-type check for a cart. With add set to true, the icon opens
     * the shop-flow create dialog and a cart gets the item written, and the method then returns
     * false. In both modes it first reads the product row and rebuilds valuesCart and valuesTotal.
     */
    private boolean putItem(final View view, boolean add) {
        boolean res = true;
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String id;
        String name;
        String total;
        String buyerType;

        // These tags are set on each cart view in the carts loader; the add-cart icon carries
        // none, so they are null for it.
        id = (String) view.getTag(R.id.stencil__cart_id);
        name = (String) view.getTag(R.id.stencil__cart_name);
        total = (String) view.getTag(R.id.stencil__cart_amount);

        Cursor c = productsAdapter.getCursor();
        // Relies on clickedPos set by the grid's long-click handler; the row read here is the
        // product being dragged.
        c.moveToPosition(productsAdapter.getClickedPos());
        String price = String.valueOf(c.getDouble(ProductsQuery.PRICE));
        String description = c.getString(ProductsQuery.NAME);
        String sku = c.getString(ProductsQuery.SKU);
        String itemDescription = c.getString(ProductsQuery.DESCRIPTION);
        String catalogId = c.getString(ProductsQuery.CATALOGID);
        String catalogPage = c.getString(ProductsQuery.CATALOGPAGE);
        String drawable = c.getString(ProductsQuery.CONTENTPATH);
        buyerType = c.getString(ProductsQuery.DESCRIMINATOR);
        if (drawable == null) {
            drawable = "";
        }
        // A new cart holds only this product, so its total is the product's own price.
        if (view instanceof ImageView) {// If user tap on a cart
            if (price == null) {
                total = ("0");
            } else {
                total = price;
            }
        } else {
            if (price == null) {
                price = ("0");
            }
            // An existing cart's total grows by one unit price, for example "12.50" and "3.0" give
            // "15.50" via sum.
            total = (sum(total, price));
        }



        // The same values serve both an immediate write here and a later write by
        // newCartContentListener after a cart is created.
        this.valuesCart = new ContentValues();
        valuesCart.put("drawable_path", drawable);
        valuesCart.put("product_name", description);
        valuesCart.put("description", itemDescription);
        valuesCart.put("catalog_id", catalogId);
        valuesCart.put("catalog_page", catalogPage);
        valuesCart.put("sku", sku);
        valuesCart.put("origin_price", price);
        valuesCart.put("unit_price", price);
        valuesCart.put("customs", "");
        valuesCart.put("buyerType", buyerType);
        valuesCart.put("uom", "USD");
        this.valuesTotal = new ContentValues();
        valuesTotal.put("total", total);


        if (view instanceof ImageView) {// If user tap on a cart
            if (add) {
                openCreateCart(true, buyerType);
            }

            res = true;
        } else {// If user drop into a valid cart
            if (add) {
                // The cart must accept this product's buyer type; otherwise the drop writes
                // nothing and only returns false.
                if (content.isValidProductInCart(id,buyerType)) {
                    String[] PROJECTION = {"cart_items.quantity"};
                    String selection = "cart_id=? AND sku=?";// cart id
                    // Looks up an existing line for this SKU in the target cart so that a repeated
                    // drop raises its quantity instead of adding a second row.
                    Cursor cursor = getActivity().getContentResolver().query(
                            content.getCartItemsUri(), PROJECTION, selection,
                            new String[]{id, sku}, null);
                    String quantity = "1";
                    int newQuantity = 1;
                    // If a row exists, its quantity goes up by one (for example 2 becomes 3); if
                    // not, the quantity stays 1 and a new row is inserted.
                    if (cursor.moveToNext()) {
                        quantity = cursor.getString(0);
                        newQuantity = Integer.parseInt(quantity) + 1;
                    }
                    cursor.close();

                    valuesCart.put("cart_id", id);
                    valuesCart.put("quantity", String.valueOf(newQuantity));
                    valuesTotal.put("cart_id", id);

                    // A quantity above 1 only occurs when a row was found, so update is used for
                    // existing lines and insert for new ones.
                    if (newQuantity > 1) {
                        getActivity().getContentResolver().update(
                                content.getCartItemsUri(), valuesCart,
                                selection, new String[]{id, sku});
                    } else {
                        getActivity().getContentResolver().insert(
                                content.getCartItemsUri(), valuesCart);
                    }

                    // Writes the running total computed above to the cart row.
                    content.update(valuesTotal, "cart_id=?", new String[]{id});

                     // Resets every line of the cart to its original price through the service,
                     // then has the service recompute the cart totals from those lines.
                     List<CartItem> cartItems = OrderUtils.getItems(getActivity(),id);
                     for (CartItem cartItem : cartItems) {
                         cartItem.price = cartItem.originPrice;
                         dynamicCatalogService
                                 .updateCartItem(id, cartItem.sku, cartItem.originPrice, cartItem.quantity);
                     }
                     dynamicCatalogService.updateTotalCarts(id, cartItems);

                    // Reloads the cart strip so that it shows the new total.
                    getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
                }
                res = false;
            } else {
                res = content.isValidProductInCart(id,buyerType);
            }
        }

        return res;
    }

    /**
     * Attached to the add-cart icon and to each cart view. On drag enter it checks whether the
     * target is valid and records the result in addItem; on drop it writes only if that flag is
     * set, so an invalid target never receives the item.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent e) {
            // The grid cell passed to startDrag by the long-click handler.
            View view = (View) e.getLocalState();
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Every registered listener receives this event, and each one hides the
                    // dragged cell.
                    view.setVisibility(View.INVISIBLE);
                    break;
                case DragEvent.ACTION_DROP:
                    // The flag is cleared after one write, so a single drop adds the item once.
                    if (addItem) {
                        putItem(v, true);
                        addItem = false;
                    }

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundColor(android.R.color.transparent);
                    // Shows the dragged cell again whether or not the drop succeeded.
                    view.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Calls putItem in check-only mode: a valid target is highlighted with the
                    // nav-bar background, an invalid one turns red.
                    if (putItem(v, false)) {
                        v.setBackgroundResource(R.drawable.stencil__navbar_topbg);
                        addItem = true;
                    } else {
                        v.setBackgroundColor(Color.RED);
                        addItem = false;
                    }

                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundResource(0);
                    addItem = false;
                default:
                    break;
            }

            // Returning true keeps this view registered for the rest of the current drag's events.
            return true;
        }
    }

    /**
     * One flag shared by all MyDragListener instances, because it is a field of the fragment and
     * not of the listener.
     */
    private boolean addItem = false;

    // ************** Images adapter - BEGIN ****************
    private class ProductsAdapter extends CursorAdapter {

        /**
         * Stays -1 until the first long press on a product.
         */
        private int clickedPos = -1;

        public ProductsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context arg1, Cursor c) {
            ProductItemView properView = (ProductItemView) view;
            String desc = c.getString(ProductsQuery.NAME);
            final String sku = c.getString(ProductsQuery.SKU);
            String price = String.valueOf(c.getDouble(ProductsQuery.PRICE));
            // The large image's asset id is the SKU plus the suffix, so SKU "A100" looks up asset
            // "A100-01".
            String assetId = getPathImageProduct(sku + SUFIX_IMAGE_LARGE);
            final String detail = c.getString(ProductsQuery.DESCRIPTION);
            final String discriminator = c.getString(ProductsQuery.DESCRIMINATOR);
            String drawable = getPathImageProduct(sku + SUFIX_IMAGE_LARGE);

            if (price == null) {
                properView.set(sku, desc, "0", assetId, hidePriceCatalog, discriminator);
            } else {
                properView.set(sku, desc, price, assetId, hidePriceCatalog, discriminator);
            }

            final String name = desc;
            // Opens the product detail screen with the row's fields plus catalog id, hide-price
            // flag and resources flag.
            properView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String path = getPathImageProduct(sku + SUFIX_IMAGE_LARGE);
                    final Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("name", name);
                    extras.putString("sku", sku);
                    extras.putString("price", price);
                    extras.putString("path", path);
                    extras.putString("detail", detail);
                    extras.putString("discriminator", discriminator);
                    extras.putBoolean("hidePrice", hidePriceCatalog);
                    extras.putString(EXTRA_CATALOG_ID, catalogId);
                    extras.putBoolean("bookresources", hasResources);
                    intent.putExtras(extras);

                    startActivity(intent);
                }


            });

            properView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });


        }

        @Override
        public View newView(Context context, Cursor arg1, ViewGroup arg2) {
            // Creates a bare view; all content is set later in bindView.
            return new ProductItemView(context);
        }

        public int getClickedPos() {
            return clickedPos;
        }

        public void setClickedPos(int clickedPos) {
            this.clickedPos = clickedPos;
        }
    }

    /**
     * Draws the drag shadow from the dragged view's drawing cache instead of redrawing the view.
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        // Defines the constructor for myDragShadowBuilder
        public MyDragShadowBuilder(View v) {

            // Stores the View parameter passed to myDragShadowBuilder.
            super(v);

            // Enables the drawing cache so that getDrawingCache in onDrawShadow returns a bitmap
            // of the view.
            v.setDrawingCacheEnabled(true);
        }

        // Draws the dragged view's cached bitmap at half opacity
        @Override
        public void onDrawShadow(Canvas canvas) {
            View v = getView();
            if (v != null) {
                Bitmap bitmap = v.getDrawingCache(true);
                Paint p = new Paint();
                p.setAlpha(128);
                canvas.drawBitmap(bitmap, 0, 0, p);
            } else {
                Log.e("MyDragShadowBuilder",
                      "Asked to draw drag shadow but no view");
            }
        }

    }

    /**
     * Returns the content path of the asset with the given id, or an empty string when no row
     * matches.
     */
    private String getPathImageProduct(String assetId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "assetid=?";// product id
        Cursor cursor = getActivity().getContentResolver().query(
                content.getAssetUri(), AssetQuery.PROJECTION, selection,
                new String[]{assetId}, null);
        String path = "";
        // If several rows share the asset id, the last one returned wins.
        while (cursor.moveToNext()) {
            path = cursor.getString(AssetQuery.CONTENTPATH);
        }
        cursor.close();
        return path;
    }

    // ************** Images adapter - END ****************

    // ************** List carts - BEGIN ****************
    private void openCart(String id, String name, String total) {
        // Opens the cart detail on top of this screen and passes it the refresh listener, so edits
        // made there reload the cart strip here.
        CartFragment cartFragment = new CartFragment();
        cartFragment.setRefreshCartContentListener(refreshCartsListener);

        Bundle extras = new Bundle();
        extras.putString(EXTRA_CATALOG_ID, catalogId);
        extras.putString("name", catalogName);
        extras.putString("title", catalogTitle);
        extras.putString("cartId", id);//CART id
        extras.putString("cartName", name);
        extras.putString("total", total);
        extras.putInt("type", CartFragment.DYNAMIC_CATALOG);//Type of open cart
        extras.putBoolean("cartEditable", true);
        cartFragment.setArguments(extras);


        // The host must be Gallery or DynamicCatalogActivity; any other activity fails the cast in
        // the else branch.
        if(getActivity() instanceof  Gallery){
            ((Gallery)getActivity()).addFragment(cartFragment);
        }else {
            ((DynamicCatalogActivity) getActivity()).addFragment(cartFragment);
        }
    }

    /**
     * Called by the cart and create-cart fragments when the cart list needs reloading.
     */
    public interface RefreshCartContentListener {
        void refreshCartList();
    }

    private LoaderManager.LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            // Lists the current buyer's carts, newest first, whose sync state is 0 (passed as an
            // argument) or 4 (written inline in the selection).
            String order = "creation_date DESC";
            String selection = "buyer=? AND (sincronized=? OR (sincronized = 4 ))";
            StencilContentUri contentUri = new StencilContentUri(
                    getActivity());
            String buyer ="";
            // If the profile lookup throws, the exception is only printed and buyer stays empty,
            // which is then used as the filter value.
            try {
                Profile profile =  mobileLibraryManager.getProfileService().getCurrentProfile();
                buyer = profile.subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }
            return new CursorLoader(getActivity(), contentUri.getCartsUri(),
                                    CartsQuery.PROJECTION, selection, new String[]{buyer,
                    String.valueOf(0)}, order);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Clears the strip and rebuilds one CartsView per row on every load.
            cartsLinearLayout.removeAllViews();
            while (cursor.moveToNext()) {
                CartsView cartsView = new CartsView(getActivity());
                final String cartId = cursor.getString(CartsQuery.CARTID);
                final String name = cursor.getString(CartsQuery.NAME);
                final String total = cursor.getString(CartsQuery.TOTAL);
                final String buyerType = cursor.getString(CartsQuery.BUYERTYPE);
                cartsView.set(name, total,hidePriceCatalog,buyerType);

                // These tags give putItem the cart's id, name and running total when something is
                // dropped on this view.
                cartsView.setTag(R.id.stencil__cart_id, cartId);
                cartsView.setTag(R.id.stencil__cart_name, name);
                cartsView.setTag(R.id.stencil__cart_amount, total);
                cartsView.setTag(R.id.stencil__cart_buyer_type, buyerType);

                // Carts are drop targets only on levels where the grid starts drags.
                if (Build.VERSION.SDK_INT > 10) {
                    cartsView.setOnDragListener(new MyDragListener());
                }
                cartsView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // The cart's values are captured at load time; after a change, the list is
                        // reloaded to refresh them.
                        openCart(cartId, name, total);
                    }
                });

                cartsLinearLayout.addView(cartsView);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            cartsLinearLayout.removeAllViews();
        }
    };

    RefreshCartContentListener refreshCartsListener = new RefreshCartContentListener() {

        @Override
        public void refreshCartList() {
            // Restarting loader 1 requeries the carts and calls onLoadFinished again.
            getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
        }
    };

    // ************** List carts - END ****************

    // ************** Fill cursor - BEGIN ************
    private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            // Always restricts to this catalog and to rows whose price list equals the base price
            // list; rows with no price list are compared as an empty string. With an active
            // search, the name or the SKU must also contain the text.
            String selection;
            String[] selectionArgs;
            if (cursorFilter != null) {
                // For example, the search "shirt" becomes the LIKE pattern "%shirt%", which is
                // used for both the name and the SKU.
                String pattern = "%" + cursorFilter + "%";
                selection = "products.catalogId=? and (products.name"
                        + " like ? OR "
                        + "products.sku"
                        + " like ?) AND ("
                        + "case when prices_lists.priceList is null then '' else prices_lists.priceList end"
                        + ") = ?";
                selectionArgs = new String[]{catalogId, pattern, pattern,
                        getString(R.string.STENCIL_BASE_PRICE_LIST)};
            } else {
                selection = "products.catalogId=? AND ("
                        + "case when prices_lists.priceList is null then '' else prices_lists.priceList end"
                        + ") = ?";
                selectionArgs = new String[]{catalogId,getString(R.string.STENCIL_BASE_PRICE_LIST)};
            }

            StencilContentUri content = new StencilContentUri(getActivity());

            return new CursorLoader(
                    getActivity(),
                    content.getProductPriceUri(),
                    ProductsQuery.PROJECTION,
                    selection,
                    selectionArgs,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
            // closes its cursors.
            productsAdapter.swapCursor(cursor);
            int size = 0;
            if (cursor != null) {
                size = cursor.getCount();
            }

            if (size > 0) {
                tvProductsNotFound.setVisibility(View.GONE);
            } else {
                tvProductsNotFound.setVisibility(View.VISIBLE);
            }

            // The unfiltered load gives the catalog's total (no caller counts it beforehand).
            if (cursorFilter == null) {
                productsCount = size;
            }
            // For example, 4 matches in a catalog of 20 show as "4/20".
            itemsCount.setText(size + "/" + productsCount);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            productsAdapter.swapCursor(null);
        }
    };

    /**
     * Parses both amounts with '.' as the decimal separator, adds them, and formats the result
     * with two decimals in the current locale. If a parse fails, the values not yet parsed stay 0,
     * so "12.5" plus "3" gives "15.50".
     */
    private String sum(String amount, String total) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
                Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');

        // The pattern only matters for parsing here; the output format comes from String.format
        // below.
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double sum = 0;
        double amountValue = 0;
        double totalValue = 0;
        try {
            amountValue = df.parse(amount).doubleValue();
            totalValue = df.parse(total).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        sum = amountValue + totalValue;

        Locale currentLocale = getResources().getConfiguration().locale;
        return String.format(currentLocale, "%.2f", sum);
    }

    // ************** Fill cursor - END ****************

    // ************** Search bar events- BEGIN ************
    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text clears the filter, so the next load is unfiltered and also refreshes
        // productsCount.
        cursorFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Restarting, not initializing, the loader forces a new query with the current filter.
        getLoaderManager().restartLoader(0, null, productsLoaderCallback);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Executed from IME action
        return false;
    }

    // ************** Search bar events- END ****************


    /**
     * Open a fragment for creating a new cart
     */
    private void openCreateCart(boolean shopFlow, String buyerType) {
        // In the shop flow, the dialog gets newCartContentListener, so the cart it creates
        // receives the dragged product. Otherwise it only creates an empty cart. The refresh
        // listener is set in both cases so the strip shows the new cart.
        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();

        shopCartDialogFragment.setRefreshCartContentListener(refreshCartsListener);
        if (shopFlow) {
            shopCartDialogFragment.seNewCartContentListener(newCartContentListener);
        } else {
            shopCartDialogFragment.seNewCartContentListener(null);
        }
        Bundle arguments = new Bundle();
        arguments.putInt("type", 1);
        arguments.putString("buyerType", buyerType);
        shopCartDialogFragment.setArguments(arguments);
        showDialogOnTop(shopCartDialogFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both loaders are restarted rather than initialized, so returning to this fragment always
        // runs fresh product and cart queries.
        getLoaderManager().restartLoader(0, null, productsLoaderCallback);
        getLoaderManager().restartLoader(1, null, cartsLoaderCallback);

    }

}
