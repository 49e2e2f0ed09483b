/*
 * Both ports pass each request to answer, which reads any POST or PUT body, takes the port off the
 * Host header and calls route while holding the lock on titles. Requests are therefore handled one
 * at a time over the static maps that load fills. start must run before any request, and a second
 * start does nothing until stop. The next start reloads data.json into cleared maps, so marks and
 * seen episodes go back to the file's values. A handler that throws gives a 500 answer carrying
 * the exception's text.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Stand-in for every site the app talks to, on this machine: 127.0.0.1:80, and :443 with TLS (key store in the
 * system property standin.keystore, password "standin"). It routes by the Host header and answers from the data set
 * data.json beside it:
 * the API key (http://keys.example/ccc), the forum login (https://forum.example/ucp.php), the catalogue API
 * (catalogo.php, buscar.php, tusfichas.php, ficha.php, data.php, c_enlaces_n.php, c_info_c.php on the catalogue host
 * that the app names, i.e. any host not named here), the video hosts named by the links in the data (each page in
 * the shape its resolver in servers/ reads, naming a media file that they also serve, an MP4 carrying the length
 * of its title, or of the series of its episode), the link-search site
 * (https://pepecine.io/donde-ver), the short links (https://links.example/link/) and the posters (http://img.example).
 * Sessions, marks, seen episodes and short links live in memory until stop(); the API key is new at each start().
 */
public class StandInServer {

    static final String KEYS = "http://keys.example", FORUM = "https://forum.example", SEARCH = "https://pepecine.io",
            SHORT_LINKS = "https://links.example", IMAGES = "http://img.example";
    private static final String[] HOST_NAMES = {"streamcloud", "vidoza", "gamovideo", "nowvideo", "openload", "streamango", "rapidvideo"};
    private static final List<String> PATH_WORDS = Arrays.asList("f", "e", "v", "d", "embed", "video", "media", "stream");
    private static final String[] MARKS = {"", "following", "slope", "favorite"};

    private static NanoHTTPD plain, secure;
    private static String key;
    private static final List<JSONObject> titles = new ArrayList<>();                 // newest first
    private static final Map<String, JSONObject> titleById = new HashMap<>();
    private static final Map<String, Object[]> episodes = new HashMap<>();            // id -> {series, season, episode, number}
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final Map<String, String> files = new HashMap<>();                 // "host/fileId" -> file name
    private static final Map<String, Integer> minutes = new HashMap<>();              // "host/fileId" -> its title's length
    private static final Set<String> videoHosts = new HashSet<>();
    private static final Map<String, String> sessions = new HashMap<>();              // sid -> user name
    private static final Map<String, Map<String, String>> marks = new HashMap<>();    // user -> title id -> mark
    private static final Map<String, Set<String>> seen = new HashMap<>();             // user -> episode ids
    private static final Map<String, String[]> shortLinks = new HashMap<>();          // id -> {url, titulo, cover}

    private static NanoHTTPD site(int port) {
        return new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return answer(session);
            }
        };
    }

    public static synchronized void start() {
        if (plain != null) {
            return;
        }
        try {
            load();
            char[] password = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            plain = site(80);
            secure = site(443);
            secure.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), null);
            plain.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            secure.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("the stand-in server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (plain != null) {
            plain.stop();
        }
        if (secure != null) {
            secure.stop();
        }
        plain = null;
        secure = null;
    }

    private static void load() throws Exception {
        String text;
        try (Scanner s = new Scanner(StandInServer.class.getResourceAsStream("data.json"), "UTF-8")) {
            text = s.useDelimiter("\\A").next();
        }
        JSONObject data = new JSONObject(text);
        key = Long.toHexString(new SecureRandom().nextLong());
        for (Map<?, ?> m : Arrays.asList(titleById, episodes, users, files, minutes, sessions, marks, seen, shortLinks)) {
            m.clear();
        }
        titles.clear();
        videoHosts.clear();
        JSONArray list = data.getJSONArray("titles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            titles.add(t);
            titleById.put(t.getString("id"), t);
            int length = t.optInt("duration");
            addFiles(t.optJSONArray("links"), length);
            addFiles(t.has("site") ? t.getJSONObject("site").optJSONArray("links") : null, length);
            JSONArray seasons = t.optJSONArray("seasons");
            for (int s = 0; seasons != null && s < seasons.length(); s++) {
                for (int e = 0; e < seasons.getJSONArray(s).length(); e++) {
                    JSONObject ep = seasons.getJSONArray(s).getJSONObject(e);
                    episodes.put(ep.getString("id"), new Object[]{t, s + 1, ep, e + 1});
                    addFiles(ep.optJSONArray("links"), length);
                    addFiles(ep.optJSONArray("site"), length);
                }
            }
        }
        Collections.sort(titles, (a, b) -> b.optString("added").compareTo(a.optString("added")));
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject u = userList.getJSONObject(i);
            String name = u.getString("name");
            users.put(name, u);
            Map<String, String> userMarks = new LinkedHashMap<>();
            JSONObject m = u.getJSONObject("marks");
            for (Iterator<String> ids = m.keys(); ids.hasNext(); ) {
                String id = ids.next();
                userMarks.put(id, m.getString(id));
            }
            marks.put(name, userMarks);
            Set<String> userSeen = new HashSet<>();
            for (int j = 0; j < u.getJSONArray("seen").length(); j++) {
                userSeen.add(u.getJSONArray("seen").getString(j));
            }
            seen.put(name, userSeen);
        }
    }

    private static void addFiles(JSONArray links, int length) throws Exception {
        for (int i = 0; links != null && i < links.length(); i++) {
            String url = links.getJSONObject(i).getString("url");
            String path = url.replaceFirst("^\\w+://[^/]+", "");
            String[] parts = path.split("/");
            videoHosts.add(bare(host(url)));
            String file = bare(host(url)) + "/" + fileId(path);
            files.put(file, parts[parts.length - 1].replaceFirst("\\.html$", ""));
            minutes.put(file, length);
        }
    }

    private static Response answer(IHTTPSession session) {
        try {
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(new HashMap<String, String>());
            }
            // A request without a Host header gets the text "null" here through String.valueOf,
            // rather than failing.
            String host = String.valueOf(session.getHeaders().get("host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            synchronized (titles) {
                return route(host, session.getUri(), session.getMethod() == Method.POST, session.getParameters());
            }
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private static Response route(String host, String path, boolean post, Map<String, List<String>> p) throws Exception {
        if (host.equals(host(KEYS))) {
            return path.equals("/ccc") ? text(Response.Status.OK, "application/json", new JSONObject().put("c", key).toString()) : notFound();
        } else if (host.equals(host(FORUM))) {
            return path.equals("/ucp.php") ? forum(p) : notFound();
        } else if (host.equals(host(SEARCH))) {
            return searchSite(path, p);
        } else if (host.equals(host(SHORT_LINKS))) {
            return shortLink(path, p);
        } else if (host.equals(host(IMAGES))) {
            return image(path);
        } else if (videoHosts.contains(bare(host))) {
            return videoHost(host, path, post, p);
        }
        return catalogue(path, p);
    }

    // ---- forum ----

    private static Response forum(Map<String, List<String>> p) throws Exception {
        String mode = arg(p, "mode");
        if (mode.equals("login")) {
            JSONObject u = users.get(arg(p, "username"));
            if (u == null || !u.getString("password").equals(arg(p, "password"))) {
                return xml("<Error>Nombre de usuario o contraseña incorrectos</Error>");
            }
            String sid = String.format("%016x%016x", new SecureRandom().nextLong(), new SecureRandom().nextLong());
            sessions.put(sid, u.getString("name"));
            return xml("<UserInfo>" + el("Id", u.get("id")) + el("Name", u.get("name")) + el("Sid", sid)
                    + el("Avatar", IMAGES + "/avatar/" + u.get("id") + ".png") + "</UserInfo>");
        } else if (mode.equals("register")) {
            return html("Registro", "<p>Las cuentas nuevas las da de alta un administrador del foro.</p>");
        } else if (mode.equals("sendpassword")) {
            return html("Recuperar contraseña", "<p>Pida a un administrador del foro una contraseña nueva.</p>");
        }
        return notFound();
    }

    // ---- catalogue API ----

    private static Response catalogue(String path, Map<String, List<String>> p) throws Exception {
        String user = sessions.get(arg(p, "sid"));
        if (!path.endsWith(".php")) {
            return notFound();
        }
        if (!key.equals(arg(p, "apikey")) || user == null) {
            return text(Response.Status.FORBIDDEN, "text/xml", "<Data><Error>Clave o sesión no válida</Error></Data>");
        }
        switch (path) {
            case "/catalogo.php": {
                List<String> tipos = p.containsKey("tipo[]") ? p.get("tipo[]") : Collections.<String>emptyList();
                List<String> generos = p.containsKey("generos[]") ? p.get("generos[]") : Collections.<String>emptyList();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject t : titles) {
                    boolean genre = generos.isEmpty();
                    for (int i = 0; i < t.getJSONArray("genres").length(); i++) {
                        genre |= generos.contains(t.getJSONArray("genres").getString(i));
                    }
                    if (genre && (tipos.isEmpty() || tipos.contains(tipo(t)))) {
                        found.add(t);
                    }
                }
                return xml(fichas(page(found, p), user));
            }
            case "/buscar.php": {
                String text = plainText(arg(p, "buscar"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject t : titles) {
                    if (plainText(t.getString("title")).contains(text) || plainText(t.getString("original")).contains(text)) {
                        found.add(t);
                    }
                }
                return xml(fichas(page(found, p), user));
            }
            case "/tusfichas.php": {
                StringBuilder sb = new StringBuilder();
                String[][] groups = {{"Series", "Serie"}, {"Films", "Película"}, {"Documentary", "Documental"}};
                for (String[] group : groups) {
                    sb.append('<').append(group[0]).append('>');
                    for (int m = 1; m < MARKS.length; m++) {
                        String tag = Character.toUpperCase(MARKS[m].charAt(0)) + MARKS[m].substring(1);
                        sb.append('<').append(tag).append('>');
                        for (Map.Entry<String, String> e : marks.get(user).entrySet()) {
                            JSONObject t = titleById.get(e.getKey());
                            if (e.getValue().equals(MARKS[m]) && t.getString("type").equals(group[1])) {
                                sb.append(ficha(t, user));
                            }
                        }
                        sb.append("</").append(tag).append('>');
                    }
                    sb.append("</").append(group[0]).append('>');
                }
                return xml(sb.toString());
            }
            case "/ficha.php": {
                JSONObject t = titleById.get(arg(p, "f"));
                return t == null ? notFound() : xml(info(t, user));
            }
            case "/c_enlaces_n.php": {
                JSONObject t = titleById.get(arg(p, "ficha"));
                Object[] ep = episodes.get(arg(p, "cid"));
                JSONArray links = t == null ? null : ep == null ? t.optJSONArray("links")
                        : ep[0] == t ? ((JSONObject) ep[2]).getJSONArray("links") : null;
                return links == null ? notFound() : xml(enlaces(links));
            }
            case "/c_info_c.php": {
                Object[] ep = episodes.get(arg(p, "c_id"));
                if (ep == null) {
                    return notFound();
                }
                JSONObject e = (JSONObject) ep[2];
                return xml(el("Title", e.get("name")) + el("Viewed", seen.get(user).contains(e.getString("id")) ? "yes" : "no")
                        + el("Season", ep[1]) + el("Episode", ep[3]));
            }
            case "/data.php":
                if (arg(p, "mode").equals("marcar_ficha")) {
                    String id = arg(p, "ficha");
                    int tipo = Arrays.asList("1", "2", "3").indexOf(arg(p, "tipo")) + 1;
                    if (!titleById.containsKey(id) || tipo == 0) {
                        return notFound();
                    }
                    // remove returns the previous mark. If that equals the mark asked for, the
                    // mark is dropped and "0" is answered, so sending tipo 3 twice first marks a
                    // title favorite and then clears it. Any other previous mark is replaced, and
                    // "1" is answered.
                    boolean marked = !MARKS[tipo].equals(marks.get(user).remove(id));
                    if (marked) {
                        marks.get(user).put(id, MARKS[tipo]);
                    }
                    return text(Response.Status.OK, "text/plain", marked ? "1" : "0");
                } else if (arg(p, "mode").equals("capitulo_visto")) {
                    String id = arg(p, "c_id");
                    if (!episodes.containsKey(id)) {
                        return notFound();
                    }
                    Set<String> userSeen = seen.get(user);
                    // With forzar=marcar the episode is always marked and "1" is answered, and
                    // remove is not reached. Otherwise the request toggles: an episode already
                    // seen is taken out and "0" is answered.
                    boolean marked = arg(p, "forzar").equals("marcar") || !userSeen.remove(id);
                    if (marked) {
                        userSeen.add(id);
                    }
                    return text(Response.Status.OK, "text/plain", marked ? "1" : "0");
                }
                return notFound();
            default:
                return notFound();
        }
    }

    private static String tipo(JSONObject t) throws Exception {
        return t.getString("type").equals("Serie") ? "1" : t.getString("type").equals("Película") ? "2" : "3";
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, List<String>> p) {
        // start defaults to 0 and limit to 100, and a negative limit gives an empty page. For
        // example, start 5 and limit 10 over 12 titles give the last 7. A value that is not a
        // number makes the whole answer a 500.
        int start = Math.min(list.size(), Math.max(0, Integer.parseInt(arg(p, "start").isEmpty() ? "0" : arg(p, "start"))));
        int limit = Integer.parseInt(arg(p, "limit").isEmpty() ? "100" : arg(p, "limit"));
        return list.subList(start, Math.min(list.size(), start + Math.max(0, limit)));
    }

    private static String fichas(List<JSONObject> list, String user) throws Exception {
        StringBuilder sb = new StringBuilder("<Fichas>");
        for (JSONObject t : list) {
            sb.append(ficha(t, user));
        }
        return sb.append("</Fichas>").toString();
    }

    /** A list entry; an unmarked title is sent as "none", as every value the app reads is sent non-empty. */
    private static String ficha(JSONObject t, String user) throws Exception {
        String mark = marks.get(user).get(t.getString("id"));
        return "<Ficha>" + el("Id", t.get("id")) + el("Title", t.get("title")) + el("Poster", IMAGES + "/poster/" + t.get("id") + ".png")
                + el("IsSerie", t.has("seasons") ? "1" : "0") + el("Type", t.get("type")) + el("Marked", mark == null ? "none" : mark)
                + el("Rating", t.get("rating")) + "</Ficha>";
    }

    private static String info(JSONObject t, String user) throws Exception {
        JSONArray seasons = t.optJSONArray("seasons");
        StringBuilder sb = new StringBuilder("<Info>");
        sb.append(el("Title", t.get("title"))).append(el("OriginalTitle", t.get("original")))
                .append(el("Cover", IMAGES + "/cover/" + t.get("id") + ".png")).append(el("Type", t.get("type")))
                .append(el("IsSerie", seasons != null ? "1" : "0"));
        if (seasons != null) {
            sb.append(el("Status", t.get("status"))).append(el("Seasons", seasons.length()));
        }
        sb.append(el("Year", t.get("year"))).append(el("Duration", t.get("duration"))).append(el("Country", t.get("country")))
                .append(el("Sinopsis", t.get("synopsis"))).append("<Crew>");
        String[][] groups = {{"Dirección", "direction"}, {"Reparto", "cast"}};
        for (String[] group : groups) {
            sb.append("<Item>").append(el("GroupName", group[0])).append("<Persons>");
            JSONArray persons = t.getJSONArray(group[1]);
            for (int i = 0; i < persons.length(); i++) {
                sb.append("<Item>").append(el("Name", persons.getJSONArray(i).get(0))).append(el("As", persons.getJSONArray(i).get(1))).append("</Item>");
            }
            sb.append("</Persons></Item>");
        }
        sb.append("</Crew></Info>");
        if (seasons != null) {
            sb.append("<Seasons>");
            for (int s = 0; s < seasons.length(); s++) {
                sb.append("<Season><Episodes>");
                for (int e = 0; e < seasons.getJSONArray(s).length(); e++) {
                    JSONObject ep = seasons.getJSONArray(s).getJSONObject(e);
                    sb.append("<Episode>").append(el("Id", ep.get("id"))).append(el("Name", ep.get("name"))).append(el("Num", e + 1))
                            .append(el("Date", ep.get("date"))).append(el("Viewed", seen.get(user).contains(ep.getString("id")) ? "yes" : "no"))
                            .append("</Episode>");
                }
                sb.append("</Episodes></Season>");
            }
            sb.append("</Seasons>");
        }
        return sb.toString();
    }

    private static String enlaces(JSONArray links) throws Exception {
        StringBuilder sb = new StringBuilder("<Online>");
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            sb.append("<Item>").append(el("Host", hostName(l.getString("url")))).append(el("Lang", l.get("lang")))
                    .append(el("Subtitles", l.optString("subs", "No"))).append(el("Rating", l.get("rating")))
                    .append(el("Likes", l.get("likes"))).append(el("Dislikes", l.get("dislikes"))).append(el("Url", l.get("url")))
                    .append(el("QualityA", l.get("quality"))).append(el("added_name", l.get("by"))).append(el("Quality", l.get("quality")))
                    .append("</Item>");
        }
        return sb.append("</Online>").toString();
    }

    // ---- video hosts ----

    private static Response videoHost(String host, String path, boolean post, Map<String, List<String>> p) {
        String id = fileId(path);
        String name = files.get(bare(host) + "/" + id);
        if (name == null) {
            return html("File Not Found", "<h1>File Not Found</h1><p>The file was removed or never existed.</p>");
        }
        String kind = hostName(host);
        String media = "http://" + host + "/media/" + id + "/" + (kind.equals("gamovideo") ? "v.mp4" : "video.mp4");
        // The token depends on the file id and on the key made at start, so a form value or link
        // taken from a page before a restart no longer matches.
        String token = Integer.toHexString((id + key).hashCode());
        if (path.startsWith("/media/") || path.startsWith("/stream/")) {
            // An MP4 without tracks: its length, the title's minutes, in moov/mvhd (version 0, 1000 units a second).
            byte[] note = ("stand-in video " + id + " " + name).getBytes(StandardCharsets.UTF_8);
            // The size is 24 bytes of ftyp, plus 116 of moov (its 8-byte header around a 108-byte
            // mvhd), plus 8 and the note for free. The mvhd's 108 bytes are 8 of header, 4 of
            // version and flags, 8 of times, 4 of scale, 4 of length, 4 of rate, 2 of volume, 10
            // reserved, 36 of matrix, 24 pre-defined and 4 for the next track id.
            ByteBuffer mp4 = ByteBuffer.allocate(24 + 116 + 8 + note.length);
            mp4.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isommp41".getBytes(StandardCharsets.US_ASCII));
            mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
            // For a 90-minute title the length field holds 5,400,000, which VideoView's readLength
            // turns back into 5,400,000 ms (times 1000, divided by the scale of 1000). A title
            // without a duration gives 0, which that reader treats as no length.
            mp4.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(minutes.get(bare(host) + "/" + id) * 60000);
            mp4.putInt(0x00010000).putShort((short) 0x0100).position(mp4.position() + 10);  // rate 1.0, volume 1.0, reserved
            for (int m : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
                mp4.putInt(m);  // the identity matrix
            }
            mp4.position(mp4.position() + 24).putInt(1);  // pre-defined, then the next track id
            mp4.putInt(8 + note.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(note);
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(mp4.array()), mp4.capacity());
        } else if (path.startsWith("/v/d/")) {
            Response r = NanoHTTPD.newFixedLengthResponse(Response.Status.FOUND, "text/plain", "");
            r.addHeader("Location", media);
            return r;
        }
        String player = "<script type=\"text/javascript\">jwplayer(\"vplayer\").setup({file: \"" + media + "\", image: \""
                + IMAGES + "/cover/" + id + ".png\", width: 640, height: 360});</script>";
        switch (kind) {
            case "streamcloud":
                if (path.startsWith("/embed-") || post && arg(p, "op").equals("download2") && arg(p, "id").equals(id)
                        && arg(p, "hash").equals(token)) {
                    return html(name, player);
                }
                StringBuilder form = new StringBuilder("<h2>" + esc(name) + "</h2><form method=\"post\" action=\"\">");
                String[][] inputs = {{"op", "download1"}, {"usr_login", ""}, {"id", id}, {"fname", name}, {"referer", ""}, {"hash", token}};
                for (String[] input : inputs) {
                    form.append("<input type=\"hidden\" name=\"").append(input[0]).append("\" value=\"").append(esc(input[1])).append("\">");
                }
                return html(name, form + "<input type=\"submit\" name=\"imhuman\" value=\"Watch video now\"></form>");
            case "vidoza":
                return html(name, "<script type=\"text/javascript\">var sourcesCode = [{file: \"" + media + "\", type: \"video/mp4\", label: \"SD\"}];</script>");
            case "gamovideo":
                return html(name, "<script type=\"text/javascript\">jwplayer(\"vplayer\").setup({width: 640, height: 360, file: \""
                        + media + "\", image: \"" + IMAGES + "/cover/" + id + ".png\"});</script>");
            case "nowvideo":
                if (post && arg(p, "stepkey").equals(token)) {
                    return html(name, "<video id=\"player\"><source src=\"" + media + "\" type=\"video/mp4\"></video>");
                }
                return html(name, "<form method=\"post\" action=\"\"><input type=\"hidden\" name=\"stepkey\" value=\"" + token
                        + "\"><input type=\"submit\" value=\"Continue to the video\"></form>");
            case "openload":
                return html(name, "<video id=\"olvid\" src=\"/stream/" + id + "~" + token + "?mime=true\"></video>");
            case "streamango":
                return html(name, "<video id=\"mgvideo\" src=\"https://" + host + "/v/d/" + id + "~" + token + "/video.mp4\"></video>");
            default:
                return html(name, "<video id=\"videojs\"><source src=\"" + media + "\" type=\"video/mp4\"></video>");
        }
    }

    /** The host's name as the app's Utils.getStreamHost gives it: the first known name that the text contains. */
    private static String hostName(String text) {
        for (String name : HOST_NAMES) {
            if (text.contains(name)) {
                return name;
            }
        }
        return "";
    }

    /** The file id in a host page's path: the first part that is not a fixed word, without "embed-" and extension. */
    private static String fileId(String path) {
        for (String part : path.split("/")) {
            if (!part.isEmpty() && !PATH_WORDS.contains(part)) {
                // For example, "/embed-abc12.html", "/stream/abc12~token" and
                // "/v/d/abc12~token/video.mp4" all give "abc12", so the page, the stream, the
                // redirect and the media path name one file.
                return part.replaceFirst("^(embed|preview)-", "").replaceFirst("[.~-].*$", "");
            }
        }
        return "";
    }

    // ---- link-search site ----

    private static Response searchSite(String path, Map<String, List<String>> p) throws Exception {
        if (path.equals("/donde-ver")) {
            String q = arg(p, "q").trim();
            StringBuilder sb = new StringBuilder();
            for (JSONObject t : titles) {
                if (t.has("site") && plainText(t.getJSONObject("site").getString("title")).contains(plainText(q))) {
                    String title = t.getJSONObject("site").getString("title");
                    sb.append("<figure><img src=\"").append(IMAGES).append("/poster/").append(t.get("id")).append(".png\"><figcaption title=\"")
                            .append(esc(title)).append("\"><a href=\"").append(sitePage(t)).append("\">").append(esc(title)).append("</a></figcaption></figure>");
                }
            }
            return html("Dónde ver " + q, sb.length() > 0 ? sb.toString() : "<p>Sin resultados para «" + esc(q) + "».</p>");
        }
        String[] parts = path.split("/");
        JSONObject t = parts.length > 2 ? titleById.get(parts[2].replaceFirst("-.*$", "")) : null;
        if (t == null || !t.has("site") || !path.startsWith(sitePage(t).substring(SEARCH.length()))) {
            return notFound();
        }
        JSONArray links = t.getJSONObject("site").optJSONArray("links");
        String title = t.getJSONObject("site").getString("title");
        if (t.has("seasons")) {
            try {
                JSONObject ep = t.getJSONArray("seasons").getJSONArray(Integer.parseInt(parts[4]) - 1).getJSONObject(Integer.parseInt(parts[6]) - 1);
                links = ep.optJSONArray("site");
                title += " " + parts[4] + "x" + parts[6];
            } catch (RuntimeException e) {
                return notFound();
            }
        }
        // the header, a notice in a table of its own, then a table for each link
        StringBuilder sb = new StringBuilder("<h2>Enlaces de videos</h2><div id=\"test\"><table><tr><th>Enlace</th><th>Calidad</th><th>Idioma</th></tr></table>"
                + "<table><tr><td colspan=\"3\">Enlaces revisados por la comunidad</td></tr></table>");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            sb.append("<table><tr><td><a href=\"#\" data-bind=\"click: ver, ").append(i + 1).append(", '").append(esc(l.getString("url")))
                    .append("'\"><b>Ver</b></a></td><td>").append(esc(l.getString("quality"))).append("</td><td>Idioma: <b>")
                    .append(esc(l.getString("lang"))).append("</b></td></tr></table>");
        }
        return html(title, sb.append("</div>").toString());
    }

    private static String sitePage(JSONObject t) throws Exception {
        String slug = plainText(t.getJSONObject("site").getString("title")).replaceAll("[^a-z0-9]+", "-");
        return SEARCH + (t.has("seasons") ? "/ver-serie-tv/" : "/ver-pelicula/") + t.get("id") + "-" + slug;
    }

    // ---- short links ----

    private static Response shortLink(String path, Map<String, List<String>> p) {
        if (path.equals("/link/create/index.php")) {
            if (arg(p, "id").isEmpty() || arg(p, "url").isEmpty()) {
                return html("Enlace", "<main>error<main>");
            }
            shortLinks.put(arg(p, "id"), new String[]{arg(p, "url"), arg(p, "titulo"), arg(p, "cover")});
            return html("Enlace", "<main>success<main>");
        }
        String[] link = path.equals("/link/") ? shortLinks.get(arg(p, "id")) : null;
        if (link == null) {
            return notFound();
        }
        return html(link[1], "<img src=\"" + esc(link[2]) + "\"><video controls src=\"" + esc(link[0]) + "\"></video><p><a href=\""
                + esc(link[0]) + "\">" + esc(link[0]) + "</a></p>");
    }

    // ---- images: a plain colour per path ----

    private static Response image(String path) throws Exception {
        if (!path.endsWith(".png")) {
            return notFound();
        }
        BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[120 * 180];
        // The mask keeps each colour channel at 0 to 127, so every image is a dark plain colour
        // fixed by its path and the same on every request.
        Arrays.fill(pixels, path.hashCode() & 0x7f7f7f);
        img.setRGB(0, 0, 120, 180, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
    }

    // ---- helpers ----

    private static String arg(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
    }

    private static String host(String url) {
        return url.replaceFirst("^\\w+://", "").replaceFirst("[/:].*$", "");
    }

    private static String bare(String host) {
        return host.replaceFirst("^www\\.", "");
    }

    /** Lower case, without accents: how titles are matched. */
    private static String plainText(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static Response xml(String content) {
        return text(Response.Status.OK, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data>" + content + "</Data>");
    }

    private static Response html(String title, String body) {
        return text(Response.Status.OK, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    private static Response notFound() {
        return text(Response.Status.NOT_FOUND, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
    }

    private static Response text(Response.Status status, String mime, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, mime + "; charset=UTF-8", body);
    }
}
