/*
 * Stand-in for an NTRIP caster (a server): a small working NTRIP v1 caster on loopback. It serves a
 * source table on "GET /", takes a source's "SOURCE <password> /<mount>" and clients' "GET /<mount>"
 * with Basic auth, and relays each mount's source bytes (or bytes fed to it) to that mount's clients.
 */
package com.braleren.s100;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster {
    private final ServerSocket server;
    private final String sourcePassword;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, List<OutputStream>> clients = new HashMap<>();
    /** What the clients of each mount sent upstream (their GGA). */
    public final Map<String, ByteArrayOutputStream> upstream = new HashMap<>();

    public NtripCaster(String sourcePassword) throws IOException {
        this.sourcePassword = sourcePassword;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::Accept, "NtripCaster");
        thread.setDaemon(true);
        thread.start();
    }

    public int Port() {
        return server.getLocalPort();
    }

    public void AddUser(String user, String password) {
        users.put(user, password);
    }

    public void Close() throws IOException {
        server.close();
    }

    /** Sends bytes to every client of the mount, as its source would. */
    public void Feed(String mount, byte[] bytes) {
        for (OutputStream out : Clients(mount)) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Clients(mount).remove(out);
            }
        }
    }

    public int ClientCount(String mount) {
        return Clients(mount).size();
    }

    private synchronized List<OutputStream> Clients(String mount) {
        return clients.computeIfAbsent(mount.startsWith("/") ? mount.substring(1) : mount, m -> new CopyOnWriteArrayList<>());
    }

    private void Accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> Serve(socket), "NtripCasterConnection").start();
            } catch (IOException ignored) {
            }
        }
    }

    private void Serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            List<String> header = ReadHeader(in);
            if (header.isEmpty())
                return;
            String[] request = header.get(0).split(" ");
            if (request[0].equals("SOURCE") && request.length >= 3) {
                if (!request[1].equals(sourcePassword)) {
                    Reply(out, "ERROR - Bad Password\r\n");
                    return;
                }
                Reply(out, "ICY 200 OK\r\n");
                Clients(request[2]);
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) >= 0)
                    Feed(request[2], java.util.Arrays.copyOf(buffer, n));
            } else if (request[0].equals("GET") && request.length >= 2 && request[1].equals("/")) {
                StringBuilder table = new StringBuilder();
                List<String> mounts;
                synchronized (this) {
                    mounts = new ArrayList<>(clients.keySet());
                }
                for (String mount : mounts)
                    table.append("STR;").append(mount).append(";").append(mount).append(";RTCM 3;;2;GPS;SNIP;XXX;0;0;1;0;none;B;N;0;\r\n");
                Reply(out, "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + table.length() + "\r\n\r\n" + table + "ENDSOURCETABLE\r\n");
            } else if (request[0].equals("GET") && request.length >= 2) {
                if (!Authorized(header)) {
                    Reply(out, "HTTP/1.0 401 Unauthorized\r\n\r\n");
                    return;
                }
                // Any authorized GET opens the mount it names, even one that no source serves; an
                // NTRIP v1 caster answers an unknown mount with its source table instead.
                String mount = request[1].substring(1);
                Reply(out, "ICY 200 OK\r\n");
                Clients(mount).add(out);
                ByteArrayOutputStream received;
                synchronized (this) {
                    received = upstream.computeIfAbsent(mount, m -> new ByteArrayOutputStream());
                }
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
                Clients(mount).remove(out);
            } else {
                Reply(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
            }
        } catch (IOException ignored) {
        }
    }

    private boolean Authorized(List<String> header) {
        for (String line : header) {
            if (line.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                String[] login = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8).split(":", 2);
                return login.length == 2 && login[1].equals(users.get(login[0]));
            }
        }
        return false;
    }

    /** The request's lines up to the blank line that ends them. */
    private static List<String> ReadHeader(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                String l = line.toString().trim();
                if (l.isEmpty() && !lines.isEmpty())
                    break;
                if (!l.isEmpty())
                    lines.add(l);
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        return lines;
    }

    private static void Reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
