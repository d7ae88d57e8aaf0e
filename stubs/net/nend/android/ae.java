package net.nend.android;

import android.view.View;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: a tap on the native ad's
 * label opens the ad information page.
 */
final class ae implements View.OnClickListener {

    private final ac a;

    ae(ac host) {
        this.a = host;
    }

    @Override
    public void onClick(View view) {
        NendAdNative.open(view.getContext(), a.d.informationUrl);
    }
}
