/*
 * Binds a row with an optional image and a text view to a ListRowSingleImageTextViewItem.
 * prepareItemView caches the two child views by id and must run before setObject. setObject copies
 * the text and tags from the item and decides whether the image is shown at all.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowSingleImageTextViewItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowSingleImageTextViewItemView extends RelativeLayout implements ExpandableItemView {
	
	private ImageView mImageView;
	private TextView mTextView;
	
    public ListRowSingleImageTextViewItemView(Context context) {
        this(context, null);
    }

    public ListRowSingleImageTextViewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mImageView = (ImageView) findViewById(R.id.list_row_single_image_textview_img);
    	mTextView = (TextView) findViewById(R.id.list_row_single_image_textview_tv);
    }

    public void setObject(Item object) {
    	ListRowSingleImageTextViewItem item = (ListRowSingleImageTextViewItem) object;
        
        if (item.text != null) {
        	mTextView.setText(item.text);
        }
        // The row tag is set unconditionally; the text and the two child tags are written only
        // when non-null, so a null keeps the previous value.
        setTag(item.getTag());
        if (item.tagText != null) {
        	mTextView.setTag(item.tagText);
        }
        if (item.tagImage != null) {
        	mImageView.setTag(item.tagImage);
        }
        // A resource id of 0 means no image, and the view is collapsed with GONE so it takes no
        // space. Any other id makes it VISIBLE again, which matters when a row whose image was
        // hidden is reused for an item that has one.
        if (item.drawableId == 0) {
        	mImageView.setVisibility(View.GONE);
        } else {
        	mImageView.setVisibility(View.VISIBLE);
        	mImageView.setImageResource(item.drawableId);
        }
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
