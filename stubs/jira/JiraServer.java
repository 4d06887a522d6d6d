/*
 * Stand-in for a JIRA server with the Structure REST service, which can't be had here: serves a
 * JSON data file on 127.0.0.1 to users with its user and password. Its licence endpoint always
 * refuses. Start: java -cp target/structure-cli.jar jira.JiraServer PORT DATA-FILE
 */
package jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JiraServer {

    static final String STRUCTURE = "/rest/structure/2.0/structure";

    public final JSONObject data;
    private final HttpServer server;

    public JiraServer(int port, JSONObject data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        JSONObject data = (JSONObject) JSONValue.parse(Files.readString(Paths.get(args[1])));
        System.out.println("Stand-in JIRA server at http://127.0.0.1:" + new JiraServer(Integer.parseInt(args[0]), data).start());
    }

    /**
     * Returns the port it listens on.
     */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String credentials = data.get("user") + ":" + data.get("password");
        String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        int code = 200;
        Object answer;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = message("Authentication failed.");
        } else if (path.startsWith("/rest/license/")) {
            code = 403;
            answer = message("No valid licence for " + path.substring(path.lastIndexOf('/') + 1) + ".");
        } else {
            answer = route(path, exchange);
            if (answer == null) {
                code = 404;
                answer = message("Not found: " + path);
            }
        }
        byte[] body = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String path, HttpExchange exchange) {
        JSONObject serverInfo = (JSONObject) data.get("serverInfo");
        JSONArray structures = (JSONArray) data.get("structures");
        switch (path) {
            case "/rest/api/2/serverInfo":
                return serverInfo;
            case "/rest/connector/1.0/serverInfo":
                return data.get("connector");
            case STRUCTURE:
                return object("structures", structures);
            case "/rest/structure/2.0/info":
                JSONObject info = new JSONObject((Map) data.get("structure"));
                info.put("platformVersion", serverInfo.get("version"));
                info.put("_links", object("self", "http://" + exchange.getRequestHeaders().getFirst("Host") + path));
                return info;
            default:
                for (Object structure : structures) {
                    if (path.equals(STRUCTURE + "/" + ((Map) structure).get("id"))) {
                        return structure;
                    }
                }
                return null;
        }
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    private static JSONObject message(String text) {
        return object("message", text);
    }
}
