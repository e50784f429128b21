/*
 * Holds one promotion category's summary, and inflates R.layout.promotion_summary_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PromotionSummaryItem extends Item
{
    /**
     * None of these fields has an initializer, so they start as 0, null and 0 until a caller sets
     * them.
     */
    public int drawableId;
    public String categoryName;
    public int noPromotions;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.promotion_summary_row, parent);
    }
}
