/*
 * Implements P.a for one owner, listener and activity fixed at construction, reporting each click
 * type through access$4700 with the owner's c value before acting on it.
 */
package net.nend.android;

import android.app.Activity;

class K implements P.a {

    private static String d = "http://nend.net/privacy/optsdkgate";

    private NendAdInterstitial.a owner;
    private NendAdInterstitial.OnClickListener clickListener;
    private Activity activity;

    @SuppressWarnings("unused")
    private K() {
    }

    K(
            final NendAdInterstitial.a owner,
            final NendAdInterstitial.OnClickListener clickListener, 
            final Activity activity) {
        this.owner = owner;
        this.clickListener = clickListener;
        this.activity = activity;
    }

    @Override
    public final void a(final NendAdInterstitial.NendAdInterstitialClickType clickType) {
        NendAdInterstitial.access$4700(clickType, this.clickListener, owner.c);

        // CLOSE hands the application context, not the activity, to the owner's access$4100. EXIT
        // finishes the activity, and other types are only reported.
        switch (clickType) {
            case CLOSE:
                NendAdInterstitial.a.access$4100(owner, activity.getApplicationContext());
                break;
            case EXIT:
                activity.finish();
                break;
            default:
                break;
        }
    }
}
