/*
 * Tab host that adds four tabs, each backed by an activity launched through an intent that carries
 * its action-bar title. onCreate calls the private addTab once per tag; addTab picks the target
 * activity by tag and hands the tag, label and intent to the inherited three-argument addTab.
 */
package com.talnotia.neerus.ui;

import android.content.Intent;
import android.os.Bundle;

import greendroid.app.GDLocogramTabActivity;
import greendroid.widget.ActionBar;

public class UserTabActivity extends GDLocogramTabActivity {
	
    public UserTabActivity() {
	}
    
    public UserTabActivity(ActionBar.Type actionBarType) {
	}

	/**
	 * The tags choose the activity in addTab, while the text shown on each tab comes from the
	 * labels in onCreate.
	 */
	private static final String TAB1 = "stores_tab";
	private static final String TAB2 = "products_tab";
	private static final String TAB3 = "updates_tab";
	private static final String TAB4 = "messages_tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addTab(TAB1, "Products");
        addTab(TAB2, "Lumara Emporio");
        addTab(TAB3, "Social");
        addTab(TAB4, "Stores");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

    /**
     * Tags are matched ignoring case; a tag not listed adds no tab.
     */
    private void addTab(String tag, CharSequence label) {

    	if (tag.equalsIgnoreCase(TAB1)) {
	        Intent intent = new Intent(getApplicationContext(), ProductsActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "World of Lumara");
	        addTab(tag, label, intent);
    	}
    	else if (tag.equalsIgnoreCase(TAB2)) {
	        Intent intent = new Intent(getApplicationContext(), EmporioActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Lumara's Emporio");
	        addTab(tag, label, intent);
    	}
    	else if (tag.equalsIgnoreCase(TAB3)) {
	        Intent intent = new Intent(getApplicationContext(), LocoboardActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Facebook Updates");
	        addTab(tag, label, intent);
    	}
    	else if (tag.equalsIgnoreCase(TAB4)) {
	        Intent intent = new Intent(getApplicationContext(), MerchantsActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Lumara's Stores");
	        addTab(tag, label, intent);
    	}
    }
   
}
