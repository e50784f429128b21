/*
 * Shows a section header title in a notification list and can read that title back.
 * prepareItemView caches the single text view, and it must run before setObject or getSectionName.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.NotificationSectionItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class NotificationSectionItemView extends RelativeLayout implements ExpandableItemView {
    
    private TextView mTextView;
    

    public NotificationSectionItemView(Context context) {
        this(context, null);
    }

    public NotificationSectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mTextView = (TextView) findViewById(R.id.notification_section_tv);
    }
    
    /**
     * Returns the text currently displayed, not the item's field, so on a reused view it can still
     * be a previous item's name.
     */
    public String getSectionName() {
        return mTextView.getText().toString();
    }

    public void setObject(Item object) {
        final NotificationSectionItem notificationSectionItem = (NotificationSectionItem) object;
        // A null sectionName skips setText, and a null tag skips setTag, so the text view keeps
        // the text and tag from the previous bind.
        if(notificationSectionItem.sectionName != null){
        	mTextView.setText(notificationSectionItem.sectionName);
        }        
        setTag(notificationSectionItem.getTag());
        if(notificationSectionItem.tag != null){
        	mTextView.setTag(notificationSectionItem.tag);
        }	     
       
    }

    public void setObject(Item item, Object plusSize) {
        setObject(item);

    }
}
