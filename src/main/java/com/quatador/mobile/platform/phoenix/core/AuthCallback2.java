/*
 * Reports an operation's outcome: success, or an error code with a message.
 */
package com.quatador.mobile.platform.phoenix.core;

interface AuthCallback2 {
    void onSuccess();
    void onError(int errorCode, String errorMessage);
}
