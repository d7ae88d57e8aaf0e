package net.nend.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: an image view of a native
 * ad; once bound, each draw is reported to its Y as shown content (a) and as a visibility check
 * (b).
 */
public class NendAdNativeImageView extends ImageView {

    private Y listener;

    public NendAdNativeImageView(Context context) {
        super(context);
    }

    final void a(Y listener) {
        this.listener = listener;
    }

    final void a(Bitmap bitmap, int width, int height) {
        setImageBitmap(width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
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
