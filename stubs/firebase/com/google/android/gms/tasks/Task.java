// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which is
// served only as an AAR for devices with Play services. A finished task: only the members the app
// calls.
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() { return successful; }

    public T getResult() { return result; }

    /** The task is already complete, so the listener is called at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
