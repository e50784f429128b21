// Stand-in for GreenDroid's GDActivity (outside library): an Activity whose window is an action
// bar (title from the GD_ACTION_BAR_TITLE extra or setTitle, plus added items) above a content
// frame. getActionBar_2 is the project's name for GreenDroid's getActionBar, which would clash
// with Activity.getActionBar.
package greendroid.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class GDActivity extends Activity {

    public static final String GD_ACTION_BAR_TITLE = "greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE";

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    public GDActivity() {
    }

    /**
     * Normal is the only type there is, so every activity gets the same bar.
     */
    public GDActivity(ActionBar.Type actionBarType) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureLayout();
    }

    /**
     * Builds the bar and the content frame once; the title starts as the intent's
     * GD_ACTION_BAR_TITLE extra (else the activity title), and later setTitle calls replace it.
     */
    private void ensureLayout() {
        if (mActionBar != null) {
            return;
        }
        mActionBar = new ActionBar(this);
        mContentView = new FrameLayout(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mActionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(root);

        String title = getIntent() != null ? getIntent().getStringExtra(GD_ACTION_BAR_TITLE) : null;
        if (title != null) {
            setTitle(title);
        } else {
            mActionBar.setTitle(getTitle());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    public ActionBar getActionBar_2() {
        ensureLayout();
        return mActionBar;
    }

    /**
     * The frame below the action bar that holds the activity's content.
     */
    public FrameLayout getContentView() {
        ensureLayout();
        return mContentView;
    }

    /**
     * Replaces the content below the action bar with the given layout.
     */
    public void setActionBarContentView(int layoutResId) {
        ensureLayout();
        mContentView.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResId, mContentView);
        onContentChanged();
    }

    public ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId) {
        ActionBar bar = getActionBar_2();
        final int position = bar.getItemCount();
        final ActionBarItem item = bar.addItem(type, itemId);
        item.getItemView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A loading item is disabled and takes no clicks.
                if (v.isEnabled()) {
                    onHandleActionBarItemClick(item, position);
                }
            }
        });
        return item;
    }

    /**
     * Called when an added item is clicked; position is its index in adding order.
     * Returns whether the click was handled.
     */
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }
}
