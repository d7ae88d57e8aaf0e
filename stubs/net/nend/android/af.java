package net.nend.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: loads a native ad's
 * image, then puts it in the ad's cache and the view.
 */
final class af implements g.a<Bitmap> {

    private final ac host;
    private final String url;
    private final NendAdNativeImageView view;
    private final int width;
    private final int height;

    af(ac host, String url, NendAdNativeImageView view, int width, int height) {
        this.host = host;
        this.url = url;
        this.view = view;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap a() {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void a(Bitmap image) {
        if (image != null) {
            host.d.a(url, image);
            view.a(image, width, height);
        }
    }
}
