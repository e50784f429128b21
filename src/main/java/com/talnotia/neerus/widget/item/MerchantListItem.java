/*
 * Holds a merchant row's name, promotion, summary, distance and image address as public strings,
 * and newView inflates merchant_list_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantListItem extends Item {
	
	public String merchant;
	public String promotion;
	public String summary;
	/**
	 * A string, so the caller fixes any unit or rounding before assigning it.
	 */
	public String distance;
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {		
		return createCellFromXml(context, R.layout.merchant_list_row, parent);
	}
}
