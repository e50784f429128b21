/*
 * Shows a campaign row's thumbnail, or hides it when the item has no image. prepareItemView must
 * run before setObject to look up the AsyncImageView, because setObject uses that field without
 * checking it. The two-argument setObject ignores its params and gives the same result as the
 * one-argument form.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.CampaignRowItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class CampaignRowItemView extends RelativeLayout implements ExpandableItemView
{
    private AsyncImageView mImageView;
    
    public CampaignRowItemView(Context context)
    {
        this(context, null);
    }
    
    public CampaignRowItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mImageView = (AsyncImageView) findViewById(R.id.campaign_row_thumbnail);
    }
    
    public void setObject(Item object)
    {
        final CampaignRowItem item = (CampaignRowItem) object;

        // A null or empty URL removes the image from the layout with GONE instead of leaving a
        // blank gap. Before any new URL is applied, setUrl(null) first clears the image state left
        // by whatever item this view showed earlier.
        if (item.imageURL != null && !item.imageURL.equalsIgnoreCase(""))
        {
            mImageView.setUrl(null);
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setUrl(item.imageURL);
        }
        else
        {
            mImageView.setUrl(null);
            mImageView.setVisibility(View.GONE);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
