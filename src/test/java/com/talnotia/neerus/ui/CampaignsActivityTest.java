/*
 * Opens the campaigns screen and checks that its list holds three rows whose image URLs point at
 * the server's /images/ path in a fixed order. It then waits until the last row's thumbnail has a
 * drawable.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.CampaignRowItem;

import greendroid.app.GDActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * A 3000dp-tall screen lets all three rows be laid out at once, so getChildCount can reach 3.
 */
@Config(qualifiers = "h3000dp")
public class CampaignsActivityTest extends AppTestCase {

    @Test
    public void theChainsGalleryImages() throws Exception {
        // nothing in the app starts this screen: it is started directly, as its manifest entry allows
        Intent intent = new Intent(app, CampaignsActivity.class).putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Campaigns");
        CampaignsActivity campaigns = Robolectric.buildActivity(CampaignsActivity.class, intent).setup().get();
        ListView list = campaigns.getListView();
        // The count alone is not enough: the items must already be CampaignRowItem before their
        // fields are read.
        waitUntil("the images", () -> list.getCount() == 3 && list.getItemAtPosition(0) instanceof CampaignRowItem);
        String base = server.baseUrl() + "/images/";
        assertEquals(base + "campaign-yuva.png", ((CampaignRowItem) list.getItemAtPosition(0)).imageURL);
        assertEquals(base + "campaign-silk.png", ((CampaignRowItem) list.getItemAtPosition(1)).imageURL);
        assertEquals(base + "campaign-festive.png", ((CampaignRowItem) list.getItemAtPosition(2)).imageURL);
        // Waits for the third row, the last in list order, to show its thumbnail.
        waitUntil("the images loaded", () -> list.getChildCount() == 3
                && ((ImageView) list.getChildAt(2).findViewById(R.id.campaign_row_thumbnail)).getDrawable() != null);
    }
}
