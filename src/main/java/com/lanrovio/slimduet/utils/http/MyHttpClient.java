/*
 * Each doGet starts a new thread that opens an HttpURLConnection with fixed timeouts, copies the
 * given headers onto it and sends the request. The body is read only for a 200. The thread then
 * posts the status and body to a Handler on the main looper, which calls exactly one of the
 * callback's two methods.
 */
package com.lanrovio.slimduet.utils.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * GET requests on a background thread. The answer comes on the main thread: status 200 gives
 * stringHttpResponseSuccess with the body, any other status or an I/O failure (code -1) gives
 * stringHttpResponseFail.
 */
public class MyHttpClient {
    public static void doGet(Context context, final String url, final List<Header> headers,
                             final MyHttpClientInterface callback) {
        // Bound to the main looper, so the callback runs on the UI thread whichever thread calls
        // doGet.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    // headers must not be null; pass an empty list for none.
                    for (Header header : headers)
                        conn.setRequestProperty(header.getName(), header.getValue());
                    code = conn.getResponseCode();
                    // Only 200 reads a body; any other code, even 204, goes to the fail callback
                    // with that code.
                    if (code == HttpURLConnection.HTTP_OK)
                        body = read(conn.getInputStream());
                    conn.disconnect();
                } catch (IOException e) {
                    // This also catches a failed body read after a 200, so that case reports -1
                    // rather than 200.
                    code = -1;
                }
                final int status = code;
                final String response = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == HttpURLConnection.HTTP_OK)
                            callback.stringHttpResponseSuccess(response);
                        else
                            callback.stringHttpResponseFail(status);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        // Decoding the whole buffer at once keeps multi-byte UTF-8 characters that are split
        // across chunks intact.
        return out.toString("UTF-8");
    }
}
