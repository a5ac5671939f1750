/*
 * Two Robolectric shadows share the static name-to-port map. A LocalServerSocket opens a loopback
 * TCP server on a free port and records that port under its name. A LocalSocket connecting to that
 * name looks the port up and opens a TCP socket to it. An accepted connection is wrapped in a new
 * LocalSocket whose shadow holds the accepted Socket, so both ends read and write plain TCP
 * streams.
 */
package com.obrera.library;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Robolectric has no local (Unix) sockets: these shadows carry them over TCP on 127.0.0.1, by name (robolectric.properties applies them). */
public class LocalSockets {
    /**
     * Server and client may run on different threads, hence the synchronized blocks; entries are
     * never removed, and a second server with the same name overwrites the first one's port.
     */
    static final Map<String, Integer> ports = new HashMap<>();

    @Implements(LocalServerSocket.class)
    public static class ShadowServer {
        private ServerSocket server;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            // Port 0 lets the system choose a free port; the backlog is 50 and the socket is bound
            // to loopback only.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            synchronized (ports) {
                ports.put(name, server.getLocalPort());
            }
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ((ShadowClient) Shadow.extract(socket)).socket = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            server.close();
        }
    }

    @Implements(LocalSocket.class)
    public static class ShadowClient {
        private Socket socket;

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void connect(LocalSocketAddress address) throws IOException {
            Integer port;
            synchronized (ports) {
                port = ports.get(address.getName());
            }
            // A name with no registered server fails with an IOException, as connecting to a
            // missing socket would.
            if (port == null) throw new IOException("No server " + address.getName());
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Implementation
        protected void close() throws IOException {
            // Closing a socket that never connected or was never accepted does nothing.
            if (socket != null) socket.close();
        }
    }
}
