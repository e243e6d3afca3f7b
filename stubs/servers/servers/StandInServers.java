/*
 * Stand-ins for the two servers the agent calls (not their code), HTTPS on 127.0.0.1 only:
 * - a small working replacement of the region lookup, POST /KnoxGSLB/lookup/bbc, which checks the
 *   request and answers with the endpoint of the licence stand-in;
 * - a licence server stand-in that always refuses (HTTP 403 with a JSON body), whatever it gets.
 *   It decrypts nothing and signs nothing.
 * Their TLS key is stubs/servers/tls.p12 (keytool, SAN ip:127.0.0.1, password "stand-in"), which
 * the test JVM is told to trust.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer mLookup;
    private final HttpsServer mLicence;
    /** The path of every request the licence stand-in received. */
    public final List<String> licenceRequests = Collections.synchronizedList(new ArrayList<>());

    private StandInServers() throws Exception {
        SSLContext tls = tlsContext();
        mLicence = server(tls);
        mLicence.createContext("/", exchange -> {
            licenceRequests.add(exchange.getRequestURI().getPath());
            read(exchange);
            reply(exchange, 403, fail("LICENCE_REFUSED", "the licence stand-in refuses every request"));
        });
        mLookup = server(tls);
        mLookup.createContext("/KnoxGSLB/lookup/bbc", this::lookup);
        mLicence.start();
        mLookup.start();
    }

    public static StandInServers start() throws Exception {
        return new StandInServers();
    }

    /** host:port of the region lookup, as the agent's S_BBC_URL setting takes it. */
    public String lookupAddress() {
        return "127.0.0.1:" + mLookup.getAddress().getPort();
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        JSONObject data = null;
        String signature = null;
        try {
            JSONObject request = new JSONObject(body);
            data = request.optJSONObject("data");
            signature = request.optString("signature", null);
        } catch (Exception e) {
            // not JSON: answered as a bad request below
        }
        if (!"POST".equals(exchange.getRequestMethod()) || data == null || data.optString("deviceid", "").isEmpty()
                || signature == null || signature.isEmpty()) {
            reply(exchange, 400, fail("4001", "deviceid and signature are required"));
            return;
        }
        try {
            JSONObject endpoint = new JSONObject().put("protocol", "https").put("url", "127.0.0.1")
                    .put("port", String.valueOf(mLicence.getAddress().getPort()));
            reply(exchange, 200, new JSONObject().put("service", "bbc")
                    .put("endpoint", new JSONArray().put(endpoint)).toString());
        } catch (org.json.JSONException e) {
            reply(exchange, 500, fail("5000", e.getMessage()));
        }
    }

    private static String fail(String code, String description) {
        try {
            return new JSONObject().put("status", "fail").put("error",
                    new JSONObject().put("error_code", code).put("error_description", description)).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static HttpsServer server(SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servers/tls.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    @Override
    public void close() {
        mLookup.stop(0);
        mLicence.stop(0);
    }
}
