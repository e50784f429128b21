/*
 * Binds a ListRowSingleButtonItem to a row with a single button, setting its label, tag and
 * optional leading icon. prepareItemView must resolve the button before setObject runs. The row
 * view takes the item's tag. The two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowSingleButtonItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowSingleButtonItemView extends RelativeLayout implements ExpandableItemView
{
    private Button mButton;
    
    public ListRowSingleButtonItemView(Context context)
    {
        this(context, null);
    }
    
    public ListRowSingleButtonItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mButton = (Button) findViewById(R.id.list_row_single_button);
    }
    
    public void setObject(Item object)
    {
        final ListRowSingleButtonItem item = (ListRowSingleButtonItem) object;

        // A null title or tag is skipped, so the button keeps its previous value.
        if (item.title != null)
            this.mButton.setText(item.title);

        setTag(item.getTag());

        if (item.tag != null)
            this.mButton.setTag(item.tag);

        // A non-zero id loads the drawable and gives it fixed 30 by 30 pixel bounds.
        // setCompoundDrawables relies on those bounds to size the icon. An id of 0 clears every
        // compound drawable, so no icon from an earlier binding remains.
        if (item.drawableId != 0)
        {
            Drawable drw = getResources().getDrawable(item.drawableId);
            drw.setBounds(0, 0, 30, 30);
            this.mButton.setCompoundDrawables(drw, null, null, null);
        }
        else
        {
            this.mButton.setCompoundDrawables(null, null, null, null);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
