/*
 * Shows cart items as list rows, each with picture, title, SKU, two-digit quantity, price split
 * into whole and cents parts, and a buyer-type strip. getView builds or recycles a row and resets
 * every field on each call, so a reused row never keeps another item's data. Taps on the delete
 * image and on the whole row both reach one registered OnItemRemovedListener, and a boolean tells
 * the two apart. The listener can be set before or after rows are shown, because it is read only
 * when a tap happens.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

public class OrderItemAdapter extends ArrayAdapter<CartItem>{
	private LayoutInflater mLayoutInflater;
	
	public OrderItemAdapter(Context context, List<CartItem> objects){
		super(context, R.layout.stencil__view_listorder_itemlist_item,objects);
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the row's child views after one findViewById pass; it is stored as the row's tag and
	 * read back when the row is recycled.
	 */
	private class ViewHolder {
		ImageView imgPicture; 
		ImageView imgRemove;
		LinearLayout linearParentLayout;
		LinearLayout linearBuyerType;
		TextView labTitle;
		TextView labPriceTitle;
		TextView labPrice;
		TextView labCents;
		TextView labSku;
		TextView labQuantity;
		
		public ViewHolder(View v) {
			imgPicture = (ImageView) v.findViewById(R.id.stencil__view_listorder_item_listitem_image);
			imgRemove = (ImageView) v.findViewById(R.id.stencil__view_listorder_item_listitem_delete);
			labTitle = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_title);
			labPriceTitle = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title);
			labPrice = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_price);
			labCents = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_cents);
			labSku = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_sku);
			labQuantity = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity);
			linearBuyerType = (LinearLayout) v.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
			linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// With no recycled view, inflate with attachToRoot false, because the ListView adds the
		// row itself.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.stencil__view_listorder_itemlist_item, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			// Reuse the recycled view so the adapter doesn't have to
			// inflate the layout again.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CartItem item = getItem(position);
		
		CustomerTypes.fillBuyerTypeLinearlayout(viewHolder.linearBuyerType, item.discriminator);
		viewHolder.labTitle.setText(item.name);
		// Both branches set the image, so a recycled row never shows the previous item's bitmap; a
		// null or empty path gets the placeholder.
		if (item.drawablePath !=null && !item.drawablePath.isEmpty())
			viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath)); 
		else
			viewHolder.imgPicture.setImageResource(R.drawable.stencil__product_placeholder);
		viewHolder.labSku.setText(item.sku);
		// Pads to at least two digits: 5 becomes "05", while 123 stays "123".
		viewHolder.labQuantity.setText(String.format("%02d", item.quantity)); 
		// The first two entries fill the whole-number and cents labels.
		String[] numberParts = NumberUtils.getDecimalNumberParts(item.price);
		String priceValue = numberParts[0];
		String centsValue = numberParts[1];
		// The flag is read through getString and parsed with Boolean.valueOf, so only the text
		// "true", in any letter case, hides the price.
		if(Boolean.valueOf(getContext().getString(R.bool.HIDE_PRICE)))
		{
			// Visibility is set in both branches because a recycled row keeps whatever state it
			// had for its last item.
			viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
			viewHolder.labPrice.setVisibility(View.INVISIBLE);
			viewHolder.labCents.setVisibility(View.INVISIBLE);
		}
		else
		{
			viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
			viewHolder.labPrice.setVisibility(View.VISIBLE);
			viewHolder.labCents.setVisibility(View.VISIBLE);
			viewHolder.labPrice.setText(priceValue);
			viewHolder.labCents.setText(centsValue);
		}
		
		// New listeners on every bind tie a recycled row to its current item and position; false
		// marks the delete image, true the whole row.
		viewHolder.imgRemove.setOnClickListener(new  OnItemClick(viewHolder, item, false, position));
		viewHolder.linearParentLayout.setOnClickListener(new OnItemClick(viewHolder, item, true, position));
		
		return convertView;
	}
	
	/**
	 * Holds the item, position and delete-or-row flag of one row and forwards them to the
	 * adapter's listener when clicked.
	 */
	public class OnItemClick implements View.OnClickListener{
		private boolean hasAdded = false;
		private ViewHolder holder;
		private CartItem item;
		private int position;
		
		public OnItemClick(ViewHolder holder, CartItem item, boolean hasAdded, int position){
			this.holder = holder;
			this.item = item;
			this.hasAdded = hasAdded;
			this.position = position;
		}
		
 
		@Override
		public void onClick(View v) {
			if (onItemRemovedListener != null)
				onItemRemovedListener.OnItemRemoved(item, position, hasAdded);
			
		}
	}
	
	/**
	 * Interface to run action when an item's delete image or row is clicked
	 */
	public interface OnItemRemovedListener{
		/**
		 * Method run when the delete image or the row of an item is clicked
		 * @param item that was clicked
		 * @param position of the item in the list
		 * @param hasAdded true when the row was clicked, false for the delete image
		 */
		void OnItemRemoved(CartItem item, int position, boolean hasAdded);
	}
	
	/**
	 * While this is null, taps on rows and delete images do nothing.
	 */
	private OnItemRemovedListener onItemRemovedListener = null;

	public OnItemRemovedListener getOnItemRemovedListener() {
		return onItemRemovedListener;
	}

	public void setOnItemRemovedListener(
			OnItemRemovedListener onItemRemovedListener) {
		this.onItemRemovedListener = onItemRemovedListener;
	}

}
