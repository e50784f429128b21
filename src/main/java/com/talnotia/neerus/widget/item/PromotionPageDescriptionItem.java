/*
 * Holds a promotion page's description text, validity, image URL and link URL, and builds its row
 * view by inflating R.layout.promotion_page_description.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PromotionPageDescriptionItem extends Item
{
    public String promotion = null;
    public String validity = null;
    public String imageURL = null;
    public String url = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.promotion_page_description, parent);
    }
}
