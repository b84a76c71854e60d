package com.quatador.mobile.platform.phoenix.core;

/**
 * A failed sign-in: the code (an AppAuth code when fromServer, else the SDK's own 10-13) and its
 * message.
 */
class AuthError {
    private final int errorCode;
    private final String errorMessage;

    AuthError(int errorCode, String errorMessage, boolean fromServer) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
