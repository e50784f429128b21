/*
 * Heads a message thread with its text, subject, merchant, time, author, comment count, type,
 * image address, an int tag and a flag, and newView inflates messages_section.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MessagesSectionItem extends Item {
  
  public String message = null;
  public String subject = null;
  public String merchant = null;
  public String postedAt = null;
  public String postedBy = null;
  public int noComments = 0;
  public String messageType = null;
  public String imageURL = null;
  /**
   * An int tag that starts at 0.
   */
  public int tag = 0;
  // to track unread messages
  public boolean hasNewMsg = false;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.messages_section, parent);
  }
  
}
