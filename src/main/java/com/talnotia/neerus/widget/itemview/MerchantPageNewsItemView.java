/*
 * Binds a news post item to a row with three text views, found once in prepareItemView and filled
 * by setObject; the second overload ignores its params and delegates.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageNewsItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageNewsItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageNewsItemView(Context context) {
		this(context, null);
	}

	public MerchantPageNewsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mPostTimeView;
	private TextView mPostView;
	private TextView mCommentView;


	public void prepareItemView() {
		mPostView = (TextView) findViewById(R.id.merchant_page_news_post);
		mPostTimeView = (TextView) findViewById(R.id.merchant_page_news_post_time);
		mCommentView = (TextView) findViewById(R.id.merchant_page_news_comments);
	}

	public void setObject(Item object) {
		final MerchantPageNewsItem item = (MerchantPageNewsItem) object;
		mPostView.setText(item.post);
		// String concatenation joins time and author, so a time of 10:30 and author admin read
		// "10:30, posted by: admin"; a null field prints as the word null.
		mPostTimeView.setText(item.postTime + ", posted by: " + item.postedBy);
		// A count of 4 becomes "4 comments".
		mCommentView.setText(item.noComments + " comments");
	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
