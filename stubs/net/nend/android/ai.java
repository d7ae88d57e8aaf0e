package net.nend.android;

import android.text.TextUtils;
import android.view.View;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the native ad's checks.
 */
final class ai {

    private ai() {
    }

    /** Whether the holder can show the ad: a root view, checks to count and, when asked, the label. */
    static boolean a(al holder, int impressionChecks, boolean labelRequired) {
        return holder.a != null && impressionChecks > 0
                && (!labelRequired || (holder.h != null && !TextUtils.isEmpty(holder.j)));
    }

    /** Whether a reporting view still shows. */
    static boolean a(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Whether the ad was seen often enough for an impression. */
    static boolean a(al holder, int impressionChecks) {
        return holder.visibleChecks >= impressionChecks;
    }
}
