/*
 * Binds a row made of one text view to a ListRowSingleTextViewItem: prepareItemView caches the
 * text view by id and must run before setObject, which copies the text and tags across.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowSingleTextViewItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowSingleTextViewItemView extends RelativeLayout implements ExpandableItemView {
    
	private TextView mTextView;
	
    public ListRowSingleTextViewItemView(Context context) {
        this(context, null);
    }

    public ListRowSingleTextViewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mTextView = (TextView) findViewById(R.id.list_row_single_textview);
    }

    /**
     * A null text or tag on the item leaves the text view's existing value. The row's own tag
     * always takes item.getTag(), while item.tag goes on the inner text view.
     */
    public void setObject(Item object) {
    	ListRowSingleTextViewItem item = (ListRowSingleTextViewItem) object;
        
        if (item.text != null) {
        	mTextView.setText(item.text);
        }
        setTag(item.getTag());
        if (item.tag != null) {
        	mTextView.setTag(item.tag);
        }
        
    }
    
    /**
     * params is ignored and the call behaves exactly like setObject(object).
     */
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
