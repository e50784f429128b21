/*
 * Shows a section header row in a store list with a single text view, filled from a
 * StoreSectionItem after prepareItemView has cached it.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.StoreSectionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class StoreSectionItemView extends RelativeLayout implements ExpandableItemView
{
	private TextView mTextView;
	
	public StoreSectionItemView(Context context) 
	{
		this(context, null);
	}
    
	public StoreSectionItemView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void prepareItemView() 
	{
		mTextView = (TextView)findViewById(R.id.store_section_tv);
	}
    
	public void setObject(Item object) 
	{
		StoreSectionItem item = (StoreSectionItem) object;
	    
		// A null section name or tag is skipped, so a reused header keeps its previous text or tag
		// in that case; the row's own tag is copied whether or not these are null.
		if (item.sectionName != null)
			mTextView.setText(item.sectionName);
	    
		setTag(item.getTag());

		if (item.tag != null)
	    	mTextView.setTag(item.tag);
	}

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
