/*
 * Robolectric tests of the product catalogue reached through the home screen's Products button.
 * Each test builds ProductsActivity from the intent that home started and waits for the expandable
 * list's adapter to fill. It then either reads the whole screen as text or clicks rows, thumbnails
 * and headers and checks the intent they start. The fields products and list are shared by the
 * helpers: openProducts assigns them, and sections and expand read them, so one of those
 * assignments must happen first. One test swaps a trimmed products table into the test server and
 * puts the full table back in finally, so later tests still see the seeded catalogue.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.widget.item.MerchantPageProductSectionItem;

import greendroid.app.GDActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A 3000dp-high screen lets the list lay out many rows at once, so rowShowing and ScreenText can
 * find rows without scrolling.
 */
@Config(qualifiers = "h3000dp")
public class ProductsActivityTest extends AppTestCase {

    /**
     * Assigned by openProducts or directly by a test; sections and expand dereference both fields,
     * so calling them earlier throws a NullPointerException.
     */
    private ProductsActivity products;
    private ExpandableListView list;

    /** Home, then its Products button; returns once the catalogue shows. */
    private void openProducts() throws Exception {
        // Building from the intent that home started keeps its extras, such as the action bar
        // title that the first test reads back.
        Intent intent = openFromHome("Products");
        products = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        list = products.getExpandableListView();
        // The condition needs exactly 12 groups, the size of the full seeded catalogue. With a
        // trimmed products table it would never hold, which is why the no-Kids test waits only for
        // a non-null adapter.
        waitUntil("the catalogue", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 12);
    }

    /**
     * Builds one "name count;" entry per group in adapter order, for example "Saree 2;" for a
     * section with two products. A single string comparison then checks order, names and counts
     * together.
     */
    private String sections() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Assumes every group object is a MerchantPageProductSectionItem; any other group type
            // fails here with a ClassCastException.
            MerchantPageProductSectionItem section = (MerchantPageProductSectionItem) adapter.getGroup(g);
            out.append(section.sectionName).append(' ').append(section.count).append(';');
        }
        return out.toString();
    }

    private String expand(int group) throws Exception {
        list.expandGroup(group);
        // expandGroup only marks the group as open; its rows appear after a layout pass. The wait
        // is for more than group + 2 laid-out child views, which is three for group 0, before the
        // screen is read.
        waitUntil("rows laid out", () -> list.getChildCount() > group + 2);
        return ScreenText.of(products);
    }

    @Test
    public void catalogueBySectionAndAThumbnailOpensTheProductPage() throws Exception {
        openProducts();
        // The title travels as an intent extra, so it is read from the activity's intent rather
        // than from the action bar view.
        assertEquals("Products", products.getIntent().getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));
        assertEquals("Jane Doe 2;Saree 2;Ready To Wear 1;Mix & Match 1;Dress Material 1;Silks 1;Lehenga 1;Gown 1;Menz 1;"
                + "Kids 1;Accessories 1;Yuva by Jane 1;", sections());
        String screen = expand(0);
        System.out.println(screen);
        // two products a row, cheapest first
        assertTrue(screen.contains("Printed Straight Kurti\nRs 799.00 (11% off MRP)\nAnarkali Kurta Set\nRs 1899.00 - Rs 2299.00 (24% off MRP)\n"));

        View row = rowShowing(list, "Anarkali Kurta Set");
        // The kurta set is the right-hand cell of the first row, so its right thumbnail is the one
        // clicked.
        row.findViewById(R.id.product_grid_right_thumbnail).performClick();
        Intent page = shadowOf(products).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), page.getComponent().getClassName());
        // 0 is only the default for a missing extra, so 201, the seeded product id, shows the
        // click passed the product's id on.
        assertEquals(201, page.getIntExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 0));
        assertEquals("Product Details", page.getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));
    }

    @Test
    public void searchAsYouTypeFiltersByTitleOrWholeBrandAndCancelClears() throws Exception {
        openProducts();
        EditText search = (EditText) products.findViewById(R.id.list_header_search_view);
        // Typing filters as you go with no submit step; the wait ends when exactly one group is
        // left.
        search.setText("kurti");
        waitUntil("results", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        String screen = ScreenText.of(products);
        System.out.println(screen);
        assertTrue(screen.contains("Printed Straight Kurti"));
        // prices in the chain's unit, as in the main list
        assertTrue(screen.contains("Printed Straight Kurti by Jane Doe\nM, L\nRs 799.00 (11% off MRP)\n"));
        assertTrue(screen.contains("Denim Kurti"));
        assertFalse(screen.contains("Anarkali"));

        // a result opens its product page
        View row = rowShowing(list, "Denim Kurti");
        int position = list.getPositionForView(row);
        // Clicks the row through the list's item-click path, using its flat position and id,
        // unlike the thumbnail click in the first test.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent page = shadowOf(products).getNextStartedActivity();
        assertEquals(214, page.getIntExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 0));

        // the brand must match whole, in any case
        search.setText("weaves of india");
        // Asserted right after setText without waiting, so this relies on the filter updating the
        // adapter during setText. The full brand typed in lower case matches three products in
        // group 0.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        search.setText("Weaves");
        // A leading word of the brand is not a match: the brand must equal the query whole, so the
        // group has no children.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // The Clear label is found by its text anywhere in the window once the header is laid out.
        // Clicking it must empty the field and bring back all 12 groups.
        waitUntil("the header laid out", () -> textView(products.getWindow().getDecorView(), "Clear") != null);
        textView(products.getWindow().getDecorView(), "Clear").performClick();
        assertEquals("", search.getText().toString());
        assertEquals(12, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aCatalogueWithoutKidsShowsTheLaterSectionsAndSearchesThem() throws Exception {
        // Copies every product whose section is not "Kids" into a new array and installs it. The
        // original array is kept so that finally can restore it even when an assertion fails.
        JSONArray all = server.table("products");
        JSONArray noKids = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (!all.getJSONObject(i).optString("section").equals("Kids"))
                noKids.put(all.getJSONObject(i));
        server.restore("products", noKids);
        try {
            products = Robolectric.buildActivity(ProductsActivity.class, openFromHome("Products")).setup().get();
            list = products.getExpandableListView();
            // The group count is not 12 here, so this waits only for an adapter to exist.
            waitUntil("the catalogue", () -> list.getExpandableListAdapter() != null);
            assertFalse(ScreenText.of(products).contains("No products found"));
            // The suffix shows that the sections listed after the missing Kids section are still
            // built, in order, each with one product.
            assertTrue(sections().endsWith(";Menz 1;Accessories 1;Yuva by Jane 1;"));
            ((EditText) products.findViewById(R.id.list_header_search_view)).setText("jhumkas");
            // A search for a product in a section past the gap still finds exactly one match.
            assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        } finally {
            server.restore("products", all);
        }
    }

    @Test
    public void sortByPriceBothWays() throws Exception {
        openProducts();
        textView(products.getWindow().getDecorView(), "Sort").performClick();
        // Item 1 of the dialog puts the higher price first and item 0 the lower. A price range
        // such as 1899.00 - 2299.00 sorts ahead of 799.00 when the order is descending.
        assertEquals("Sort by price ...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Group 0 is expanded directly and group 1 through expand, so that the text read
        // afterwards holds the first rows of both sections.
        list.expandGroup(0);
        String screen = expand(1);
        assertTrue(screen.contains("Anarkali Kurta Set\nRs 1899.00 - Rs 2299.00 (24% off MRP)\nPrinted Straight Kurti\n"));
        assertTrue(screen.contains("Georgette Party Saree\nRs 3100.00\nChanderi Cotton Saree\nRs 2450.00 - Rs 2450.00 (13% off MRP)\n"));

        textView(products.getWindow().getDecorView(), "Sort").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        list.expandGroup(0);
        screen = expand(1);
        assertTrue(screen.contains("Printed Straight Kurti\nRs 799.00 (11% off MRP)\nAnarkali Kurta Set\n"));
        assertTrue(screen.contains("Chanderi Cotton Saree\nRs 2450.00 - Rs 2450.00 (13% off MRP)\nGeorgette Party Saree\n"));
    }

    @Test
    public void yuvaByJaneSectionOpensTheImagePager() throws Exception {
        openProducts();
        // Group 11 is the last section. Its header view is built by the adapter and clicked at the
        // group's flat position, which is the path a tap on the header takes. This section starts
        // the image pager with three image URLs instead of expanding.
        View header = list.getExpandableListAdapter().getGroupView(11, false, null, list);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(11));
        list.performItemClick(header, position, list.getItemIdAtPosition(position));
        Intent intent = shadowOf(products).getNextStartedActivity();
        assertEquals("Yuva by Jane", intent.getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));
        String[] images = intent.getStringArrayExtra(PagedImageViewActivity.EXTRA_IMAGES);
        assertEquals(3, images.length);

        // The pager's counter reads "index / total" and follows setCurrentItem, so items 1 and 2
        // show "2 / 3" and "3 / 3".
        PagedImageViewActivity pager = Robolectric.buildActivity(PagedImageViewActivity.class, intent).setup().get();
        assertTrue(ScreenText.of(pager).startsWith("Yuva by Jane\n"));
        assertTrue(ScreenText.of(pager).contains("1 / 3"));
        ViewPager pages = (ViewPager) pager.findViewById(R.id.paged_view);
        pages.setCurrentItem(1);
        assertTrue(ScreenText.of(pager).contains("2 / 3"));
        pages.setCurrentItem(2);
        assertTrue(ScreenText.of(pager).contains("3 / 3"));
    }
}
