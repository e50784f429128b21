/*
 * Binds a category summary row: name, merchant count in brackets and an icon; prepareItemView
 * finds the views and must run before setObject fills them.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantSummaryItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantSummaryItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantSummaryItemView(Context context) {
		this(context, null);
	}

	public MerchantSummaryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mCategoryNameView;
	private TextView mNoMerchantsView;
	private ImageView mImageView;

	public void prepareItemView() {
		mCategoryNameView = (TextView) findViewById(R.id.category_name);
		mNoMerchantsView = (TextView) findViewById(R.id.category_no_merchants);
		mImageView = (ImageView) findViewById(R.id.category_icon);
	}

	public void setObject(Item object) {
		final MerchantSummaryItem item = (MerchantSummaryItem) object;
		mCategoryNameView.setText(item.categoryName);
		// A count of 5 reads "(5)"; zero or a negative count clears the text so no brackets show.
		if (item.noMerchants > 0) {
			mNoMerchantsView.setText("(" + item.noMerchants + ")");
		} else {
			mNoMerchantsView.setText("");
		}

		// The row carries the item's tag so code holding the view can recover it.
		setTag(item.getTag());
		int drawableId = item.drawableId;
		// Android never assigns resource id 0, so 0 marks an item with no icon and the placeholder
		// is shown instead.
		if (drawableId == 0) {
			mImageView.setImageResource(R.drawable.noimage);
		} else {
			mImageView.setImageResource(drawableId);
		}
	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
