/*
 * Holds one offer row's title, validity text and member-only flag, and builds its row view by
 * inflating R.layout.product_page_offer.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ProductPageOfferItem extends Item
{
    public String title = null;
    public String validity = null;
    public boolean memberOnly = false;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.product_page_offer, parent);
    }
}
