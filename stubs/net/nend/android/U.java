package net.nend.android;

import android.os.AsyncTask;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: runs a task on the shared
 * thread pool.
 */
final class U {

    private U() {
    }

    @SafeVarargs
    static <P> void a(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
