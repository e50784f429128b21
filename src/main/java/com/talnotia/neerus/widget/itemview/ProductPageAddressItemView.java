/*
 * Shows a merchant's name and address as plain text. There is no visibility, tag or image
 * handling. prepareItemView must run first to cache the two text views.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ProductPageAddressItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ProductPageAddressItemView extends RelativeLayout implements ExpandableItemView {

	private TextView mMerchantView;
	private TextView mAddressView;

	public ProductPageAddressItemView(Context context) {
		this(context, null);
	}

	public ProductPageAddressItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void prepareItemView() {
		mMerchantView = (TextView) findViewById(R.id.product_page_merchant_name);
		mAddressView = (TextView) findViewById(R.id.product_page_merchant_address);
	}

	public void setObject(Item object) {
		// The item is cast without a check, so only a ProductPageAddressItem can be bound here.
		final ProductPageAddressItem productPageItem = (ProductPageAddressItem) object;
		mMerchantView.setText(productPageItem.merchant);
		mAddressView.setText(productPageItem.address);
	}

	/**
	 * The extra argument is ignored, and binding is the same as setObject(item).
	 */
	public void setObject(Item item, Object plusSize) {
		setObject(item);

	}
}
