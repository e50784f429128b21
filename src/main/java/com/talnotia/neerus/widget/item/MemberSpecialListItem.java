/*
 * Carries a member special's message, restrictions, coupon string and image address, all null
 * until set, for a row inflated from member_special_list_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MemberSpecialListItem extends Item {
	
	public String message = null;
	public String restrictions = null;
	public String coupon = null;
	public String imageURL = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.member_special_list_row, parent);
	}
}
