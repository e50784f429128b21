/*
 * Binds a merchant name and address item to a list row. prepareItemView looks up the two text
 * views and the button once. setObject then copies the item's merchant and address strings into
 * them and dresses the button with an icon and a fixed label. prepareItemView must run before
 * either setObject overload, because setObject writes through the fields it fills.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageInfoAddressItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageInfoAddressItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageInfoAddressItemView(Context context) {
		this(context, null);
	}

	public MerchantPageInfoAddressItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mAddressView;
	private TextView mMerchantView;
	private Button mNearbyButton;

	public void prepareItemView() {
		mMerchantView = (TextView) findViewById(R.id.merchant_page_info_merchant_name);
		mAddressView = (TextView) findViewById(R.id.merchant_page_info_merchant_address);
		mNearbyButton = (Button) findViewById(R.id.merchant_page_info_subscribe);
	}

	public void setObject(Item object) {
		final MerchantPageInfoAddressItem item = (MerchantPageInfoAddressItem) object;
		mMerchantView.setText(item.merchant);
		mAddressView.setText(item.address);

		// setCompoundDrawables draws the image at its own bounds, so the 30 by 30 pixel bounds
		// must be set first or the icon has no size; a fresh drawable is loaded on each bind.
		Drawable drw = getResources().getDrawable(R.drawable.rss);
		drw.setBounds(0, 0, 30, 30);
		mNearbyButton.setCompoundDrawables(drw, null, null, null);
		mNearbyButton.setText("  Add to Favorite");

	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
