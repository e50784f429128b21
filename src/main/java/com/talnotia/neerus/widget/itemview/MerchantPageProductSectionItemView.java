/*
 * Builds a product section header row. setObject shows the item's count and copies its tags. It
 * also sizes the header to a 16:9 box as wide as the screen and picks a background image by
 * section name. prepareItemView must run first to find the layout and text views, and the context
 * stored by the constructors supplies the window service. getSectionName returns whatever text the
 * section text view holds; setObject writes no text to it.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageProductSectionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageProductSectionItemView extends RelativeLayout implements ExpandableItemView {
	/**
	 * Kept from construction to reach the window service in setObject.
	 */
	private Context mContext;

	public MerchantPageProductSectionItemView(Context context) {
		this(context, null);
		mContext = context;
	}

	public MerchantPageProductSectionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

	}

	private RelativeLayout mLayout;
	private TextView mTextView;
	private TextView mCountView;

	public void prepareItemView() {
		mLayout = (RelativeLayout) findViewById(R.id.merchant_page_product_section);
		mTextView = (TextView) findViewById(R.id.merchant_page_product_section_tv);
		mCountView = (TextView) findViewById(R.id.merchant_page_product_section_count_tv);
	}

	public String getSectionName() {
		return mTextView.getText().toString();
	}

	public void setObject(Item object) {
		final MerchantPageProductSectionItem sectionItem = (MerchantPageProductSectionItem) object;

		// Prefixing an empty string turns the numeric count into text, e.g. 12 becomes "12";
		// passing the int straight to setText would be read as a resource id.
		mCountView.setText("" + sectionItem.count);
		setTag(sectionItem.getTag());
		// The text view's tag is replaced only when the item has one, so a null leaves the earlier
		// tag in place.
		if (sectionItem.tag != null) {
			mTextView.setTag(sectionItem.tag);
		}

		// set section layout width & height
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		// Integer division rounds down: a width of 1080 gives 1080 * 9 / 16 = 607, and 720 gives
		// 405.
		int height = width * 9 / 16;
		AbsListView.LayoutParams layout = new AbsListView.LayoutParams(width, height);
		mLayout.setLayoutParams(layout);

		// set section background based on section name
		mLayout.setBackgroundResource(0);
		// The background is cleared to 0 first, so a name that matches none of the fixed names
		// below leaves no image instead of one from an earlier bind; matches ignore case, and
		// sectionName must be non-null since equalsIgnoreCase is called on it.
		if (sectionItem.sectionName.equalsIgnoreCase("Asha Verma")) {
			mLayout.setBackgroundResource(R.drawable.product_section_neeru_kumar);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Dress Material")) {
			mLayout.setBackgroundResource(R.drawable.product_section_dress_material);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Gown")) {
			mLayout.setBackgroundResource(R.drawable.product_section_gown);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Kids")) {
			mLayout.setBackgroundResource(R.drawable.product_section_kids);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Lehenga")) {
			mLayout.setBackgroundResource(R.drawable.product_section_lehenga);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Ready To Wear")) {
			mLayout.setBackgroundResource(R.drawable.product_section_ready_to_wear);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Saree")) {
			mLayout.setBackgroundResource(R.drawable.product_section_saree);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Menz")) {
			mLayout.setBackgroundResource(R.drawable.product_section_menz);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Accessories")) {
			mLayout.setBackgroundResource(R.drawable.product_section_accessories);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Mix & Match")) {
			mLayout.setBackgroundResource(R.drawable.product_section_mix_match);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Silks")) {
			mLayout.setBackgroundResource(R.drawable.product_section_silk_saree);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Tunics")) {
			mLayout.setBackgroundResource(R.drawable.product_section_tunics);
		} else if (sectionItem.sectionName.equalsIgnoreCase("Yuva by Asha")) {
			mLayout.setBackgroundResource(R.drawable.product_section_yuva);
		}
	}

	public void setObject(Item object, Object params) {
		setObject(object);
	}
}
