/*
 * Binds a subscription row that shows who it is from and an optional edit image. prepareItemView
 * caches the two children and must run before setObject, which sets the text, tags the row with
 * the item's tag, and shows or hides the image.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.SubscriptionListItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class SubscriptionListItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView  mFromView;    
    private ImageView mImageView;

    public SubscriptionListItemView(Context context) 
    {
        this(context, null);
    }
    
    public SubscriptionListItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mFromView = (TextView)findViewById(R.id.subscription_list_from);
        mImageView = (ImageView)findViewById(R.id.subscription_list_edit_img);
    }
    
    public void setObject(Item object) 
    {
        SubscriptionListItem item = (SubscriptionListItem) object;
        mFromView.setText(item.from);
        setTag(item.getTag());
        // A null tagImage leaves the image's previous tag in place.
        if (item.tagImage != null)
        	mImageView.setTag(item.tagImage);
        
        int drawableId = item.drawableId;
		// A drawableId of 0 means no image, so the view is collapsed with GONE; any other id is
		// shown.
		if (drawableId == 0)
		{
			mImageView.setVisibility(View.GONE);
		}
		else
		{
            mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(drawableId);
		}

    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
