/*
 * Binds a native ad's texts and images into a view holder and decides when the ad counts as shown.
 * a(al, NendAdNative) puts every visible view with content into j and registers this object with
 * each one. a(View) collects reported views by id, and once their count matches j, c() passes true
 * to d.a once and calls d.b() on every match. b(View) forwards a view to the holder only while its
 * list item is completely visible. a() cancels any pending image load, calls the holder's b() and
 * passes false with b.a to d.a.
 */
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

    /**
     * Guards d.a(true, ...) so it runs at most once per instance; rebinding does not reset it.
     */
    private boolean shown = false;
    private RecyclerView recyclerView;
    /**
     * Keyed by view id, with the first view reported for an id kept.
     */
    private SparseArray<View> reportedViews;
    private View.OnClickListener clickListener = new ad(this);
    private View.OnClickListener informationClickListener = new ae(this);

    static final Object[] a = new Object[]{};

    final void a(al viewHolder, NendAdNative nativeAd) {
        // A null ad returns early, leaving the previous binding and collections untouched.
        if (nativeAd == null) {
            return;
        }

        // New collections on each bind, so counts from an earlier ad do not carry over.
        this.reportedViews = new SparseArray<>();
        this.j = new HashSet<View>();
        this.d = nativeAd;
        this.b = viewHolder;

        boolean validation = ai.a(this.b, this.d.q(), true);

        // On failed validation, a() runs before any listener or content is bound.
        if (!validation) {
            a();
            return;
        }

        this.b.a.setOnClickListener(clickListener);
        this.b.h.setOnClickListener(informationClickListener);

        bindText(this.b.d, this.d.k());
        bindText(this.b.e, this.d.l());
        bindText(this.b.g, this.d.m());
        bindText(this.b.f, this.d.n());
        bindText(this.b.h, this.b.j);
        bindText(this.b.i, this.d.o());
        bindImage(this.b.b, this.d.d(), this.d.e(), this.d.f(), this.d);
        bindImage(this.b.c, this.d.g(), this.d.h(), this.d.i(), this.d);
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

    private void bindText(NendAdNativeTextView view, String value) {
        // Only visible views with non-empty content are tracked in j; c() later compares j against
        // the views reported in reportedViews.
        if (view != null && view.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(value)) {
            this.j.add(view);
            view.a(this);
            view.a(value);
        }
    }

    private void bindImage(NendAdNativeImageView view, String url, int width, int height, NendAdNative nativeAd) {
        if (view != null && view.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(url)) {
            this.j.add(view);

            Bitmap cachedBitmap = nativeAd.a(url);
            // A missing or recycled cached bitmap starts a new g task. Field c keeps only the last
            // task started, so a() can cancel only that one.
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
        if (reportedViews.get(view.getId()) == null) {
            this.reportedViews.append(view.getId(), view);
        }
        // When ai.a(view) is false, a() runs and this report does not lead on to c().
        if (!ai.a(view)) {
            a();
        } else {
            // The RecyclerView lookup is done once and cached in the field.
            if (recyclerView == null) {
                recyclerView = findRecyclerView(view);
            }
            c();
        }
    }

    // Walks up the parents of the view until a RecyclerView or the content root is reached.
    private RecyclerView findRecyclerView(View view) {
        if (recyclerView != null) {
            return recyclerView;
        }
        View copiedView = view;
        while (copiedView != null) {
            ViewParent viewParent = copiedView.getParent();
            if (viewParent == null) {
                break;
            }
            if (viewParent instanceof RecyclerView) {
                recyclerView = ((RecyclerView) viewParent);
                break;
            }
            try {
                copiedView = ((View) viewParent);
            } catch (ClassCastException ignored) {
                break;
            }
            //whether view is bottom-most view.
            if (copiedView.getId() == android.R.id.content) {
                // Reaching the content root leaves recyclerView null, so isItemCompletelyVisible
                // will return true.
                recyclerView = null;
                break;
            }
        }
        return recyclerView;
    }

    final void c() {
        // Example: an icon and two texts are bound, so j holds 3 views, and display fires only
        // after three distinct ids have reported.
        if (this.j.size() == this.reportedViews.size()) {
            if (!shown) {
                shown = true;
                this.d.a(true, this.b.a);
            }
            this.d.b();
        }
    }

    @Override
    public final void b(View view) {
        // Before any successful a(al, NendAdNative) call b is null, and calls are ignored.
        if (b == null) {
            return;
        }
        boolean isVisible = isItemCompletelyVisible();
        if (isVisible) {
            this.b.a(view);
            // After the view is forwarded, a true ai.a(b, d.q()) result calls a().
            if (ai.a(this.b, this.d.q())) {
                a();
            }
        }
    }

    // Whether the ad's item is completely visible in a linear list; true when not in such a list.
    private boolean isItemCompletelyVisible() {
        if (recyclerView == null) {
            return true;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A missing or non-linear layout manager counts as fully visible. GridLayoutManager
        // extends LinearLayoutManager, so grids are checked.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
            return true;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        int position = linearLayoutManager.getPosition(this.b.a);
        // Example: first 2 and last 5 give true for position 5 and false for position 6.
        return first <= position && position <= last;
    }
}
