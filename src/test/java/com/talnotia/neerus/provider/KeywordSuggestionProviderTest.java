/*
 * Tests the keyword content provider's search suggestions and the sync service that fills it from
 * the server. Every test except the refusal test first loads all keywords, which is detected by
 * lastSavedKeywordID reaching 10. The tests then check prefix matching, the stored preference, and
 * an incremental sync after rows above 6 are deleted.
 */
package com.talnotia.neerus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.service.KeywordsSyncService;
import com.talnotia.neerus.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeywordSuggestionProviderTest extends AppTestCase {

    /**
     * The search-suggestion path under the provider's authority.
     */
    private static final Uri SUGGEST = Uri.parse("content://" + KeywordProviderConstants.AUTHORITY + "/"
            + SearchManager.SUGGEST_URI_PATH_QUERY);

    /**
     * Returns each row as text#id, e.g. "Masala Chai#10", with the typed text passed as the only
     * selection argument. A null cursor gives an empty list.
     */
    private List<String> suggestions(String typed) {
        Cursor c = app.getContentResolver().query(SUGGEST, null, null, new String[] { typed }, null);
        List<String> names = new ArrayList<String>();
        if (c != null) {
            do {
                names.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "#"
                        + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            } while (c.moveToNext());
            c.close();
        }
        return names;
    }

    /** The first query creates the table, which loads every keyword from the server. */
    private void loadAll() throws Exception {
        // The text is arbitrary; this call is here for the first query's loading of the table.
        suggestions("x");
        waitUntil("keywords loaded", () -> AppPreferences.getInstance().getPreferences().lastSavedKeywordID == 10);
    }

    @Test
    public void firstQueryLoadsKeywordsFromServer() throws Exception {
        loadAll();
        // "masala" finds the keyword with id 10, and the stored preference agrees with that id.
        assertEquals(List.of("Masala Chai#10"), suggestions("masala"));
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_key_last_saved_keyword_id", 0));
    }

    @Test
    public void suggestionsMatchTheStartOfAWordOnly() throws Exception {
        loadAll();
        List<String> kurt = suggestions("Kurt");
        assertEquals(2, kurt.size());
        assertEquals(true, kurt.contains("Kurtis#2") && kurt.contains("Anarkali Kurta#8"));
        // "urti" lies inside "Kurtis" but starts no word, so nothing matches.
        assertEquals(List.of(), suggestions("urti"));
    }

    @Test
    public void keywordsQueryWithoutSelectionArgumentIsRefused() {
        try {
            // CONTENT_URI is queried with no selection arguments and must throw.
            app.getContentResolver().query(KeywordProviderConstants.CONTENT_URI, null, null, null, null);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void syncServiceFetchesOnlyNewerKeywords() throws Exception {
        loadAll();
        ContentResolver cr = app.getContentResolver();
        // Deletes the rows above rowid 6. The null result for "chai" then shows that keyword 10 is
        // gone.
        cr.delete(KeywordProviderConstants.CONTENT_URI, "rowid > ?", new String[] { "6" });
        assertNull(cr.query(KeywordProviderConstants.CONTENT_URI, null, null, new String[] { "chai" }, null));
        // Rewinding the saved id to 6 sets the point the sync starts from. "Lehenga#6" surviving
        // and "Masala Chai#10" coming back cover both sides of it.
        AppPreferences.getInstance().getPreferences().lastSavedKeywordID = 6;

        // handleIntent runs the sync on this thread, so the checks can follow at once.
        Robolectric.buildIntentService(KeywordsSyncService.class, new Intent()).create().handleIntent();

        assertEquals(List.of("Masala Chai#10"), suggestions("chai"));
        assertEquals(List.of("Lehenga#6"), suggestions("lehenga"));
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_key_last_saved_keyword_id", 0));
        assertNotNull(AppPreferences.getInstance().getPreferences().lastModifiedKeywordTime);
    }
}
