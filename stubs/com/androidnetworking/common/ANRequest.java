/*
 * Stand-in for the networking library's request (not served here): a real HTTP POST of the body,
 * run on a thread of its own, whose answer goes to the listener on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ANRequest {
    private final PostRequestBuilder builder;

    ANRequest(PostRequestBuilder builder) {
        this.builder = builder;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // Each request gets a new thread here; the library runs requests on its shared executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", builder.contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(builder.body);
                    }
                    final int status = connection.getResponseCode();
                    final String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (status < 400) {
                                listener.onResponse(text);
                            } else {
                                // Here the status and body go only into the message; the library's
                                // ANError also holds them as error code and error body.
                                listener.onError(new ANError("HTTP " + status + ": " + text, null));
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(e.getMessage(), e));
                        }
                    });
                }
            }
        }, "ANRequest " + builder.tag).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static class PostRequestBuilder {
        private final String url;
        private String contentType = "application/octet-stream";
        private byte[] body = new byte[0];
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public PostRequestBuilder addByteBody(byte[] body) {
            this.body = body;
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored here, unlike the library, which orders waiting requests by it.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
