package net.nend.android;

import android.view.View;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: what a native ad's views
 * report to: a(view) once it shows its content, b(view) to have the ad's visibility checked.
 */
interface Y {
    void a(View view);

    void b(View view);
}
