package net.nend.android;

import android.content.DialogInterface;

final class I implements DialogInterface.OnClickListener {

    private NendAdInterstitial.OnClickListener a;
    private int b;

    I(final NendAdInterstitial.OnClickListener listener, final int position) {
        this.a = listener;
        this.b = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reports a CLOSE click to the listener and dismisses only the dialog.
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.CLOSE, this.a, this.b);
        dialog.dismiss();
    }
}
