/*
 * Records one reward transaction for display: receipt, remarks, points, amount and time, inflated
 * from member_reward_history_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MemberRewardHistoryItem extends Item {
	
	public String receipt = null;
	public String remarks = null;
	public int transactionPoints = 0;
	/**
	 * Stored as a float, so the amount carries binary rounding, and the reader must format it.
	 */
	public float transactionAmount = 0;
	public String transactionTime = null;
	/**
	 * Starts true rather than Java's false default, so only an explicit assignment turns it off.
	 */
	public boolean pointAdded = true;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {		
		return createCellFromXml(context, R.layout.member_reward_history_row, parent);
	}
}
