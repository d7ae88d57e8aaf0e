package net.nend.android;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;

import java.util.HashSet;

final class ac implements Y {

    NendAdNative d;
    al b;
    g<Bitmap> c;
    HashSet<View> j;

    private boolean h = false;
    private RecyclerView e;
    private SparseArray<View> i;
    private View.OnClickListener f = new ad(this);
    private View.OnClickListener g = new ae(this);

    static final Object[] a = new Object[]{};

    final void a(al viewHolder, NendAdNative nativeAd) {
        // A null ad leaves all previous state untouched.
        if (nativeAd == null) {
            return;
        }

        this.i = new SparseArray<>();
        this.j = new HashSet<View>();
        this.d = nativeAd;
        this.b = viewHolder;

        // Failed validation tears down at once, before any listener or content is bound.
        boolean validation = ai.a(this.b, this.d.q(), true);

        if (!validation) {
            a();
            return;
        }

        this.b.a.setOnClickListener(f);
        this.b.h.setOnClickListener(g);

        a(this.b.d, this.d.k());
        a(this.b.e, this.d.l());
        a(this.b.g, this.d.m());
        a(this.b.f_2, this.d.n());
        a(this.b.h, this.b.j);
        a(this.b.i, this.d.o());
        a(this.b.b, this.d.d(), this.d.e(), this.d.f(), this.d);
        a(this.b.c_2, this.d.g(), this.d.h(), this.d.i(), this.d);
    }

    final void a() {
        if (this.c != null) {
            this.c.cancel(true);
        }
        if (this.b != null) {
            this.b.b();
        }
        if (this.d != null) {
            this.d.a(false, this.b.a);
        }
    }

    private void a(NendAdNativeTextView view, String value) {
        // Only visible views with non-empty content are tracked in j; c() later compares j against
        // the views reported in i.
        if (view != null && view.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(value)) {
            this.j.add(view);
            view.a(this);
            view.a(value);
        }
    }

    private void a(NendAdNativeImageView view, String url, int width, int height, NendAdNative nativeAd) {
        if (view != null && view.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(url)) {
            this.j.add(view);

            Bitmap cachedBitmap = nativeAd.a(url);
            // A missing or recycled cached bitmap is loaded asynchronously; only the latest task
            // is kept in c for cancellation.
            if (cachedBitmap == null || cachedBitmap.isRecycled()) {
                this.c = new g<>(
                        new af(this, url, view, width, height));
                U.a(this.c, new Void[0]);
            } else {
                view.a(cachedBitmap, width, height);
            }
            view.a(this);
        }
    }

    @Override
    public final void a(View view) {
        // Each view id is recorded once, so repeated reports do not inflate the count.
        if (i.get(view.getId()) == null) {
            this.i.append(view.getId(), view);
        }
        if (!ai.a(view)) {
            a();
        } else {
            // The RecyclerView lookup happens once, and its result is reused.
            if (e == null) {
                e = c(view);
            }
            c();
        }
    }

    // Walks up the parents of the view until a RecyclerView or the content root is reached.
    private RecyclerView c(View view) {
        if (e != null) {
            return e;
        }
        View copiedView = view;
        while (copiedView != null) {
            ViewParent viewParent = copiedView.getParent();
            if (viewParent == null) {
                break;
            }
            if (viewParent instanceof RecyclerView) {
                e = ((RecyclerView) viewParent);
                break;
            }
            try {
                // Parents that are not Views end the walk with the RecyclerView unset.
                copiedView = ((View) viewParent);
            } catch (ClassCastException ignored) {
                break;
            }
            //whether view is bottom-most view.
            if (copiedView.getId() == android.R.id.content) {
                e = null;
                break;
            }
        }
        return e;
    }

    final void c() {
        // Runs only after every tracked view has reported; the first time, the ad is marked shown
        // with this.d.a(true, ...).
        if (this.j.size() == this.i.size()) {
            if (!h) {
                h = true;
                this.d.a(true, this.b.a);
            }
            this.d.b();
        }
    }

    @Override
    public final void b(View view) {
        if (b == null) {
            return;
        }
        // Inside a linear list, the ad only counts as visible when its item is fully on screen.
        boolean isVisible = d();
        if (isVisible) {
            this.b.a(view);
            if (ai.a(this.b, this.d.q())) {
                a();
            }
        }
    }

    // Whether the ad's item is completely visible in a linear list; true when not in such a list.
    private boolean d() {
        if (e == null) {
            return true;
        }

        RecyclerView.LayoutManager layoutManager = e.getLayoutManager();
        // Non-linear layouts cannot report fully visible positions, so the item is treated as
        // visible.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
            return true;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int position = linearLayoutManager.getPosition(this.b.a);
        // A position of -1 for a view that is not laid out, or -1 bounds for an empty list, both
        // give false here.
        return first <= position && position <= last;
    }
}
