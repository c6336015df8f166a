// Stand-in for the four servers KiwiVPN calls, which can't be reached here: the VPN server list, the backend,
// the app list and the IP lookup, answered from the data files in the folder given as the first argument,
// plus a TCP listener (the stand-in VPN server) on a loopback port for each listed server that its data marks up.
// Runs in its own JVM (see stubs/device/.../Device.java): HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandInServers {
    private static final String CSV_HEADER = "#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,"
            + "Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Path data;
    /** The port of each listed server's stand-in VPN server; nothing listens on a down server's port. */
    private final Map<String, Integer> vpnPorts = new HashMap<>();

    StandInServers(Path data) {
        this.data = data;
    }

    /** args: data folder, PKCS12 key store of the HTTPS certificate, its password. */
    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers(Paths.get(args[0]));
        servers.startVpnServers();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/iphone/", servers.handler(servers::serverList));
        https.createContext("/android/api/getTikoID", servers.handler(servers::backend));
        https.createContext("/android/api/getAppList", servers.handler(servers::appList));
        https.createContext("/icons/", servers::icon);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 50);
        http.createContext("/batch", servers.handler(servers::ipLookup));
        http.start();
        System.out.println("ready");
    }

    private List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private Properties properties(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(data.resolve(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** vpn-servers.tsv: the 14 list columns before the config, then "up" or "down". */
    void startVpnServers() throws IOException {
        for (String[] server : table("vpn-servers.tsv")) {
            ServerSocket socket = new ServerSocket(0, 50, LOOPBACK);
            vpnPorts.put(server[0], socket.getLocalPort());
            if (server[14].equals("up")) {
                Thread accept = new Thread(() -> {
                    while (true) {
                        // Each connection is accepted and then closed at once with nothing written
                        // to it, so a client finds the port open but gets no handshake and never
                        // brings a tunnel up, unlike a real OpenVPN server.
                        try (Socket client = socket.accept()) {
                            client.getOutputStream().flush();
                        } catch (IOException e) {
                            return;
                        }
                    }
                });
                accept.setDaemon(true);
                accept.start();
            } else {
                socket.close();
            }
        }
    }

    String serverList(String body) throws IOException {
        StringBuilder csv = new StringBuilder("*vpn_servers\r\n").append(CSV_HEADER).append("\r\n");
        for (String[] server : table("vpn-servers.tsv")) {
            String config = "client\ndev tun\nproto tcp\nremote " + LOOPBACK.getHostAddress() + " " + vpnPorts.get(server[0])
                    + "\nresolv-retry infinite\nnobind\n";
            csv.append(String.join(",", java.util.Arrays.copyOf(server, 14))).append(',')
                    .append(Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        return csv.append("*\r\n").toString();
    }

    /** success with the ad unit ids at the current version code, update with the store link below it, error otherwise. */
    String backend(String body) throws IOException {
        Map<String, String> form = form(body);
        Properties app = properties("backend.properties");
        JsonObject answer = new JsonObject();
        if (!app.getProperty("app_name").equals(form.get("app_name")) || !app.getProperty("package_name").equals(form.get("package_name"))) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "unknown app");
            return answer.toString();
        }
        int current = Integer.parseInt(app.getProperty("version_code"));
        int version;
        try {
            version = Integer.parseInt(form.getOrDefault("version_code", ""));
        } catch (NumberFormatException e) {
            version = Integer.MAX_VALUE;
        }
        if (version == current) {
            answer.addProperty("status", "success");
            for (String unit : new String[]{"am_banner", "am_native", "am_interstitial", "fb_interstitial", "an_interstitial"}) {
                answer.addProperty(unit, app.getProperty(unit));
            }
        } else if (version < current) {
            answer.addProperty("status", "update");
            answer.addProperty("package_name", app.getProperty("store_link"));
        } else {
            answer.addProperty("status", "error");
            answer.addProperty("message", "unknown version");
        }
        return answer.toString();
    }

    /** The apps of apps.tsv (name, link, icon file) for the app that backend.properties knows. */
    String appList(String body) throws IOException {
        Map<String, String> form = form(body);
        JsonObject answer = new JsonObject();
        if (!properties("backend.properties").getProperty("package_name").equals(form.get("package_name"))) {
            answer.addProperty("status", "error");
            return answer.toString();
        }
        JsonArray content = new JsonArray();
        for (String[] row : table("apps.tsv")) {
            JsonObject app = new JsonObject();
            app.addProperty("app_name", row[0]);
            app.addProperty("app_link", row[1]);
            app.addProperty("app_icon", "https://apps.example/icons/" + row[2]);
            content.add(app);
        }
        answer.addProperty("status", "success");
        answer.add("content", content);
        return answer.toString();
    }

    /** Answers each {query, lang} from ip-locations.tsv (ip, city, country, country code). */
    String ipLookup(String body) throws IOException {
        Map<String, String[]> locations = new HashMap<>();
        for (String[] row : table("ip-locations.tsv")) {
            locations.put(row[0], row);
        }
        JsonArray answers = new JsonArray();
        for (JsonElement element : new Gson().fromJson(body, JsonArray.class)) {
            String ip = element.getAsJsonObject().get("query").getAsString();
            String[] location = locations.get(ip);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", location == null ? "fail" : "success");
            if (location == null) {
                answer.addProperty("message", "no location");
            } else {
                answer.addProperty("country", location[2]);
                answer.addProperty("countryCode", location[3]);
                answer.addProperty("city", location[1]);
            }
            answer.addProperty("query", ip);
            answers.add(answer);
        }
        return answers.toString();
    }

    private void icon(HttpExchange exchange) throws IOException {
        Path file = data.resolve("icons").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        }
        exchange.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    interface Answer {
        String answer(String body) throws IOException;
    }

    private HttpHandler handler(Answer answer) {
        return exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, "text/plain; charset=utf-8", answer.answer(body).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
