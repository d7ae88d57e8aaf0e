/*
 * Runs when the dialog is cancelled rather than clicked and reports that as a CLOSE click with the
 * stored listener and position, dismissing nothing itself.
 */
package net.nend.android;

import android.content.DialogInterface;

final class J implements DialogInterface.OnCancelListener {

    private NendAdInterstitial.OnClickListener listener;
    private int position;

    J(final NendAdInterstitial.OnClickListener listener, final int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.CLOSE, this.listener, this.position);
    }
}
