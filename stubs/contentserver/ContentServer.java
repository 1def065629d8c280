/*
 * Stand-in for the app's content server (stubs/, not part of the app). It answers the region
 * screen and the product screens, computing every answer from catalogue.json beside it.
 * Start it from the project root:
 *   mvn -q test-compile exec:java -Dexec.mainClass=contentserver.ContentServer -Dexec.classpathScope=test
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves JSON computed from the catalogue file, which is read once when the server is built,
 * through one HTTP context that routes on the request path: /continent, /products?country= and
 * /product?id=. A request without an app_id header gets 403, an unknown path, country code or
 * product id gets 404, and a JSONException gets 500; an empty body is sent with length -1. A
 * continent entry lists its top products by id, each favourite country with the prices of its
 * lowest-usdprice product, and its nations sorted by English name. Country and product lookups
 * scan every continent in catalogue order.
 */
public class ContentServer {
    public static final String CATALOGUE = "stubs/contentserver/catalogue.json";
    private final JSONArray continents;
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public ContentServer(int port) throws IOException, JSONException {
        continents = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8))
                .getJSONArray("continents");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = null;
        int status = 200;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            JSONObject country = path.equals("/products") ? country(query.get("country")) : null;
            JSONObject product = path.equals("/product") ? findProduct(query.get("id")) : null;
            if (exchange.getRequestHeaders().getFirst("app_id") == null)
                status = 403;
            else if (path.equals("/continent"))
                answer = continents().toString();
            else if (country != null) {
                JSONArray products = new JSONArray();
                JSONArray own = country.getJSONArray("products");
                for (int i = 0; i < own.length(); i++)
                    products.put(product(own.getJSONObject(i)));
                answer = products.toString();
            } else if (product != null)
                answer = product(product).toString();
            else
                status = 404;
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    /** The continents as the region screen reads them; nations sorted by English name. */
    private JSONArray continents() throws JSONException {
        JSONArray result = new JSONArray();
        for (int c = 0; c < continents.length(); c++) {
            JSONObject continent = continents.getJSONObject(c);
            JSONArray top = new JSONArray();
            JSONArray ids = continent.getJSONArray("top");
            for (int i = 0; i < ids.length(); i++)
                top.put(product(findProduct(ids.getString(i))));
            JSONArray fav = new JSONArray();
            JSONArray codes = continent.getJSONArray("fav");
            for (int i = 0; i < codes.length(); i++) {
                JSONObject country = country(codes.getString(i));
                JSONObject cheapest = null;
                JSONArray products = country.getJSONArray("products");
                for (int j = 0; j < products.length(); j++)
                    if (cheapest == null || products.getJSONObject(j).getDouble("usdprice") < cheapest.getDouble("usdprice"))
                        cheapest = products.getJSONObject(j);
                fav.put(new JSONObject().put("alpha2_code", country.getString("alpha2_code"))
                        .put("country_name", country.getJSONObject("name"))
                        .put("usdprice", cheapest.getString("usdprice"))
                        .put("rmbprice", cheapest.getString("rmbprice")));
            }
            List<JSONObject> nations = new ArrayList<>();
            JSONArray countries = continent.getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++)
                nations.add(new JSONObject().put("alpha2_code", countries.getJSONObject(i).getString("alpha2_code"))
                        .put("country_name", countries.getJSONObject(i).getJSONObject("name")));
            nations.sort(Comparator.comparing(n -> n.optJSONObject("country_name").optString("en")));
            result.put(new JSONObject().put("name", continent.getJSONObject("name"))
                    .put("top", top).put("fav", fav).put("nation", new JSONArray(nations)));
        }
        return result;
    }

    private JSONObject country(String code) throws JSONException {
        for (int c = 0; c < continents.length(); c++) {
            JSONArray countries = continents.getJSONObject(c).getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++)
                if (countries.getJSONObject(i).getString("alpha2_code").equals(code))
                    return countries.getJSONObject(i);
        }
        return null;
    }

    private JSONObject findProduct(String id) throws JSONException {
        for (int c = 0; c < continents.length(); c++) {
            JSONArray countries = continents.getJSONObject(c).getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONArray products = countries.getJSONObject(i).getJSONArray("products");
                for (int j = 0; j < products.length(); j++)
                    if (products.getJSONObject(j).getString("id").equals(id))
                        return products.getJSONObject(j);
            }
        }
        return null;
    }

    /** A product in the shape of the region screen's top items. */
    private static JSONObject product(JSONObject product) throws JSONException {
        return new JSONObject().put("product_id", product.getString("id"))
                .put("title", product.getJSONObject("title"))
                .put("usdprice", product.getString("usdprice"))
                .put("rmbprice", product.getString("rmbprice"));
    }

    public static void main(String[] args) throws Exception {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server at " + server.getUrl());
        Thread.currentThread().join();
    }
}
