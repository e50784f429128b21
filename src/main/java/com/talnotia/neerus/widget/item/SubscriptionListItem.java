/*
 * Holds a subscription row's sender text, drawable id and image tag, and inflates
 * R.layout.subscription_list_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class SubscriptionListItem extends Item
{
    public String from = null;
    /**
     * Has no initializer, so it stays 0 until a caller sets it.
     */
    public int drawableId;
    
    public Object tagImage = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.subscription_list_row, parent);
    }
}
