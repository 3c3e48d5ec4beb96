package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the HTTP servers the app talks to, which can't be had: the app-server directory
 * (GET /Open/Server/getappsrv/, a JSON list naming the conference and update servers) and an
 * update mirror (the version text under /soft/android1/version/, the APK under
 * /soft/android1/download/). It serves what it is given and nothing else.
 */
public class AppUpdateServer {

    private final HttpServer server;

    /**
     * @param appServerList body of /Open/Server/getappsrv/; "{host}" in it becomes the host the
     *                      request was sent to
     */
    public AppUpdateServer(int port, final String appServerList, final String versionText, final byte[] apk)
            throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/Open/Server/getappsrv/")) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                reply(exchange, 200, appServerList.replace("{host}", host).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/soft/android1/version/")) {
                reply(exchange, 200, versionText.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/soft/android1/download/")) {
                reply(exchange, 200, apk);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An app-server list whose conference server is confPort and whose update server is updatePort,
     * both on the host the app addressed.
     */
    public static String appServerList(int confPort, int updatePort) {
        return "[{\"errcode\":\"0\",\"errmsg\":\"ok\"},{\"appsrv\":["
                + "{\"id\":\"1\",\"appsrv_name\":\"confsrv\",\"appsrv_addr\":\"{host}:" + confPort + "\"},"
                + "{\"id\":\"2\",\"appsrv_name\":\"updatesrv\",\"appsrv_addr\":\"{host}:" + updatePort + "\"}]}]";
    }

    /**
     * Usage: AppUpdateServer PORT CONFERENCE_PORT VERSION_TEXT_FILE APK_FILE
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: AppUpdateServer PORT CONFERENCE_PORT VERSION_TEXT_FILE APK_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        new AppUpdateServer(port, appServerList(Integer.parseInt(args[1]), port),
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8),
                Files.readAllBytes(Paths.get(args[3])));
        System.out.println("AppUpdateServer listening on port " + port);
    }
}
