/*
 * Combines a rating, a review count, two button titles and an image address in one row inflated
 * from page_image_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PageImageRowItem extends Item {
	
	public float rating = 0;
	public int noReviews = 0;
	/**
	 * The two titles default to "Rate" and "Share", and either can be overwritten for each item.
	 */
	public String rateButtonTitle = "Rate";
	public String shareButtonTitle = "Share";
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.page_image_row, parent);
	}
}
