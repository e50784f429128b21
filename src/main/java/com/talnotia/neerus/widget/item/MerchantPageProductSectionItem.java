/*
 * Heads a product section with a name, a count and a tag object, and newView inflates
 * merchant_page_product_section.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageProductSectionItem extends Item {
	
	public String sectionName = null;
	/**
	 * Stays 0 until the caller sets the section's count.
	 */
	public int count = 0;
	public Object tag = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.merchant_page_product_section, parent);
	}
}
