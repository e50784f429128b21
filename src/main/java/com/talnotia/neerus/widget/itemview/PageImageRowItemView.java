/*
 * Binds a row with a star rating, a review count, a rate button, a share button and a thumbnail.
 * prepareItemView caches the five child views before setObject fills them. On every bind,
 * setObject fetches the button icons again, sizes them to 30 by 30 pixels, and attaches them to
 * the left of each button's text. The share icon is chosen from the share button's title.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PageImageRowItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PageImageRowItemView extends RelativeLayout implements ExpandableItemView {
    
    private RatingBar mRatingBarView;
    private TextView  mNoReviewsView;
    private Button mRateButton;
    private Button mShareButton;
    private AsyncImageView mImageView;
    
    public PageImageRowItemView(Context context) {
        this(context, null);
    }

    public PageImageRowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mRatingBarView = (RatingBar)findViewById(R.id.page_image_row_review_rate_share_ratingbar);
    	mNoReviewsView = (TextView) findViewById(R.id.page_image_row_review_rate_share_no_reviews);
    	mRateButton = (Button) findViewById(R.id.page_image_row_review_rate_share_rate);
    	mShareButton = (Button) findViewById(R.id.page_image_row_review_rate_share_share);
    	mImageView = (AsyncImageView) findViewById(R.id.page_image_row_thumbnail);
    }

    public void setObject(Item object) {
        final PageImageRowItem pageImageRowItem = (PageImageRowItem) object;
        // For example, noReviews 12 gives "12 reviews".
        mRatingBarView.setRating(pageImageRowItem.rating);
        mNoReviewsView.setText(pageImageRowItem.noReviews + " reviews");        
        setTag(pageImageRowItem.getTag());
        Drawable drw;
        // setCompoundDrawables draws with the drawable's existing bounds, so setBounds must come
        // first or the icon has no size.
        drw = getResources().getDrawable(R.drawable.green_star);
        drw.setBounds(0, 0, 30, 30);
        mRateButton.setCompoundDrawables(drw, null, null, null);
        mRateButton.setText(pageImageRowItem.rateButtonTitle);
        // shareButtonTitle must be non-null because equalsIgnoreCase is called on it. "Share"
        // picks the share icon and "Favorite" picks the rss icon, ignoring case. Any other title
        // keeps the star drawable already attached to the rate button, so both buttons then share
        // one Drawable object.
        if(pageImageRowItem.shareButtonTitle.equalsIgnoreCase("Share")){
        	drw = getResources().getDrawable(R.drawable.share);
        }else if(pageImageRowItem.shareButtonTitle.equalsIgnoreCase("Favorite")){
        	drw = getResources().getDrawable(R.drawable.rss);
        }
        drw.setBounds(0, 0, 30, 30);
        mShareButton.setCompoundDrawables(drw, null, null, null);
        mShareButton.setText(pageImageRowItem.shareButtonTitle);
        // A non-empty URL starts an async load. A null or empty URL shows noimage instead.
        if ((pageImageRowItem.imageURL != null)
				&& (!pageImageRowItem.imageURL.equalsIgnoreCase(""))) {
			mImageView.setUrl(pageImageRowItem.imageURL);
					
		} else {
			mImageView.setImageResource(R.drawable.noimage);
					
		}        
    }

    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
