/*
 * Shows one page image, loaded asynchronously from the item's URL. When there is no URL, a fixed
 * noimage drawable is shown instead. The image view is cached in prepareItemView before setObject
 * uses it.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PageImageItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PageImageItemView extends RelativeLayout implements ExpandableItemView {
    
	private AsyncImageView mImageView;
    
    public PageImageItemView(Context context) {
        this(context, null);
    }

    public PageImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mImageView = (AsyncImageView) findViewById(R.id.page_image);
    }

    public void setObject(Item object) {
        final PageImageItem pageImageItem = (PageImageItem) object;
        setTag(pageImageItem.getTag());
		// For a non-empty URL, the image_loading drawable is set first and the URL load is then
		// started. A null or empty URL shows noimage and starts no load.
		if ((pageImageItem.imageURL != null)
				&& (!pageImageItem.imageURL.equalsIgnoreCase(""))) {
			mImageView.setImageResource(R.drawable.image_loading);
			mImageView.setUrl(pageImageItem.imageURL);			
		} else {
			mImageView.setImageResource(R.drawable.noimage);
					
		}        
    }

    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
