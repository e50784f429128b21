/*
 * Holds one membership row: merchant name and address, a member-since string, counts of points and
 * of member offers, and an image address; newView inflates membership_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MembershipItem extends Item {
  
  public String merchantName = null;
  public String merchantAddress = null;
  /**
   * Kept as a preformatted string, so no date parsing happens here.
   */
  public String memberSince = null;
  public int noPoints = 0;
  public int noMemberOffers = 0;
  public String imageURL = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.membership_row, parent);
  }
  
}
