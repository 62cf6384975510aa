// Stand-in for the app's API server (https://api-server.example) and the public-IP service
// (https://api.myip.com/): HTTPS on 127.0.0.1:443 with the self-signed stubs/stub.p12.
// Run from the project's root: java stubs/ApiServer.java
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.*;

public class ApiServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Set<String> mSessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/stub.p12"), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "";
        if (path.equals("/app/api/getAppVersion")) {
            answer = "{\"status\":\"404\"}";
            for (String line : Files.readAllLines(Path.of("stubs/sites.txt"))) {
                String[] site = line.split(" ");
                if (site[0].equals(field(body, "webSiteType")) && site[1].equals(field(body, "marketingGroup"))) {
                    String session = UUID.randomUUID().toString();
                    mSessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                    answer = "{\"status\":\"200\",\"domains\":" + array(site[2]) + ",\"ips\":" + array(site[3]) + "}";
                }
            }
        } else if (path.equals("/app/api/keepSession")) {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            answer = mSessions.contains(cookie.replace("SESSION=", "")) ? "{\"status\":\"200\"}" : "{\"status\":\"401\"}";
        } else if (exchange.getRequestHeaders().getFirst("Host").startsWith("api.myip.com")) {
            // The public api.myip.com also returns country and cc fields; this stub answers with
            // the caller's address only.
            answer = "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String array(String list) {
        return "[\"" + String.join("\",\"", list.split(",")) + "\"]";
    }
}
