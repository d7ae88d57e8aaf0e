/*
 * Dialog button handler that reports an EXIT click with the stored listener and position through
 * NendAdInterstitial.access$4700.
 */
package net.nend.android;

import android.app.Activity;
import android.content.DialogInterface;

final class H implements DialogInterface.OnClickListener {

    private NendAdInterstitial.OnClickListener listener;
    private int position;
    private Activity activity;

    H(final NendAdInterstitial.OnClickListener listener, final int position, final Activity activity) {
        this.listener = listener;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.EXIT, this.listener, this.position);
        // The report is made first, and only then is finish called on the stored activity.
        activity.finish();
    }
}
