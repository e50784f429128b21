/*
 * Describes one news post on a merchant page, made of post text, posting time, author and a
 * comment count, inflated from merchant_page_news_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageNewsItem extends Item {
	
	public String post = null;
	public String postTime = null;
	public String postedBy = null;
	/**
	 * An int count that starts at 0.
	 */
	public int noComments = 0;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.merchant_page_news_row, parent);
	}
}
