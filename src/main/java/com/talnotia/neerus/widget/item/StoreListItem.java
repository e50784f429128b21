/*
 * Holds one store row's name, address, distance, image, drawable and tag, and inflates
 * R.layout.store_list_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class StoreListItem extends Item
{
    /**
     * These three fields have no initializer and start as null.
     */
    public String name;
    public String address;
    public String distance;
    
    public String imageURL = null;
    
    public int drawableId = 0;
    
    /**
     * An int tag that defaults to 0 and is separate from the Item's own tag.
     */
    public int tag = 0;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.store_list_row, parent);
    }
}
