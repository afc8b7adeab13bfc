// Stand-in for appcompat-v7's ActionBarActivity: a support FragmentActivity whose
// getSupportActionBar() wraps the framework action bar of the window.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(this, getActionBar());
        }
        return supportActionBar;
    }
}
