/*
 * Holds one review's author, rating, posting time, text and image URL, and inflates
 * R.layout.review_list_row as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ReviewListItem extends Item
{
    /**
     * These four fields have no initializer and start as null or 0.
     */
    public String postedBy;
    public float rating;
    public String postedAt;
    public String review;
    
    public String imageURL = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.review_list_row, parent);
    }
}
