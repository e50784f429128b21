/*
 * Holds one check-in merchant row as public fields that callers fill before display, and newView
 * inflates checkin_merchant_list_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class CheckinMerchantListItem extends Item {
	
	public String merchant;
	public String distance;
	public String points;
	/**
	 * Only imageURL is set to null explicitly, but Java field rules leave the other strings null
	 * until they are assigned.
	 */
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {		
		return createCellFromXml(context, R.layout.checkin_merchant_list_row, parent);
	}
}
