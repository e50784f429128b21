/*
 * Carries one campaign row for a GreenDroid list: newView inflates the campaign_list_row layout,
 * and imageURL holds the row's picture address.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show campaign list rows
 */
public class CampaignRowItem extends Item {
  
  /**
   * Stays null until a caller assigns it.
   */
  public String imageURL = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.campaign_list_row, parent);
  }
}
