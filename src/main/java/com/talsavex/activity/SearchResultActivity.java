package com.talsavex.activity;

import android.app.SearchManager;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;

import com.talsavex.R;
import com.talsavex.database.SuggestionProvider;
import com.talsavex.fragments.SearchResult;

/**
 * Search results screen. A search from its own box swaps the fragment in place (BaseActivity);
 * every query shown here is saved for the search box's suggestions.
 */
public class SearchResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		if (savedInstanceState == null) {
			// json_result carries the query text when the app starts this screen itself.
			String query = getIntent().getStringExtra("json_result");
			// a tapped suggestion comes as ACTION_SEARCH
			if (query == null)
				query = getIntent().getStringExtra(SearchManager.QUERY);
			log("query " + query);
			replaceFragment(R.id.fragment_container, SearchResult.newInstance(query));
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Saved on attach rather than in onCreate, so searches from this screen's own box, which
		// swap in a new SearchResult, are kept too.
		if (fragment instanceof SearchResult) {
			new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE)
					.saveRecentQuery(((SearchResult) fragment).getSearchText(), null);
		}
	}
}
