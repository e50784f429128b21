/*
 * Binds a ListRowDoubleTextViewItem to a row with two TextViews, setting each side's text and tag.
 * prepareItemView must run before setObject to resolve both views. The row view takes the item's
 * tag, and each TextView may carry its own. The two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowDoubleTextViewItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowDoubleTextViewItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mLeftTextView;
    private TextView mRightTextView;
    
    public ListRowDoubleTextViewItemView(Context context)
    {
        this(context, null);
    }
    
    public ListRowDoubleTextViewItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mLeftTextView = (TextView) findViewById(R.id.list_row_double_textview_left_tv);
        this.mRightTextView = (TextView) findViewById(R.id.list_row_double_textview_right_tv);
    }
    
    public void setObject(Item object)
    {
        final ListRowDoubleTextViewItem item = (ListRowDoubleTextViewItem) object;

        // A null text skips setText, so the view keeps its earlier text rather than showing empty.
        if (item.textLeft != null)
        {
            this.mLeftTextView.setText(item.textLeft);
        }

        if (item.textRight != null)
        {
            this.mRightTextView.setText(item.textRight);
        }

        // The row tag comes from the item. The per-view tags below are set only when non-null and
        // otherwise keep their previous value.
        setTag(item.getTag());

        if (item.tagLeft != null)
        {
            this.mLeftTextView.setTag(item.tagLeft);
        }

        if (item.tagRight != null)
        {
            this.mRightTextView.setTag(item.tagRight);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
