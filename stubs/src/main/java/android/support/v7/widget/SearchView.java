// Stand-in for appcompat-v7's SearchView: the framework android.widget.SearchView with the
// v7 OnQueryTextListener type, bridged to the framework listener.
package android.support.v7.widget;

import android.content.Context;

/**
 * Unlike appcompat's, this has no (Context, AttributeSet) constructor, so layouts cannot inflate
 * it.
 */
public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    // MenuInflater builds android:actionViewClass views through this constructor
    public SearchView(Context context) {
        super(context);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }
}
