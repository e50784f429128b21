/*
 * Binds a ListRowNoResultsFoundTextViewItem to a row with a single message TextView.
 * prepareItemView must resolve that view before setObject copies the text and tags into it. The
 * two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowNoResultsFoundTextViewItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mTextView;
    
    public ListRowNoResultsFoundTextViewItemView(Context context)
    {
        this(context, null);
    }
    
    public ListRowNoResultsFoundTextViewItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mTextView = (TextView) findViewById(R.id.list_row_no_results_found_textview);
    }
    
    public void setObject(Item object)
    {
        final ListRowNoResultsFoundTextViewItem item = (ListRowNoResultsFoundTextViewItem) object;

        // A null text keeps the TextView's existing text, for example the text from the layout.
        if (item.text != null)
        {
            this.mTextView.setText(item.text);
        }

        setTag(item.getTag());

        // The item's separate tag field goes on the TextView, while the row view takes the tag
        // from getTag. A null value leaves the view's tag unchanged.
        if (item.tag != null)
        {
            this.mTextView.setTag(item.tag);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
