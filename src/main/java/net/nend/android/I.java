/*
 * Dialog button handler that reports a CLOSE click with the stored listener and position, then
 * dismisses the dialog and finishes no activity.
 */
package net.nend.android;

import android.content.DialogInterface;

final class I implements DialogInterface.OnClickListener {

    private NendAdInterstitial.OnClickListener listener;
    private int position;

    I(final NendAdInterstitial.OnClickListener listener, final int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NendAdInterstitial.access$4700(NendAdInterstitial.NendAdInterstitialClickType.CLOSE, this.listener, this.position);
        dialog.dismiss();
    }
}
