/*
 * Every public call goes through send, which opens the connection, writes a form body when needed
 * and turns the outcome into one string. The post with params encodes the pairs as a UTF-8 form
 * before sending.
 */
package com.common.net;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Calls to the centre's API. Each call returns the body of the answer, "KO" when the server
 * answers with an error status, or null when the server can't be reached.
 */
public class ApiClient {

    public static String get(String url) {
        return send("GET", url, null);
    }

    public static String put(String url) {
        return send("PUT", url, null);
    }

    public static String post(String url) {
        return send("POST", url, null);
    }

    public static String post(String url, List<NameValuePair> params) {
        return send("POST", url, URLEncodedUtils.format(params, "UTF-8"));
    }

    private static String send(String method, String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both waits are 20 seconds; a timeout raises an IOException and so ends in null.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            // A body is written for any form and for every PUT or POST; with no form an empty body
            // of length zero is sent, so the request still carries a Content-Length.
            if (form != null || !method.equals("GET")) {
                byte[] body = form == null ? new byte[0] : form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Integer division keeps the status class: 200 or 204 give 2, while 404 gives 4 and
            // returns "KO" without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return "KO";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
