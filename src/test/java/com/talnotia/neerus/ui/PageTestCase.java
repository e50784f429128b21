package com.talnotia.neerus.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers for the tests of the merchant, offer and product pages and the reviews: they start at the
 * home screen and go from screen to screen by the app's own clicks. A tall screen lets the lists
 * lay out every row.
 */
@Config(qualifiers = "h3000dp")
public abstract class PageTestCase extends AppTestCase {

    /** The home screen once the start has greeted the user, its prompts (location, rewards) declined. */
    protected UserHomeActivity home() throws Exception {
        UserHomeActivity home = homeScreen();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return home;
    }

    /** Home, Offers, then the offer's thumbnail in the offers grid. */
    protected PromotionPageActivity openOffer(int id) throws Exception {
        UserHomeActivity home = home();
        tap(home, "Offers");
        PromotionsActivity offers = next(home);
        waitFor(offers, "Valid till");
        tapThumbnail(offers, R.id.promotion_grid_left_thumbnail, R.id.promotion_grid_right_thumbnail, id);
        return next(offers);
    }

    /** Home, Products, the section opened, then the product's thumbnail. */
    protected ProductPageActivity openProduct(int section, int id, String price) throws Exception {
        UserHomeActivity home = home();
        tap(home, "Products");
        ProductsActivity products = next(home);
        waitUntil("the sections", () -> products.getExpandableListView().getExpandableListAdapter() != null
                && products.getExpandableListView().getExpandableListAdapter().getGroupCount() == 12);
        products.getExpandableListView().expandGroup(section);
        idle();
        assertTrue(ScreenText.of(products).contains(price));
        tapThumbnail(products, R.id.product_grid_left_thumbnail, R.id.product_grid_right_thumbnail, id);
        return next(products);
    }

    /** The merchant page as the offer page's "N Active Offer(s)" opens it, on its offers. */
    protected MerchantPageActivity openMerchant(int offerId, String offersButton) throws Exception {
        PromotionPageActivity offer = openOffer(offerId);
        waitFor(offer, offersButton);
        tap(offer, offersButton);
        MerchantPageActivity merchant = next(offer);
        waitFor(merchant, "Valid till");
        return merchant;
    }

    /** The screen that the last click on from started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The intent that the last click on from started (another app's screen). */
    protected static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** Waits until the screen or its dialog shows text; returns what it shows. */
    protected static String waitFor(final Activity a, final String text) throws Exception {
        waitUntil("\"" + text + "\" on " + a.getClass().getSimpleName(), () -> ScreenText.of(a).contains(text));
        return ScreenText.of(a);
    }

    /** Clicks the shown view (of the dialog if one shows, else of the screen) whose text is text. */
    protected static void tap(Activity a, String text) throws Exception {
        waitUntil("the progress dialog to close", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        View v = find(root, text, null);
        assertNotNull("no \"" + text + "\" shown", v);
        v.performClick();
        idle();
    }

    /** Clicks the shown view of the screen with this id (and tag, when not null). */
    protected static void tap(Activity a, int id, Object tag) {
        View v = find(a.getWindow().getDecorView(), null, new Object[] { id, tag });
        assertNotNull("no view " + id + " tagged " + tag, v);
        v.performClick();
        idle();
    }

    /** Clicks the thumbnail tagged id in a grid row, on its left or right. */
    protected static void tapThumbnail(Activity a, int leftId, int rightId, int id) throws Exception {
        try {
            tap(a, leftId, id);
        } catch (AssertionError e) {
            tap(a, rightId, id);
        }
    }

    private static View find(View v, String text, Object[] idTag) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (text != null && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())
                || idTag != null && v.getId() == (Integer) idTag[0] && (idTag[1] == null || idTag[1].equals(v.getTag())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, idTag);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The shown list row of the screen with this id that shows text. */
    protected static View row(Activity a, int id, String text) {
        View any = find(a.getWindow().getDecorView(), null, new Object[] { id, null });
        assertNotNull("no row " + id + " shown", any);
        ViewGroup list = (ViewGroup) any.getParent();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getId() == id && shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row showing \"" + text + "\"");
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Taps a list row. */
    protected static void click(View row) {
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses a list row and picks the context menu item with this title. */
    protected static void longPress(View row, String menuItem) {
        row.performLongClick();
        idle();
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItem(i).toString().equals(menuItem)) {
                choose(i);
                return;
            }
        throw new AssertionError("no menu item " + menuItem);
    }

    /** The last row of a server table. */
    protected static JSONObject last(JSONArray rows) throws Exception {
        return rows.getJSONObject(rows.length() - 1);
    }

    /** Chooses the item at index in the showing list dialog. */
    protected static void choose(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    /** Presses the showing dialog's button (AlertDialog.BUTTON_POSITIVE...). */
    protected static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Types text into the showing dialog's field with this id. */
    protected static void type(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
