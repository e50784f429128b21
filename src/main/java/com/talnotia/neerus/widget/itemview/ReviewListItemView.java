/*
 * Shows one review in a list: who posted it, when, the review text, its star rating and a poster
 * thumbnail. prepareItemView caches the five children and must run before setObject, which fills
 * them from a ReviewListItem and tags the row with the item's tag.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ReviewListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ReviewListItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mReviewView, mPostedByView, mPostedAtView;
    private AsyncImageView mImageView;
    private RatingBar mRatingBarView;
    
    public ReviewListItemView(Context context) 
    {
        this(context, null);
    }
    
    public ReviewListItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mPostedByView = (TextView)findViewById(R.id.review_list_posted_by);
        mPostedAtView = (TextView)findViewById(R.id.review_list_posted_at);
        mReviewView = (TextView)findViewById(R.id.review_list_review);
        mRatingBarView = (RatingBar)findViewById(R.id.review_list_ratingbar);
        mImageView = (AsyncImageView)findViewById(R.id.review_list_thumbnail);
    }
    
    public void setObject(Item object) 
    {
        ReviewListItem item = (ReviewListItem) object;
        
        mPostedByView.setText(item.postedBy);
        mPostedAtView.setText(item.postedAt);
        mReviewView.setText(item.review);
        mRatingBarView.setRating(item.rating);
        
        setTag(item.getTag());
        // A non-empty URL is handed straight to the async image view to fetch. A null or empty URL
        // clears the URL and shows the noimage placeholder, so in that case a reused row shows the
        // placeholder instead of the previous image.
        if (item.imageURL != null && !item.imageURL.equalsIgnoreCase(""))
        {
            mImageView.setUrl(item.imageURL);
        }
        else
        {
            mImageView.setUrl(null);
            mImageView.setImageResource(R.drawable.noimage);
        }
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
