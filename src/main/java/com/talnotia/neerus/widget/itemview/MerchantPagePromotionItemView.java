/*
 * Binds a promotion item to a row with title, validity range, a members-only label and a thumbnail
 * loaded by URL; prepareItemView finds the views and must run before setObject fills them.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPagePromotionItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPagePromotionItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPagePromotionItemView(Context context) {
		this(context, null);
	}

	public MerchantPagePromotionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mTitleView;
	private TextView mValidityView;
	private TextView mMembersOnlyView;
	private AsyncImageView mImageView;

	public void prepareItemView() {
		mTitleView = (TextView) findViewById(R.id.merchant_page_promotion_title);
		mValidityView = (TextView) findViewById(R.id.merchant_page_promotion_validity);
		mMembersOnlyView = (TextView) findViewById(R.id.merchant_page_promotion_members_only);
		mImageView = (AsyncImageView) findViewById(R.id.merchant_page_promotion_thumbnail);
	}

	public void setObject(Item object) {
		final MerchantPagePromotionItem item = (MerchantPagePromotionItem) object;
		mTitleView.setText(item.title);
		// Both ends are joined as given, so from A and to B read "Valid: A - B".
		mValidityView.setText("Valid: " + item.valid_from + " - " + item.valid_to);
		setTag(item.getTag());

		// The label is shown for member-only promotions and removed with GONE otherwise, so it
		// takes no space.
		if (item.memberOnly) {
			mMembersOnlyView.setVisibility(View.VISIBLE);
		} else {
			mMembersOnlyView.setVisibility(View.GONE);
		}

		if ((item.imageURL != null) && !(item.imageURL.equalsIgnoreCase(""))) {
			// Resetting the URL to null first, in both branches, keeps a reused row from showing
			// the previous item's image; a null or empty URL shows the bundled placeholder.
			mImageView.setUrl(null);
			mImageView.setUrl(item.imageURL);
		} else {
			mImageView.setUrl(null);
			mImageView.setImageResource(R.drawable.noimage);
		}

	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
