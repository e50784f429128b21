/*
 * Binds a member special to a row with a message, optional restrictions, an optional coupon code
 * and a thumbnail loaded asynchronously. prepareItemView caches the four views by id and must run
 * before setObject, which fills them and sets the row tag.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MemberSpecialListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MemberSpecialListItemView extends RelativeLayout implements ExpandableItemView {
	
	private TextView mMessageView;
	private TextView mRestrictionsView;
	private TextView mCouponView;
	
	private AsyncImageView mImageView;
	
    public MemberSpecialListItemView(Context context) {
        this(context, null);
    }

    public MemberSpecialListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mMessageView = (TextView) findViewById(R.id.member_special_list_message);
    	mRestrictionsView = (TextView) findViewById(R.id.member_special_list_restrictions);
    	mCouponView = (TextView) findViewById(R.id.member_special_list_coupon_code);
    	
    	mImageView = (AsyncImageView) findViewById(R.id.member_special_list_thumbnail);
    }

    public void setObject(Item object) {
    	MemberSpecialListItem item = (MemberSpecialListItem) object;
        mMessageView.setText(item.message);
        // Restrictions and coupon each collapse with GONE when null or empty and are made VISIBLE
        // otherwise, so a reused row neither hides a field it needs nor shows a stale one. A
        // coupon "ABC" renders as "Coupon: ABC".
        if (item.restrictions != null && item.restrictions.length() > 0) {
        	mRestrictionsView.setVisibility(View.VISIBLE);
        	mRestrictionsView.setText(item.restrictions);
        } else {
        	mRestrictionsView.setVisibility(View.GONE);
        }
        if (item.coupon != null && item.coupon.length() > 0) {
        	mCouponView.setVisibility(View.VISIBLE);
        	mCouponView.setText("Coupon: " + item.coupon);
        } else {
        	mCouponView.setVisibility(View.GONE);
        }
        
        setTag(item.getTag());
        
        // Without a URL the noimage placeholder is shown instead of hiding the thumbnail, so the
        // row keeps its image slot. The URL is reset to null first in both branches, dropping any
        // request left from the row's previous item.
        if (item.imageURL == null || item.imageURL.equalsIgnoreCase("")) {
        	mImageView.setUrl(null);
        	mImageView.setImageResource(R.drawable.noimage);
        } else {
        	mImageView.setUrl(null);
        	mImageView.setUrl(item.imageURL);
        }
        
    }
    
    /**
     * params is ignored and the call behaves exactly like setObject(object).
     */
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
