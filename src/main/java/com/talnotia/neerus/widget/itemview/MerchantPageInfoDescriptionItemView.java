/*
 * Binds a description item to a row: prepareItemView finds the description text view, and
 * setObject, which needs it found first, shows the item's description and copies the item's tag
 * onto the row.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageInfoDescriptionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageInfoDescriptionItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageInfoDescriptionItemView(Context context) {
		this(context, null);
	}

	public MerchantPageInfoDescriptionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mDescriptionView;

	public void prepareItemView() {
		mDescriptionView = (TextView) findViewById(R.id.merchant_page_info_description);
	}

	public void setObject(Item object) {
		final MerchantPageInfoDescriptionItem item = (MerchantPageInfoDescriptionItem) object;
		mDescriptionView.setText(item.description);
		// The row's tag becomes the item's tag, so code holding only this view can read it back
		// with getTag.
		setTag(item.getTag());
	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}

}
