package greendroid.widget.itemview;

import greendroid.widget.item.Item;

/**
 * The second setObject argument arrives as a boxed Boolean whose meaning depends on group or
 * child.
 */
public interface ExpandableItemView extends ItemView {
    /**
     * Used when the ExpandableItemAdapter sets the ItemView's object,
     * the object may be either group or child.
     * @param object the group or child
     * @param isLastChild for a group, whether it is expanded; for a child,
     * whether it is the last child of its group.
     */
    public void setObject(Item object, Object isLastChild);
}
