/*
 * Binds one list row holding a text view and a button to a ListRowSingleButtonTextViewItem. The
 * list code is expected to call prepareItemView once the layout is inflated, which caches both
 * child views by id. It then calls setObject for each item shown. setObject uses the cached
 * fields, so prepareItemView must run first.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowSingleButtonTextViewItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowSingleButtonTextViewItemView extends RelativeLayout implements ExpandableItemView {
    
	private Button mButton;
	private TextView mTextView;
	
    public ListRowSingleButtonTextViewItemView(Context context) {
        this(context, null);
    }

    public ListRowSingleButtonTextViewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the children up by id inside this row's own hierarchy, so the inflated layout must
     * contain both ids or the fields stay null.
     */
    public void prepareItemView() {
    	mButton = (Button) findViewById(R.id.list_row_single_button_textview_btn);
    	mTextView = (TextView) findViewById(R.id.list_row_single_button_textview_tv);
    }

    /**
     * Each null field on the item is skipped, leaving whatever the view last displayed, while the
     * row's own tag is always replaced with item.getTag().
     */
    public void setObject(Item object) {
    	ListRowSingleButtonTextViewItem item = (ListRowSingleButtonTextViewItem) object;
        if (item.text != null) {
        	mTextView.setText(item.text);
        }
        if (item.ButtonTitle != null) {
        	mButton.setText(item.ButtonTitle);
        }
        setTag(item.getTag());
        if (item.tagText != null) {
        	mTextView.setTag(item.tagText);
        }
        if (item.tagButton != null) {
        	mButton.setTag(item.tagButton);
        }
        
    }
    
    /**
     * params is ignored and the call behaves exactly like setObject(object).
     */
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
