// Stand-in for Play Services sign-in (see README).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back synchronously, unlike Play Services.
        callback.onResult(result);
    }
}
