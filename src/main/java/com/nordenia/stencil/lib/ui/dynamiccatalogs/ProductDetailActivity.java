/*
 * Shows a product's title, description, SKU, price, buyer-type row and an optional image file, all
 * read from the launching intent's extras. It can also show the product's associated resources,
 * grouped by category. When resources are enabled, onStart starts loader 0 for category names and
 * loader 1 for resources, both keyed by catalog id and SKU. Each category name becomes a label;
 * clicking one sets currentCategory, restarts loader 1 and redraws the labels so the selected one
 * is coloured. Tapping a resource opens its file and logs two events through the injected helper.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.List;

public class ProductDetailActivity extends BaseFragmentActivity implements
    TwoWayAdapterView.OnItemClickListener {
  /**
   * Keys under which callers put the extras that onCreate reads; the resources flag uses the
   * literal key "bookresources" instead.
   */
  public static final String NAME = "name";
  public final static String PATH = "path";
  public final static String DISCRIMINATOR = "discriminator";
  public final static String SKU = "sku";
  public final static String CATALOG_ID = "catalogId";
  public final static String HIDEPRICE = "hidePrice";
  public final static String PRICE = "price";
  public final static String DETAIL = "detail";

  private View resLinearLayout;
  private ImageView close;
  private TextView title;
  private ImageView thumbnail;
  private TextView totalCents;
  private TextView price;
  private TextView cents;
  private TextView detail;
  private LinearLayout categoriesLayout;
  private TwoWayGridView resourcesList;
  private TextView sku;
  private LinearLayout linearBuyerType;

  private String discriminator;

  private ImageFetcherUsingThumbnailGenerator imageFetcher;
  private ResourceItemAdapter catGridAdapter;
  @Inject
  private ResourcesService resourceService;
  @Inject
  private TTAHelper ttaService;
  /**
   * Selected category name, which loader 1 filters by. It is set before the labels first draw,
   * because the first label is clicked right after the labels are added.
   */
  private String currentCategory;
  /**
   * Read from the "bookresources" extra, defaulting to false; it gates the resource adapter, grid
   * listener and both loaders.
   */
  private boolean hasResources;
  private String catalogId;
  private String skuArg;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.stencil__detail_dialog);

    close = (ImageView) findViewById(R.id.img_product_detail_close);
    title = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
    thumbnail = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
    totalCents = (TextView) findViewById(R.id.textViewPriceViewCurrencySymbol);
    price = (TextView) findViewById(R.id.textViewPriceViewPrice);
    cents = (TextView) findViewById(R.id.textViewPriceViewCents);
    detail = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_desc);
    sku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
    linearBuyerType = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);

    categoriesLayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_resources_categories);
    resourcesList = (TwoWayGridView) findViewById(R.id.stencil__dynamic_catalog_list_resources);

    Bundle args = getIntent().getExtras();
    String titleArg = args.getString(NAME);
    String pathArg = args.getString(PATH);
    String priceArg = args.getString(PRICE);
    String detailArg = args.getString(DETAIL);
    discriminator = args.getString(DISCRIMINATOR);
    skuArg = args.getString(SKU);
    catalogId = args.getString(CATALOG_ID);

    boolean hidePrice = args.getBoolean(HIDEPRICE);
    hasResources = args.getBoolean("bookresources", false);

    // Index 0 holds the whole part shown in price and index 1 the part shown in cents.
    String[] numberParts = NumberUtils.getDecimalNumberParts(priceArg);
    String priceValue = numberParts[0];
    String centsValue = numberParts[1];

    title.setText(titleArg);
    detail.setText(detailArg);
    sku.setText(skuArg);

    // The buyer-type row is filled only when a discriminator extra was supplied.
    if (discriminator != null) {
      CustomerTypes.fillBuyerTypeLinearlayout(linearBuyerType, discriminator);
    }

    // Hiding also covers the currency symbol view; when shown, only the two number parts get text
    // here.
    if (hidePrice) {
      totalCents.setVisibility(View.GONE);
      price.setVisibility(View.GONE);
      cents.setVisibility(View.GONE);
    } else {
      totalCents.setVisibility(View.VISIBLE);
      price.setVisibility(View.VISIBLE);
      cents.setVisibility(View.VISIBLE);
      price.setText(priceValue);
      cents.setText(centsValue);
    }

    // The image is decoded only when a path is given and the file exists on disk; the view's
    // background is cleared before the bitmap is set.
    if (pathArg != null) {
      File imgFile = new File(pathArg);

      if (imgFile.exists()) {
        thumbnail.setBackground(null);
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        thumbnail.setImageBitmap(myBitmap);

      }
    }

    // Both the title and the close icon end the activity.
    title.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    close.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // The resources layout is looked up here but stays hidden until at least one category arrives.
    if (hasResources) {
      resLinearLayout = findViewById(R.id.stencil__dynamic_catalog_resources_layout);

      imageFetcher = Helper
          .createImageFetcher(this, this.getSupportFragmentManager(),
              ResourceType.DOCUMENT_AND_VIDEO);

      catGridAdapter = new ResourceItemAdapter(this, imageFetcher);
      if (isTablet()) {
        catGridAdapter.isWhiteBG = true;
      }
      resourcesList.setAdapter(catGridAdapter);
      resourcesList.setOnItemClickListener(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Loader 0 fills the category labels and loader 1 the grid, first with a null category. Once a
    // category has been chosen, later onStart calls skip initLoader, so existing loaders keep
    // their state.
    if (hasResources && currentCategory == null) {

      getSupportLoaderManager().initLoader(0, null, categoriesLoader);
      getSupportLoaderManager().initLoader(1, null, resourcesLoader);
    }
  }

  /** UI Handlers. */

  /*
   * (non-Javadoc).
   *
   * @see
   * com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView.OnItemClickListener
   * #onItemClick(com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView,
   * android.view.View, int, long)
   */
  @Override
  public void onItemClick(TwoWayAdapterView<?> parent, View v, int position,
      long id) {
    // The two log events are sent only when openFile reports that the file was opened.
    Resource item = (Resource) parent.getItemAtPosition(position);
    if (Utils.openFile(this, item.getContent().contentPath, ttaService, item)) {
      ttaService.sendLog("ViewContent", item.getType().toString(), item
          .getContent().assetname, "", item.getFilePath(), "");

      ttaService.sendLog("UseFeature", "Resource", item.getContent().assetname,
          "action=thumbnails;", "", "");
    }
  }

  /*
   * (non-Javadoc).
   *
   * @see
   * com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#lockApp()
   */
  @Override
  public void lockApp() {
    // Unless the user is anonymous, this opens the unlock screen declared in metadata, or the
    // default UnlockActivity if none is found, flagged with SessionExpired.
    super.lockApp();
    System.out.println("@@@CLoseApp-MainActivity");
    if (!isUserAnonymous()) {
      Intent intent = loadActivityFromMetadata(this,
          "com.nordenia.stencil.UnlockActivity");
      if (intent == null) {
        intent = new Intent(this, UnlockActivity.class);
      }

      intent.putExtra("SessionExpired", true);
      startActivity(intent);
    }
  }

  /** Loader Call back Handlers. */

  private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {
    @Override
    public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
      // The two placeholders are bound in order to catalogId and skuArg; currentCategory is passed
      // to the loader separately. All three are read when the loader is created.
      String selection = "products.catalogId=? AND products.sku=?";
      AsyncTaskLoader<List<Resource>> cl = new ResourcesLoader(
          ProductDetailActivity.this, currentCategory, resourceService,
          selection, new String[] { catalogId, skuArg });
      // Limits result deliveries from this loader to one per 100 ms.
      cl.setUpdateThrottle(100);
      return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<Resource>> loader,
        List<Resource> data) {
      // Replaces the grid's items with the new list; on reset, null is swapped in so the adapter
      // drops the old list.
      catGridAdapter.swap(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Resource>> loader) {
      catGridAdapter.swap(null);
    }
  };

  /**
   * Produces category names for the catalog id and SKU and turns them into clickable labels.
   */
  private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {
    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
      AsyncTaskLoader<List<String>> cl = new ResourcesCategoriesLoader(
          ProductDetailActivity.this, resourceService, catalogId, skuArg);
      cl.setUpdateThrottle(100);
      return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader,
        List<String> categories) {
      // Labels are rebuilt on every delivery, so clearing first keeps them from piling up.
      categoriesLayout.removeAllViews();
      for (final String category : categories) {
        CategoryTextView child = new CategoryTextView(ProductDetailActivity.this);
        child.setText(category);
        // Pixel padding as left, top, right, bottom; the wider right side spaces the labels apart.
        child.setPadding(10, 10, 40, 10);
        child.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The order matters: the category must be set before restartLoader, because
            // onCreateLoader reads it when building the new resources loader. The labels are then
            // redrawn so onDraw recolours them.
            currentCategory = category;
            getSupportLoaderManager().restartLoader(1, null, resourcesLoader);
            parseLayoutEntity(categoriesLayout);
          }
        });
        categoriesLayout.addView(child);
      }
      // The first category is selected automatically, and the resources section appears only when
      // at least one category exists.
      if (categoriesLayout.getChildCount() > 0) {
        View view = categoriesLayout.getChildAt(0);
        view.performClick();
        resLinearLayout.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
    }

    // Walks the layout and schedules a redraw of every CategoryTextView; any other child is passed
    // back in, so nested LinearLayouts are searched too.
    public void parseLayoutEntity(Object le) {
      if (le instanceof LinearLayout) {
        int childcount = ((LinearLayout) le).getChildCount();
        for (int i = 0; i < childcount; i++) {
          View v = ((LinearLayout) le).getChildAt(i);
          if (v instanceof CategoryTextView) {
            v.postInvalidate();
          } else {

            parseLayoutEntity(v);
          }
        }
      }
    }
  };

  /**
   * Category label whose colour is chosen at draw time: blue when its text equals currentCategory,
   * grey otherwise. Only an invalidate is needed to update it after the selection changes.
   */
  class CategoryTextView extends TextView {

    public CategoryTextView(Context context) {
      super(context);
      setTextAppearance(context,
          R.style.Stencil_AssociatedResourceCategory_TextView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (currentCategory.equals(this.getText().toString())) {
        setTextColor(getResources().getColor(R.color.stencil__blue));
      } else {
        setTextColor(getResources().getColor(R.color.stencil__grey));
      }
      super.onDraw(canvas);
    }
  }
}
