/*
 * Sends one form-encoded POST to a fixed URL and keeps the body of a 200 reply. The caller makes
 * the blocking sendPostHttpRequest call first and reads getResponseData afterwards. responseData
 * is never reset, so after a failed second request it still holds the earlier reply. readAll is
 * also used by CommonUtils.uploadFile to read its JSON answer.
 */
package com.miraro.chatbot.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One form-encoded POST. Failures are logged, not thrown: getResponseData is then null.
 */
public class HttpURLData {
    private final String url;
    /**
     * Null until a request gets a 200 reply.
     */
    private String responseData;

    public HttpURLData(String url) {
        this.url = url;
    }

    public void sendPostHttpRequest(Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as empty. For example, {a: null, b: "x y"} becomes
                // "a=&b=x+y", in the map's iteration order.
                String value = e.getValue() == null ? "" : e.getValue();
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count, so multibyte text is
            // sized correctly.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Any other status leaves responseData unchanged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseData = readAll(conn.getInputStream());
            } else {
                Log.getInstance().debug("HttpURLData " + url + " answered " + conn.getResponseCode());
            }
        } catch (Exception e) {
            // Every exception, including timeouts, is only logged; the caller sees it as a null or
            // stale response.
            Log.getInstance().debug("HttpURLData " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getResponseData() {
        return responseData;
    }

    /**
     * Reads to the end, then closes the stream. Because the whole buffer is decoded at once, a
     * multibyte character split across two reads still decodes correctly.
     */
    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
