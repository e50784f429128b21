/*
 * Holds one share option's name, an optional image URL and a drawable resource id, and inflates
 * R.layout.share_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ShareItem extends Item
{
    public String name = null;
    
    public String imageURL = null;
    
    /**
     * Defaults to 0, which is never a valid Android resource id.
     */
    public int drawableId = 0;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.share_row, parent);
    }
}
