/*
 * Row that only exposes a section label: prepareItemView caches the text view, and getSectionName
 * reads its current text back. setObject ignores the item, so the label shown is whatever the
 * layout or other callers put in the text view.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MerchantPageHiddenSectionItemView extends RelativeLayout implements ExpandableItemView {
    
	private TextView mTextView;
	
    public MerchantPageHiddenSectionItemView(Context context) {
        this(context, null);
    }

    public MerchantPageHiddenSectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mTextView = (TextView) findViewById(R.id.merchant_page_hidden_section_tv);
    }
    
    /**
     * Requires prepareItemView to have run; returns the text currently displayed, converted to a
     * String.
     */
    public String getSectionName() {
    	return mTextView.getText().toString();
    }

    /**
     * Binding does nothing and the item is never read.
     */
    public void setObject(Item object) {
    	return;
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
