package net.nend.android;

import android.app.Dialog;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the interstitial ad: its
 * click and status types, and a shown interstitial (a) of one ad spot.
 */
public class NendAdInterstitial {

    public enum NendAdInterstitialClickType {
        CLOSE, EXIT
    }

    public enum NendAdInterstitialStatusCode {
        SUCCESS, FAILED
    }

    public interface OnClickListener {
        void onClick(NendAdInterstitialClickType clickType, int spotId);
    }

    /** Hears the status of an ad spot's interstitial. */
    public interface OnStatusListener {
        void a(int spotId, NendAdInterstitialStatusCode status);
    }

    /** Reports a click to the listener, when there is one. */
    static void access$4700(NendAdInterstitialClickType clickType, OnClickListener listener, int spotId) {
        if (listener != null) {
            listener.onClick(clickType, spotId);
        }
    }

    /** An interstitial of one ad spot, shown in a dialog. */
    static class a {

        int c;
        OnStatusListener e;
        Dialog dialog;
        boolean statusReported;

        a(int spotId, OnStatusListener listener) {
            this.c = spotId;
            this.e = listener;
        }

        /** Closes the interstitial. */
        static void access$4100(a interstitial, android.content.Context context) {
            if (interstitial.dialog != null) {
                interstitial.dialog.dismiss();
                interstitial.dialog = null;
            }
        }

        static void access$5400(a interstitial, boolean statusReported) {
            interstitial.statusReported = statusReported;
        }
    }
}
