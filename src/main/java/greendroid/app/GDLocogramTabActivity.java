package greendroid.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Tab activity whose tabs each run an activity (with its own action bar) above a tab bar of
 * text labels. Subclasses add the tabs in onCreate after calling super.onCreate.
 */
public class GDLocogramTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TabHost tabHost = new TabHost(this);
        tabHost.setId(android.R.id.tabhost);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout tabContent = new FrameLayout(this);
        tabContent.setId(android.R.id.tabcontent);
        column.addView(tabContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TabWidget tabs = new TabWidget(this);
        tabs.setId(android.R.id.tabs);
        tabs.setBackgroundColor(0xFF303030);
        column.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tabHost.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // TabActivity.onContentChanged finds the host by its id and sets it up.
        setContentView(tabHost);
    }

    /**
     * Adds a tab, in call order, that runs intent's activity and shows label on the tab bar. The
     * activity's action bar title is the intent's GD_ACTION_BAR_TITLE extra, or label when
     * the intent has none.
     */
    protected void addTab(String tag, CharSequence label, Intent intent) {
        if (!intent.hasExtra(GDActivity.GD_ACTION_BAR_TITLE)) {
            intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, label.toString());
        }
        TextView indicator = new TextView(this);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        indicator.setPadding(pad / 2, pad, pad / 2, pad);
        indicator.setGravity(Gravity.CENTER);
        indicator.setText(label);
        indicator.setTextColor(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_selected }, new int[0] }, new int[] { 0xFFFFFFFF, 0xFF999999 }));
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent));
    }
}
