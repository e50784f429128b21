/*
 * Binds a PromotionListItem onto a promotion row: a title, a validity line and a thumbnail that is
 * either fetched from the item's URL or replaced by a bundled placeholder. prepareItemView caches
 * the child views and must run before setObject, which dereferences them. setObject can be called
 * again for each item the row shows, and it resets every child in both image branches so nothing
 * from an earlier item survives.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PromotionListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PromotionListItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mTitleView, mValidityView;
    private AsyncImageView mImageView;
    
    public PromotionListItemView(Context context) 
    {
        this(context, null);
    }
    
    public PromotionListItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mTitleView = (TextView)findViewById(R.id.promotion_list_title);
        mValidityView = (TextView)findViewById(R.id.promotion_list_validity);
        mImageView = (AsyncImageView)findViewById(R.id.promotion_list_thumbnail);
    }
    
    public void setObject(Item object) 
    {
        PromotionListItem item = (PromotionListItem) object;
        mTitleView.setText(item.title);
        // For valid_from "A" and valid_to "B" this shows "Valid: A - B"; a null part is
        // concatenated as the text "null".
        mValidityView.setText("Valid: " + item.valid_from + " - " + item.valid_to);
        setTag(item.getTag());
        // A null or empty URL falls to the noimage placeholder; in both branches the URL is
        // cleared before the new image source is set.
        if (item.imageURL != null && !item.imageURL.equalsIgnoreCase(""))
        {
            mImageView.setUrl(null);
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
