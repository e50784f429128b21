/*
 * Fills a row with a rating, a review count, a like button with a thumbs-up icon and a second
 * button whose icon depends on its title. prepareItemView caches the children and must run before
 * setObject. Each setObject call loads the icons from resources and sizes them to 30 by 30 pixels
 * before attaching them.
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
import com.talnotia.neerus.widget.item.ReviewLikeShareItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ReviewLikeShareItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mNoReviewsView;
    private Button  mLikeButton, mShareButton;
    private RatingBar mRatingBarView;
    
    public ReviewLikeShareItemView(Context context) 
    {
        this(context, null);
    }
    
    public ReviewLikeShareItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mRatingBarView = (RatingBar)findViewById(R.id.review_like_share_ratingbar);
    	mNoReviewsView = (TextView)findViewById(R.id.review_like_share_no_reviews);
        mLikeButton = (Button)findViewById(R.id.review_like_share_like);
        mShareButton = (Button)findViewById(R.id.review_like_share_share);
        
    }
    
    public void setObject(Item object) 
    {
        ReviewLikeShareItem item = (ReviewLikeShareItem) object;

        mRatingBarView.setRating(item.rating);
        mNoReviewsView.setText(item.noReviews+" reviews");
        setTag(item.getTag());
        
        Drawable drw = getResources().getDrawable(R.drawable.thumbs_up);
        // setCompoundDrawables uses the drawable's current bounds, so they are set first; without
        // this a fresh drawable would be drawn at zero size.
        drw.setBounds(0,0,30,30);
        mLikeButton.setCompoundDrawables(drw,null,null,null);
        mLikeButton.setText(item.likeButtonTitle);
        
        // The title is matched ignoring case, so "share" picks the share icon and "SUBSCRIBE" the
        // rss icon. Any other title leaves drw pointing at the thumbs-up drawable already on the
        // like button. shareButtonTitle must not be null here.
        if (item.shareButtonTitle.equalsIgnoreCase("Share"))
        	drw = getResources().getDrawable(R.drawable.share);
        else if (item.shareButtonTitle.equalsIgnoreCase("Subscribe"))
        	drw = getResources().getDrawable(R.drawable.rss);
        drw.setBounds(0,0,30,30);
        mShareButton.setCompoundDrawables(drw,null,null,null);
        mShareButton.setText(item.shareButtonTitle);
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
