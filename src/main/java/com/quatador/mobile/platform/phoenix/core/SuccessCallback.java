package com.quatador.mobile.platform.phoenix.core;

/**
 * Adds a success signal to the error-code callback; no result value is passed.
 */
public interface SuccessCallback extends ErrorCodeCallback {
    /**
     * Called when the operation completes successfully.
     */
    void onSuccess();
}
