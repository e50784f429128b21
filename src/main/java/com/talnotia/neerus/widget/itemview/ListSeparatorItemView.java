/*
 * Binds a separator row, a single text view, to a ListSeparatorItem. prepareItemView caches the
 * text view and must run before setObject, which copies the label and tags.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListSeparatorItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListSeparatorItemView extends RelativeLayout implements ExpandableItemView {
    
	private TextView mTextView;
	
    public ListSeparatorItemView(Context context) {
        this(context, null);
    }

    public ListSeparatorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mTextView = (TextView) findViewById(R.id.list_separator_textview);
    }

    /**
     * A null text or tag leaves the text view unchanged. The row tag is always reset from
     * item.getTag(), and item.tag goes on the inner text view.
     */
    public void setObject(Item object) {
    	ListSeparatorItem item = (ListSeparatorItem) object;
        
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
