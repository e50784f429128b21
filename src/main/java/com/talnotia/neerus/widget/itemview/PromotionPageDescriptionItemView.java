/*
 * Shows a promotion page's description block: the promotion text, its validity text and an
 * optional URL line. prepareItemView caches the three text views and must run before setObject.
 * When there is no URL, the URL line is set to GONE, so the layout closes the gap instead of
 * leaving blank space.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PromotionPageDescriptionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PromotionPageDescriptionItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView  mPromotionView, mUrlView, mValidityView;
    
    public PromotionPageDescriptionItemView(Context context) 
    {
        this(context, null);
    }
    
    public PromotionPageDescriptionItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mPromotionView = (TextView)findViewById(R.id.promotion_page_promotion);
        mValidityView = (TextView)findViewById(R.id.promotion_page_validity);
        mUrlView = (TextView)findViewById(R.id.promotion_page_url);
    }
    
    public void setObject(Item object) 
    {
        PromotionPageDescriptionItem item = (PromotionPageDescriptionItem) object;

        mPromotionView.setText(item.promotion);
        mValidityView.setText(item.validity);
        // Both branches set visibility and text, so a row rebound from an item with a URL to one
        // without hides the line and drops the old text; null and "" both count as no URL.
        if (item.url != null && item.url.length() > 0)
        {
        	mUrlView.setVisibility(View.VISIBLE);
        	mUrlView.setText(item.url);	
        }
        else
        {
        	mUrlView.setVisibility(View.GONE);
        	mUrlView.setText("");
        }
        
        setTag(item.getTag());
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
