/*
 * Binds a MessagesSectionItem's text, a layout that depends on its message type, and an optional
 * thumbnail onto a row whose child views carry the messages_section ids. prepareItemView caches
 * those children once, and setObject can then be called again and again as the row is reused. Any
 * field that setObject does not write on a given bind keeps the value from the previous item. The
 * two-argument setObject delegates and ignores its extra argument.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MessagesSectionItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MessagesSectionItemView extends RelativeLayout implements ExpandableItemView {

	private TextView mMessageView;
	private TextView mSubjectView;
	private TextView mMerchantView;
	private TextView mPostedAtView;
	private TextView mPostedByView;
	private AsyncImageView mImageView;

	public MessagesSectionItemView(Context context) {
		this(context, null);
	}

	public MessagesSectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after the layout is inflated and before any setObject call, because setObject uses
	 * these cached children without null checks.
	 */
	public void prepareItemView() {
		mMessageView = (TextView) findViewById(R.id.messages_section_message);
		mSubjectView = (TextView) findViewById(R.id.messages_section_subject);
		mMerchantView = (TextView) findViewById(R.id.messages_section_merchant);
		mPostedAtView = (TextView) findViewById(R.id.messages_section_posted_at);
		mPostedByView = (TextView) findViewById(R.id.messages_section_posted_by);
		mImageView = (AsyncImageView) findViewById(R.id.messages_section_thumbnail);
	}

	public void setObject(Item object) {
		final MessagesSectionItem messagesItem = (MessagesSectionItem) object;
		mMessageView.setText(messagesItem.message);
		// The subject always gets the fixed "Sub: " prefix, so a null subject is shown as "Sub:
		// null".
		mSubjectView.setText("Sub: " + messagesItem.subject);
		// A null merchant collapses the merchant line and clears its text, but the type branches
		// below can set its visibility again.
		if (messagesItem.merchant != null) {
			mMerchantView.setVisibility(View.VISIBLE);
			mMerchantView.setText(messagesItem.merchant);
		} else {
			mMerchantView.setVisibility(View.GONE);
			mMerchantView.setText("");
		}
		mPostedAtView.setText(messagesItem.postedAt);
		// Type codes are compared ignoring case. "94" shows the poster, the subject and the
		// merchant line, even when the merchant was null above. "96" shows a comment count and
		// hides the subject and merchant. "145" shows a message count and only the subject. A null
		// or other type leaves the posted-by text, the visibilities and the typeface as the
		// previous bind left them.
		if (messagesItem.messageType != null
				&& messagesItem.messageType.equalsIgnoreCase("94")) {
			mPostedByView.setText(messagesItem.postedBy);
			mSubjectView.setVisibility(View.VISIBLE);
			mMerchantView.setVisibility(View.VISIBLE);
			mMessageView.setTypeface(null, Typeface.NORMAL);
		} else if (messagesItem.messageType != null
				&& messagesItem.messageType.equalsIgnoreCase("96")) {
			// For example, noComments 3 gives "3 comments".
			mPostedByView.setText(messagesItem.noComments + " comments");
			mSubjectView.setVisibility(View.GONE);
			mMerchantView.setVisibility(View.GONE);
			mMessageView.setTypeface(null, Typeface.NORMAL);
		} else if (messagesItem.messageType != null
				&& messagesItem.messageType.equalsIgnoreCase("145")) {
			mPostedByView.setText(messagesItem.noComments + " messages");
			mSubjectView.setVisibility(View.VISIBLE);
			mMerchantView.setVisibility(View.GONE);
			mMessageView.setTypeface(null, Typeface.NORMAL);
		}
		// The row's tag comes from getTag(), while the thumbnail's tag comes from the item's tag
		// field.
		setTag(messagesItem.getTag());
		mImageView.setTag(messagesItem.tag);
		// For a non-empty URL, the previous URL is cleared, the view is shown, and then the new
		// URL is set. A null or empty URL clears the URL and collapses the thumbnail.
		if (((messagesItem.imageURL != null))
				&& (!messagesItem.imageURL.equalsIgnoreCase(""))) {
			mImageView.setUrl(null);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setUrl(messagesItem.imageURL);
		} else {
			mImageView.setUrl(null);
			mImageView.setVisibility(View.GONE);
		}
	}

	public void setObject(Item item, Object plusSize) {
		setObject(item);

	}
}
