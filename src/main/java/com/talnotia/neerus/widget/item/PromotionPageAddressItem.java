/*
 * Holds the merchant, address and offer title shown in a promotion page's address row, and
 * inflates R.layout.promotion_page_address as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PromotionPageAddressItem extends Item
{
    public String merchant = null;
    public String address = null;
    public String offerTitle = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.promotion_page_address, parent);
    }
}
