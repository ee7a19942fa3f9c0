/*
 * Backs LocalSocket with a JDK SocketChannel to a Unix-domain socket file. connect opens the
 * channel, both streams wrap that one channel, and close shuts it.
 */
package com.zenrivo.app;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setup: the device's Unix-domain LocalSocket, which Robolectric cannot connect, over the
 * JDK's Unix-domain SocketChannel. It cannot pass descriptors, so the tun descriptor is not sent.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        // The address name is used as a file path, whatever namespace the address carries. connect
        // must come before either stream, since channel is null until then.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(address.getName()));
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void setSoTimeout(int millis) {}

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {}

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
