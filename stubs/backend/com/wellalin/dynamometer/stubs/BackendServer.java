// Stands in for the app's REST backend (force API and identity service): a small working server
// on a loopback port that keeps users, tokens, profiles, patients and tests in memory and serves
// the test-area catalogue from testareas.json beside it.
package com.wellalin.dynamometer.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** The user JSON the app reads into model.User ({taoId, token, forceProfile, user}), by lower-cased email. */
    private static final Map<String, JsonObject> USERS = new HashMap<>();
    private static final Map<String, String> PASSWORDS = new HashMap<>();
    /** Token to lower-cased email. */
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, JsonObject> PATIENTS = new LinkedHashMap<>();
    /** Uploaded tests by testee id. */
    private static final Map<String, List<JsonObject>> TESTS = new HashMap<>();
    private static JsonArray testAreas;
    private static boolean started;

    private BackendServer() {
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /**
     * Binds 127.0.0.1 on the port of the dynamometer.base_url property, once. A port already bound
     * means the server already runs in this JVM (another class loader), so it just returns.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        int port = URI.create(System.getProperty("dynamometer.base_url")).getPort();
        try (Reader reader = new InputStreamReader(BackendServer.class.getResourceAsStream("testareas.json"), StandardCharsets.UTF_8)) {
            testAreas = JsonParser.parseReader(reader).getAsJsonArray();
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                started = true;
                return;
            }
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread inherits daemon status from the thread that starts the server
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int code;
        String out;
        try {
            synchronized (BackendServer.class) {
                out = route(route, ex).toString();
            }
            code = route.equals("POST /api/force/register") || route.equals("POST /api/force/patient")
                    || route.equals("POST /api/force/test") ? 201 : 200;
        } catch (Status s) {
            code = s.code;
            out = "{\"status\":" + code + "}";
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | ClassCastException | NumberFormatException e) {
            code = 400;
            out = "{\"status\":400}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonElement route(String route, HttpExchange ex) throws IOException {
        switch (route) {
            case "POST /api/force/register":
                return register(body(ex));
            case "POST /api/force/login":
                return login(body(ex));
            case "POST /sync/LoginWithFacebook":
                return socialLogin(body(ex), "accessToken");
            case "POST /sync/LoginWithGoogle":
                return socialLogin(body(ex), "idToken");
            case "POST /api/force/profile":
                return updateProfile(auth(ex), body(ex));
            case "POST /identity/profile/update":
                return updateConsent(auth(ex), body(ex));
            case "POST /identity/password/forgot":
                return forgotPassword(body(ex));
            case "GET /api/force/testarea":
                auth(ex);
                return testAreas.deepCopy();
            case "POST /api/force/patient":
                return savePatient(auth(ex), body(ex));
            case "GET /api/force/patient":
                return patients(auth(ex), query(ex, "ptId"));
            case "PATCH /api/force/patient/archive":
                return archivePatient(auth(ex), body(ex));
            case "POST /api/force/test":
                return saveTest(auth(ex), body(ex));
            default:
                throw new Status(404);
        }
    }

    private static JsonElement register(JsonObject b) {
        String email = str(b, "email");
        String password = str(b, "password");
        if (isEmpty(email) || isEmpty(password)) {
            throw new Status(400);
        }
        if (USERS.containsKey(key(email))) {
            throw new Status(409);
        }
        JsonObject user = newUser(email, str(b, "fullName"), str(b, "role"), b.has("firebaseConsent") && b.get("firebaseConsent").getAsBoolean());
        JsonObject profile = user.getAsJsonObject("forceProfile");
        for (String k : new String[]{"dateFormat", "language"}) {
            if (str(b, k) != null) {
                profile.addProperty(k, str(b, k));
            }
        }
        PASSWORDS.put(key(email), password);
        return user;
    }

    private static JsonElement login(JsonObject b) {
        String email = str(b, "email");
        JsonObject user = email == null ? null : USERS.get(key(email));
        if (user == null || !PASSWORDS.containsKey(key(email)) || !PASSWORDS.get(key(email)).equals(str(b, "password"))) {
            throw new Status(401);
        }
        return user;
    }

    /** The user for the DTO's email, created on first use; 401 without a sign-in token or email. */
    private static JsonElement socialLogin(JsonObject b, String tokenKey) {
        String email = str(b, "email");
        if (isEmpty(str(b, tokenKey)) || isEmpty(email)) {
            throw new Status(401);
        }
        JsonObject user = USERS.get(key(email));
        return user != null ? user : newUser(email, "", "Member", false);
    }

    private static JsonObject newUser(String email, String fullName, String role, boolean optin) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", UUID.randomUUID().toString());
        profile.addProperty("email", email);
        profile.addProperty("forceScale", "Linear");
        profile.addProperty("patientMode", "Unassigned");
        profile.addProperty("units", "Imperial");
        profile.addProperty("device", "");
        profile.addProperty("testTime", 5);
        profile.addProperty("forceWeightRatioEnabled", true);
        profile.addProperty("doubleSqueezeEnabled", true);
        JsonObject consent = new JsonObject();
        consent.addProperty("optin", optin);
        JsonObject info = new JsonObject();
        info.addProperty("id", UUID.randomUUID().toString());
        info.addProperty("email", email);
        info.addProperty("fullName", fullName == null ? "" : fullName);
        info.addProperty("role", role == null ? "Member" : role);
        info.add("firebaseConsent", consent);
        JsonObject user = new JsonObject();
        user.addProperty("taoId", info.get("id").getAsString());
        user.addProperty("token", UUID.randomUUID().toString());
        user.add("forceProfile", profile);
        user.add("user", info);
        USERS.put(key(email), user);
        TOKENS.put(user.get("token").getAsString(), key(email));
        return user;
    }

    /** The flat profile syncUserData sends; only the keys present are stored. */
    private static JsonElement updateProfile(JsonObject user, JsonObject b) {
        JsonObject profile = user.getAsJsonObject("forceProfile");
        JsonObject info = user.getAsJsonObject("user");
        for (String k : new String[]{"device", "forceScale", "patientMode", "units"}) {
            if (str(b, k) != null) {
                profile.addProperty(k, str(b, k));
            }
        }
        if (has(b, "testTime")) {
            profile.addProperty("testTime", b.get("testTime").getAsInt());
        }
        for (String k : new String[]{"forceWeightRatioEnabled", "doubleSqueezeEnabled"}) {
            if (has(b, k)) {
                profile.addProperty(k, b.get(k).getAsBoolean());
            }
        }
        if (str(b, "name") != null) {
            info.addProperty("fullName", str(b, "name"));
        }
        if (has(b, "firebaseConsent")) {
            info.getAsJsonObject("firebaseConsent").addProperty("optin", b.get("firebaseConsent").getAsBoolean());
        }
        return user;
    }

    private static JsonElement updateConsent(JsonObject user, JsonObject b) {
        JsonObject consent = b.getAsJsonObject("firebaseConsent");
        if (consent == null || !has(consent, "optin")) {
            throw new Status(400);
        }
        user.getAsJsonObject("user").getAsJsonObject("firebaseConsent").addProperty("optin", consent.get("optin").getAsBoolean());
        return user;
    }

    private static JsonElement forgotPassword(JsonObject b) {
        String email = str(b, "email");
        if (isEmpty(email)) {
            throw new Status(400);
        }
        if (!USERS.containsKey(key(email))) {
            throw new Status(404);
        }
        JsonObject out = new JsonObject();
        out.addProperty("email", email);
        return out;
    }

    /** Creates the patient with a new id, or replaces the caller's patient with the id sent. */
    private static JsonElement savePatient(JsonObject user, JsonObject b) {
        String email = email(user);
        String id = str(b, "id");
        if (isEmpty(id)) {
            id = UUID.randomUUID().toString();
        } else if (PATIENTS.containsKey(id) && !email.equals(str(PATIENTS.get(id), "ptId"))) {
            throw new Status(404);
        }
        b.addProperty("id", id);
        b.addProperty("ptId", email);
        PATIENTS.put(id, b);
        return b;
    }

    private static JsonElement patients(JsonObject user, String ptId) {
        String email = email(user);
        if (!email.equalsIgnoreCase(ptId)) {
            throw new Status(403);
        }
        JsonArray out = new JsonArray();
        for (JsonObject p : PATIENTS.values()) {
            if (email.equals(str(p, "ptId"))) {
                out.add(p);
            }
        }
        return out;
    }

    private static JsonElement archivePatient(JsonObject user, JsonObject b) {
        JsonObject patient = PATIENTS.get(str(b, "id"));
        if (patient == null || !email(user).equals(str(patient, "ptId"))) {
            throw new Status(404);
        }
        if (!has(b, "archived")) {
            throw new Status(400);
        }
        patient.addProperty("archived", b.get("archived").getAsBoolean());
        return patient;
    }

    private static JsonElement saveTest(JsonObject user, JsonObject b) {
        String testee = str(b, "testeeId");
        b.addProperty("id", UUID.randomUUID().toString());
        b.addProperty("ptId", email(user));
        TESTS.computeIfAbsent(testee == null ? "" : testee, k -> new ArrayList<>()).add(b);
        return b;
    }

    /** The user whose token is the whole Authorization value; 401 otherwise. */
    private static JsonObject auth(HttpExchange ex) {
        String email = TOKENS.get(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            throw new Status(401);
        }
        return USERS.get(email);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        JsonElement json = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        if (!json.isJsonObject()) {
            throw new Status(400);
        }
        return json.getAsJsonObject();
    }

    /** A query parameter; '+' is kept, since the app puts the email in the query unencoded. */
    private static String query(HttpExchange ex, String name) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1).replace("+", "%2B"), "UTF-8");
            }
        }
        return null;
    }

    private static boolean has(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull();
    }

    private static String str(JsonObject o, String k) {
        return has(o, k) ? o.get(k).getAsString() : null;
    }

    private static String email(JsonObject user) {
        return user.getAsJsonObject("forceProfile").get("email").getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }
}
