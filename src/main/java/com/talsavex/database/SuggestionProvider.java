/*
 * Recent-search suggestion provider that records only the query text; setupSuggestions must run in
 * the constructor.
 */
package com.talsavex.database;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	
	public final static String AUTHORITY = "com.talsavex.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
