package com.norvalia.data;

/**
 * Where the web service lives. The address is a setting: the system property "norvalia.baseUrl",
 * else this machine.
 */
public class AppConfig {
    private static String baseUrl = System.getProperty("norvalia.baseUrl", "http://localhost:8080/");

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }
}
