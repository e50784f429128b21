/*
 * Fills a store row: name, address, distance, a thumbnail, and direction and contact buttons.
 * prepareItemView caches the six children and must run before setObject. setObject picks one image
 * source in order of priority (a bundled drawable, then a URL, then the noimage placeholder) and
 * ties the buttons' visibility to that choice. The thumbnail and both buttons carry the item's tag
 * field, while the row carries item.getTag().
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.StoreListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class StoreListItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mNameView, mAddressView, mDistanceView;
    private Button mDirectionView, mContactView;
    private AsyncImageView mImageView;
    
    public StoreListItemView(Context context) 
    {
        this(context, null);
    }
    
    public StoreListItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mNameView = (TextView)findViewById(R.id.store_list_name);
        mAddressView = (TextView)findViewById(R.id.store_list_address);
        mDistanceView = (TextView)findViewById(R.id.store_list_distance);
        mDirectionView = (Button)findViewById(R.id.store_list_direction);
        mContactView = (Button)findViewById(R.id.store_list_contact);
        mImageView = (AsyncImageView)findViewById(R.id.store_list_thumbnail);
        
    }
    
    public void setObject(Item object) 
    {
        StoreListItem item = (StoreListItem) object;
        mNameView.setText(item.name);
        mAddressView.setText(item.address);
        mDistanceView.setText(item.distance);
        
        setTag(item.getTag());
        
        // All three children get the same item.tag value, and it is set before the branches so
        // that every path assigns it.
        mImageView.setTag(item.tag);
        mDirectionView.setTag(item.tag);
        mContactView.setTag(item.tag);
        // A positive drawableId takes priority even if a URL is present, and it is the only case
        // that hides both buttons. For example, drawableId 0 with a URL loads the URL and shows
        // both buttons.
        if (item.drawableId > 0)
        {
            mImageView.setUrl(null);
            mImageView.setImageResource(item.drawableId);
            mContactView.setVisibility(View.GONE);
            mDirectionView.setVisibility(View.GONE);
        }
        else     if (item.imageURL != null && item.imageURL.length() > 0)
        {
        	mImageView.setUrl(null);
            mImageView.setUrl(item.imageURL);
            mContactView.setVisibility(View.VISIBLE);
            mDirectionView.setVisibility(View.VISIBLE);
            
        }
        else     
        {
        	// With no drawable and no URL, the placeholder is shown and the buttons stay visible.
        	mImageView.setUrl(null);
        	mImageView.setImageResource(R.drawable.noimage);
            mContactView.setVisibility(View.VISIBLE);
            mDirectionView.setVisibility(View.VISIBLE);
        }
        
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
