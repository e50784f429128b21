/*
 * Binds a merchant to a list row showing its name, promotion, summary, distance and a thumbnail
 * loaded asynchronously. prepareItemView caches the five views by id and must run before
 * setObject.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantListItemView extends RelativeLayout implements ExpandableItemView {
	
	private TextView mMerchantView;
	private TextView mPromotionView;
	private TextView mSummaryView;
	private TextView mDistanceView;
	
	private AsyncImageView mImageView;
	
    public MerchantListItemView(Context context) {
        this(context, null);
    }

    public MerchantListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mMerchantView = (TextView) findViewById(R.id.merchant_list_merchant);
    	mPromotionView = (TextView) findViewById(R.id.merchant_list_promotion);
    	mSummaryView = (TextView) findViewById(R.id.merchant_list_summary);
    	mDistanceView = (TextView) findViewById(R.id.merchant_list_distance);
    	
    	mImageView = (AsyncImageView) findViewById(R.id.merchant_list_thumbnail);
    }

    /**
     * The four texts are written as given on every call, with no null checks, and the distance is
     * shown as the item's own text without any formatting here.
     */
    public void setObject(Item object) {
    	MerchantListItem item = (MerchantListItem) object;
        mMerchantView.setText(item.merchant);
    	mPromotionView.setText(item.promotion);
    	mSummaryView.setText(item.summary);
    	mDistanceView.setText(item.distance);
        
        // The row's tag is replaced with item.getTag() on every bind.
        setTag(item.getTag());
        
        // A null or empty URL shows the noimage placeholder. Otherwise the URL is reset to null
        // before the new one is set, so a recycled row drops its previous image request.
        if (item.imageURL == null || item.imageURL.equalsIgnoreCase("")) {
        	mImageView.setUrl(null);
        	mImageView.setImageResource(R.drawable.noimage);
        } else {
        	mImageView.setUrl(null);
        	mImageView.setUrl(item.imageURL);
        }
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
