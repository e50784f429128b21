/*
 * Binds a board row to a LocoboardRowItem. The row shows a merchant, an update text, a posted line
 * with an optional comment count and a thumbnail loaded asynchronously. prepareItemView caches the
 * four child views by id and must run before setObject.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.LocoboardRowItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class LocoboardRowItemView extends RelativeLayout implements ExpandableItemView {
    
	private TextView mMerchantView;
	private TextView mUpdateView;
	private TextView mCommentsView;
	
	private AsyncImageView mImageView;
	
    public LocoboardRowItemView(Context context) {
        this(context, null);
    }

    public LocoboardRowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mMerchantView = (TextView) findViewById(R.id.locoboard_row_message_merchant);
    	mUpdateView = (TextView) findViewById(R.id.locoboard_row_message_update);
    	mCommentsView = (TextView) findViewById(R.id.locoboard_row_message_no_comments);
    	
    	mImageView = (AsyncImageView) findViewById(R.id.locoboard_row_thumbnail);
    }

    /**
     * Unlike the simpler rows, merchant and update are written without null checks on every call.
     */
    public void setObject(Item object) {
    	LocoboardRowItem item = (LocoboardRowItem) object;
        mMerchantView.setText(item.merchant);
        mUpdateView.setText(item.update);
        // A count above zero is appended: posted text "P" with 3 comments gives "P, 3 comment(s)".
        // Zero or a negative count shows only the posted text.
        if (item.noComments > 0) {
        	mCommentsView.setText(item.posted + ", " + item.noComments + " comment(s)");
        } else {
        	mCommentsView.setText(item.posted);
        }
        setTag(item.getTag());
        // The thumbnail gets its own tag built from item.tag, separate from the row tag set just
        // above.
        mImageView.setTag(Integer.valueOf(item.tag));
        // A null or empty URL hides the thumbnail entirely with GONE. In both branches the URL is
        // first reset to null, so a reused row drops the image request of its previous item before
        // a new one is made.
        if (item.imageURL == null || item.imageURL.equalsIgnoreCase("")) {
        	mImageView.setUrl(null);
        	mImageView.setVisibility(View.GONE);
        } else {
        	mImageView.setUrl(null);
        	mImageView.setVisibility(View.VISIBLE);
        	mImageView.setUrl(item.imageURL);
        }
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
