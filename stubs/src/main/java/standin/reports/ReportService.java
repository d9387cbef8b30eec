/* Stand-in for the report-sharing service that /redline upload confirm posts to: an HTTPS server on
 * this machine, under the name the jdk.net.hosts.file setting points here, that keeps each posted
 * report and serves it back. It makes its own certificate with the JDK's keytool and makes this JVM
 * trust it. */
package standin.reports;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReportService {
    private static final String HOST = "reports.example";

    private static final Map<String, byte[]> REPORTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private ReportService() {}

    /** Starts the service once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Path store = Files.createTempDirectory("report-service").resolve("reports.p12");
        store.toFile().deleteOnExit();
        char[] password = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(tls);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/report", ReportService::publish);
        https.createContext("/r/", ReportService::serve);
        https.start();
        server = https;
    }

    /** Keeps a posted JSON object, parsed strictly as a JSON service does, and answers with its url. */
    private static void publish(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "Only POST is accepted here.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JsonReader json = new JsonReader(new StringReader(new String(body, StandardCharsets.UTF_8)));
            json.setStrictness(Strictness.STRICT);
            if (!JsonParser.parseReader(json).isJsonObject() || json.peek() != JsonToken.END_DOCUMENT)
                throw new JsonParseException("not one object");
        } catch (JsonParseException | IOException e) {
            reply(exchange, 400, "A report must be a JSON object.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = UUID.randomUUID().toString().substring(0, 8);
        REPORTS.put(id, body);
        reply(exchange, 200, ("{\"url\": \"https://" + HOST + "/r/" + id + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] report = REPORTS.get(exchange.getRequestURI().getPath().substring("/r/".length()));
        if (report == null) reply(exchange, 404, "No such report.".getBytes(StandardCharsets.UTF_8));
        else reply(exchange, 200, report);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
