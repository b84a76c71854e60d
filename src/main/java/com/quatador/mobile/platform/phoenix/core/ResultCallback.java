/*
 * Reports an operation's success, or its failure as network or general.
 */
package com.quatador.mobile.platform.phoenix.core;

interface ResultCallback {
    enum ErrorType {
        NETWORK_ERROR,
        GENERAL_ERROR
    }

    void onSuccess();
    void onFailure(ErrorType errorType);
}
