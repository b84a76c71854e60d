package com.quatador.mobile.platform.phoenix.core;

/**
 * The end of a revoke or remove of an account. When the server asks for a precondition first,
 * onPreconditionRequired gets the retry; a caller that does not handle it retries at once.
 */
interface CompletionCallback {
    void onComplete();

    default void onPreconditionRequired(Runnable retry) {
        retry.run();
    }
}
