// Stand-in for GreenDroid's ItemAdapter (outside library): a ListAdapter over Items, each row
// drawn by the ItemView its Item builds.
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /**
     * Only kept here: the project builds adapters in field initializers, before the activity
     * has a base context.
     */
    private final Context mContext;
    private final List<Item> mItems;
    /**
     * One view type per Item class, so a recycled cell only goes to an item of its own class.
     */
    private final HashMap<Class<?>, Integer> mViewTypes = new HashMap<Class<?>, Integer>();

    public ItemAdapter(Context context) {
        this(context, new ArrayList<Item>());
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public ItemAdapter(Context context, List<Item> items) {
        mContext = context;
        mItems = items;
        for (Item item : items) {
            if (!mViewTypes.containsKey(item.getClass())) {
                mViewTypes.put(item.getClass(), mViewTypes.size());
            }
        }
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, mViewTypes.size());
    }

    @Override
    public int getItemViewType(int position) {
        Integer type = mViewTypes.get(mItems.get(position).getClass());
        // A class added to the list later is simply not recycled.
        return type != null ? type : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        return mItems.get(position).enabled;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = mItems.get(position);
        ItemView cell = (ItemView) convertView;
        if (cell == null) {
            cell = item.newView(mContext, parent);
            cell.prepareItemView();
        }
        cell.setObject(item);
        return (View) cell;
    }
}
