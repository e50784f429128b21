/*
 * Renders a category summary row: the category name, a bracketed promotion count and a category
 * icon. prepareItemView caches the children and must run before setObject. Each setObject call
 * overwrites the name, the count and the image, so a reused row shows only the current item.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PromotionSummaryItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PromotionSummaryItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView  mCategoryNameView, mNoPromotionsView;    
    private ImageView mImageView;

    public PromotionSummaryItemView(Context context) 
    {
        this(context, null);
    }
    
    public PromotionSummaryItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mCategoryNameView = (TextView)findViewById(R.id.category_name);
        mNoPromotionsView = (TextView)findViewById(R.id.category_no_promotions);
        mImageView = (ImageView)findViewById(R.id.category_icon);
    }
    
    public void setObject(Item object) 
    {
        PromotionSummaryItem item = (PromotionSummaryItem) object;

        mCategoryNameView.setText(item.categoryName);
        // A count of 3 shows "(3)"; a count of zero or below clears the text instead of showing
        // "(0)".
        if (item.noPromotions > 0)
        	mNoPromotionsView.setText("(" + item.noPromotions + ")");
        else	
        	mNoPromotionsView.setText("");
        
        setTag(item.getTag());
        
        int drawableId = item.drawableId;
		// A drawableId of 0 means no icon was given, so the bundled noimage drawable stands in.
		if (drawableId == 0)
		{
			mImageView.setImageResource(R.drawable.noimage);
		}
		else
		{
			mImageView.setImageResource(drawableId);
		}

    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
