// Stands in for the app's own server (api_url) and the outside services behind it, which are not served and can't
// run here: HTTP, Basic/Bearer auth, JSON and routing of the calls that the app makes (see design.md's table).
// The data and rules are in Store, the payment gateway in PaymentGateway, the SMS gateway in SmsGateway and the
// TAXISnet sign-in service in TaxisSignIn. Tests start it on the port of api_url; by hand: mvn -B -q compile exec:java
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    // the same values as res/values/config.xml (api_username, api_password, viva_client_id, viva_client_secret)
    static final String API_USERNAME = "agrinio_app";
    static final String API_PASSWORD = "agrinio_secret";
    static final String VIVA_CLIENT_ID = "agrinio_viva_client";
    static final String VIVA_CLIENT_SECRET = "agrinio_viva_secret";
    static final int DEFAULT_PORT = 8080;  // the port of api_url
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    private final HttpServer http;
    private final PaymentGateway gateway = new PaymentGateway();
    private final Store store;

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/agrinio.json")) {
            if (in == null) throw new IOException("stubserver/agrinio.json is not on the class path");
            store = new Store(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), gateway);
        } catch (JSONException e) {
            throw new IOException("bad data file", e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void setApprovePayments(boolean approve) {
        gateway.setApprove(approve);
    }

    public void setClock(Clock clock) {
        store.setClock(clock);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server listening on http://localhost:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        try {
            if (path.startsWith("/api/")) {
                if (!basic(auth, API_USERNAME, API_PASSWORD)) {
                    send(ex, 401, JSON, error("unauthorized"));
                    return;
                }
                JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                JSONObject out = api(path.substring(5).split("/"), method, in);
                send(ex, out == null ? 404 : 200, JSON, out == null ? error("not found") : out.toString());
            } else if (path.equals("/connect/token") && method.equals("POST")) {
                if (!basic(auth, VIVA_CLIENT_ID, VIVA_CLIENT_SECRET)) send(ex, 401, JSON, error("invalid_client"));
                else if (!"client_credentials".equals(form(body).get("grant_type"))) send(ex, 400, JSON, error("unsupported_grant_type"));
                else send(ex, 200, JSON, gateway.token().toString());
            } else if (path.startsWith("/nativecheckout/v2/") && method.equals("POST")) {
                if (auth == null || !auth.startsWith("Bearer ") || !gateway.knows(auth.substring(7).trim())) {
                    send(ex, 401, JSON, error("unauthorized"));
                    return;
                }
                JSONObject in = new JSONObject(body), out = null;
                if (path.endsWith("/chargetokens")) out = gateway.chargeToken(in);
                if (path.endsWith("/transactions")) out = gateway.transaction(in);
                send(ex, out == null ? 400 : 200, JSON, out == null ? error("bad request") : out.toString());
            } else if (path.equals("/auth/taxis")) {
                send(ex, 200, HTML, TaxisSignIn.form());
            } else if (path.equals("/auth/taxis/callback")) {
                send(ex, 200, HTML, TaxisSignIn.callback(form(method.equals("POST") ? body : query == null ? "" : query), store));
            } else {
                send(ex, 404, JSON, error("not found"));
            }
        } catch (JSONException e) {
            send(ex, 400, JSON, error(e.toString()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON, error(e.toString()));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");  // no stale pooled connections once a test stops it
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // the app's own API: /api/<parts>; null when no such call
    private JSONObject api(String[] p, String method, JSONObject in) throws JSONException {
        String call = String.join("/", p);
        boolean post = method.equals("POST");
        if (post && call.equals("get_station_info")) return store.stationInfo(in);
        if (post && call.equals("biker/add")) return store.addBiker(in);
        if (post && p.length == 3 && p[0].equals("biker") && p[1].equals("verify")) return store.verify(p[2], in);
        if (post && p.length == 3 && p[0].equals("biker") && p[1].equals("payment")) return store.creditPayment(p[2], in);
        if (post && call.equals("rental")) return store.rentals(in);
        if (post && call.equals("rental/add")) return store.addRental(in);
        if (method.equals("GET") && p.length == 3 && p[0].equals("bike") && p[2].equals("unlock")) return store.unlock(p[1]);
        if (post && p.length == 3 && p[0].equals("bike") && p[2].equals("dock")) return store.dock(p[1], in);
        if (post && call.equals("report")) return store.report(in);
        if (post && call.equals("payment/add")) return store.addPayment(in);
        return null;
    }

    private static boolean basic(String auth, String user, String password) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        try {
            String given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return given.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }
}
