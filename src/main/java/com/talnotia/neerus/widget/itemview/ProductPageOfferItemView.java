/*
 * Shows an offer row with a title, a validity text and a members-only label. The label is visible
 * only when the item's memberOnly flag is true. prepareItemView caches the three text views and
 * must run before setObject.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ProductPageOfferItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ProductPageOfferItemView extends RelativeLayout implements ExpandableItemView {
	
	private TextView mTitleView;
	private TextView mValidityView;
	private TextView mMembersOnlyView;


	public ProductPageOfferItemView(Context context) {
		this(context, null);
	}

	public ProductPageOfferItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void prepareItemView() {
		mTitleView = (TextView) findViewById(R.id.product_page_offer_title);
		mValidityView = (TextView) findViewById(R.id.product_page_offer_validity);
		mMembersOnlyView = (TextView) findViewById(R.id.product_page_offer_type);
	}

	public void setObject(Item object) {
		final ProductPageOfferItem productPageOfferItem = (ProductPageOfferItem) object;
		mTitleView.setText(productPageOfferItem.title);
		mValidityView.setText(productPageOfferItem.validity);
		// The row's tag is taken from the item's getTag().
		setTag(productPageOfferItem.getTag());
		// Both branches set visibility, so a reused row never keeps the previous offer's label
		// state.
		if(productPageOfferItem.memberOnly){
			mMembersOnlyView.setVisibility(View.VISIBLE);
			
		}else{
			mMembersOnlyView.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The extra argument is ignored, and the call delegates to setObject(item).
	 */
	public void setObject(Item item, Object plusSize) {
		setObject(item);

	}
}
