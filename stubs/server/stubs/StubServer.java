// Stand-in for the servers the app talks to: the video host's dashboard API, the app's backend
// (/Production/...) and the CRM (/services/rest/connect/v1.3/), which util/Network calls, and the
// two image hosts Glide loads from: lesson thumbnails (/<uuid>.jpg) and simulator photos
// (/images/photos/<iso>_ISO_<shutter>_<frame>.jpg), each a plain one-colour image. State lives in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    private static final String TAG = "StubServer";
    private static final File DIR = new File("stubs/server");
    private static final String CRM = "/services/rest/connect/v1.3/";
    // the basic-auth pair Network sends to the CRM (ORACLE_USER / ORACLE_PASSWORD)
    private static final String CRM_AUTH = "Basic " + Base64.getEncoder().encodeToString(
            "Marketo:ORACLE_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
    private static final Pattern PHOTO = Pattern.compile("(\\d+)_ISO_(07|4|15|60|250|1000|4000)_(\\d{4})\\.jpg");
    private static final List<String> ISOS = Arrays.asList("100", "200", "400", "800", "1600", "3200", "6400", "12800");
    // a simulator photo's frame number tells its aperture
    private static final List<String> FRAMES = Arrays.asList("0001", "0003", "0005", "0007", "0009", "0011", "0013");
    private static final double[] F_NUMBERS = {2.8, 4.0, 5.6, 8.0, 11, 16, 22};
    private static final Pattern EMAIL_QUERY = Pattern.compile("(?i)where\\s+Emails\\.address\\s*=\\s*'((?:[^']|'')*)'");

    private final HttpServer http;
    private final JsonArray players;
    private final Map<String, Map<String, Integer>> progress = new HashMap<>();
    private final Map<String, List<String>> playlists = new HashMap<>();
    private final Map<String, List<String>> sends = new HashMap<>();
    private final Map<String, JsonObject> contacts = new LinkedHashMap<>();
    private int nextContactId = 1;

    private StubServer(int port) throws IOException {
        players = new JsonParser().parse(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(TAG + " listening on " + s.url());
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> playlist(String email) {
        return new ArrayList<>(playlists.getOrDefault(email, new ArrayList<String>()));
    }

    public synchronized Integer progress(String email, String videoId) {
        return progress.getOrDefault(email, new HashMap<String, Integer>()).get(videoId);
    }

    /** The video ids of the user's progress sends, in the order they came. */
    public synchronized List<String> sends(String email) {
        return new ArrayList<>(sends.getOrDefault(email, new ArrayList<String>()));
    }

    public synchronized List<JsonObject> contacts() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : contacts.values()) out.add(c.deepCopy());
        return out;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/dashboard/v1/")) {
                videoHost(ex, path.substring(14), query);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (path.startsWith("/images/photos/")) {
                simulatorPhoto(ex, path.substring(15));
            } else if (path.matches("/[\\w-]+\\.jpg")) {
                thumbnail(ex, path.substring(1, path.length() - 4));
            } else if (path.startsWith("/Production/")) {
                backend(ex, path.substring(12), query);
            } else if (path.startsWith(CRM)) {
                crm(ex, path.substring(CRM.length()), query);
            } else {
                error(ex, 404, "no such path");
            }
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // video host ----------------------------------------------------------------------------

    private void videoHost(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String token = query.get("auth_token");
        if (token == null || token.isEmpty()) {
            error(ex, 401, "auth_token required");
            return;
        }
        if (path.equals("players")) {
            JsonObject out = new JsonObject();
            out.add("players", players);
            json(ex, 200, out);
            return;
        }
        Matcher m = Pattern.compile("videos/(\\d+)/(files|captions)").matcher(path);
        if (!m.matches() || player(m.group(1)) == null) {
            error(ex, 404, "unknown video");
        } else if (m.group(2).equals("files")) {
            JsonObject urls = new JsonObject();
            urls.addProperty("hd", url() + "/media/lesson.mp4");
            JsonObject out = new JsonObject();
            out.addProperty("id", Long.parseLong(m.group(1)));
            out.add("urls", urls);
            json(ex, 200, out);
        } else {
            JsonArray out = new JsonArray();
            for (String lang : new String[]{"en", "fr"}) {
                JsonObject caption = new JsonObject();
                caption.addProperty("language", lang);
                caption.addProperty("vtt_url", url().substring(5) + "/media/lesson." + lang + ".vtt");
                out.add(caption);
            }
            json(ex, 200, out);
        }
    }

    private void media(HttpExchange ex, String name) throws IOException {
        File f = new File(DIR, "media/" + name);
        if (!name.matches("[\\w-]+(\\.[\\w-]+)*") || !f.isFile()) {
            error(ex, 404, "no such file");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : "text/vtt; charset=utf-8");
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private JsonObject player(String videoId) {
        for (JsonElement p : players) {
            JsonObject video = p.getAsJsonObject().getAsJsonArray("chapters_attributes").get(0)
                    .getAsJsonObject().getAsJsonObject("video_attributes");
            if (video.get("id").getAsString().equals(videoId)) return p.getAsJsonObject();
        }
        return null;
    }

    // image hosts ---------------------------------------------------------------------------

    /** Each lesson's thumbnail has a colour of its own. */
    private void thumbnail(HttpExchange ex, String uuid) throws IOException {
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getAsJsonObject().get("uuid").getAsString().equals(uuid)) {
                jpeg(ex, new Color(Color.HSBtoRGB(i / (float) players.size(), 0.6f, 0.8f)));
                return;
            }
        }
        error(ex, 404, "no such thumbnail");
    }

    /**
     * A photo of a scene that f/8 at 1/6 s and ISO 100 exposes well (EV 8.5): one grey, mid-grey
     * when well exposed and 40 levels lighter for each stop more light that its ISO, shutter and
     * aperture let in.
     */
    private void simulatorPhoto(HttpExchange ex, String name) throws IOException {
        Matcher m = PHOTO.matcher(name);
        int stop = m.matches() ? FRAMES.indexOf(m.group(3).equals("0002") ? "0001" : m.group(3)) : -1;
        // f/2.8 is frame 0002 at 1/4 s and ISO 1600, and 0001 otherwise
        if (stop < 0 || !ISOS.contains(m.group(1))
                || (stop == 0 && m.group(3).equals("0002") != name.startsWith("1600_ISO_4_"))) {
            error(ex, 404, "no such photo");
            return;
        }
        double seconds = m.group(2).equals("07") ? 1 : 1.0 / Integer.parseInt(m.group(2));
        // Instead of a photo, one flat grey. For example, ISO 100 at 1/4 s and f/5.6 gives
        // log2(0.25 / 31.36) + 8.5 ≈ 1.53 stops, so every pixel is grey 189 (128 + 40 × 1.53),
        // clamped to 0–255.
        double stops = Math.log(seconds * Integer.parseInt(m.group(1)) / 100 / (F_NUMBERS[stop] * F_NUMBERS[stop])) / Math.log(2) + 8.5;
        int grey = (int) Math.max(0, Math.min(255, 128 + 40 * stops));
        jpeg(ex, new Color(grey, grey, grey));
    }

    private static void jpeg(HttpExchange ex, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(ex, 200, out.toByteArray());
    }

    // backend -------------------------------------------------------------------------------

    private void backend(HttpExchange ex, String call, Map<String, String> query) throws IOException {
        String email = jwtEmail(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            error(ex, 401, "Unauthorized");
            return;
        }
        Map<String, Integer> percents = progress.get(email);
        if (percents == null) progress.put(email, percents = new HashMap<>());
        List<String> ids = playlists.getOrDefault(email, new ArrayList<String>());
        switch (call) {
            case "getCanonCoachVideoProgress": {
                JsonObject data = new JsonObject();
                for (Map.Entry<String, Integer> e : percents.entrySet()) {
                    JsonObject v = new JsonObject();
                    v.addProperty("percent", e.getValue());
                    data.add(e.getKey(), v);
                }
                JsonObject out = new JsonObject();
                out.add("data", data);
                json(ex, 200, out);
                break;
            }
            case "setCanonCoachVideoProgress": {
                JsonObject in = body(ex).getAsJsonObject();
                String id = in.get("videoId").getAsString();
                int percent = in.get("percent").getAsInt();
                sends.computeIfAbsent(email, k -> new ArrayList<>()).add(id);
                Integer old = percents.get(id);
                percents.put(id, percent == -1 ? 0 : Math.max(percent, old == null ? 0 : old));
                JsonObject out = new JsonObject();
                out.addProperty("videoId", id);
                out.addProperty("percent", percents.get(id));
                json(ex, 200, out);
                break;
            }
            case "setCanonCoachUserPlaylist": {
                JsonObject in = body(ex).getAsJsonObject();
                List<String> order = new ArrayList<>();
                for (JsonElement e : in.getAsJsonArray("playlistVideoIds")) order.add(e.getAsString());
                playlists.put(email, order);
                json(ex, 200, in);
                break;
            }
            case "getCanonCoachUserPlaylist": {
                JsonArray out = new JsonArray();
                for (int i = 0; i < ids.size(); i++) {
                    JsonObject p = player(ids.get(i));
                    if (query.containsKey("videoIdsOnly")) {
                        out.add(ids.get(i));
                    } else if (p != null) {
                        JsonObject meta = new JsonObject();
                        meta.addProperty("playlistOrder", i);
                        meta.addProperty("percent", percents.getOrDefault(ids.get(i), 0));
                        p = p.deepCopy();
                        p.add("canon_playlist_meta", meta);
                        out.add(p);
                    }
                }
                json(ex, 200, out);
                break;
            }
            default:
                error(ex, 404, "no such call");
        }
    }

    private static String jwtEmail(String token) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            return new JsonParser().parse(payload).getAsJsonObject().get("email").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // CRM -----------------------------------------------------------------------------------

    private void crm(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (!CRM_AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            error(ex, 401, "Access Denied");
            return;
        }
        String method = ex.getRequestMethod();
        if (path.matches("queryResults/?") && method.equals("GET")) {
            // Only a where clause on Emails.address is understood, whereas the CRM's queryResults
            // endpoint runs any ROQL query it is given; any other query gets 400 here, and the
            // select list is ignored.
            Matcher m = EMAIL_QUERY.matcher(query.getOrDefault("query", ""));
            if (!m.find()) {
                error(ex, 400, "unsupported query");
                return;
            }
            String email = m.group(1).replace("''", "'");
            JsonArray rows = new JsonArray();
            for (Map.Entry<String, JsonObject> e : contacts.entrySet()) {
                JsonObject c = e.getValue();
                JsonObject emails = c.getAsJsonObject("emails");
                if (emails == null || !email.equals(emails.get("address").getAsString())) continue;
                // Each row here is always id, full name, email and entry_type, whatever the query
                // selects, and the item built below has no columnNames list, which the CRM's query
                // results carry.
                JsonArray row = new JsonArray();
                row.add(e.getKey());
                JsonObject name = c.getAsJsonObject("name");
                row.add(name == null ? null : name.get("first").getAsString() + " " + name.get("last").getAsString());
                row.add(email);
                JsonElement entryType = c.has("customFields") ? c.getAsJsonObject("customFields").getAsJsonObject("c").get("entry_type") : null;
                row.add(entryType);
                rows.add(row);
            }
            JsonObject item = new JsonObject();
            item.addProperty("tableName", "contacts");
            item.addProperty("count", rows.size());
            item.add("rows", rows);
            JsonArray items = new JsonArray();
            items.add(item);
            JsonObject out = new JsonObject();
            out.add("items", items);
            json(ex, 200, out);
        } else if (path.equals("contacts") && method.equals("POST")) {
            JsonObject c = body(ex).getAsJsonObject();
            // The contact is stored as posted plus a sequential id, with no field checks; the CRM
            // instead validates the fields and answers with its own stored record.
            c.addProperty("id", nextContactId);
            contacts.put(String.valueOf(nextContactId++), c);
            json(ex, 201, c);
        } else if (path.startsWith("contacts/") && method.equals("POST")
                && "PATCH".equals(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            JsonObject c = contacts.get(path.substring(9));
            if (c == null) {
                error(ex, 404, "no such contact");
                return;
            }
            JsonObject changes = body(ex).getAsJsonObject();
            changes.remove("id");
            merge(c, changes);
            json(ex, 200, c);
        } else {
            error(ex, 405, "unsupported request");
        }
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    // plumbing ------------------------------------------------------------------------------

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static JsonElement body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new JsonParser().parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        json(ex, code, out);
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}
