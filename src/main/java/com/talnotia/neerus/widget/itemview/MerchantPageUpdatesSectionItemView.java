/*
 * Binds an update section row: message, post time, comment count and an optional thumbnail loaded
 * by URL. prepareItemView must run before setObject. The row and the thumbnail both get the item's
 * tag, the thumbnail's as an Integer, so either view can be used to read it back.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageUpdatesSectionItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageUpdatesSectionItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageUpdatesSectionItemView(Context context) {
		this(context, null);
	}

	public MerchantPageUpdatesSectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mMessageView;
	private TextView mPostedAtView;
	private TextView mNoCommentsView;
	private AsyncImageView mImageView;

	public void prepareItemView() {
		mMessageView = (TextView) findViewById(R.id.merchant_page_updates_section_message);
		mPostedAtView = (TextView) findViewById(R.id.merchant_page_updates_section_posted_at);
		mNoCommentsView = (TextView) findViewById(R.id.merchant_page_updates_section_no_comments);
		mImageView = (AsyncImageView) findViewById(R.id.merchant_page_updates_section_thumbnail);
	}

	public void setObject(Item object) {
		final MerchantPageUpdatesSectionItem item = (MerchantPageUpdatesSectionItem) object;
		mMessageView.setText(item.message);
		mPostedAtView.setText(item.postedAt);
		// A count of 2 becomes "2 comment(s)".
		mNoCommentsView.setText(item.noComments + " comment(s)");
		setTag(item.getTag());
		mImageView.setTag(Integer.valueOf(item.tag));

		if ((item.imageURL != null) && !(item.imageURL.equalsIgnoreCase(""))) {
			// With a URL the thumbnail is cleared, made visible, then loaded; without one it is
			// cleared and set GONE so the text takes its space rather than showing a placeholder.
			mImageView.setUrl(null);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setUrl(item.imageURL);
		} else {
			mImageView.setUrl(null);
			mImageView.setVisibility(View.GONE);
		}

	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
