/*
 * Forwards n.b callbacks to the ap given at construction. a() shows child LOADED_AD_CHILD (index
 * 1) before calling f(), b() calls h(), and size checks defer to ap.access$4100.
 */
package net.nend.android;

class aq implements n.b {

    private ap view;

    private static final int b = 45;
    private static final int c = 1;
    private static final int LOADED_AD_CHILD = 1;

    aq(ap view) {
        this.view = view;
    }
    
    @Override
    public final void a() {
        this.view.setDisplayedChild(LOADED_AD_CHILD);
        this.view.f();
    }

    @Override
    public final void b() {
        this.view.h();
    }
    
    @Override
    public final boolean a(int width, int height) {
        return ap.access$4100(this.view, width, height);
    }

    @SuppressWarnings("unused")
    private aq() {
    }
}
