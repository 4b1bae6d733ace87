package com.androidnetworking.error;

/**
 * Stand-in for the networking library's error (not served here): why a request failed.
 */
public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
