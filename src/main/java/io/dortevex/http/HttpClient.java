/*
 * Posts a URL-encoded form on a new thread for each call and hands the outcome to the callback on
 * the main looper: the Gson-parsed body of a 200 answer to onSuccess, any other outcome to
 * onFailure. The base of the address can be swapped at run time through the dortevex.server system
 * property, which is read on each request. Nothing is shared between calls.
 */
package io.dortevex.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends form requests on a background thread and calls back on the main looper.
 */
public class HttpClient {
    /**
     * Prefix that the dortevex.server property replaces; URLs not starting with it are used as
     * given.
     */
    private static final String SERVICE = "https://app.service.example";

    public interface ApiCallback {
        void onSuccess(Object obj);

        void onFailure(int code, Exception e);
    }

    /**
     * A 200 body is parsed with Gson into type. A failure's exception message is "timeout" for a
     * timeout, the status for an HTTP error (code = the status), else the cause's text (code 0).
     */
    public static void request(String method, String url, Map params, Class type, ApiCallback callback) {
        new Thread(() -> {
            Object result = null;
            int code = 0;
            Exception error = null;
            try {
                StringBuilder body = new StringBuilder();
                // Pairs are written in the map's own iteration order, so a sorted map gives a
                // sorted body; a null key or value is sent as the text "null".
                for (Object o : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                String server = System.getProperty("dortevex.server");
                String target = server != null && url.startsWith(SERVICE) ? server + url.substring(SERVICE.length()) : url;
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod(method);
                // Exceeding either 10 s limit raises SocketTimeoutException, which is reported as
                // "timeout".
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any other status, including other 2xx codes, fails with the status as both code
                // and message.
                if (connection.getResponseCode() != 200) {
                    code = connection.getResponseCode();
                    throw new IOException(String.valueOf(code));
                }
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    result = new Gson().fromJson(reader, type);
                }
            } catch (SocketTimeoutException e) {
                error = new Exception("timeout", e);
            } catch (Exception e) {
                // An exception without a message is wrapped, so the failure's message is its
                // toString and never null.
                error = e.getMessage() != null ? e : new Exception(e.toString(), e);
            }
            // Copied into effectively final locals so the posted lambda can read them.
            Object answer = result;
            int status = code;
            Exception failure = error;
            // Callbacks always run on the main thread, so a caller on that thread sees nothing
            // until its looper runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) {
                    callback.onSuccess(answer);
                } else {
                    callback.onFailure(status, failure);
                }
            });
        }).start();
    }
}
