/*
 * Replaces the JDK's https handler, once per JVM, with one that wraps each connection the JDK
 * itself would open. After install(), every https URL yields a HostHttps around a real JDK
 * HttpsURLConnection. The app's calls are forwarded to that inner connection, except the
 * fixed-length request, which is dropped so the JDK buffers the body.
 */
package com.zenrivo.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Host setup: Android's HttpURLConnection hands over the body of a 401 answer to a POST sent in
 * fixed-length streaming mode; the JDK's, which Robolectric uses, drops it (HttpRetryException).
 * This https handler lets the JDK buffer such bodies instead, so the app reads the site's message
 * as it does on a device.
 */
final class HostHttps extends HttpsURLConnection {
    /**
     * Made before the factory is set, so it keeps the JDK's own https handler. Resolving a URL
     * against it is how openConnection reaches a real connection rather than this factory again.
     */
    private static URL jdk;
    private final HttpsURLConnection c;

    static synchronized void install() throws IOException {
        // The guard lives in a system property because the JVM lets a URL stream handler factory
        // be set only once, and a second call throws an Error. A property is seen JVM-wide,
        // whichever class loader runs this class.
        if (System.getProperty("zenrivo.https") != null) return;
        System.setProperty("zenrivo.https", "on");
        jdk = new URL("https://localhost/");
        // Returning null for any protocol but https leaves every other protocol on the JDK's
        // default handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected java.net.URLConnection openConnection(URL url) throws IOException {
                return new HostHttps(url, (HttpsURLConnection) new URL(jdk, url.toString()).openConnection());
            }
        });
    }

    private HostHttps(URL url, HttpsURLConnection c) {
        super(url);
        this.c = c;
    }

    @Override public void setFixedLengthStreamingMode(int length) {}
    /**
     * Only the methods overridden here reach c. Any other HttpsURLConnection method runs on this
     * wrapper's own unused fields, so a call the app starts to use needs its own forward.
     */
    @Override public void connect() throws IOException { c.connect(); }
    @Override public void disconnect() { c.disconnect(); }
    @Override public boolean usingProxy() { return c.usingProxy(); }
    @Override public String getCipherSuite() { return c.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException { return c.getServerCertificates(); }
    @Override public void setConnectTimeout(int ms) { c.setConnectTimeout(ms); }
    @Override public void setReadTimeout(int ms) { c.setReadTimeout(ms); }
    @Override public void setUseCaches(boolean use) { c.setUseCaches(use); }
    @Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
    @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
    @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
    @Override public void setDoOutput(boolean out) { c.setDoOutput(out); }
    @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
    @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
    @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
    @Override public InputStream getErrorStream() { return c.getErrorStream(); }
    @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
}
