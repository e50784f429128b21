/*
 * Binds a redemption option to a row of three text views: the points required, the voucher text
 * and a merchant line. prepareItemView caches the views and must run before setObject.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.LocorewardRedemptionOptionsItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class LocorewardRedemptionOptionsItemView extends RelativeLayout implements ExpandableItemView {
	
	private TextView mPointsView;
	private TextView mVoucherView;
	private TextView mMerchantView;
	
    public LocorewardRedemptionOptionsItemView(Context context) {
        this(context, null);
    }

    public LocorewardRedemptionOptionsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mPointsView = (TextView) findViewById(R.id.locoreward_redemption_options_points);
    	mVoucherView = (TextView) findViewById(R.id.locoreward_redemption_options_voucher);
    	// The view with the address id receives both the merchant name and the address, joined in
    	// setObject.
    	mMerchantView = (TextView) findViewById(R.id.locoreward_redemption_options_address);
    }

    /**
     * Every field is written on each call with no null checks. For example, 500 points gives
     * "Points Required: 500", and name "M" with address "A" gives "M, A".
     */
    public void setObject(Item object) {
    	LocorewardRedemptionOptionsItem item = (LocorewardRedemptionOptionsItem) object;
    	mPointsView.setText("Points Required: " + item.points);
    	mVoucherView.setText(item.voucher);
    	mMerchantView.setText(item.merchantName + ", " + item.merchantAddress);
    }
    
    /**
     * params is ignored and the call behaves exactly like setObject(object).
     */
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
