package net.nend.android;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the interstitial's
 * listeners for clicks (a) and for its status (b).
 */
final class P {

    interface a {
        void a(NendAdInterstitial.NendAdInterstitialClickType clickType);
    }

    interface b {
        void a(NendAdInterstitial.NendAdInterstitialStatusCode status);
    }

    private P() {
    }
}
