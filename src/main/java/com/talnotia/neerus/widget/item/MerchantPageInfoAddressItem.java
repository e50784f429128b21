/*
 * Holds a merchant name and an address string, both null by default, for a row that newView
 * inflates from merchant_page_info_address.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageInfoAddressItem extends Item {
	
	public String merchant = null;
	public String address = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context,
				R.layout.merchant_page_info_address, parent);
	}
}
