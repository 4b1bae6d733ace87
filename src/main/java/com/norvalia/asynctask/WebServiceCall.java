/*
 * Turns a method name into a SOAP request, posts it off the main thread and reduces the reply to a
 * code and a message. callService builds the MRREQ body from the constructor's params, wraps it
 * with BasePage.getSoapRequest and starts the task. doInBackground posts to service.asmx and pulls
 * the JSON out of the reply, and onPostExecute stores both strings in SessionData before calling
 * back. An AsyncTask runs only once, so each call needs a new instance.
 */
package com.norvalia.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.norvalia.BasePage;
import com.norvalia.RequestXml;
import com.norvalia.data.AppConfig;
import com.norvalia.data.SessionData;
import com.norvalia.interfaces.ServiceCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls one method of the web service off the main thread. The reply's STCODE and STMSG are
 * stored in SessionData and the callback gets the STCODE on the main thread; a failed call
 * answers "-1" (no answer) or "-2" (an answer that could not be read) with a message saying why.
 */
public class WebServiceCall extends AsyncTask<String, Void, String[]> {
    private final ServiceCallback callback;
    /**
     * Read by position in requestXml, so their count and order must suit the method; too few throw
     * ArrayIndexOutOfBoundsException in callService.
     */
    private final String[] params;

    /**
     * @param params the method's values: for UB_BillPayment SID, DATA, LO, LA, GA; for
     *               SaveBAOptionAmount the chosen amounts and the REQID
     */
    public WebServiceCall(Context context, ServiceCallback callback, String... params) {
        this.callback = callback;
        this.params = params;
    }

    public void callService(String method) {
        execute(BasePage.getSoapRequest(requestXml(method), method));
    }

    private String requestXml(String method) {
        switch (method) {
            case "UB_BillPayment":
                return RequestXml.request("UBBP", "SID", params[0], "DATA", params[1].trim(),
                        "LO", params[2], "LA", params[3], "GA", params[4]);
            case "SaveBAOptionAmount":
                return RequestXml.request("SBAOA", "AMOUNT", params[0], "REQID", params[1]);
            case "UB_RechargeStatus":
                return RequestXml.request("UBRS");
            default:
                // An unknown method throws on the caller's thread before any task starts.
                throw new IllegalArgumentException("No request for " + method);
        }
    }

    @Override
    protected String[] doInBackground(String... body) {
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getBaseUrl() + "service.asmx").openConnection();
            connection.setConnectTimeout(BasePage.requestTimeout);
            connection.setReadTimeout(BasePage.requestTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body[0].getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Status 400 and up is read from the error stream, which may be null; the loop's null
            // check then leaves the body empty.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                response = bytes.toString("UTF-8");
            }
            // Only the status reaches the message: a 500 reply gives "The server failed (HTTP
            // 500)."
            if (status >= 400) {
                return new String[]{"-1", "The server failed (HTTP " + status + ")."};
            }
        } catch (Exception e) {
            return new String[]{"-1", "Could not reach the server: " + e.getMessage()};
        }
        try {
            // The JSON is cut from the first "{" to the last "}", so it may sit inside SOAP text.
            // With no braces, indexOf gives -1 and substring throws, so the result is "-2", as it
            // is when MRRESP or STCODE is missing; a missing STMSG becomes "".
            JSONObject reply = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))
                    .getJSONObject("MRRESP");
            return new String[]{reply.getString("STCODE"), reply.optString("STMSG")};
        } catch (Exception e) {
            return new String[]{"-2", "The server's answer could not be read."};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Stored before the callback so that the callback can read SessionData.getStatusMessage(),
        // as showRechargeStatus does.
        SessionData.setStatusCode(result[0]);
        SessionData.setStatusMessage(result[1]);
        callback.onResult(result[0]);
    }
}
