// Stand-in (stubs/): the XMLService / iView server drives conference equipment and is not rebuilt.
// This small JDK-only server answers the library's connections so that its jobs can run here:
// a document holding a Request comes back with Request renamed Response (its RequestID and payload
// with it), and a Notification document comes back as it came.
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Modes:
 * <pre>
 * http  PORT USER PASSWORD [KEYSTORE PASSWORD]   POST /xmlservice/entry with Basic auth
 * tcp   PORT [KEYSTORE PASSWORD]                 a socket server, a thread per connection
 * iview HOST PORT [TRUSTSTORE PASSWORD]          connects out to the library's local socket server
 * </pre>
 * PORT 0 takes a free port, which getPort() tells. The servers listen on the loopback address only.
 */
public class XMLServiceStandIn implements Closeable {
    private static final String END_TOKEN = "</MCU_XML_API>";

    private HttpServer httpServer;
    private ServerSocket serverSocket;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("XMLService stand-in (" + args[0] + ") started");
    }

    public static XMLServiceStandIn start(String... args) throws Exception {
        XMLServiceStandIn standIn = new XMLServiceStandIn();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if ("http".equals(args[0])) {
            standIn.startHttp(new InetSocketAddress(loopback, Integer.parseInt(args[1])), args[2], args[3],
                    sslContext(args, 4, false));
        } else if ("tcp".equals(args[0])) {
            SSLContext context = sslContext(args, 2, false);
            int port = Integer.parseInt(args[1]);
            standIn.serverSocket = context == null ? new ServerSocket(port, 50, loopback)
                    : context.getServerSocketFactory().createServerSocket(port, 50, loopback);
            standIn.acceptLoop();
        } else if ("iview".equals(args[0])) {
            SSLContext context = sslContext(args, 3, true);
            int port = Integer.parseInt(args[2]);
            standIn.serve(context == null ? new Socket(args[1], port)
                    : context.getSocketFactory().createSocket(args[1], port));
        } else {
            throw new IllegalArgumentException("mode must be http, tcp or iview");
        }
        return standIn;
    }

    /**
     * The listening port, in the http and tcp modes.
     */
    public int getPort() {
        return httpServer != null ? httpServer.getAddress().getPort() : serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /**
     * The reply rule: null when the document holds neither a Request nor a Notification.
     */
    static String reply(String document) {
        document = document.trim();
        if (document.contains("<Request>")) {
            return document.replace("<Request>", "<Response>").replace("</Request>", "</Response>");
        }
        return document.contains("<Notification>") ? document : null;
    }

    /**
     * The key store (or, for trust, the trust store) named at args[index], with its password after
     * it; null, for a plain connection, when the arguments stop before it.
     */
    private static SSLContext sslContext(String[] args, int index, boolean trust) throws Exception {
        if (args.length < index + 2) {
            return null;
        }
        char[] password = args[index + 1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(args[index]);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (trust) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            context.init(null, factory.getTrustManagers(), null);
        } else {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password);
            context.init(factory.getKeyManagers(), null, null);
        }
        return context;
    }

    private void startHttp(InetSocketAddress address, final String user, final String password, SSLContext context)
            throws IOException {
        if (context == null) {
            httpServer = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            httpServer = httpsServer;
        }
        httpServer.createContext("/xmlservice/entry", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = exchange.getRequestBody().read(chunk)) != -1;) {
                    body.write(chunk, 0, n);
                }
                String reply = reply(new String(body.toByteArray(), StandardCharsets.UTF_8));
                // One line, since the client reads only the first line of the body.
                byte[] out = (reply == null ? "" : reply.replaceAll("[\r\n]+", "") + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        }).setAuthenticator(new BasicAuthenticator("xmlservice") {
            public boolean checkCredentials(String givenUser, String givenPassword) {
                return user.equals(givenUser) && password.equals(givenPassword);
            }
        });
        httpServer.start();
    }

    private void acceptLoop() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        serve(serverSocket.accept());
                    }
                } catch (IOException closed) {
                    // close() ends the loop
                }
            }
        }, "stand-in accept").start();
    }

    /**
     * Reads documents split at the root's end tag and writes each reply back on the same socket.
     */
    private void serve(final Socket socket) {
        sockets.add(socket);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    StringBuilder buffer = new StringBuilder();
                    char[] chunk = new char[4096];
                    for (int n; (n = in.read(chunk)) != -1;) {
                        buffer.append(chunk, 0, n);
                        for (int end; (end = buffer.indexOf(END_TOKEN)) != -1;) {
                            String reply = reply(buffer.substring(0, end + END_TOKEN.length()));
                            buffer.delete(0, end + END_TOKEN.length());
                            if (reply != null) {
                                out.write(reply.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            }
                        }
                    }
                } catch (IOException closed) {
                    // the peer or close() ended the connection
                } finally {
                    sockets.remove(socket);
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "stand-in " + socket.getRemoteSocketAddress()).start();
    }
}
