/*
 * Static holder shared across screens: every field lives in the class, so all pages and background
 * tasks read and write the same values, and none of the accessors are synchronized. The string
 * fields start as "" rather than null, so RequestXml's trim of the mobile number and SMS password
 * works before any login. clear() restores exactly these starting values.
 */
package com.norvalia.data;

/**
 * The signed-in user's session, shared by every screen: what the login leaves (mobile number,
 * SMS password, SMS PIN flag), the last known location, and the last server status.
 */
public class SessionData {
    /**
     * WebServiceCall.onPostExecute writes this after every call with the reply's STCODE, or with
     * its own "-1" or "-2".
     */
    private static String statusCode = "";
    private static String statusMessage = "";
    private static boolean smsPinEnabled;
    private static String latitude = "";
    private static String longitude = "";
    private static String accuracy = "";
    private static String mobileNo = "";
    private static String smsPassword = "";

    public static String getStatusCode() {
        return statusCode;
    }

    public static void setStatusCode(String statusCode) {
        SessionData.statusCode = statusCode;
    }

    /**
     * Read together with the status code; showRechargeStatus reads it inside its callback.
     */
    public static String getStatusMessage() {
        return statusMessage;
    }

    public static void setStatusMessage(String statusMessage) {
        SessionData.statusMessage = statusMessage;
    }

    public static boolean isSmsPinEnabled() {
        return smsPinEnabled;
    }

    public static void setSmsPinEnabled(boolean smsPinEnabled) {
        SessionData.smsPinEnabled = smsPinEnabled;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String latitude) {
        SessionData.latitude = latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String longitude) {
        SessionData.longitude = longitude;
    }

    public static String getAccuracy() {
        return accuracy;
    }

    public static void setAccuracy(String accuracy) {
        SessionData.accuracy = accuracy;
    }

    public static String getMobileNo() {
        return mobileNo;
    }

    public static void setMobileNo(String mobileNo) {
        SessionData.mobileNo = mobileNo;
    }

    public static String getSmsPassword() {
        return smsPassword;
    }

    public static void setSmsPassword(String smsPassword) {
        SessionData.smsPassword = smsPassword;
    }

    /**
     * Signs the user out: everything the session held is forgotten.
     */
    public static void clear() {
        // Resets each field to its declared initial value, so a later request is built with empty
        // credentials.
        statusCode = "";
        statusMessage = "";
        smsPinEnabled = false;
        latitude = "";
        longitude = "";
        accuracy = "";
        mobileNo = "";
        smsPassword = "";
    }
}
