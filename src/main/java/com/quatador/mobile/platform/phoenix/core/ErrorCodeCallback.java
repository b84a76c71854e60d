package com.quatador.mobile.platform.phoenix.core;

/**
 * Base for callbacks that report failure only as an integer code.
 */
public interface ErrorCodeCallback {
    /**
     * Called when an operation fails.
     *
     * @param errorCode code that classifies the error.
     */
    void onError(int errorCode);
}
