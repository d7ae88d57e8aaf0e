package net.nend.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: a native ad: its texts,
 * images, links and impression state.
 */
public class NendAdNative {

    String title;
    String content;
    String promotionName;
    String promotionUrl;
    String actionText;
    String adImageUrl;
    int adImageWidth;
    int adImageHeight;
    String logoImageUrl;
    int logoImageWidth;
    int logoImageHeight;
    String clickUrl;
    String informationUrl;
    int impressionChecks = 1;
    final Map<String, Bitmap> images = new HashMap<>();
    View trackedView;
    int displays;

    String k() { return title; }

    String l() { return content; }

    String m() { return promotionName; }

    String n() { return promotionUrl; }

    String o() { return actionText; }

    String d() { return adImageUrl; }

    int e() { return adImageWidth; }

    int f() { return adImageHeight; }

    String g() { return logoImageUrl; }

    int h() { return logoImageWidth; }

    int i() { return logoImageHeight; }

    /** How many visible checks make an impression. */
    int q() { return impressionChecks; }

    /** The cached image of the url, or null. */
    Bitmap a(String url) {
        return images.get(url);
    }

    void a(String url, Bitmap image) {
        images.put(url, image);
    }

    /** Starts, or stops, tracking the ad's impression in the view. */
    void a(boolean shown, View view) {
        trackedView = shown ? view : null;
    }

    /** Counts a time that all of the ad's content was on screen. */
    void b() {
        displays++;
    }

    static void open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
