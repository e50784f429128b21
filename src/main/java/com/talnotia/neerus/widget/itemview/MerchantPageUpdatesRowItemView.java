/*
 * Binds an update reply row: prepareItemView finds three text views and an image, and setObject,
 * which needs them found, copies the item's message, author and time into the text views and hides
 * the image.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageUpdatesRowItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageUpdatesRowItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageUpdatesRowItemView(Context context) {
		this(context, null);
	}

	public MerchantPageUpdatesRowItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mMessageView;
	private TextView mPostedByView;
	private TextView mPostedAtView;
	private ImageView mImageView;

	public void prepareItemView() {
		mMessageView = (TextView) findViewById(R.id.merchant_page_updates_row_message);
		mPostedByView = (TextView) findViewById(R.id.merchant_page_updates_row_posted_by);
		mPostedAtView = (TextView) findViewById(R.id.merchant_page_updates_row_posted_at);
		mImageView = (ImageView) findViewById(R.id.merchant_page_updates_row_reply_img);
	}

	public void setObject(Item object) {
		final MerchantPageUpdatesRowItem item = (MerchantPageUpdatesRowItem) object;
		mMessageView.setText(item.message);
		mPostedByView.setText(item.postedBy);
		mPostedAtView.setText(item.postedAt);
		// The image is made INVISIBLE on every bind, not GONE, so its space stays reserved and the
		// texts keep their positions.
		mImageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The params argument is ignored; both overloads bind the same way.
	 */
	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
