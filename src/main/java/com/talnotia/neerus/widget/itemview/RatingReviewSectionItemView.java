/*
 * Binds a rating and reviews section: a star rating, a review count, and buttons for reading and
 * writing reviews. prepareItemView caches the four children and must run before setObject.
 * setObject does not set the row's tag, and a button keeps whatever label it already has when the
 * item gives no title for it.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.RatingReviewSectionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class RatingReviewSectionItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mNoReviewsView;
    private Button  mReadReviewButton, mWriteReviewButton;
    private RatingBar mRatingBarView;
    
    public RatingReviewSectionItemView(Context context) 
    {
        this(context, null);
    }
    
    public RatingReviewSectionItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mRatingBarView = (RatingBar)findViewById(R.id.rating_review_section_ratingbar);
    	mNoReviewsView = (TextView)findViewById(R.id.rating_review_section_no_reviews);
        mReadReviewButton = (Button)findViewById(R.id.rating_review_section_read_review_btn);
        mWriteReviewButton = (Button)findViewById(R.id.rating_review_section_write_review_btn);
        
    }
    
    public void setObject(Item object) 
    {
        RatingReviewSectionItem item = (RatingReviewSectionItem) object;

        mRatingBarView.setRating(item.rating);
        // Eight reviews show as "8 reviews"; the plural is fixed, so a count of 1 gives "1
        // reviews".
        mNoReviewsView.setText(item.noReviews+" reviews");
        // A null title leaves the button's current text in place, which is the layout's label or,
        // on a reused row, the previous item's title.
        if(item.readReviewTitle != null){
        	mReadReviewButton.setText(item.readReviewTitle);
        }
        if(item.writeReviewTitle != null){
        	mWriteReviewButton.setText(item.writeReviewTitle);
        }
        
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
