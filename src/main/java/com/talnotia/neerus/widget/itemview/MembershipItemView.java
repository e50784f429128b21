/*
 * Binds a membership entry to a row. The row shows the merchant name and address, member-since
 * text, a point balance, a count of exclusive offers and a thumbnail loaded asynchronously.
 * prepareItemView caches the six views by id and must be called before setObject. Unlike most rows
 * here, setObject sets no tag on the row.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MembershipItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MembershipItemView extends RelativeLayout implements ExpandableItemView {
	
	private TextView mMerchantNameView;
	private TextView mMerchantAddressView;
	private TextView mMemberSinceView;
	private TextView mPointsView;
	private TextView mOfferView;
	
	private AsyncImageView mImageView;
	
    public MembershipItemView(Context context) {
        this(context, null);
    }

    public MembershipItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mMerchantNameView = (TextView) findViewById(R.id.membership_merchant_name);
    	mMerchantAddressView = (TextView) findViewById(R.id.membership_merchant_address);
    	mMemberSinceView = (TextView) findViewById(R.id.membership_merchant_member_since);
    	mPointsView = (TextView) findViewById(R.id.membership_merchant_member_points);
    	mOfferView = (TextView) findViewById(R.id.membership_merchant_member_offers);
    	
    	mImageView = (AsyncImageView) findViewById(R.id.membership_merchant_thumbnail);
    }

    public void setObject(Item object) {
    	MembershipItem item = (MembershipItem) object;
        mMerchantNameView.setText(item.merchantName);
        mMerchantAddressView.setText(item.merchantAddress);
        mMemberSinceView.setText(item.memberSince);
        // Counts above zero get a suffix: 120 points gives "120 points" and 3 offers gives "3
        // exclusive offers". Zero or less writes an empty string, so a reused row shows nothing
        // stale.
        if (item.noPoints > 0) {
        	mPointsView.setText(item.noPoints + " points");
        } else {
        	mPointsView.setText("");
        }
        if (item.noMemberOffers > 0) {
        	mOfferView.setText(item.noMemberOffers + " exclusive offers");
        } else {
        	mOfferView.setText("");
        }
        // A null or empty URL shows the noimage placeholder. Otherwise the URL is cleared first
        // and then set, so the previous item's image request is dropped before the new one starts.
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
