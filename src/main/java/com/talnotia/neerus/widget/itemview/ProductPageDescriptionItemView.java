/*
 * Fills a product description block with the title, brand, price, variants and product URL. The
 * title is always shown. Brand, price, variants and URL collapse with GONE when they are null or
 * empty, so the layout closes the gap. prepareItemView caches the five text views before setObject
 * uses them.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ProductPageDescriptionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ProductPageDescriptionItemView extends RelativeLayout implements ExpandableItemView {

	private TextView mProductTitleView;
	private TextView mProductBrandView;
	private TextView mProductPriceView;
	private TextView mProductVariantsView;
	private TextView mProductUrlView;

	public ProductPageDescriptionItemView(Context context) {
		this(context, null);
	}

	public ProductPageDescriptionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void prepareItemView() {
		mProductTitleView = (TextView) findViewById(R.id.product_page_product_title);
		mProductBrandView = (TextView) findViewById(R.id.product_page_product_brand);
		mProductPriceView = (TextView) findViewById(R.id.product_page_product_price);
		mProductVariantsView = (TextView) findViewById(R.id.product_page_product_variants);
		mProductUrlView = (TextView) findViewById(R.id.product_page_product_url);
	}

	public void setObject(Item object) {
		final ProductPageDescriptionItem productPageDescriptionItem = (ProductPageDescriptionItem) object;
		mProductTitleView.setText(productPageDescriptionItem.productTitle);
		mProductBrandView.setText(productPageDescriptionItem.productBrand);
		mProductPriceView.setText(productPageDescriptionItem.productPrice);
		// The variants, brand and price texts are set before their visibility checks below. Only
		// their visibility depends on the value.
		mProductVariantsView.setText(productPageDescriptionItem.productVariants);
		setTag(productPageDescriptionItem.getTag());
		
		// Each optional field is checked on its own. For example, a brand of "" gives GONE, and
		// variants of "S, M" give VISIBLE.
		if ((productPageDescriptionItem.productVariants != null)
				&& (productPageDescriptionItem.productVariants.length() != 0)) {
			mProductVariantsView.setVisibility(View.VISIBLE);
		} else {
			mProductVariantsView.setVisibility(View.GONE);	
		}
		
		if ((productPageDescriptionItem.productBrand != null) && (productPageDescriptionItem.productBrand.length() != 0)) {
			mProductBrandView.setVisibility(View.VISIBLE);	
		} else {
			mProductBrandView.setVisibility(View.GONE);
		}
		
		// The same null-or-empty rule applies to the price, so a price of "" collapses its line.
		if((productPageDescriptionItem.productPrice != null) && (productPageDescriptionItem.productPrice.length() != 0)){
			mProductPriceView.setVisibility(View.VISIBLE);
		}else{
			mProductPriceView.setVisibility(View.GONE);
		}
		
		// The URL text is written only inside this check, and it is reset to "" when hidden, so a
		// reused view never keeps the previous product's URL.
		if ((productPageDescriptionItem.productUrl != null) && (productPageDescriptionItem.productUrl.length() > 0)) {
			mProductUrlView.setVisibility(View.VISIBLE);
			mProductUrlView.setText(productPageDescriptionItem.productUrl);
		} else {
			mProductUrlView.setVisibility(View.GONE);	
			mProductUrlView.setText("");
		}

	}

	public void setObject(Item item, Object plusSize) {
		setObject(item);

	}
}
