/*
 * Holds a rating, a review count and two button labels, and inflates R.layout.review_like_share as
 * its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ReviewLikeShareItem extends Item
{
    public float rating = 0;
    public int noReviews = 0;
    /**
     * The labels default to fixed literal strings rather than string resources, so they are not
     * localized unless a caller replaces them.
     */
    public String likeButtonTitle = "Like";
    public String shareButtonTitle = "Share";
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.review_like_share, parent);
    }
}
