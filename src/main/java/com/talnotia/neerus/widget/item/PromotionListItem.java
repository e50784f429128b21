/*
 * Holds the strings and counts for one promotion list row, and inflates
 * R.layout.promotion_list_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PromotionListItem extends Item
{
    public String title = null;
    /**
     * The dates and the distance are plain strings, so any formatting is done before they are
     * stored here.
     */
    public String valid_from = null;
    public String valid_to = null;
    public String merchant = null;
    
    public String distance = null;
    /**
     * Plain int count that defaults to 0.
     */
    public int morePromotions = 0;
    public String imageURL = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.promotion_list_row, parent);
    }
}
