package net.nend.android;

import android.view.View;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the native ad's view
 * holder: the ad's root view (a), its images (b, c), texts (d, e, f, g, i), its advertising
 * label (h) and the label's text (j).
 */
public class al {

    View a;
    NendAdNativeImageView b;
    NendAdNativeImageView c;
    NendAdNativeTextView d;
    NendAdNativeTextView e;
    NendAdNativeTextView f;
    NendAdNativeTextView g;
    NendAdNativeTextView h;
    NendAdNativeTextView i;
    String j;
    int visibleChecks;

    /** Counts a check that found the ad visible. */
    final void a(View view) {
        visibleChecks++;
    }

    /** Stops the views reporting. */
    final void b() {
        for (NendAdNativeTextView text : new NendAdNativeTextView[] { d, e, f, g, h, i }) {
            if (text != null) {
                text.a((Y) null);
            }
        }
        for (NendAdNativeImageView image : new NendAdNativeImageView[] { b, c }) {
            if (image != null) {
                image.a((Y) null);
            }
        }
    }
}
