// Stand-in for the Huawei HMS task type (com.huawei.hmf.tasks): a task that is already complete.
package com.huawei.hmf.tasks;

/**
 * The stand-in's work finishes before the task is returned, so each listener runs at once, on
 * the caller's thread, when the task holds the outcome it waits for.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
