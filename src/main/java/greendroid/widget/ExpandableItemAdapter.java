package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;
import greendroid.widget.itemview.ItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An {@link BaseExpandableListAdapter} whose groups and children are Items.
 */
public class ExpandableItemAdapter extends BaseExpandableListAdapter {

    /**
     * Order of mGroupItems is the display order; every group in it needs an entry in mChildItems,
     * or counting and child lookups fail with NullPointerException.
     */
    private Context mContext;
    /**
     * Starts false, so mutators do not refresh the view until setNotifyOnChange(true) or an
     * explicit notifyDataSetChanged().
     */
    private boolean mNotifyOnChange;
    private List<Item> mGroupItems = null;
    /**
     * Keyed by Item equals/hashCode, so equal group items share one child list.
     */
    private LinkedHashMap<Item, List<Item>> mChildItems = null;
    public boolean reuseView = true;//whether reuse itemview to improve performance

    public ExpandableItemAdapter(Context context) {
        mContext = context;
        mGroupItems = new ArrayList<Item>();
        mChildItems = new LinkedHashMap<Item, List<Item>>();
    }

    /**
     * Constructs a new adapter for the specified groups (which are
     * Items) and children (each group can have a list of children which are Items)
     * 
     * @param childItems The items represent the child elements for each group, keyed by
     *         the group items (LinkedHashMap<Item, List<Item>>)
     */
    public ExpandableItemAdapter(Context context, LinkedHashMap<Item, List<Item>> childItems) {
        mContext = context;
        mGroupItems = new ArrayList<Item>();
        // The caller's map is kept and used directly, not copied.
        mChildItems = childItems;

        // Groups take the map's insertion order.
        for (Item gItem : childItems.keySet()) {
            mGroupItems.add(gItem);
        }
    }

    /**
     * Constructs a new adapter for the specified groups and  children Items.
     * 
     * @param groupItems The items (an array) represent the group elements
     * @param childItems The items (a 2D array) represent the child elements for each group
     */
    public ExpandableItemAdapter(Context context, Item[] groupItems, Item[][] childItems) {
        mContext = context;
        
        // Copied into resizable lists so groups and children can be added or removed later
        mGroupItems = new ArrayList<Item>(Arrays.asList(groupItems));
        mChildItems = new LinkedHashMap<Item, List<Item>>();
        // childItems[i] belongs to groupItems[i]; childItems needs at least groupItems.length
        // non-null rows.
        for (int i = 0; i < groupItems.length; i++) {
            Item item = groupItems[i];
            mChildItems.put(item, new ArrayList<Item>(Arrays.asList(childItems[i])));
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Adds the specified group object at the end of the array (optional).
     * 
     * @param grpItem The group object to add at the end of the array.
     */
    public void addGroup(Item grpItem) {
        mGroupItems.add(grpItem);
        // Re-adding an existing group lists it twice and replaces its children with an empty list.
        mChildItems.put(grpItem, new ArrayList<Item>());

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds the specified child object at the end of the group.(It will be put under the given group)
     * 
     * @param grpItem The group object which the child should be put under it.
     * @param cldItem The child object to add at the end of the group.
     */
    public void addChild(Item grpItem, Item cldItem) {
        // grpItem must already be a group; otherwise get returns null and the add throws.
        List<Item> children = mChildItems.get(grpItem);
        children.add(cldItem);
        // The list was changed in place; this put stores the same list again.
        mChildItems.put(grpItem, children);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the specified group object at the specified index in the array.
     * 
     * @param grpItem The group object to insert into the array.
     * @param index The index at which the object must be inserted.
     */
    public void insertGroup(Item grpItem, int index) {
        // index may range from 0 to getGroupCount(); it shifts later groups down.
        mGroupItems.add(index, grpItem);
        mChildItems.put(grpItem, new ArrayList<Item>());

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the specified child object at the specified index in the given group(under it).
     * 
     * @param grpItem The group object which the child should be put under it.
     * @param cldItem The child object to insert into the group.
     * @param index The index at which the object must be inserted.
     */
    public void insertChild(Item grpItem, Item cldItem, int index) {
        List<Item> children = mChildItems.get(grpItem);
        children.add(index, cldItem);
        mChildItems.put(grpItem, children);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the specified group object.
     * 
     * @param grpItem The group object to remove.
     */
    public void removeGroup(Item grpItem) {
        mChildItems.remove(grpItem);
        // Removes only the first equal occurrence.
        mGroupItems.remove(grpItem);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the group object by index.
     * 
     * @param pos The index of the group object to remove.
     */
    public void removeGroup(int pos) {
        // Resolved to an item, so removal goes through equals, not the position.
        Item grpItem = mGroupItems.get(pos);
        removeGroup(grpItem);
    }

    /**
     * Removes the specified child object under the group.
     * 
     * @param grpItem The group object which the child is put under.
     * @param cldItem The child object to remove.
     */
    public void removeChild(Item grpItem, Item cldItem) {
        List<Item> children = mChildItems.get(grpItem);
        children.remove(cldItem);
        mChildItems.put(grpItem, children);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the child object by index.
     * 
     * @param grpItem The group object which the child is put under.
     * @param pos The index of the child object to remove.
     */
    public void removeChild(Item grpItem, int pos) {
        List<Item> children = mChildItems.get(grpItem);
        // Removal goes through equals, so the first child equal to the one at pos is removed.
        Item cldItem = children.get(pos);
        removeChild(grpItem, cldItem);
    }

    /**
     * Removes the child object by index.
     * 
     * @param grpPos The index of the group object which the child is put under.
     * @param cldPos The index of the child object to remove.
     */
    public void removeChild(int grpPos, int cldPos) {
        Item grpItem = mGroupItems.get(grpPos);
        List<Item> children = mChildItems.get(grpItem);
        Item cldItem = children.get(cldPos);
        removeChild(grpItem, cldItem);
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        mChildItems.clear();
        mGroupItems.clear();

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the group content using the supplied comparator.
     * 
     * @param comparator The comparator used to sort the group objects
     */
    public void sortGroup(Comparator<? super Item> comparator) {
        // Only the group order changes; children follow because they are keyed by item.
        Collections.sort(mGroupItems, comparator);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the children of the specified group object using the supplied comparator.
     * 
     * @param grpItem The group object whose children are sorted.
     * @param comparator The comparator used to sort the child objects
     */
    public void sortChild(Item grpItem, Comparator<? super Item> comparator) {
        List<Item> children = mChildItems.get(grpItem);
        Collections.sort(children, comparator);
        mChildItems.put(grpItem, children);

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Retrieves the children Items of given group position
     * @return the children of the group
     */
    public List<Item> getChildren(int groupPosition) {
        // Returns the live list; changes made through it skip notification.
        Item grpItem = mGroupItems.get(groupPosition);
        List<Item> children = mChildItems.get(grpItem);
        return children;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    public Object getGroup(int groupPosition) {
        return mGroupItems.get(groupPosition);
    }

    public int getGroupCount() {
        return mGroupItems.size();
    }

    public long getGroupId(int groupPosition) {
        // Tied to the group item, not its position, so expanded groups follow their item when
        // groups are inserted, removed or sorted.
        return mGroupItems.get(groupPosition).hashCode();
    }

    public Object getChild(int groupPosition, int childPosition) {
        Item grpItem = mGroupItems.get(groupPosition);
        List<Item> children = mChildItems.get(grpItem);
        return children.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        Item grpItem = mGroupItems.get(groupPosition);
        List<Item> children = mChildItems.get(grpItem);
        return children.size();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        final Item item = (Item) getGroup(groupPosition);

        ItemView cell = null;

        // With reuseView false, convertView is ignored and a new view is built on every call.
        if (reuseView)
            cell = (ItemView) convertView;
        if (cell == null) {
            // newView must return a view implementing ExpandableItemView, or the cast below fails.
            cell = item.newView(mContext, null);
            // Runs once per new view, not on reuse.
            cell.prepareItemView();
        }
        ((ExpandableItemView) cell).setObject(item, isExpanded);
        return (View) cell;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        final Item item = (Item) getChild(groupPosition, childPosition);

        ItemView cell = null;

        if (reuseView)
            cell = (ItemView) convertView;
        if (cell == null) {
            cell = item.newView(mContext, null);
            cell.prepareItemView();
        }
        ((ExpandableItemView) cell).setObject(item, isLastChild);
        return (View) cell;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return false;
    }
}
