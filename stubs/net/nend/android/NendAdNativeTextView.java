package net.nend.android;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: a text view of a native
 * ad; once bound, each draw is reported to its Y as shown content (a) and as a visibility check
 * (b).
 */
public class NendAdNativeTextView extends TextView {

    private Y listener;

    public NendAdNativeTextView(Context context) {
        super(context);
    }

    final void a(Y listener) {
        this.listener = listener;
    }

    final void a(String text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.a(this);
            listener.b(this);
        }
    }
}
