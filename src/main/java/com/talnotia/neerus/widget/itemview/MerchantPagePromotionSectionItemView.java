/*
 * Binds a promotion section header: prepareItemView finds its one text view, setObject writes the
 * section name and tags, and getSectionName reads the shown text back.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPagePromotionSectionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPagePromotionSectionItemView extends RelativeLayout implements ExpandableItemView {
	public MerchantPagePromotionSectionItemView(Context context) {
		this(context, null);
	}

	public MerchantPagePromotionSectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mTextView;

	public void prepareItemView() {
		mTextView = (TextView) findViewById(R.id.merchant_page_promotion_section_tv);
	}

	public String getSectionName() {
		return mTextView.getText().toString();
	}

	public void setObject(Item object) {
		final MerchantPagePromotionSectionItem sectionItem = (MerchantPagePromotionSectionItem) object;
		// A null name leaves the text from any earlier bind, so getSectionName may then return
		// that.
		if (sectionItem.sectionName != null) {
			mTextView.setText(sectionItem.sectionName);
		}
		setTag(sectionItem.getTag());
		// The text view's tag changes only for a non-null tag, while the row's tag is always set.
		if (sectionItem.tag != null) {
			mTextView.setTag(sectionItem.tag);
		}
	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}
}
