// Stand-in for GreenDroid's ActionBarItem (outside library): one clickable entry of the action
// bar, shown as a text label, identified by the id given to addActionBarItem.
package greendroid.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public abstract class ActionBarItem {

    /**
     * The item kinds the project adds; each shows its label.
     */
    public enum Type {
        Add("Add"),
        Edit("Edit"),
        EStore("eStore"),
        Grid("Grid"),
        IE("Web"),
        List("List"),
        Locate("Map"),
        LocateMyself("Locate me"),
        Refresh("Refresh"),
        Search("Search"),
        Settings("Settings"),
        Share("Share"),
        SortBySize("Sort");

        final String label;

        Type(String label) {
            this.label = label;
        }
    }

    protected Context mContext;
    protected Type mType;
    private int mItemId;
    private View mItemView;

    static ActionBarItem create(Context context, Type type, int itemId) {
        ActionBarItem item = type == Type.Refresh ? new LoaderActionBarItem() : new LabelItem();
        item.mContext = context;
        item.mType = type;
        item.mItemId = itemId;
        return item;
    }

    public int getItemId() {
        return mItemId;
    }

    /**
     * The item's view in the bar (the view that takes the clicks).
     */
    public View getItemView() {
        if (mItemView == null) {
            mItemView = createItemView();
        }
        return mItemView;
    }

    protected abstract View createItemView();

    protected TextView createLabelView() {
        TextView label = new TextView(mContext);
        int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        label.setPadding(pad, 0, pad, 0);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFFFFFFFF);
        label.setText(mType.label);
        return label;
    }

    private static class LabelItem extends ActionBarItem {
        @Override
        protected View createItemView() {
            return createLabelView();
        }
    }
}
