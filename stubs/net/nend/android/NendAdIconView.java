package net.nend.android;

import android.content.Context;
import android.view.View;

import java.util.Timer;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the icon ad view. Its
 * count-up steps s up to i on a timer.
 */
public class NendAdIconView extends View {

    int s;
    int i;
    Timer timer;

    public NendAdIconView(Context context) {
        super(context);
    }

    /** Starts counting s up from 0 to the given value, one step per period. */
    void countUp(int to, long periodMillis) {
        s = 0;
        i = to;
        timer = new Timer();
        timer.schedule(new A(this), 0, periodMillis);
    }

    /** Ends the count-up: the view lets go of its timer. */
    static void access$5800(NendAdIconView view) {
        if (view.timer != null) {
            view.timer.cancel();
            view.timer = null;
        }
    }
}
