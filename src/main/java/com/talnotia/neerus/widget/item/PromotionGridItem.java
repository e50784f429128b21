/*
 * Carries the data for one grid row that shows two promotions side by side, with a parallel set of
 * fields for the left and the right cell.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PromotionGridItem extends Item
{
    public String promotionLeftTitle = null;
    public String promotionLeftStore = null;
    public String promotionLeftValidity = null;
    public String imageLeftURL = null;
    /**
     * Tag for the left cell only. It defaults to 0 and is separate from both the right cell's tag
     * and the Item's own tag.
     */
    public int leftTag = 0;
    
    public String promotionRightTitle = null;
    public String promotionRightStore = null;
    public String promotionRightValidity = null;
    public String imageRightURL = null;
    public int rightTag = 0;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.promotion_grid_view_row, parent);
    }
}
