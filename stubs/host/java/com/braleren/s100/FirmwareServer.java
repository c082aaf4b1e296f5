/*
 * Stand-in for the firmware download server (https://firmware.example/..., the esp32_fw_url* and
 * esp32_fw_ver_url* resources): a small HTTP server on loopback that serves the files put in it by
 * path and answers 404 for any other. It points the app's URLs at itself without touching the app:
 * a java.net URL stream handler, set once for the JVM, sends https://firmware.example/<path> to the
 * loopback port named by the system property "firmware.example"; other URLs keep their own handlers.
 */
package com.braleren.s100;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirmwareServer {
    public static final String HOST = "firmware.example";
    private final ServerSocket server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts serving on a free loopback port and sends https://firmware.example there. */
    public FirmwareServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty(HOST, String.valueOf(server.getLocalPort()));
        SetUrlHandler();
        Thread thread = new Thread(this::Accept, "FirmwareServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves body at path (e.g. "/esp32_fw.bin"). */
    public void Put(String path, byte[] body) {
        files.put(path, body);
    }

    public void Close() throws IOException {
        server.close();
    }

    /** Sets the handler once for the JVM (a system property remembers it across Robolectric's class loaders). */
    private static synchronized void SetUrlHandler() throws IOException {
        if (System.getProperty(HOST + ".handler") != null)
            return;
        URL httpsDefault = new URL("https://localhost/");
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(HOST);
                if (!HOST.equalsIgnoreCase(u.getHost()) || port == null)
                    return new URL(httpsDefault, u.toExternalForm()).openConnection();
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), Integer.parseInt(port), u.getFile()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        System.setProperty(HOST + ".handler", "set");
    }

    private void Accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                Serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException ignored) {
            }
        }
    }

    private void Serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        while (!request.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0)
            request.append((char) c);
        String[] line = request.toString().split(" ");
        byte[] body = line.length >= 2 && line[0].equals("GET") ? files.get(line[1]) : null;
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null)
            body = new byte[0];
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
