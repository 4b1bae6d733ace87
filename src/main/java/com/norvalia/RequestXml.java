package com.norvalia;

import android.text.TextUtils;

import com.norvalia.data.SessionData;

/**
 * Builds the MRREQ documents sent to the web service, in the form of the bill payment request:
 * REQTYPE, the signed-in user's MOBILENO and SMSPWD, then the request's own values, HTML-encoded.
 */
public class RequestXml {

    public static String serviceRequest(String type, String sid) {
        return request(type, "SID", sid);
    }

    public static String masterListRequest(String fieldId) {
        return request("UBGML", "FLDID", fieldId);
    }

    public static String billVerifyRequest(String type, String sid, String data, String lo, String la, String ga) {
        return request(type, "SID", sid, "DATA", data.trim(), "LO", lo, "LA", la, "GA", ga);
    }

    /**
     * @param tagsAndValues element names, each followed by its value
     */
    public static String request(String type, String... tagsAndValues) {
        StringBuilder xml = new StringBuilder("<MRREQ>")
                .append("<REQTYPE>").append(type).append("</REQTYPE>")
                .append("<MOBILENO>").append(TextUtils.htmlEncode(SessionData.getMobileNo().trim())).append("</MOBILENO>")
                .append("<SMSPWD>").append(TextUtils.htmlEncode(SessionData.getSmsPassword().trim())).append("</SMSPWD>");
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            String tag = tagsAndValues[i];
            xml.append("<").append(tag).append(">").append(TextUtils.htmlEncode(tagsAndValues[i + 1]))
                    .append("</").append(tag).append(">");
        }
        return xml.append("</MRREQ>").toString();
    }
}
