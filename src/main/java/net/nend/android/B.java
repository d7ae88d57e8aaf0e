package net.nend.android;

final class B implements Runnable {

    private A a;

    B(A host) {
        this.a = host;
    }
    
    @Override
    public final void run() {
        // Steps a.a.s up by one per run until it passes a.a.i, then pins it to a.a.i and stops.
        if (a.a.s <= a.a.i) {
            a.a.s++;
            a.a.invalidate();
        } else {
            a.a.s = a.a.i;
            a.a.invalidate();
            a.cancel();
            NendAdIconView.access$5800(a.a);
        }
    }
}
