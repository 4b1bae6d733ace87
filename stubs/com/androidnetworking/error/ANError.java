/*
 * Stand-in for the networking library's error (not served here): why a request failed.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
