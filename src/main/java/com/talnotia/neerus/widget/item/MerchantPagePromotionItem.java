/*
 * Describes a promotion row: a title, a validity window as two strings, a member-only flag and an
 * image address, inflated from merchant_page_promotion_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPagePromotionItem extends Item {
	
	public String title = null;
	/**
	 * The dates are kept as strings, so nothing here checks that the start comes before the end.
	 */
	public String valid_from = null;
	public String valid_to = null;
	public boolean memberOnly = false;
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.merchant_page_promotion_row, parent);
	}
}
