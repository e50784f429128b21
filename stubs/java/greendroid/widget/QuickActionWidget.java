// Stand-in for GreenDroid's QuickActionWidget (outside library): a popup of quick actions shown
// under an anchor view; clicking one closes the popup and reports its position to the listener.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class QuickActionWidget extends PopupWindow {

    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context mContext;
    private final ArrayList<QuickAction> mActions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener mListener;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xF0303030));
    }

    public void addQuickAction(QuickAction action) {
        mActions.add(action);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        mListener = listener;
    }

    /**
     * The layout that holds the action views, in order.
     */
    protected abstract ViewGroup createContainer(Context context);

    public void show(View anchor) {
        ViewGroup container = createContainer(mContext);
        int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        for (int i = 0; i < mActions.size(); i++) {
            final int position = i;
            QuickAction action = mActions.get(i);
            TextView view = new TextView(mContext);
            view.setText(action.mTitle);
            view.setTextColor(0xFFFFFFFF);
            view.setGravity(Gravity.CENTER);
            view.setPadding(pad, pad, pad, pad);
            view.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onQuickActionClicked(QuickActionWidget.this, position);
                    }
                }
            });
            container.addView(view);
        }
        setContentView(container);
        // This stub opens the popup as a plain drop-down under the anchor. GreenDroid's widget
        // places it above or below the anchor, depending on the room, and draws an arrow toward
        // it.
        showAsDropDown(anchor);
    }
}
