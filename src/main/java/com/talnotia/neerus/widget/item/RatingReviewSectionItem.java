/*
 * Holds a rating, a review count and the titles of the read and write entries for a rating
 * section, and inflates R.layout.rating_review_section as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class RatingReviewSectionItem extends Item
{
    public float rating = 0;
    public int noReviews = 0;
    public String readReviewTitle = null;
    public String writeReviewTitle = null;
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.rating_review_section, parent);
    }
}
