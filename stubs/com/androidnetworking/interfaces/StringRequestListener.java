/*
 * Stand-in for the networking library's listener (not served here): told the answer as text, or
 * the error, on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
