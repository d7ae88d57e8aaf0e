package net.nend.android;

class aq implements n.b {

    private ap a;

    private static final int b = 45;
    private static final int c = 1;
    private static final int d = 1;

    aq(ap view) {
        this.a = view;
    }
    
    @Override
    public final void a() {
        // The same value as b and c is used as the displayed child index.
        this.a.setDisplayedChild(d);
        this.a.f();
    }

    @Override
    public final void b() {
        this.a.h();
    }
    
    @Override
    public final boolean a(int width, int height) {
        // The width/height check is delegated to the view through access$4100.
        return ap.access$4100(this.a, width, height);
    }

    @SuppressWarnings("unused")
    private aq() {
    }
}
