package net.nend.android;

import java.util.TimerTask;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the icon view's count-up
 * timer task; each tick posts one count-up step (B) to the view.
 */
final class A extends TimerTask {

    NendAdIconView a;

    A(NendAdIconView view) {
        this.a = view;
    }

    @Override
    public void run() {
        a.post(new B(this));
    }
}
