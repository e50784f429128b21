/*
 * Fills a grid row that holds two promotions side by side, and each slot shows a title, a store, a
 * validity text and a thumbnail. Store lines collapse when empty. A thumbnail is clickable and
 * tagged only when its slot's tag is positive. A thumbnail's image comes from its URL or, for a
 * titled slot without one, from noimage. prepareItemView caches all eight child views and must
 * precede setObject, which applies the same rules to the left and right slots.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PromotionGridItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PromotionGridItemView extends RelativeLayout implements ExpandableItemView {
    
    private TextView mPromotionLeftTitleView;
    private TextView mPromotionRightTitleView;
    private TextView mPromotionLeftStoreView;
    private TextView mPromotionRightStoreView;
    private TextView mPromotionLeftValidityView;
    private TextView mPromotionRightValidityView;
    

    private AsyncImageView mImageLeftView;
    private AsyncImageView mImageRightView;
    
    public PromotionGridItemView(Context context) {
        this(context, null);
    }

    public PromotionGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mPromotionLeftTitleView = (TextView)findViewById(R.id.promotion_grid_left_title);
    	mPromotionRightTitleView = (TextView)findViewById(R.id.promotion_grid_right_title);
    	
    	mPromotionLeftStoreView = (TextView) findViewById(R.id.promotion_grid_left_store);
    	mPromotionRightStoreView = (TextView) findViewById(R.id.promotion_grid_right_store);
    	
    	mPromotionLeftValidityView = (TextView) findViewById(R.id.promotion_grid_left_validity);
    	mPromotionRightValidityView = (TextView) findViewById(R.id.promotion_grid_right_validity);
    	
    	mImageLeftView = (AsyncImageView) findViewById(R.id.promotion_grid_left_thumbnail);
    	mImageRightView = (AsyncImageView) findViewById(R.id.promotion_grid_right_thumbnail);
    }

    public void setObject(Item object) {
        final PromotionGridItem promotionGridItem = (PromotionGridItem) object;
        // Title, store and validity texts are written for both slots on every bind, whatever their
        // values.
        mPromotionLeftTitleView.setText(promotionGridItem.promotionLeftTitle);       
        mPromotionLeftStoreView.setText(promotionGridItem.promotionLeftStore);
        mPromotionLeftValidityView.setText(promotionGridItem.promotionLeftValidity);
        mPromotionRightTitleView.setText(promotionGridItem.promotionRightTitle);       
        mPromotionRightStoreView.setText(promotionGridItem.promotionRightStore);
        mPromotionRightValidityView.setText(promotionGridItem.promotionRightValidity);
        
        // A store that is null or zero-length collapses its line, for example a promotionLeftStore
        // of "" gives GONE. Titles and validity always stay visible.
        if((promotionGridItem.promotionLeftStore != null) && (promotionGridItem.promotionLeftStore.length() != 0)){
			mPromotionLeftStoreView.setVisibility(View.VISIBLE);
		}else{
			mPromotionLeftStoreView.setVisibility(View.GONE);
		}
        
        if((promotionGridItem.promotionRightStore != null) && (promotionGridItem.promotionRightStore.length() != 0)){
			mPromotionRightStoreView.setVisibility(View.VISIBLE);
		}else{
			mPromotionRightStoreView.setVisibility(View.GONE);
		}
        
        // The row's tag is taken from the item's getTag(), apart from the per-thumbnail tags set
        // below.
        setTag(promotionGridItem.getTag());
        // A positive tag makes the thumbnail clickable and stores the tag as a boxed Integer, for
        // example leftTag 7 gives tag 7. A tag of 0 or less disables clicks but keeps any tag from
        // an earlier bind.
        if (promotionGridItem.leftTag > 0) {
			mImageLeftView.setClickable(true);
			mImageLeftView.setTag(promotionGridItem.leftTag);
		} else {
			mImageLeftView.setClickable(false);
		}
        if (promotionGridItem.rightTag > 0) {
			mImageRightView.setClickable(true);
			mImageRightView.setTag(promotionGridItem.rightTag);
		} else {
			mImageRightView.setClickable(false);
		}        
        // A non-empty URL clears the previous URL and then loads the new one. Otherwise the URL is
        // cleared, and noimage is shown only when the slot's title is non-empty.
        if ((promotionGridItem.imageLeftURL != null)
				&& (!promotionGridItem.imageLeftURL.equalsIgnoreCase(""))) {
			mImageLeftView.setUrl(null);
			mImageLeftView.setUrl(promotionGridItem.imageLeftURL);
		} else {
			mImageLeftView.setUrl(null);
			if ((promotionGridItem.promotionLeftTitle != null) && (promotionGridItem.promotionLeftTitle.length() > 0)) {
				mImageLeftView.setImageResource(R.drawable.noimage);
			}
			
		}  
        
        // Same image rules as the left thumbnail, applied to the right slot's URL and title.
        if ((promotionGridItem.imageRightURL != null)
				&& (!promotionGridItem.imageRightURL.equalsIgnoreCase(""))) {
			mImageRightView.setUrl(null);
			mImageRightView.setUrl(promotionGridItem.imageRightURL);
		} else {
			mImageRightView.setUrl(null);
			if ((promotionGridItem.promotionRightTitle != null) && (promotionGridItem.promotionRightTitle.length() > 0)) {
				mImageRightView.setImageResource(R.drawable.noimage);
			}
					
		}       
    }

    /**
     * The extra argument is ignored, and the call binds exactly like setObject(item).
     */
    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
