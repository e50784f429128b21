/*
 * Pairs a merchant description with an image address for one row; newView inflates
 * merchant_page_info_description, and both fields stay null until assigned.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageInfoDescriptionItem extends Item {
	
	public String description = null;
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.merchant_page_info_description, parent);
	}
}
