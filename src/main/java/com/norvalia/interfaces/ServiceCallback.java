package com.norvalia.interfaces;

/**
 * Receives the STCODE of a finished web service call, on the main thread.
 */
public interface ServiceCallback {
    void onResult(String output);
}
