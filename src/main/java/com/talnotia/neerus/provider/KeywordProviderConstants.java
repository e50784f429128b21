/*
 * Holds the names shared by the keyword provider, its database helper and the sync service: the
 * provider authority and content URI, the database name and version, the FTS table name and its
 * five column names.
 */
package com.talnotia.neerus.provider;

import android.net.Uri;

public class KeywordProviderConstants {
    
    public static final String AUTHORITY = "com.talnotia.neerus.provider.KeywordSuggestionProvider";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "keywords";
    public static final String FTS_VIRTUAL_TABLE = "FTSkeywords";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATABASE_NAME);
    public static final String KEYWORD_ID = "keywordID";
    public static final String KEYWORD_NAME = "name";
    public static final String KEYWORD_TYPE = "type";
    public static final String PARENT_KEYWORD_ID = "parentKeywordID";
    public static final String STANDARD_KEYWORD_ID = "standardKeywordID";

}
