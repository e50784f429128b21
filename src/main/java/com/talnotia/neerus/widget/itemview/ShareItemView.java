/*
 * Renders a share-target row with a name and an image that comes from a URL or a bundled drawable,
 * or is hidden. prepareItemView caches the two children and must run before setObject. The image
 * checks run one after another, not as a single chain, so when both sources are present the later
 * drawable step wins.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ShareItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mNameView;
    private AsyncImageView mImageView;
    
    public ShareItemView(Context context) 
    {
        this(context, null);
    }
    
    public ShareItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mNameView = (TextView)findViewById(R.id.share_row);
        mImageView = (AsyncImageView)findViewById(R.id.share_row_img);
    }
    
    public void setObject(Item object) 
    {
        ShareItem item = (ShareItem) object;
        
        mNameView.setText(item.name);
        setTag(item.getTag());
        
        if (item.imageURL != null && item.imageURL.length() > 0)
        {
        	mImageView.setVisibility(View.VISIBLE);
        	mImageView.setUrl(null);
            mImageView.setUrl(item.imageURL);
        }
        // With URL "u" and drawableId 7, the first block starts loading "u", then this block
        // clears the URL and shows resource 7. A drawableId of 0 or less falls through to the hide
        // check below.
        if (item.drawableId > 0)
        {
        	mImageView.setVisibility(View.VISIBLE);
            mImageView.setUrl(null);
            mImageView.setImageResource(item.drawableId);
        }
        else if (item.imageURL == null || item.imageURL.length() == 0)
        {
        	// hide the image only when there is neither a drawable nor a URL
        	mImageView.setVisibility(View.GONE);
        }
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
