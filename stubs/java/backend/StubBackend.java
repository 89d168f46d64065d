// Stand-in for the app's REST backend, which can't be had here: a small in-memory HTTP server
// (JDK HttpServer + Gson) answering the app's /api/v1/ calls from state loaded from /backend/seed.json.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.*;
import java.util.*;
import java.util.regex.*;

public class StubBackend {

    private static final String PREFIX = "/api/v1/";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Pattern BOUNDARY = Pattern.compile("(?i)^multipart/.*;\\s*boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    /** A 1x1 PNG served for the seed's own image files (relative "files/..." URLs). */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String baseUrl;

    // State. Users, companies, rooms and events stay seed-shaped JsonObjects; their internal fields
    // (password, company_id, user_ids, invitations, session_id) never leave the server as such.
    private final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> companies = new LinkedHashMap<Long, JsonObject>();
    private final List<JsonObject> rooms = new ArrayList<JsonObject>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Set<Long> startedEvents = new HashSet<Long>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<JsonObject> contactMessages = new ArrayList<JsonObject>();
    private long nextUserId = 1;
    private long nextEventId = 1;
    private int fileCounter = 0;

    /** An HTTP error answer thrown from the routing code. */
    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
        loadSeed();
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 at port (0 = any free port) with fresh seed state; sets "api.base.url". */
    public static StubBackend start(int port) {
        try {
            StubBackend backend = new StubBackend(port);
            backend.server.start();
            System.setProperty("api.base.url", backend.baseUrl);
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub backend on port " + port, e);
        }
    }

    /** "http://127.0.0.1:<port>/api/v1/" */
    public String baseUrl() { return baseUrl; }

    /** Stops the server and clears the "api.base.url" property. */
    public void stop() {
        server.stop(0);
        System.clearProperty("api.base.url");
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    private void loadSeed() throws IOException {
        InputStream in = StubBackend.class.getResourceAsStream("/backend/seed.json");
        if (in == null) throw new IOException("/backend/seed.json is not on the class path");
        JsonObject seed;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("companies")) {
            companies.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            placeholder(obj(e.getAsJsonObject(), "logo"));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            nextUserId = Math.max(nextUserId, num(e.getAsJsonObject(), "id") + 1);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject();
            rooms.add(r);
            for (String list : new String[]{"medias", "documents", "videos", "events", "user_ids"}) {
                if (arr(r, list) == null) r.add(list, new JsonArray());
            }
            for (JsonElement m : arr(r, "medias")) placeholder(m.getAsJsonObject());
            for (JsonElement ev : arr(r, "events")) {
                JsonObject event = ev.getAsJsonObject();
                // Seed dates are offsets from now ("in_minutes"), turned into dates at load.
                if (event.has("in_minutes")) {
                    long at = now + event.remove("in_minutes").getAsLong() * 60000L;
                    event.addProperty("scheduled_date", formatDate(new Date(at)));
                }
                nextEventId = Math.max(nextEventId, num(event, "id") + 1);
            }
        }
    }

    private void placeholder(JsonObject asset) {
        String url = str(asset, "url");
        if (url != null && url.startsWith("files/")) files.put(url.substring(6), PLACEHOLDER_PNG);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                Object result = route(ex);
                if (result instanceof Object[]) { // a file: {bytes, content type}
                    out = (byte[]) ((Object[]) result)[0];
                    type = (String) ((Object[]) result)[1];
                } else if (result != null) {
                    out = gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            code = e instanceof HttpError ? ((HttpError) e).code : 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", e instanceof HttpError ? e.getMessage() : String.valueOf(e));
            out = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    /** A JsonElement, a file {bytes, type} or null (an empty 200); failures are thrown as HttpError. */
    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path == null || !path.startsWith(PREFIX)) throw new HttpError(404, "Not found");
        String rest = path.substring(PREFIX.length()).replaceAll("/+$", "");
        String call = ex.getRequestMethod().toUpperCase(Locale.ROOT) + " " + rest;
        if (call.startsWith("GET files/") && rest.length() > 6) {
            String name = URLDecoder.decode(rest.substring(6), "UTF-8");
            if (!files.containsKey(name)) throw new HttpError(404, "Unknown file");
            return new Object[]{files.get(name), contentType(name)};
        }
        switch (call) {
            case "POST login": return login(body(ex));
            case "POST register": return register(body(ex));
            case "POST restore_password":
                if (findUserByEmail(str(body(ex), "email")) == null) throw new HttpError(401, "Unknown email");
                return null;
            case "POST logout":
                user(ex);
                tokens.remove(token(ex));
                return null;
            case "GET rooms": return page(listRooms(user(ex)), query(ex));
            case "GET events": return page(listEvents(user(ex)), query(ex));
            case "POST event/new": return createEvent(user(ex), body(ex));
            case "PUT event/edit": return editEvent(user(ex), body(ex));
            case "POST users/guests": {
                user(ex);
                JsonObject company = companies.get(num(body(ex), "id"));
                if (company == null) throw new HttpError(404, "Unknown company");
                return usersOut(arr(company, "user_ids"));
            }
            case "POST session/presenter": return joinSession(user(ex), body(ex), true);
            case "POST session/guest": return joinSession(user(ex), body(ex), false);
            case "POST profile": return updateProfile(user(ex), body(ex));
            case "POST profile/image": return uploadImage(ex, user(ex));
            case "POST unsubscribe": {
                long uid = user(ex);
                users.remove(uid);
                tokens.values().removeAll(Collections.singleton(uid));
                return null;
            }
            case "POST contact": {
                long uid = user(ex);
                JsonObject form = body(ex);
                String message = str(form, "message");
                if (message == null || message.trim().isEmpty()) throw new HttpError(400, "Empty message");
                form.addProperty("user_id", uid);
                contactMessages.add(form);
                return null;
            }
            default:
                break;
        }
        String[] seg = rest.split("/");
        if (call.startsWith("POST ") && seg.length == 3 && seg[2].equals("access-request")
                && (seg[0].equals("rooms") || seg[0].equals("events"))) {
            long uid = user(ex);
            JsonObject target = seg[0].equals("rooms") ? findRoom(parseId(seg[1])) : eventOf(findEvent(parseId(seg[1])));
            if (target == null) throw new HttpError(404, "Not found");
            setInvitation(target, uid, 1);
            return null;
        }
        if (call.startsWith("POST ") && seg.length == 3 && seg[0].equals("event") && seg[2].equals("delete")) {
            user(ex);
            JsonObject[] found = findEvent(parseId(seg[1]));
            if (found == null) throw new HttpError(404, "Unknown event");
            arr(found[0], "events").remove(found[1]);
            startedEvents.remove(parseId(seg[1]));
            return null;
        }
        throw new HttpError(404, "Not found");
    }

    private static String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7) ? null : h.substring(7).trim();
    }

    /** The id of the user owning the request's bearer token; 401 otherwise. */
    private long user(HttpExchange ex) {
        String t = token(ex);
        Long uid = t == null ? null : tokens.get(t);
        if (uid == null || !users.containsKey(uid)) throw new HttpError(401, "Unauthorized");
        return uid;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JsonElement e;
        try {
            e = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        } catch (JsonParseException bad) {
            throw new HttpError(400, "Bad JSON");
        }
        if (!e.isJsonObject()) throw new HttpError(400, "A JSON object is expected");
        return e.getAsJsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // Users

    private JsonObject login(JsonObject req) {
        JsonObject u = findUserByEmail(str(req, "email"));
        String password = str(req, "password");
        if (u == null || password == null || !password.equals(str(u, "password"))) {
            throw new HttpError(401, "Wrong credentials");
        }
        JsonObject out = userOut(u);
        out.addProperty("token", newToken(num(u, "id")));
        return out;
    }

    private JsonObject register(JsonObject req) {
        String email = str(req, "email");
        String password = str(req, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new HttpError(400, "Email and password are required");
        }
        if (findUserByEmail(email) != null) throw new HttpError(409, "Email already exists");
        long id = nextUserId++;
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        for (String f : new String[]{"name", "surname", "phone"}) u.addProperty(f, str(req, f) == null ? "" : str(req, f));
        u.addProperty("email", email.trim());
        u.addProperty("password", password);
        u.addProperty("locale", str(req, "locale") == null ? "es" : str(req, "locale"));
        u.addProperty("host", false);
        users.put(id, u);
        return signupResponse(u, newToken(id));
    }

    private JsonObject updateProfile(long uid, JsonObject req) {
        JsonObject u = users.get(uid);
        String email = str(req, "email");
        JsonObject owner = findUserByEmail(email);
        if (owner != null && num(owner, "id") != uid) throw new HttpError(409, "Email already exists");
        if (email != null && !email.trim().isEmpty()) u.addProperty("email", email.trim());
        for (String f : new String[]{"name", "surname", "phone", "locale"}) {
            if (str(req, f) != null) u.addProperty(f, str(req, f));
        }
        String password = str(req, "password");
        if (password != null && !password.isEmpty()) u.addProperty("password", password);
        return signupResponse(u, newToken(uid));
    }

    /** Stores the "image" part of a multipart body as the user's avatar, served under files/. */
    private JsonObject uploadImage(HttpExchange ex, long uid) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new HttpError(400, "multipart/form-data with a boundary expected");
        // ISO-8859-1 maps bytes to chars one to one, so the body can be cut as a string.
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        String delim = "--" + b.group(1), filename = null;
        byte[] data = null;
        for (int pos = text.indexOf(delim); pos >= 0 && data == null && !text.startsWith("--", pos + delim.length()); ) {
            int headEnd = text.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) break;
            String head = text.substring(pos + delim.length(), headEnd);
            Matcher name = PART_NAME.matcher(head), file = PART_FILENAME.matcher(head);
            if (name.find() && name.group(1).equals("image")) {
                data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) filename = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            pos = next + 2;
        }
        if (data == null) throw new HttpError(400, "No part named image");
        if (filename == null || filename.isEmpty()) filename = "image";
        int dot = filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^.a-z0-9]", "");
        String stored = "avatar-" + uid + "-" + (++fileCounter) + ext;
        files.put(stored, data);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("name", filename);
        avatar.addProperty("url", "files/" + stored);
        avatar.addProperty("type", "avatar");
        users.get(uid).add("avatar", avatar);
        JsonObject out = userOut(users.get(uid));
        out.addProperty("token", token(ex)); // the app reopens its session with the user returned
        return out;
    }

    private static String contentType(String name) {
        String guess = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.ROOT));
        return guess != null ? guess : "application/octet-stream";
    }

    private JsonObject signupResponse(JsonObject u, String token) {
        JsonObject out = new JsonObject(), user = userOut(u);
        user.addProperty("token", token);
        out.add("user", user);
        out.addProperty("token", token);
        return out;
    }

    private String newToken(long uid) {
        String t = randomHex(16);
        tokens.put(t, uid);
        return t;
    }

    private String randomHex(int bytes) {
        return String.format("%0" + bytes * 2 + "x", new java.math.BigInteger(bytes * 8, random));
    }

    private JsonObject findUserByEmail(String email) {
        return users.values().stream().filter(u -> email != null && email.trim().equalsIgnoreCase(str(u, "email")))
                .findFirst().orElse(null);
    }

    // Rooms, events and live sessions

    private List<JsonElement> listRooms(long uid) {
        return rooms.stream().map(r -> (JsonElement) roomOut(r, uid, true)).collect(java.util.stream.Collectors.toList());
    }

    /** A host gets the events of the rooms of the host's company, a guest all events; by date. */
    private List<JsonElement> listEvents(long uid) {
        JsonObject me = users.get(uid);
        List<JsonObject[]> found = new ArrayList<JsonObject[]>();
        for (JsonObject r : rooms) {
            if (bool(me, "host") && !sameCompany(me, r)) continue;
            for (JsonElement e : arr(r, "events")) found.add(new JsonObject[]{r, e.getAsJsonObject()});
        }
        found.sort((a, b) -> str(a[1], "scheduled_date").compareTo(str(b[1], "scheduled_date")));
        List<JsonElement> all = new ArrayList<JsonElement>();
        for (JsonObject[] re : found) {
            JsonObject out = eventOut(re[1], uid);
            out.add("room", roomOut(re[0], uid, false));
            all.add(out);
        }
        return all;
    }

    /** Page "page" (from 1) of "items-per-page" items (default 25); 404 past the last page. */
    private static JsonArray page(List<JsonElement> all, Map<String, String> q) {
        long page = Math.max(1, parseLong(q.get("page"), 1));
        long perPage = parseLong(q.get("items-per-page"), 25);
        if (perPage < 1) perPage = 25;
        long from = (page - 1) * perPage;
        if (from >= all.size()) throw new HttpError(404, "No more items");
        JsonArray out = new JsonArray();
        for (long i = from; i < Math.min(all.size(), from + perPage); i++) out.add(all.get((int) i));
        return out;
    }

    private JsonObject createEvent(long uid, JsonObject req) {
        JsonObject room = findRoom(num(obj(req, "room"), "id"));
        if (room == null) throw new HttpError(404, "Unknown room");
        String date = normalizeDate(req.get("scheduled_date"));
        if (date == null) throw new HttpError(400, "scheduled_date missing or not a date");
        long id = nextEventId++;
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("name", str(req, "name") == null ? "" : str(req, "name"));
        event.addProperty("scheduled_date", date);
        // The session id is a made-up string that names no session on the OpenTok service, whereas
        // a backend using OpenTok gets each session id from the service when it creates the
        // session.
        event.addProperty("session_id", "session-event-" + id + "-" + randomHex(4));
        setEventUsers(event, arr(req, "users"));
        arr(room, "events").add(event);
        return eventOut(event, uid);
    }

    private JsonObject editEvent(long uid, JsonObject req) {
        JsonObject event = eventOf(findEvent(num(req, "id")));
        if (event == null) throw new HttpError(404, "Unknown event");
        if (str(req, "name") != null) event.addProperty("name", str(req, "name"));
        if (req.has("scheduled_date") && !req.get("scheduled_date").isJsonNull()) {
            String date = normalizeDate(req.get("scheduled_date"));
            if (date == null) throw new HttpError(400, "scheduled_date is not a date");
            event.addProperty("scheduled_date", date);
        }
        if (arr(req, "users") != null) setEventUsers(event, arr(req, "users"));
        return eventOut(event, uid);
    }

    /** Keeps the known users of a User list; an invited user with no state for the event gets 2. */
    private void setEventUsers(JsonObject event, JsonArray list) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : list == null ? new JsonArray() : list) {
            Long id = e.isJsonObject() ? num(e.getAsJsonObject(), "id") : (e.isJsonPrimitive() ? (Long) e.getAsLong() : null);
            if (id == null || !users.containsKey(id) || ids.contains(new JsonPrimitive(id))) continue;
            ids.add(id);
            if (invitation(event, id) == 0) setInvitation(event, id, 2);
        }
        event.add("user_ids", ids);
    }

    private JsonObject joinSession(long uid, JsonObject req, boolean presenter) {
        Long id = num(req, "id");
        JsonObject[] found = findEvent(id);
        if (found == null) throw new HttpError(404, "Unknown event");
        JsonObject me = users.get(uid);
        if (presenter) {
            if (!bool(me, "host") || !sameCompany(me, found[0])) throw new HttpError(403, "Not a host of this room");
            startedEvents.add(id);
        } else {
            if (!startedEvents.contains(id)) throw new HttpError(406, "Session not started");
            if (!bool(me, "host") && invitation(found[1], uid) != 2) throw new HttpError(403, "Not invited");
        }
        JsonObject out = new JsonObject();
        out.addProperty("sessionID", str(found[1], "session_id"));
        // The token is random hex behind a fixed prefix and is made without any OpenTok project
        // key or secret, so OpenTok would refuse it if the app connected with it. A backend using
        // OpenTok has the service's server library generate a signed token for the session
        // instead.
        out.addProperty("token", "T1==" + randomHex(24));
        return out;
    }

    private static boolean sameCompany(JsonObject user, JsonObject room) {
        Long company = num(user, "company_id");
        return company != null && company.equals(num(room, "company_id"));
    }

    private JsonObject findRoom(Long id) {
        return rooms.stream().filter(r -> id != null && id.equals(num(r, "id"))).findFirst().orElse(null);
    }

    /** {room, event} for an event id, or null. */
    private JsonObject[] findEvent(Long id) {
        for (JsonObject r : rooms) {
            for (JsonElement e : arr(r, "events")) {
                if (id != null && id.equals(num(e.getAsJsonObject(), "id"))) return new JsonObject[]{r, e.getAsJsonObject()};
            }
        }
        return null;
    }

    private static JsonObject eventOf(JsonObject[] found) { return found == null ? null : found[1]; }

    /** A user's invitation state for a room or event: 0 none, 1 processing, 2 accepted, 3 rejected. */
    private static int invitation(JsonObject holder, long uid) {
        JsonObject m = obj(holder, "invitations");
        JsonElement state = m == null ? null : m.get(String.valueOf(uid));
        return state == null || !state.isJsonPrimitive() ? 0 : state.getAsInt();
    }

    private static void setInvitation(JsonObject holder, long uid, int state) {
        if (obj(holder, "invitations") == null) holder.add("invitations", new JsonObject());
        obj(holder, "invitations").addProperty(String.valueOf(uid), state);
    }

    // Answers, in the app's JSON shapes

    private JsonObject userOut(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "name", "surname", "email", "phone", "locale", "host"}) {
            if (u.has(f) && !u.get(f).isJsonNull()) o.add(f, u.get(f));
        }
        if (obj(u, "avatar") != null) o.add("avatar", assetOut(obj(u, "avatar")));
        return o;
    }

    private JsonArray usersOut(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids == null ? new JsonArray() : ids) {
            if (users.containsKey(id.getAsLong())) out.add(userOut(users.get(id.getAsLong())));
        }
        return out;
    }

    /** A copy of the asset, a relative url made absolute with the base URL. */
    private JsonObject assetOut(JsonObject a) {
        JsonObject o = a.deepCopy();
        String url = str(a, "url");
        if (url != null && !url.matches("(?i)^https?://.*")) o.addProperty("url", baseUrl + url.replaceFirst("^/+", ""));
        return o;
    }

    private JsonObject eventOut(JsonObject e, long uid) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "name", "scheduled_date"}) o.add(f, e.get(f));
        o.add("users", usersOut(arr(e, "user_ids")));
        o.addProperty("invitation", invitation(e, uid));
        return o;
    }

    private JsonObject roomOut(JsonObject r, long uid, boolean withEvents) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "title", "desc"}) o.add(f, r.get(f));
        if (obj(r, "metadata") != null) o.add("metadata", obj(r, "metadata").deepCopy());
        JsonObject c = companies.get(num(r, "company_id"));
        if (c != null) {
            JsonObject company = new JsonObject();
            company.add("id", c.get("id"));
            company.add("name", c.get("name"));
            if (obj(c, "logo") != null) company.add("logo", assetOut(obj(c, "logo")));
            o.add("company", company);
        }
        for (String f : new String[]{"medias", "documents", "videos"}) {
            JsonArray assets = new JsonArray();
            for (JsonElement a : arr(r, f)) assets.add(assetOut(a.getAsJsonObject()));
            o.add(f, assets);
        }
        if (withEvents) {
            JsonArray events = new JsonArray();
            for (JsonElement e : arr(r, "events")) events.add(eventOut(e.getAsJsonObject(), uid));
            o.add("events", events);
        }
        o.add("users", usersOut(arr(r, "user_ids")));
        o.addProperty("invitation", invitation(r, uid));
        return o;
    }

    // Small helpers

    private static String formatDate(Date d) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(d);
    }

    /** A client's date, sent as DATE_PATTERN like the app's Gson writes it, or null. */
    private static String normalizeDate(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(e.getAsString(), pos);
        return d != null && pos.getIndex() == e.getAsString().length() ? formatDate(d) : null;
    }

    private static long parseId(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new HttpError(404, "Not found"); }
    }

    private static long parseLong(String s, long fallback) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static JsonElement el(JsonObject o, String key) { return o == null ? null : o.get(key); }

    private static String str(JsonObject o, String key) {
        return el(o, key) == null || !el(o, key).isJsonPrimitive() ? null : el(o, key).getAsString();
    }

    private static Long num(JsonObject o, String key) {
        try { return new java.math.BigDecimal(str(o, key).trim()).longValueExact(); } catch (RuntimeException e) { return null; }
    }

    private static boolean bool(JsonObject o, String key) {
        return el(o, key) != null && el(o, key).isJsonPrimitive() && el(o, key).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return el(o, key) != null && el(o, key).isJsonObject() ? el(o, key).getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return el(o, key) != null && el(o, key).isJsonArray() ? el(o, key).getAsJsonArray() : null;
    }
}
