/*
 * Binds a ListRowDoubleTextViewSingleSpinnerItem to a row with a top and a bottom TextView and one
 * Spinner. prepareItemView must run before setObject to resolve the three views. setObject copies
 * the texts, the tags and the spinner's adapter from the item. The two-argument setObject ignores
 * params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowDoubleTextViewSingleSpinnerItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowDoubleTextViewSingleSpinnerItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mTopTextView;
    private TextView mBottomTextView;
    private Spinner mSpinner;
    
    public ListRowDoubleTextViewSingleSpinnerItemView(Context context)
    {
        this(context, null);
    }
    
    public ListRowDoubleTextViewSingleSpinnerItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mTopTextView = (TextView) findViewById(R.id.list_row_double_textview_single_spinner_top_tv);
        this.mBottomTextView = (TextView) findViewById(R.id.list_row_double_textview_single_spinner_bottom_tv);
        this.mSpinner = (Spinner) findViewById(R.id.list_row_double_textview_single_spinner_spinner);
    }
    
    public void setObject(Item object)
    {
        final ListRowDoubleTextViewSingleSpinnerItem item = (ListRowDoubleTextViewSingleSpinnerItem) object;

        // A null text skips setText, leaving the view's current text in place.
        if (item.textTop != null)
        {
            this.mTopTextView.setText(item.textTop);
        }

        if (item.textBottom != null)
        {
            this.mBottomTextView.setText(item.textBottom);
        }

        setTag(item.getTag());

        // The spinner gets its own tag, separate from the row tag set just above. A null tag keeps
        // the spinner's earlier one.
        if (item.tagSpinner != null)
        {
            this.mSpinner.setTag(item.tagSpinner);
        }
        
        // The adapter is replaced only when the item supplies one. A null adapter leaves the
        // spinner with whatever adapter it already had.
        if(item.adapter != null)
        {
            this.mSpinner.setAdapter(item.adapter);
        }
    }

    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
