/*
 * Holds a store section's heading, its count and an arbitrary tag, and inflates
 * R.layout.store_section as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class StoreSectionItem extends Item
{
    public String sectionName = null;
    public int count = 0;
    
    /**
     * An Object tag of its own, kept apart from the tag the base Item holds.
     */
    public Object tag = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.store_section, parent);
    }
}
