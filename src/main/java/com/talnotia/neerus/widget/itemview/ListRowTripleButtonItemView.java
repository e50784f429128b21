/*
 * Binds a row of three buttons (left, middle, right) to a ListRowTripleButtonItem. prepareItemView
 * caches the three buttons by id and must be called before setObject. setObject then applies a
 * title, a tag and an optional icon to each button, the icon coming from a drawable resource id.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ListRowTripleButtonItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ListRowTripleButtonItemView extends RelativeLayout implements ExpandableItemView {
    
	private Button mLeftButton;
	private Button mRightButton;
	private Button mMiddleButton;
	
    public ListRowTripleButtonItemView(Context context) {
        this(context, null);
    }

    public ListRowTripleButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mLeftButton = (Button) findViewById(R.id.list_row_triple_button_left_btn);
    	mRightButton = (Button) findViewById(R.id.list_row_triple_button_right_btn);
    	mMiddleButton = (Button) findViewById(R.id.list_row_triple_button_middle_btn);
    }

    /**
     * Titles and button tags are written only when non-null, so a null keeps the previous value;
     * the row tag always takes item.getTag().
     */
    public void setObject(Item object) {
    	ListRowTripleButtonItem item = (ListRowTripleButtonItem) object;
        if (item.titleLeft != null) {
        	mLeftButton.setText(item.titleLeft);
        }
        if (item.titleRight != null) {
        	mRightButton.setText(item.titleRight);
        }
        if (item.titleMiddle != null) {
        	mMiddleButton.setText(item.titleMiddle);
        }
        setTag(item.getTag());
        if (item.tagLeft != null) {
        	mLeftButton.setTag(item.tagLeft);
        }
        if (item.tagRight != null) {
        	mRightButton.setTag(item.tagRight);
        }
        if (item.tagMiddle != null) {
        	mMiddleButton.setTag(item.tagMiddle);
        }
        // A non-zero id loads the drawable and gives it a 30 by 30 pixel box before attaching it,
        // because setCompoundDrawables draws with the bounds already on the drawable and does not
        // size it. Passing it in the first slot puts the icon to the left of the title.
        if (item.drawableIdLeft != 0) {
        	Drawable drw = getResources().getDrawable(item.drawableIdLeft);
        	drw.setBounds(0, 0, 30, 30);
        	mLeftButton.setCompoundDrawables(drw, null, null, null);
        } else {
        	// A zero id removes any icon, so a reused row does not keep an icon from an earlier
        	// item.
        	mLeftButton.setCompoundDrawables(null, null, null, null);
        }
        // The same rule applies to the right button: a 30 by 30 icon on its left side, or cleared
        // when the id is 0.
        if (item.drawableIdRight != 0) {
        	Drawable drw = getResources().getDrawable(item.drawableIdRight);
        	drw.setBounds(0, 0, 30, 30);
        	mRightButton.setCompoundDrawables(drw, null, null, null);
        } else {
        	mRightButton.setCompoundDrawables(null, null, null, null);
        }
        // The same rule applies to the middle button.
        if (item.drawableIdMiddle != 0) {
        	Drawable drw = getResources().getDrawable(item.drawableIdMiddle);
        	drw.setBounds(0, 0, 30, 30);
        	mMiddleButton.setCompoundDrawables(drw, null, null, null);
        } else {
        	mMiddleButton.setCompoundDrawables(null, null, null, null);
        }
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
