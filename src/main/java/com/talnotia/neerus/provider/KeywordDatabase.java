package com.talnotia.neerus.provider;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides access to the keywords FTS database.
 */
public class KeywordDatabase {

    private static final String DEBUG_TAG = "KeywordDatabase";
    private static final HashMap<String,String> mColumnMap = buildColumnMap();
    
    private final KeywordOpenHelper mDatabaseOpenHelper;
    

    /**
     * Constructor
     * @param context The Context within which to work, used to create the DB
     */
    public KeywordDatabase(Context context) {
        mDatabaseOpenHelper = new KeywordOpenHelper(context);
    }

    /**
     * Builds a map for all columns that may be requested, which will be given to the
     * SQLiteQueryBuilder.
     */
    private static HashMap<String,String> buildColumnMap() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                KeywordProviderConstants.KEYWORD_NAME + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                KeywordProviderConstants.KEYWORD_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                KeywordProviderConstants.KEYWORD_TYPE + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        return map;
    }

    /**
     * @param rowId rowId of keyword to retrieve
     * @param columns The columns to include, if null then all are included
     * @return Cursor positioned to matching word, or null if not found.
     */
    public Cursor getKeyword(String rowId, String[] columns) {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);
    
        /* This builds a query that looks like: SELECT <columns> FROM <table> WHERE rowid = <rowId> */
    }

    /**
     * Returns a Cursor over all keywords that match the given query
     * @param query The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all keywords that match, or null if none found.
     */
    public Cursor getKeywordMatches(String query, String[] columns) {
        String selection = KeywordProviderConstants.KEYWORD_NAME + " MATCH ?";
        String[] selectionArgs = new String[] {query+"*"};

        return query(selection, selectionArgs, columns);
    
        /* This builds a query that looks like: SELECT <columns> FROM <table> WHERE <KEYWORD_NAME> MATCH 'query*'
         * which is an FTS3 search for the query text (plus a wildcard) inside the name column.
         * 
         * - "rowid" is the unique id for all rows but we need this value for the "_id" column in
         *  order for the Adapters to work, so the columns need to make "_id" an alias for "rowid"
         *  These aliases are defined in buildColumnMap. */
    }

    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(KeywordProviderConstants.FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(mColumnMap);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, null);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    
    public Uri insert(Uri uri, ContentValues mNewValues) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        long rowId = db.insert(KeywordProviderConstants.FTS_VIRTUAL_TABLE, null, mNewValues);
        Uri rowUri = ContentUris.withAppendedId(uri, rowId);
        return rowUri;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        int rowsUpdated = db.update(KeywordProviderConstants.FTS_VIRTUAL_TABLE, values, selection, selectionArgs);
        return rowsUpdated;
    }
    
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        int rowsDeleted = db.delete(KeywordProviderConstants.FTS_VIRTUAL_TABLE, selection, selectionArgs);
        return rowsDeleted;
    }
    
    /**
     * This creates/opens the database.
     */
    static class KeywordOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        /* Note that FTS3 does not support column constraints and thus, you cannot
         * declare a primary key. However, "rowid" is automatically used as a unique
         * identifier, so when making requests, we will use "_id" as an alias for "rowid"
         */
        private static final String FTS_TABLE_CREATE =
                    "CREATE VIRTUAL TABLE " + KeywordProviderConstants.FTS_VIRTUAL_TABLE +
                    " USING fts3 (" +
                    KeywordProviderConstants.KEYWORD_ID  + ", " +
                    KeywordProviderConstants.KEYWORD_NAME + ", " +
                    KeywordProviderConstants.KEYWORD_TYPE + ", " +
                    KeywordProviderConstants.PARENT_KEYWORD_ID + ", " +
                    KeywordProviderConstants.STANDARD_KEYWORD_ID + 
                    ");";
        
        /**
         * Custom Constructor
         */
        KeywordOpenHelper(Context c) {
            super(c,KeywordProviderConstants.DATABASE_NAME, null,
                    KeywordProviderConstants.DATABASE_VERSION);
            mHelperContext = c;
        }

        /**
         * Creates a database. This will be called by the super class
         * constructor when each database access method is first called in
         * the application.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(FTS_TABLE_CREATE);
            loadKeywordsDatabse();
        }

        /**
         * Starts a thread to load the database table with keywords
         */
        private void loadKeywordsDatabse() {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        loadKeywords();
                    } catch (IOException e) {
                        Log.e(DEBUG_TAG, "loadKeywordsDatabse: unable to load keywords: " + e.getLocalizedMessage());
                    }
                }
            }).start();
        }

        /**
         * Add keywords
         * @throws IOException if the keywords cannot be fetched
         */
        private void loadKeywords() throws IOException {
            // Fetch latest keywords
            String requestURL = AppConstant.baseURL + "/keywords/getKeywords.json";
            String keywordsResult = NetworkHandler.getInstance().getData(mHelperContext, requestURL);

            /* Parse all the keywords and add them to the FTS Table */
            AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
            try {
                
                JSONObject result = new JSONObject(keywordsResult);
                JSONArray dataArray = result.getJSONArray("data");
                prefs.lastModifiedKeywordTime = result.optString("message", null);
                
                for (int index = 0 ; index < dataArray.length(); index++) {
                    JSONObject tagObject = dataArray.getJSONObject(index);
                    if (addKeyword(tagObject.getString("id"), tagObject.getString("name"), tagObject.getString("type"), 
                            "", "") < 0) {
                        Log.e(DEBUG_TAG, "unable to add word: " + tagObject.getString("name"));
                    }
                    prefs.lastSavedKeywordID = tagObject.getInt("id");
                }
                AppPreferences.getInstance().saveLastKeywordID();
            } catch (Exception e) {
                Log.e(DEBUG_TAG,"loadKeywords: Exception caugth: "+e.getLocalizedMessage());
            }
        }

        /**
         * Add a keyword to the FTS table.
         * @param id The keyword id
         * @param name The keyword name
         * @param type The keyword type
         * @param parentID The parent keyword id
         * @param standardID The standard keyword id
         * @return rowId or -1 if failed
         */
        public long addKeyword(String id, String name, String type, String parentID, String standardID) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KeywordProviderConstants.KEYWORD_ID, id);
            initialValues.put(KeywordProviderConstants.KEYWORD_NAME, name);
            initialValues.put(KeywordProviderConstants.KEYWORD_TYPE, type);
            initialValues.put(KeywordProviderConstants.PARENT_KEYWORD_ID, parentID);
            initialValues.put(KeywordProviderConstants.STANDARD_KEYWORD_ID, standardID);

            return mDatabase.insert(KeywordProviderConstants.FTS_VIRTUAL_TABLE, null, initialValues);
        }

        /**
         * Upgrades the database. We
         * just drop all the old contents of the database here and call onCreate to
         * recreate everything.
         * @param db The database
         * @param oldVersion The old database version
         * @param newVersion The new database version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(DEBUG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + KeywordProviderConstants.FTS_VIRTUAL_TABLE);
            onCreate(db);
        }
    }

}
