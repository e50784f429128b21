/*
 * Fills a grid row that holds two products side by side, and the left and right slots follow the
 * same rules. Each slot gets a title and a price. Its thumbnail becomes clickable and tagged only
 * for a positive tag, and its image is loaded from a URL or, when there is none, set to noimage.
 * prepareItemView caches the six child views and must precede setObject.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ProductGridItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ProductGridItemView extends RelativeLayout implements ExpandableItemView {
    
    private TextView mProductLeftTitleView;
    private TextView mProductRightTitleView;
    private TextView mProductLeftPriceView;
    private TextView mProductRightPriceView;
    private AsyncImageView mImageLeftView;
    private AsyncImageView mImageRightView;

    public ProductGridItemView(Context context) {
        this(context, null);
    }

    public ProductGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mProductLeftTitleView = (TextView)findViewById(R.id.product_grid_left_title);
    	mProductRightTitleView = (TextView)findViewById(R.id.product_grid_right_title);
    	mProductLeftPriceView = (TextView) findViewById(R.id.product_grid_left_price);
    	mProductRightPriceView = (TextView) findViewById(R.id.product_grid_right_price);
    	mImageLeftView = (AsyncImageView) findViewById(R.id.product_grid_left_thumbnail);
    	mImageRightView = (AsyncImageView) findViewById(R.id.product_grid_right_thumbnail);
    }

    public void setObject(Item object) {
        final ProductGridItem productGridItem = (ProductGridItem) object;
        mProductLeftTitleView.setText(productGridItem.productLeftTitle);        
        mProductLeftPriceView.setText(productGridItem.productLeftPrice);
        mProductRightTitleView.setText(productGridItem.productRightTitle);        
        mProductRightPriceView.setText(productGridItem.productRightPrice);
        setTag(productGridItem.getTag());
        // A positive leftTag makes the thumbnail clickable and stores the tag as a boxed Integer,
        // for example leftTag 5 gives tag 5. A value of 0 or less turns clicks off but leaves any
        // tag from an earlier bind.
        if (productGridItem.leftTag > 0) {
			mImageLeftView.setClickable(true);
			mImageLeftView.setTag(productGridItem.leftTag);
		} else {
			mImageLeftView.setClickable(false);
		}
        if (productGridItem.rightTag > 0) {
			mImageRightView.setClickable(true);
			mImageRightView.setTag(productGridItem.rightTag);
		} else {
			mImageRightView.setClickable(false);
		}        
        // A non-empty URL first clears the previous URL and then loads the new one. Otherwise the
        // URL is cleared and noimage is set only when the slot has a non-empty title, so a slot
        // with neither a title nor a URL gets no placeholder.
        if ((productGridItem.imageLeftURL != null)
				&& (!productGridItem.imageLeftURL.equalsIgnoreCase(""))) {
			mImageLeftView.setUrl(null);
			mImageLeftView.setUrl(productGridItem.imageLeftURL);
		} else {
			mImageLeftView.setUrl(null);
			if ((productGridItem.productLeftTitle != null) && (productGridItem.productLeftTitle.length() > 0)) {
				mImageLeftView.setImageResource(R.drawable.noimage);
			}
			
		}  
        
        // Same rules as the left image, applied to the right slot with its own URL and title.
        if ((productGridItem.imageRightURL != null)
				&& (!productGridItem.imageRightURL.equalsIgnoreCase(""))) {
			mImageRightView.setUrl(null);
			mImageRightView.setUrl(productGridItem.imageRightURL);
		} else {
			mImageRightView.setUrl(null);
			if ((productGridItem.productRightTitle != null) && (productGridItem.productRightTitle.length() > 0)) {
				mImageRightView.setImageResource(R.drawable.noimage);
			}
					
		}       
    }

    /**
     * The extra argument is ignored, and the call delegates to the single-argument bind.
     */
    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
