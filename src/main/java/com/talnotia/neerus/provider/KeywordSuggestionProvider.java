/*
 * Serves keyword lookups through a ContentProvider by matching each incoming URI to one of three
 * codes and handing the work to KeywordDatabase. Keyword searches and search suggestions both run
 * a lowercase prefix match on the name column, while a numeric path segment fetches a single row
 * by rowid. Inserts, updates and deletes are not checked against the matcher and go straight to
 * the FTS table. The KeywordDatabase instance is created in onCreate, so every other method
 * depends on the system having created the provider first.
 */
package com.talnotia.neerus.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to a database of keywords. Each keyword has a name, id and a type.
 * The implementation uses the {@link KeywordDatabase} to provide access.
 *
 * URI                  MODE       USAGE
 * KeywordsProvider/keywords            R   search keywords matching selection
 * KeywordsProvider/keywords/rowId          R   get data for rowId
 * KeywordsProvider/search_suggest_query            R   get search suggestions matching selection
 * 
 * For each keyword we store:
 * - the *id*
 * - its *name*
 * - its *type*
 */
public class KeywordSuggestionProvider extends ContentProvider {

    private static final String DEBUG_TAG = "KeywordSuggestionProvider";
    private static final int SEARCH_KEYWORDS = 1;
    private static final int GET_KEYWORD = 2;
    private static final int SEARCH_SUGGEST = 3;
    /**
     * Built once when the class loads; query and getType both switch on its codes, so a path added
     * here needs a case in each.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for keyword and search suggestion queries.
     */
    private static UriMatcher buildUriMatcher() {
        // The root URI and any unregistered path return NO_MATCH, which both query and getType
        // turn into an IllegalArgumentException.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get keywords...
        matcher.addURI(KeywordProviderConstants.AUTHORITY, "keywords", SEARCH_KEYWORDS);
        // The '#' wildcard matches only a numeric segment, so keywords/42 maps to GET_KEYWORD
        // while keywords/abc matches nothing.
        matcher.addURI(KeywordProviderConstants.AUTHORITY, "keywords/#", GET_KEYWORD);
        // to get suggestions...
        matcher.addURI(KeywordProviderConstants.AUTHORITY,
                      SearchManager.SUGGEST_URI_PATH_QUERY, 
                      SEARCH_SUGGEST);
        // Registered both bare and with a trailing segment; the trailing text is never read,
        // because the search text comes from selectionArgs[0].
        matcher.addURI(KeywordProviderConstants.AUTHORITY, 
                      SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 
                      SEARCH_SUGGEST);
        
        return matcher;
    }
    
    private KeywordDatabase mKeyword;

    @Override
    public boolean onCreate() {
        mKeyword = new KeywordDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }
            // May be null: KeywordDatabase closes an empty result and returns null instead of an
            // empty cursor.
            cursor = getSuggestions(selectionArgs[0]);
            break;
        case SEARCH_KEYWORDS:
            if (selectionArgs == null) {
              throw new IllegalArgumentException(
                  "selectionArgs must be provided for the Uri: " + uri);
            }
            cursor = search(selectionArgs[0]);
            break;
        case GET_KEYWORD:
            cursor = getKeyword(uri);
            break;
        default:
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    private Cursor getSuggestions(String query) {
        // For input 'Rice' the match runs as 'rice*', a prefix search on the name column.
        query = query.toLowerCase();
        // The projection map in KeywordDatabase turns these into aliases of rowid, name, keywordID
        // and type, giving the search framework the column names it reads.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };

        return mKeyword.getKeywordMatches(query, columns);
    }

    /**
     * Builds the same lowercase query and the same four columns as getSuggestions.
     */
    private Cursor search(String query) {
        query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

        return mKeyword.getKeywordMatches(query, columns);
    }

    private Cursor getKeyword(Uri uri) {
        // For keywords/42 this yields "42", which is bound as the rowid in the lookup.
        String rowId = uri.getLastPathSegment();
        // No _ID column is requested, so the cursor has only the name, keyword id and type
        // aliases.
        String[] columns = new String[] {
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};
        
        return mKeyword.getKeyword(rowId, columns);
    }
    
    /**
     * Returned for keyword search URIs, which can hold many rows; the item type below is for a
     * single rowid lookup.
     */
    public static final String KEYWORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.talnotia.neerus.provider";
    public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.talnotia.neerus.provider";
    
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_KEYWORDS:
                return KEYWORDS_MIME_TYPE;
            case GET_KEYWORD:
                return DEFINITION_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the caller's URI with the new rowid appended, e.g. .../keywords/7.
        return mKeyword.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The selection applies to the whole FTS table; the result is the number of rows changed.
        return mKeyword.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns how many FTS rows matched the selection and were removed.
        return mKeyword.delete(uri, selection, selectionArgs);
    }

}
