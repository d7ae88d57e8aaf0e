package net.nend.android;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the ad view of one ad
 * spot: a ViewFlipper whose child 1 shows the loaded ad.
 */
class ap extends ViewFlipper {

    private final int adWidth;
    private final int adHeight;

    ap(Context context, int adWidth, int adHeight) {
        super(context);
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    /** Shows the loaded ad. */
    final void f() {
        setVisibility(VISIBLE);
    }

    /** Hides the view after a failed load. */
    final void h() {
        setVisibility(GONE);
    }

    /** Whether an ad of this size is the spot's size. */
    static boolean access$4100(ap view, int width, int height) {
        return width == view.adWidth && height == view.adHeight;
    }
}
