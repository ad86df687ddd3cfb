/*
 * Serves four paths on one JDK HttpServer bound to the loopback address. start() stops any earlier
 * server and draws a fresh six-digit user id. A pay request must send that id as uid or it gets
 * 21006. A valid pay request answers 21002 unless the paid flag is set, in which case it answers
 * 1.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the login, download and pay servers that X6NetMessage talks to (outside servers
 * that cannot be had). Run it on this machine and point XNetWork at it with -Dxnet.host=host:port.
 * Login issues a user id, download answers the install-notify address, the notify POST is
 * accepted, and the pay call answers unpaid (code 21002) unless test code sets {@link #paid}.
 * <p>
 * Start: java -cp target/classes server.PayServer [port] (default 8080).
 */
public class PayServer {

    /** Set by test code only. */
    public static volatile boolean paid = false;

    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();
    private static String userId;

    /** Starts listening on port (0 = any free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        userId = String.valueOf(100000 + random.nextInt(900000));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bizcontrol/LoginOnlineGame", PayServer::login);
        server.createContext("/DownloadGame", PayServer::download);
        server.createContext("/InstallNotify", PayServer::notify);
        server.createContext("/agency_fund.php", PayServer::pay);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!q.containsKey("cpId") || !q.containsKey("cpServiceId")) {
            answer(ex, 400, "");
            return;
        }
        answer(ex, 200, "userId=" + userId + " key=" + Long.toHexString(random.nextLong()));
    }

    private static void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!q.containsKey("CPID") || !q.containsKey("uaStr")) {
            answer(ex, 400, "");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        answer(ex, 200, "MIDlet-Install-Notify: http://" + host + "/InstallNotify?CPID=" + q.get("CPID") + "\r\n");
    }

    private static void notify(HttpExchange ex) throws IOException {
        String body = new String(read(ex.getRequestBody()), "UTF-8");
        if (!"POST".equals(ex.getRequestMethod()) || !body.startsWith("900")) {
            answer(ex, 400, "");
            return;
        }
        answer(ex, 200, "");
    }

    /** 1 = paid; 2 followed by a four-digit reason otherwise. */
    private static void pay(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String reply;
        if (!userId.equals(q.get("uid"))) {
            reply = "21006";
        } else if (!validAmount(q.get("Amt")) || q.get("porder") == null) {
            reply = "21008";
        } else {
            reply = paid ? "1" : "21002";
        }
        answer(ex, 200, reply);
    }

    private static boolean validAmount(String amt) {
        try {
            return amt != null && Integer.parseInt(amt) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("PayServer listening on localhost:" + port);
    }
}
