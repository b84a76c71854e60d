/*
 * IOException that carries an HTTP status code and, when given, the response body, and prints both
 * in toString.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private int responseCode;
    private String responseBody;

    public HttpResponseException(int responseCode, String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
        this.responseCode = responseCode;
    }

    /**
     * Leaves responseBody null, so getResponseBody returns null and toString prints "null".
     */
    public HttpResponseException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public final String getResponseBody() {
        return responseBody;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        String localizedMessage = this.getMessage();
        if (localizedMessage != null) {
            buffer.append(localizedMessage);
            buffer.append(", ");
        }
        buffer.append("response code: ").append(responseCode).append(", ");
        buffer.append("response body: ").append(responseBody != null ? responseBody : "null");
        return buffer.toString();
    }
}
