// Stand-in for the Firebase Realtime Database client (FirebaseDatabase): a small in-memory JSON-like
// tree, seeded from the class-path resource com/google/firebase/database/seed.json. No network.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Children come in key order: keys that are 32-bit integers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    /** Digits of push keys, in ascending character order so that the keys sort as they were made. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The whole tree; every read and write holds its lock, since writes also come from background threads. */
    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private long pushCount = 0;

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                Object seed = fromJson(new JSONObject(out.toString("UTF-8")));
                if (seed instanceof Map) root.putAll(asMap(seed));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable database seed", e);
        }
    }

    /**
     * Needs no initialized FirebaseApp, unlike the real getInstance. The first call instead seeds
     * the tree from the resource.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** A copy of the node at path, or null when there is none. */
    synchronized Object read(List<String> path) {
        return copy(walk(root, path));
    }

    /** Puts value (already a node, see toNode) at path; null removes the node and empties parents left behind. */
    synchronized void write(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll(asMap(value));
            return;
        }
        if (value == null) {
            remove(root, path, 0);
            return;
        }
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, next);
            }
            node = asMap(next);
        }
        node.put(path.get(path.size() - 1), value);
    }

    /** A new key, unique in this database and later in order than every key made before it. */
    synchronized String pushKey() {
        StringBuilder key = new StringBuilder();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; i++, time >>>= 6) key.insert(0, PUSH_CHARS.charAt((int) (time & 63)));
        StringBuilder count = new StringBuilder();
        // The twelve characters after the eight of the time count pushes from zero, while the real
        // client uses random characters. Keys made in one millisecond still sort by the count:
        // push 1 ends in eleven '-' and then '0'.
        long n = pushCount++;
        for (int i = 0; i < 12; i++, n >>>= 6) count.insert(0, PUSH_CHARS.charAt((int) (n & 63)));
        return key.append(count).toString();
    }

    /** Splits a path on '/' into keys, refusing those the real database refuses. */
    static List<String> keys(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) out.add(checkKey(key));
        }
        return out;
    }

    /**
     * Unlike the real client, key length is not checked here; the real client refuses keys over
     * 768 bytes.
     */
    static String checkKey(String key) {
        if (key.isEmpty()) throw new IllegalArgumentException("Empty database key");
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new IllegalArgumentException("Invalid database key: " + key);
            }
        }
        return key;
    }

    /** Turns a value the app sets (String, Number, Boolean, Map or null) into a node; an empty map is null. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = checkKey(String.valueOf(e.getKey()));
                Object child = toNode(e.getValue());
                if (child != null) node.put(key, child);
            }
            return node.isEmpty() ? null : node;
        }
        throw new IllegalArgumentException("Unsupported database value: " + value.getClass().getName());
    }

    static Object walk(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static boolean remove(TreeMap<String, Object> node, List<String> path, int i) {
        String key = path.get(i);
        if (i == path.size() - 1) {
            node.remove(key);
        } else {
            Object next = node.get(key);
            if (next instanceof Map && remove(asMap(next), path, i + 1)) node.remove(key);
        }
        return node.isEmpty();
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : asMap(node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                Object child = fromJson(((JSONObject) json).get(key));
                if (child != null) node.put(checkKey(key), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (json instanceof JSONArray) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                Object child = fromJson(((JSONArray) json).get(i));
                if (child != null) node.put(String.valueOf(i), child);
            }
            return node.isEmpty() ? null : node;
        }
        return json == JSONObject.NULL ? null : toNode(json);
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> asMap(Object node) {
        return (TreeMap<String, Object>) node;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }
}
