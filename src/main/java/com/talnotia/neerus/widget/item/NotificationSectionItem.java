/*
 * Heads a notification section with a name and a tag object; newView inflates
 * notification_section, and both fields start null.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class NotificationSectionItem extends Item {
	
	public String sectionName = null;
	public Object tag = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.notification_section, parent);
	}
}
