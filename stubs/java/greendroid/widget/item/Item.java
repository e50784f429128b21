// Stand-in for GreenDroid's Item (outside library): one row of an ItemAdapter or
// ExpandableItemAdapter, which builds its own ItemView.
package greendroid.widget.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

    /**
     * Whether a list row showing this item can be clicked.
     */
    public boolean enabled = true;

    private Object mTag;

    public Item() {
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * Builds a new cell for this item; the caller then calls prepareItemView on it once.
     */
    public abstract ItemView newView(Context context, ViewGroup parent);

    /**
     * Inflates a row layout whose root element is an ItemView. parent (may be null) only
     * supplies layout parameters; the cell is not attached to it.
     */
    public static ItemView createCellFromXml(Context context, int layoutId, ViewGroup parent) {
        return (ItemView) LayoutInflater.from(context).inflate(layoutId, parent, false);
    }
}
