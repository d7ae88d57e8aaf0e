package net.nend.android;

import android.app.Activity;

class K implements P.a {

    private static String d = "http://nend.net/privacy/optsdkgate";

    private NendAdInterstitial.a c;
    private NendAdInterstitial.OnClickListener a_3;
    private Activity b;

    @SuppressWarnings("unused")
    private K() {
    }

    K(
            final NendAdInterstitial.a owner,
            final NendAdInterstitial.OnClickListener clickListener, 
            final Activity activity) {
        this.c = owner;
        this.a_3 = clickListener;
        this.b = activity;
    }

    @Override
    public final void a(final NendAdInterstitial.NendAdInterstitialClickType clickType) {
        // The listener is always notified first; then CLOSE and EXIT get their extra handling.
        NendAdInterstitial.access$4700(clickType, this.a_3, c.c);

        switch (clickType) {
            case CLOSE:
                NendAdInterstitial.a.access$4100(c, b.getApplicationContext());
                break;
            case EXIT:
                // EXIT ends the hosting activity, while CLOSE leaves it running.
                b.finish();
                break;
            default:
                break;
        }
    }
}
