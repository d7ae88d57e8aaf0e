package net.nend.android;

import android.view.View;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: a tap on the native ad
 * opens its link.
 */
final class ad implements View.OnClickListener {

    private final ac a;

    ad(ac host) {
        this.a = host;
    }

    @Override
    public void onClick(View view) {
        NendAdNative.open(view.getContext(), a.d.clickUrl);
    }
}
