/*
 * Holds one message's text, author, time, a merchant-message flag and a type string, inflated from
 * messages_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MessagesItemItem extends Item {

	public String message = null;
	public String postedBy = null;
	public String postedAt = null;
	/**
	 * Starts false until a caller sets it.
	 */
	public boolean isMerchantMsg = false;
	public String messageType = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {		
		return createCellFromXml(context, R.layout.messages_row, parent);
	}
	
}
