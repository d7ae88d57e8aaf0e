package net.nend.android;

import android.os.AsyncTask;

/**
 * Stand-in for a class of the ad network's SDK, which no registry serves: the image task: its
 * loader's work (a()) runs off the main thread and the result goes to a(result) on the main thread.
 * cancel(true) stops it.
 */
class g<T> extends AsyncTask<Void, Void, T> {

    interface a<T> {
        T a();

        void a(T result);
    }

    private final a<T> loader;

    g(a<T> loader) {
        this.loader = loader;
    }

    @Override
    protected T doInBackground(Void... params) {
        return loader.a();
    }

    @Override
    protected void onPostExecute(T result) {
        loader.a(result);
    }
}
