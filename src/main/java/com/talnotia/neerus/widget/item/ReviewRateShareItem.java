/*
 * Holds a rating, a review count and rate and share button labels, and inflates
 * R.layout.review_rate_share as its view.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ReviewRateShareItem extends Item
{
    public float rating = 0;
    public int noReviews = 0;
    /**
     * The defaults are fixed literal strings rather than string resources.
     */
    public String rateButtonTitle = "Rate";
    public String shareButtonTitle = "Share";
    
    @Override
    public ItemView newView(Context context, ViewGroup parent)
    {
        return createCellFromXml(context, R.layout.review_rate_share, parent);
    }
}
