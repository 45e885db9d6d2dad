package com.quatevia.sharkfest.http;

import android.content.Context;
import android.util.Pair;

import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Runs one HTTP request on the calling thread: a form POST when there are name/value pairs, a GET
 * otherwise. The body is streamed into the given output stream, which is closed afterwards, and
 * then exactly one of the completed or error responders is called: completed for a 2xx answer
 * read to its end, error for anything else (another status, no connection, no output stream).
 */
public class FlipletHTTPClient {

    private static final int CONNECT_TIMEOUT_MILLISECONDS = 15000;
    private static final int READ_TIMEOUT_MILLISECONDS = 30000;

    private Context context;
    private int progressLength;
    private int contentLength;
    private int responseCode;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Bytes of the body received so far.
     */
    public int getProgressLength() {
        return progressLength;
    }

    /**
     * The body's length as the server announced it, or -1 when it did not.
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * The HTTP status of the last request, or 0 when no answer arrived.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void execute(String url, AsyncCommandResponder progressResponder, AsyncCommandResponder completedResponder,
                        AsyncCommandResponder errorResponder, OutputStream outputStream, List<Pair<String, String>> nameValuePairs) {
        boolean completed = false;
        HttpURLConnection connection = null;
        try {
            if (outputStream == null) {
                throw new IOException("No output stream for " + url);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);

            if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
                byte[] form = encodeForm(nameValuePairs).getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(form.length);
                OutputStream requestBody = connection.getOutputStream();
                requestBody.write(form);
                requestBody.close();
            }

            responseCode = connection.getResponseCode();
            contentLength = connection.getContentLength();
            if (responseCode >= 200 && responseCode < 300) {
                InputStream body = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    progressLength += read;
                    if (progressResponder != null) {
                        progressResponder.call();
                    }
                }
                body.close();
                completed = contentLength < 0 || progressLength >= contentLength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            if (completed) {
                completedResponder.call();
            } else {
                errorResponder.call();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String encodeForm(List<Pair<String, String>> nameValuePairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Pair<String, String> pair : nameValuePairs) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.first, "UTF-8")).append('=');
            // A missing value (no token when nobody is logged in) is sent as an empty field.
            form.append(pair.second == null ? "" : URLEncoder.encode(pair.second, "UTF-8"));
        }
        return form.toString();
    }
}
