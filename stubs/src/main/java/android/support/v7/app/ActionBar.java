// Stand-in for appcompat-v7's ActionBar (with Tab and TabListener): a thin wrapper over the
// framework android.app.ActionBar; tab callbacks get a support FragmentTransaction.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Unlike appcompat's ActionBar, which is abstract, this stub is a concrete class that only
 * forwards each call to the framework bar it wraps, and only ActionBarActivity in this package can
 * build one.
 */
public class ActionBar {

    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final FragmentActivity activity;
    private final android.app.ActionBar bar;

    ActionBar(FragmentActivity activity, android.app.ActionBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setBackgroundDrawable(Drawable d) {
        bar.setBackgroundDrawable(d);
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab) {
        bar.addTab(tab.tab);
    }

    public Tab getSelectedTab() {
        android.app.ActionBar.Tab selected = bar.getSelectedTab();
        // Only tabs made by newTab can be mapped back here, since their constructor puts the
        // wrapper in the framework tab's tag.
        return selected == null ? null : (Tab) selected.getTag();
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    public class Tab {

        private final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            // the framework tab points back at its wrapper (see getSelectedTab)
            tab.setTag(this);
        }

        public Tab setCustomView(int layoutResId) {
            tab.setCustomView(layoutResId);
            return this;
        }

        public View getCustomView() {
            return tab.getCustomView();
        }

        public int getPosition() {
            return tab.getPosition();
        }

        // framework callbacks are passed on with a support transaction, committed when filled
        public Tab setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    FragmentTransaction trans = beginTransaction();
                    listener.onTabSelected(Tab.this, trans);
                    commit(trans);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    FragmentTransaction trans = beginTransaction();
                    listener.onTabUnselected(Tab.this, trans);
                    commit(trans);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    FragmentTransaction trans = beginTransaction();
                    listener.onTabReselected(Tab.this, trans);
                    commit(trans);
                }
            });
            return this;
        }
    }

    private FragmentTransaction beginTransaction() {
        return activity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
    }

    private void commit(FragmentTransaction trans) {
        if (!trans.isEmpty()) {
            trans.commit();
        }
    }
}
