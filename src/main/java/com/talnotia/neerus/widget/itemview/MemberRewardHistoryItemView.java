/*
 * Binds one reward transaction to a row showing a receipt, amount, time, points and optional
 * remarks. prepareItemView caches the five text views and must run before setObject. In setObject,
 * pointAdded decides whether points and amount read as gains or carry a leading minus. The
 * currency prefix comes from the currencyUnit preference, read from the AppPreferences singleton
 * on every call.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.widget.item.MemberRewardHistoryItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class MemberRewardHistoryItemView extends RelativeLayout implements ExpandableItemView {
    
	private TextView mTransactionReceiptView;
	private TextView mTransactionAmountView;
	private TextView mTransactionTimeView;
	private TextView mTransactionRewardView;
	private TextView mTransactionRemarksView;
	
    public MemberRewardHistoryItemView(Context context) {
        this(context, null);
    }

    public MemberRewardHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    	mTransactionReceiptView = (TextView) findViewById(R.id.member_reward_history_transaction_receipt);
    	mTransactionAmountView = (TextView) findViewById(R.id.member_reward_history_transaction_amount);
    	mTransactionTimeView = (TextView) findViewById(R.id.member_reward_history_transaction_time);
    	mTransactionRewardView = (TextView) findViewById(R.id.member_reward_history_transaction_reward);
    	mTransactionRemarksView = (TextView) findViewById(R.id.member_reward_history_transaction_remarks);
    }

    public void setObject(Item object) {
    	MemberRewardHistoryItem item = (MemberRewardHistoryItem) object;
        // A missing or empty receipt shows a dash placeholder, so the column is never blank.
        if (item.receipt != null && item.receipt.length() > 0) {
        	mTransactionReceiptView.setText(item.receipt);
        } else {
        	mTransactionReceiptView.setText("-----");
        }
        
        // Remarks collapse with GONE when absent so the row shrinks, and are set VISIBLE again
        // otherwise, since the same view may be reused for another item.
        if (item.remarks != null && item.remarks.length() > 0) {
        	mTransactionRemarksView.setVisibility(View.VISIBLE);
        	mTransactionRemarksView.setText(item.remarks);
        } else {
        	mTransactionRemarksView.setVisibility(View.GONE);
        }
        
        mTransactionTimeView.setText(item.transactionTime);
        
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        
        // Gain branch: 25 points and an amount of 12.5 with currencyUnit "101" show "25" and
        // "$12.5"; with "102" the amount reads "Rs12.5".
        if (item.pointAdded) {
        	
        	if (item.transactionPoints > 0) {
        		mTransactionRewardView.setText("" + item.transactionPoints);
        	} else {
        		mTransactionRewardView.setText("---");
        	}
        	
        	// Only the codes "101" and "102" produce an amount text; any other code leaves the
        	// amount view as it was.
        	if (item.transactionAmount > 0.0f) {
				if (prefs.currencyUnit.equalsIgnoreCase("101")) {
					mTransactionAmountView.setText("$" + item.transactionAmount);
				} else if (prefs.currencyUnit.equalsIgnoreCase("102")) {
					mTransactionAmountView.setText("Rs" + item.transactionAmount);
				}
        	} else {
        		mTransactionAmountView.setText("---");
        	}
        	
        } else {
        	// Deduction branch: the same values show "-25" and "-$12.5" (or "-Rs12.5"). In both
        	// branches, points of zero or less and an amount of 0 or less show "---" instead.
        	if (item.transactionPoints > 0) {
        		mTransactionRewardView.setText("-" + item.transactionPoints);
        	} else {
        		mTransactionRewardView.setText("---");
        	}
        	
        	if (item.transactionAmount > 0.0f) {
        		if (prefs.currencyUnit.equalsIgnoreCase("101")) {
        			mTransactionAmountView.setText("-$" + item.transactionAmount );
        		} else if (prefs.currencyUnit.equalsIgnoreCase("102")) {
        			mTransactionAmountView.setText("-Rs" + item.transactionAmount );
        		}
				
        	} else {
        		mTransactionAmountView.setText("---");
        	}
        }
    }
    
    public void setObject(Item object, Object params) {
        setObject(object);
    }
    
}
