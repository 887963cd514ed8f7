/*
 * Stand-in for the shop's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver. It answers the app's POST forms under /api/ from the data it holds,
 * starting from seed.json: it checks the user token, stores what is sent and answers from what it
 * holds. JSON goes through org.json (Android's, from android-all on the class path).
 * Started alone with the README's command; the tests and the start command run it in-process.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    /** The port that the app's AppUtils.BASE_URL names. */
    public static final int PORT = 18080;
    public static final String SEED = "stubs/server/seed.json";

    private final HttpServer http;
    private final JSONObject app;
    private final JSONArray users;
    private final JSONArray provinces;
    /** Push tokens by user token, "-" for signed-out devices. */
    private final JSONObject pushTokens = new JSONObject();

    private ShopServer(JSONObject seed, int port) throws IOException, JSONException {
        app = seed.getJSONObject("app");
        users = seed.getJSONArray("users");
        provinces = seed.getJSONArray("provinces");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
    }

    public static ShopServer start(String seedPath, int port) throws IOException, JSONException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        ShopServer server = new ShopServer(new JSONObject(seed), port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : SEED, PORT);
        System.out.println("Shop server stand-in listening on http://127.0.0.1:" + PORT + "/api/");
    }

    /** The stored user with this token, or null. */
    public synchronized JSONObject user(String token) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("token").equals(token)) return user;
        }
        return null;
    }

    public synchronized String pushToken(String userToken) {
        return pushTokens.optString(userToken, null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
            JSONObject result = answer(endpoint, form);
            if (result == null) {
                status = 404;
                result = error("Unknown endpoint " + endpoint);
            }
            answer = result.toString();
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = "{\"error\":true,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    /** The answer to one form, or null for an unknown endpoint. */
    private synchronized JSONObject answer(String endpoint, Map<String, String> form) throws JSONException {
        String token = form.getOrDefault("user_token", "-");
        if (endpoint.equals("view_app")) {
            if (!app.getString("view_uid").equals(form.get("app_view_uid"))) return error("Unknown app view");
            return ok().put("menus", app.getJSONArray("menus"));
        }
        JSONObject user = user(token);
        if (endpoint.equals("refresh_token") && (user != null || token.equals("-"))) {
            pushTokens.put(token, form.get("firebase_token"));
            return ok();
        }
        if (user == null) return error("Your session has ended, please sign in again");

        switch (endpoint) {
            case "view_my_user_address":
                return ok().put("user_address", user.isNull("address") ? JSONObject.NULL : addressOut(user.getJSONObject("address")));
            case "update_my_user_address":
                return updateAddress(user, form);
            case "view_province":
                return ok().put("places", places(provinces));
            case "view_city": {
                JSONObject province = find(provinces, form.get("province"));
                return province == null ? error("Unknown province") : ok().put("places", places(province.getJSONArray("cities")));
            }
            case "view_district": {
                JSONObject city = findCity(form.get("city"));
                return city == null ? error("Unknown city") : ok().put("places", places(city.getJSONArray("districts")));
            }
            case "view_app_driver":
                return ok().put("app", new JSONObject()
                        .put("driver_flag", app.getInt("driver_flag"))
                        .put("driver_status", user.getInt("driver_status"))
                        .put("partner_flag", app.getInt("partner_flag"))
                        .put("partner_all_flag", app.getInt("partner_all_flag"))
                        .put("partner_status", user.getInt("partner_status")));
            case "cancel_account_driver":
                if (user.getInt("driver_status") != 2) return error("There is no driver account to cancel");
                user.put("driver_status", 0);
                return ok().put("message", "Your driver account is cancelled");
            case "update_account_partner":
                if (user.getInt("partner_status") != 0) return error("You have registered as a partner already");
                user.put("partner_status", Integer.parseInt(form.get("partner_status")));
                return ok().put("message", "Your partner registration is sent");
            case "cancel_account_partner":
                if (user.getInt("partner_status") != 2) return error("There is no partner account to cancel");
                user.put("partner_status", 0);
                return ok().put("message", "Your partner account is cancelled");
            case "view_account_driver":
                return ok().put("account", user.isNull("driver") ? JSONObject.NULL : user.getJSONObject("driver"))
                        .put("guide_link", app.optString("guide_link", ""));
            case "update_account_driver_order":
            case "update_account_driver_location":
                return updateDriver(user, endpoint.endsWith("order"), form);
            default:
                return null;
        }
    }

    private JSONObject updateDriver(JSONObject user, boolean order, Map<String, String> form) throws JSONException {
        if (user.isNull("driver")) return error("You have no driver account");
        JSONObject driver = user.getJSONObject("driver");
        if (order) {
            String driverOrder = form.get("driver_order");
            if (!"0".equals(driverOrder) && !"1".equals(driverOrder)) return error("Unknown order status");
            driver.put("driver_order", Integer.parseInt(driverOrder));
        }
        if (form.containsKey("driver_lat") && form.containsKey("driver_lng")) {
            driver.put("driver_lat", form.get("driver_lat")).put("driver_lng", form.get("driver_lng"));
        }
        JSONObject account = new JSONObject()
                .put("driver_lat", driver.opt("driver_lat"))
                .put("driver_lng", driver.opt("driver_lng"));
        JSONObject answer = ok().put("result", new JSONObject().put("account", account));
        return order ? answer.put("message", "Your order status is updated") : answer;
    }

    private JSONObject updateAddress(JSONObject user, Map<String, String> form) throws JSONException {
        for (String key : new String[]{"full_name", "phone_number", "address"}) {
            if (form.getOrDefault(key, "").trim().isEmpty()) return error("Please fill in " + key.replace('_', ' '));
        }
        JSONObject province = find(provinces, form.get("province"));
        JSONObject city = province == null ? null : find(province.getJSONArray("cities"), form.get("city"));
        JSONObject district = city == null ? null : find(city.getJSONArray("districts"), form.get("district"));
        if (district == null) return error("Please choose a province, a city of it and a district of that");
        user.put("address", new JSONObject()
                .put("full_name", form.get("full_name"))
                .put("phone_number", form.get("phone_number"))
                .put("address", form.get("address"))
                .put("province_id", province.getInt("id"))
                .put("city_id", city.getInt("id"))
                .put("district_id", district.getInt("id")));
        return ok().put("message", "Your address is saved");
    }

    /** The stored address with the names of its places. */
    private JSONObject addressOut(JSONObject stored) throws JSONException {
        JSONObject province = find(provinces, stored.getString("province_id"));
        JSONObject city = find(province.getJSONArray("cities"), stored.getString("city_id"));
        JSONObject district = find(city.getJSONArray("districts"), stored.getString("district_id"));
        return new JSONObject(stored.toString())
                .put("province_name", province.getString("name"))
                .put("city_name", city.getString("name"))
                .put("district_name", district.getString("name"));
    }

    private JSONObject findCity(String id) throws JSONException {
        for (int i = 0; i < provinces.length(); i++) {
            JSONObject city = find(provinces.getJSONObject(i).getJSONArray("cities"), id);
            if (city != null) return city;
        }
        return null;
    }

    /** The place in the list whose id is the given text, or null. */
    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray places(JSONArray list) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject place = list.getJSONObject(i);
            out.put(new JSONObject().put("id", place.getInt("id")).put("name", place.getString("name")));
        }
        return out;
    }
}
