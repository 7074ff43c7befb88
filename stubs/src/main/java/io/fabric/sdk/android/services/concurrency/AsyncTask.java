// Stand-in: replaces io.fabric.sdk.android.services.concurrency.AsyncTask of the retired Fabric SDK,
// which no registry reached here serves. It has only the static execute(Runnable) the app's code
// calls, and like the original it runs the work on a serial background executor.
package io.fabric.sdk.android.services.concurrency;

public final class AsyncTask {

    private AsyncTask() {
    }

    /** Runs the runnable on android.os.AsyncTask's serial executor, one task after another. */
    public static void execute(Runnable runnable) {
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }
}
