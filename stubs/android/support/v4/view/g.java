package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev698257.app747228.R;

/**
 * Stand-in for the support library's menu item helper as this app uses it: b(item) puts an
 * indeterminate progress bar in the item's place, a(item) takes it away.
 */
public final class g {
    private g() {}

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
