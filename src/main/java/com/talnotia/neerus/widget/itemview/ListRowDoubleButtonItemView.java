/*
 * Binds a ListRowDoubleButtonItem to a row with left and right buttons, setting each button's
 * label, tag and optional leading icon. prepareItemView must run before setObject to resolve both
 * buttons. Each side is handled on its own with the same rules, and the row view itself takes the
 * item's tag. The two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowDoubleButtonItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowDoubleButtonItemView extends RelativeLayout implements ExpandableItemView
{
    private Button mLeftButton;
    private Button mRightButton;
    
    public ListRowDoubleButtonItemView(Context context)
    {
        this(context, null);
    }
    
    public ListRowDoubleButtonItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mLeftButton = (Button) findViewById(R.id.list_row_double_button_left_btn);
        this.mRightButton = (Button) findViewById(R.id.list_row_double_button_right_btn);
    }
    
    public void setObject(Item object)
    {
        final ListRowDoubleButtonItem item = (ListRowDoubleButtonItem) object;

        // A null title skips setText, so the button keeps whatever label it already had, either
        // from the layout or from an earlier binding.
        if (item.titleLeft != null)
        {
            this.mLeftButton.setText(item.titleLeft);
        }

        if (item.titleRight != null)
        {
            this.mRightButton.setText(item.titleRight);
        }

        // The row gets the item's tag, while each button can carry its own tag, letting a click
        // handler tell the two buttons apart.
        setTag(item.getTag());

        // A null tag leaves the button's existing tag in place rather than clearing it.
        if (item.tagLeft != null)
        {
            this.mLeftButton.setTag(item.tagLeft);
        }

        if (item.tagRight != null)
        {
            this.mRightButton.setTag(item.tagRight);
        }

        if (item.drawableIdLeft != 0)
        {
            // setCompoundDrawables draws using the drawable's own bounds, so they are fixed at 30
            // by 30 pixels first. Without bounds, the icon would not be sized. The drawable is
            // placed in the left, leading position.
            Drawable drw = getResources().getDrawable(item.drawableIdLeft);
            drw.setBounds(0, 0, 30, 30);
            this.mLeftButton.setCompoundDrawables(drw, null, null, null);
        }
        else
        {
            // A drawable id of 0 means no icon. Clearing all four slots removes any icon set by an
            // earlier binding.
            this.mLeftButton.setCompoundDrawables(null, null, null, null);
        }

        if (item.drawableIdRight != 0)
        {
            Drawable drw = getResources().getDrawable(item.drawableIdRight);
            drw.setBounds(0, 0, 30, 30);
            this.mRightButton.setCompoundDrawables(drw, null, null, null);
        }
        else
        {
            this.mRightButton.setCompoundDrawables(null, null, null, null);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
