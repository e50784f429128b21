// Stand-in for GreenDroid's ActionBar (outside library): a horizontal bar with a title and the
// items an activity adds, in the order they were added.
package greendroid.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionBar extends LinearLayout {

    /**
     * Normal is the only kind the project names.
     */
    public enum Type {
        Normal
    }

    private final TextView mTitleView;
    private final ArrayList<ActionBarItem> mItems = new ArrayList<ActionBarItem>();

    public ActionBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFF303030);
        setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        mTitleView = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        mTitleView.setPadding(pad, 0, pad, 0);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextColor(0xFFFFFFFF);
        mTitleView.setTextSize(18);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /**
     * Adds an item at the end of the bar. The caller wires its clicks.
     */
    public ActionBarItem addItem(ActionBarItem.Type type, int itemId) {
        ActionBarItem item = ActionBarItem.create(getContext(), type, itemId);
        mItems.add(item);
        addView(item.getItemView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return item;
    }

    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The item at position in adding order, or null when out of range (callers loop up to
     * getChildCount, which also counts the title).
     */
    public ActionBarItem getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }
}
