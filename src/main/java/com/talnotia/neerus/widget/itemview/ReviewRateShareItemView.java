/*
 * Binds a row with a star rating, a review count, and rate and share buttons from a
 * ReviewRateShareItem. prepareItemView caches the four children and must run before setObject.
 * setObject sets only the buttons' labels, not their icons, and it tags the row with the item's
 * tag.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ReviewRateShareItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ReviewRateShareItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mNoReviewsView;
    private Button  mRateButton, mShareButton;
    private RatingBar mRatingBarView;
    
    public ReviewRateShareItemView(Context context) 
    {
        this(context, null);
    }
    
    public ReviewRateShareItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mRatingBarView = (RatingBar)findViewById(R.id.review_rate_share_ratingbar);
    	mNoReviewsView = (TextView)findViewById(R.id.review_rate_share_no_reviews);
        mRateButton = (Button)findViewById(R.id.review_rate_share_rate);
        mShareButton = (Button)findViewById(R.id.review_rate_share_share);
        
    }
    
    public void setObject(Item object) 
    {
        ReviewRateShareItem item = (ReviewRateShareItem) object;

        mRatingBarView.setRating(item.rating);
        // Two reviews show as "2 review(s)" and one as "1 review(s)".
        mNoReviewsView.setText(item.noReviews+" review(s)");
        setTag(item.getTag());
        
        
        mRateButton.setText(item.rateButtonTitle);
        mShareButton.setText(item.shareButtonTitle);
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
