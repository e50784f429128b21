/*
 * Describes one redemption option, made of a points value, a voucher string and the merchant's
 * name and address, shown through the locoreward_redemption_options_row layout.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class LocorewardRedemptionOptionsItem extends Item {
	
	/**
	 * An int, so 0 is both the default and a possible real value.
	 */
	public int points = 0;
	public String voucher = null;
	public String merchantName = null;
	public String merchantAddress = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.locoreward_redemption_options_row, parent);
	}
}
