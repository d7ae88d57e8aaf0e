package net.nend.android;

final class B implements Runnable {

    private A task;

    B(A host) {
        this.task = host;
    }
    
    @Override
    public final void run() {
        // Steps task.a.s up by one per run until it passes task.a.i, then pins it to task.a.i and
        // stops.
        if (task.a.s <= task.a.i) {
            task.a.s++;
            task.a.invalidate();
        } else {
            task.a.s = task.a.i;
            task.a.invalidate();
            task.cancel();
            NendAdIconView.access$5800(task.a);
        }
    }
}
