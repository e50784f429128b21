/*
 * Binds a chat message row. prepareItemView finds the message, author and time text views, the
 * image and the root layout. setObject fills the texts and picks the root's background from the
 * item's isMerchantMsg flag. prepareItemView must run first. The image ends INVISIBLE on every
 * path, so its space stays reserved.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MessagesItemItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MessagesItemItemView extends RelativeLayout implements ExpandableItemView {

	public MessagesItemItemView(Context context) {
		this(context, null);
	}

	public MessagesItemItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mMessageView;
	private TextView mPostedByView;
	private TextView mPostedAtView;
	private ImageView mImageView;
	private RelativeLayout mRootLayout;

	public void prepareItemView() {
		mMessageView = (TextView) findViewById(R.id.messages_item_message);
		mPostedByView = (TextView) findViewById(R.id.messages_item_posted_by);
		mPostedAtView = (TextView) findViewById(R.id.messages_item_posted_at);
		mImageView = (ImageView) findViewById(R.id.messages_item_reply_img);
		mRootLayout = (RelativeLayout) findViewById(R.id.messages_item_root_relative_layout);
	}

	public void setObject(Item object) {
		final MessagesItemItem item = (MessagesItemItem) object;
		mMessageView.setText(item.message);
		mPostedByView.setText(item.postedBy);
		mPostedAtView.setText(item.postedAt);

		// A true flag selects the messages_user_item_background drawable and false selects
		// messages_merchant_item_background; the background is set in both branches so a reused
		// row never keeps the previous item's.
		if (item.isMerchantMsg) {
			mImageView.setVisibility(View.INVISIBLE);
			mRootLayout.setBackgroundResource(R.drawable.messages_user_item_background);
		} else {
			mImageView.setVisibility(View.INVISIBLE);
			mRootLayout.setBackgroundResource(R.drawable.messages_merchant_item_background);
		}
		
		// The type is compared as text, ignoring case, and a null type skips the check.
		if ((item.messageType != null) && (item.messageType.equalsIgnoreCase("96"))) {
			mImageView.setVisibility(View.INVISIBLE);
		}

	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
