package net.nend.android;

import android.app.Activity;
import android.content.DialogInterface;

final class H implements DialogInterface.OnClickListener {

    private NendAdInterstitial.OnClickListener a;
    private int b;
    private Activity c;

    H(final NendAdInterstitial.OnClickListener listener, final int position, final Activity activity) {
        this.a = listener;
        this.b = position;
        this.c = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reports an EXIT click to the listener, then finishes the activity.
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.EXIT, this.a, this.b);
        c.finish();
    }
}
