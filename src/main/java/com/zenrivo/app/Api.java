/*
 * Sends one JSON request to the site's API and turns every outcome into either a JSONObject or an
 * Api.Error. call joins base and the path, writes the optional body, reads at most MAX_BODY bytes
 * through read, then sorts the result by status code. Server errors keep their HTTP status and
 * take the code and message from the JSON body when present. Local and network failures use status
 * 0 with a fixed code such as "offline" or "timeout".
 */
package com.zenrivo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * فراخوانی API سایت؛ هر خطای شبکه یا سرور به شکل Api.Error با پیام قابل نمایش برمی‌گردد.
 */
public final class Api {
    private Api() {}

    /**
     * Holds the HTTP status, which is 0 when no response arrived, a short machine code and the
     * readable message. retryAfter is the Retry-After header read as an integer, or 0.
     */
    public static final class Error extends Exception {
        public final int status;
        public final String code;
        public final int retryAfter;
        Error(int status, String code, String message, int retryAfter) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }
        public boolean unauthorized() { return status == 401; }
    }

    public static String base(Store store) {
        String base = store.apiOverride().isEmpty() ? BuildConfig.API_BASE : store.apiOverride();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** محدودیت اندازهٔ پاسخ. */
    private static final int MAX_BODY = 1024 * 1024;

    public static JSONObject call(Store store, String method, String path, JSONObject body, String token)
        throws Error {
        String base = base(store);
        // فقط https پذیرفته می‌شود.
        if (!base.startsWith("https://")) {
            throw new Error(0, "insecure", "آدرس سایت امن (https) نیست", 0);
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(base + path).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(false);  // ریدایرکت دنبال نمی‌شود
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "ZenriVo-Android/" + BuildConfig.VERSION_NAME);
            if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the UTF-8 byte count rather than the character count, so
                // Persian text is measured correctly.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream out = con.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = con.getResponseCode();
            // Statuses of 400 and above deliver their body through the error stream, which may be
            // null; a null stream counts as an empty body.
            InputStream stream = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String raw = stream == null ? "" : read(stream);
            // An empty body is accepted only on success: a 500 or a redirect with no body becomes
            // "http_" + status with a generic message, while a 200 or 204 with no body yields an
            // empty JSONObject.
            if (status == 204 || raw.isEmpty()) {
                if (status >= 300) throw new Error(status, "http_" + status, "خطای سرور (" + status + ")", 0);
                return new JSONObject();
            }
            JSONObject data;
            try {
                data = new JSONObject(raw);
            } catch (JSONException parse) {
                throw new Error(status, "bad_response", "پاسخ نامعتبر از سایت (" + status + ")", 0);
            }
            if (status >= 300) {
                // پاسخ خطا یا ریدایرکت: پیام و کد خطا از بدنهٔ JSON
                int retry = 0;
                // A missing header makes parseInt throw, so retry stays 0; a non-numeric value
                // such as an HTTP date does the same.
                try { retry = Integer.parseInt(con.getHeaderField("Retry-After")); } catch (Exception ignore) {}
                String msg = data.optString("message", "");
                if (msg.isEmpty()) msg = "خطا (" + status + ")";
                throw new Error(status, data.optString("error", "http_" + status), msg, retry);
            }
            return data;
        } catch (Error e) {
            throw e;
        } catch (UnknownHostException e) {
            throw new Error(0, "offline", "سایت پیدا نشد؛ اینترنت را بررسی کن", 0);
        } catch (SocketTimeoutException e) {
            throw new Error(0, "timeout", "سایت جواب نداد؛ دوباره امتحان کن", 0);
        } catch (SSLException e) {
            throw new Error(0, "tls", "ارتباط امن با سایت برقرار نشد", 0);
        } catch (IOException e) {
            throw new Error(0, "network", "ارتباط با سایت برقرار نشد", 0);
        } finally {
            // Runs on every path, including thrown errors, so the connection is released when the
            // call ends.
            if (con != null) con.disconnect();
        }
    }

    /**
     * Reads in 8 KiB chunks and stops once the running total exceeds MAX_BODY. A 1,048,577-byte
     * body fails on its last chunk, and call reports that IOException as the "network" error.
     */
    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0, n;
        while ((n = stream.read(buf)) > 0) {
            total += n;
            if (total > MAX_BODY) throw new IOException("response too large");
            out.write(buf, 0, n);
        }
        stream.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
