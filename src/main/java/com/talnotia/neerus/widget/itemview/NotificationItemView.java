/*
 * Fills a notification row with sender, time, message and optional text, plus a thumbnail taken
 * from a drawable resource id. prepareItemView caches the child views and must come before
 * setObject. setObject then rewrites every one of those views on each bind, so a reused row shows
 * nothing from the previous item.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.NotificationItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class NotificationItemView extends RelativeLayout implements ExpandableItemView {
    
    private TextView mFromView;
    private TextView mPostedAtView;
    private TextView mMessageView;
    private TextView mOptionalTxtView;
    private ImageView mImageView;

    public NotificationItemView(Context context) {
        this(context, null);
    }

    public NotificationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
        mFromView = (TextView) findViewById(R.id.notification_from);
        mPostedAtView = (TextView) findViewById(R.id.notification_posted_at);
        mMessageView = (TextView) findViewById(R.id.notification_msg);
        mOptionalTxtView = (TextView) findViewById(R.id.notification_optional);
        mImageView = (ImageView) findViewById(R.id.notification_thumbnail);
	      
    }

    /**
     * Casts the item to NotificationItem, so passing any other Item type throws
     * ClassCastException.
     */
    public void setObject(Item object) {
        final NotificationItem notificationItem = (NotificationItem) object;
        mFromView.setText(notificationItem.from);
        mPostedAtView.setText(notificationItem.postedAt);
        mMessageView.setText(notificationItem.message);
        mOptionalTxtView.setText(notificationItem.optionalTxt);
        setTag(notificationItem.getTag());
        // A drawableId of 0, which Android never assigns to a resource, collapses the image with
        // GONE. Any other id is shown and loaded as a resource, for example R.drawable.x.
        int drawableId=notificationItem.drawableId;
		if(drawableId==0){
	    	  mImageView.setVisibility(View.GONE);	    	  
	      }else{
	    	  mImageView.setVisibility(View.VISIBLE);
	    	  mImageView.setImageResource(drawableId);	    	  
	      }
    }

    /**
     * The extra argument is ignored, and the call binds exactly like setObject(item).
     */
    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
