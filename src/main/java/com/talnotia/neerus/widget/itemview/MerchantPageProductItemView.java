/*
 * Binds a product item to a list row: title with optional brand, variants, price, a colored
 * availability dot and a thumbnail loaded by URL. prepareItemView must run before setObject, which
 * writes the fields it finds. Each branch of setObject sets visibility and image explicitly, so a
 * view bound again to another item keeps nothing from the last one.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.MerchantPageProductItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageProductItemView extends RelativeLayout implements ExpandableItemView {

	public MerchantPageProductItemView(Context context) {
		this(context, null);
	}

	public MerchantPageProductItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView mProductTitleView;
	private TextView mProductVariantsView;
	private TextView mProductPriceView;
	private ImageView mProductAvailabilityView;
	private AsyncImageView mImageView;
	private View mProductAvailabilityLinearLayout;

	public void prepareItemView() {
		mProductTitleView = (TextView) findViewById(R.id.merchant_page_product_title);
		mProductVariantsView = (TextView) findViewById(R.id.merchant_page_product_variants);
		mProductPriceView = (TextView) findViewById(R.id.merchant_page_product_price);
		mProductAvailabilityView = (ImageView) findViewById(R.id.merchant_page_product_availability);
		mProductAvailabilityLinearLayout = findViewById(R.id.merchant_page_product_availability_linear_layout);
		mImageView = (AsyncImageView) findViewById(R.id.merchant_page_product_thumbnail);
	}

	public void setObject(Item object) {
		final MerchantPageProductItem item = (MerchantPageProductItem) object;

		// The brand is appended only when non-null and non-empty, so title X and brand Y read "X
		// by Y", while an empty brand leaves just "X".
		if ((item.productBrand != null) && (item.productBrand.length() > 0)) {
			mProductTitleView.setText(item.productTitle + " by " + item.productBrand);
		} else {
			mProductTitleView.setText(item.productTitle);
		}
		mProductVariantsView.setText(item.productVariants);
		mProductPriceView.setText(item.productPrice);

		// Set availability
		if ((item.productAvailability != null)
				&& (item.productAvailability.equalsIgnoreCase(getResources().getString(R.string.available)))) {
			// The available string gives green, limited stock orange and out of stock red;
			// comparisons ignore case and use resource strings, so any other wording falls through
			// to the last branch.
			mProductAvailabilityView.setImageResource(R.drawable.green_button);
			mProductAvailabilityView.setVisibility(View.VISIBLE);
		} else if ((item.productAvailability != null)
				&& (item.productAvailability.equalsIgnoreCase(getResources().getString(R.string.limited_stock)))) {
			mProductAvailabilityView.setImageResource(R.drawable.orange_button);
			mProductAvailabilityView.setVisibility(View.VISIBLE);
		} else if ((item.productAvailability != null)
				&& (item.productAvailability.equalsIgnoreCase(getResources().getString(R.string.out_of_stock)))) {
			mProductAvailabilityView.setImageResource(R.drawable.red_button);
			mProductAvailabilityView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the dot's space, so the row does not shift.
			mProductAvailabilityView.setVisibility(View.INVISIBLE);
		}

		// hide product variants if no product variants
		if ((item.productVariants == null) || (item.productVariants.length() == 0)) {
			// Variants use GONE, unlike the availability dot, so a null or empty variants line
			// takes no space.
			mProductVariantsView.setVisibility(View.GONE);
		} else {
			mProductVariantsView.setVisibility(View.VISIBLE);
		}
		
		// hide product price & availability linear layout if both price and availability are empty
		if ((item.productPrice == null || item.productPrice.length() == 0) 
				&& (item.productAvailability == null || item.productAvailability.length() == 0)) {
			// The container is hidden only when both price and availability are null or empty; an
			// availability like "soon" that matches none of the three strings keeps the container
			// visible with an invisible dot.
			mProductAvailabilityLinearLayout.setVisibility(View.GONE);
		} else {
			mProductAvailabilityLinearLayout.setVisibility(View.VISIBLE);
		}

		if ((item.imageURL != null) && !(item.imageURL.equalsIgnoreCase(""))) {
			// The URL is set to null before the new one, and also before the placeholder in the
			// else branch, so the view drops the address of any item it showed before.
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
