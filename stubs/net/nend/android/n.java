package net.nend.android;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the ad loader, whose
 * callbacks (b) tell the ad view that an ad loaded (a()), that loading failed (b()), and ask
 * whether an ad's size fits (a(int, int)).
 */
final class n {

    interface b {
        void a();

        void b();

        boolean a(int width, int height);
    }

    private n() {
    }
}
