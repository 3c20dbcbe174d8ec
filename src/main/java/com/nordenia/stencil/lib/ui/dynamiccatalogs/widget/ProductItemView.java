/*
 * A vertical product cell inflated from stencil__view_product_item. DynamicCatalogListFragment's
 * adapter creates it bare and fills it through set on each bind. Because a cell may be reused for
 * another product, set writes every field on each call: the price shown or hidden, the image or
 * the placeholder, and the buyer-type marks.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * A product cell of a dynamic catalog: image, name, SKU, price and buyer types.
 */
public class ProductItemView extends LinearLayout {

	private ImageView mImage;
	private TextView mName;
	private TextView mSku;
	private TextView mPrice;
	private LinearLayout mBuyerType;

	public ProductItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.stencil__view_product_item, this, true);
		mImage = (ImageView) findViewById(R.id.stencil__product_item_image);
		mName = (TextView) findViewById(R.id.stencil__product_item_name);
		mSku = (TextView) findViewById(R.id.stencil__product_item_sku);
		mPrice = (TextView) findViewById(R.id.stencil__product_item_price);
		mBuyerType = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	}

	/**
	 * An empty or unreadable image path shows the placeholder.
	 */
	public void set(String sku, String name, String price, String imagePath, boolean hidePrice, String discriminator) {
		mName.setText(name);
		mSku.setText(sku);
		if (hidePrice) {
			// GONE rather than INVISIBLE, so the hidden price takes no space.
			mPrice.setVisibility(View.GONE);
		} else {
			// The price is shown as the currency symbol, a space, then the two parts from
			// getDecimalNumberParts joined by a dot.
			String[] numbers = NumberUtils.getDecimalNumberParts(price);
			mPrice.setText(getContext().getString(R.string.stencil__currency_symbol) + " " + numbers[0] + "." + numbers[1]);
			// Set back to VISIBLE because the cell may have had its price hidden in an earlier
			// bind.
			mPrice.setVisibility(View.VISIBLE);
		}
		// The whole file is decoded at full size on the calling thread at each call, with no
		// scaling or caching.
		Bitmap bitmap = imagePath == null || imagePath.isEmpty() ? null : BitmapFactory.decodeFile(imagePath);
		if (bitmap != null) {
			mImage.setImageBitmap(bitmap);
		} else {
			// The placeholder is set explicitly, so a reused cell never keeps the previous
			// product's image.
			mImage.setImageResource(R.drawable.stencil__product_placeholder);
		}
		// The discriminator is the string CustomerTypes reads the buyer types from.
		CustomerTypes.fillBuyerTypeLinearlayout(mBuyerType, discriminator);
	}
}
