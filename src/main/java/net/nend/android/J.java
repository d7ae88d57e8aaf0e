package net.nend.android;

import android.content.DialogInterface;

final class J implements DialogInterface.OnCancelListener {

    private NendAdInterstitial.OnClickListener a;
    private int b;

    J(final NendAdInterstitial.OnClickListener listener, final int position) {
        this.a = listener;
        this.b = position;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog is reported as a CLOSE click, the same as the close button.
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.CLOSE, this.a, this.b);
    }
}
