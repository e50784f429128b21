/*
 * Heads a promotion section with a name and a tag object, both null until set, and newView
 * inflates merchant_page_promotion_section for it.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPagePromotionSectionItem extends Item {
	
	public String sectionName = null;
	public Object tag = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.merchant_page_promotion_section, parent);
	}
}
