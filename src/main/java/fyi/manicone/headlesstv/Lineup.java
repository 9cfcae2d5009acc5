/*
 * Holds the channel lineup in static collections guarded by one lock. load parses and sorts
 * outside the lock, then swaps every index inside a single locked block, so readers see either the
 * old lineup or the new one. A SHA-256 of the raw text skips reloading identical input. Lookups go
 * by id, by number, by step through guide order, or by count.
 */
package fyi.manicone.headlesstv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The channel lineup sent by the web app through the bridge; channel picks
 * resolve against this list. Numbers are absolute guide numbers.
 *
 * <p>Thread-safe: {@link #load} runs on JavascriptInterface threads while
 * lookups may run on other threads.
 */
public final class Lineup {

    public static final class Channel {
        public final int num;
        public final String name;
        public final String id;

        public Channel(int num, String name, String id) {
            this.num = num;
            // A null name or id becomes an empty string, so fields are never null.
            this.name = name == null ? "" : name;
            this.id = id == null ? "" : id;
        }
    }

    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private static final Object LOCK = new Object();
    private static final List<Channel> ORDER = new ArrayList<>();
    private static final Map<String, Channel> BY_ID = new HashMap<>();
    private static final Map<Integer, Channel> BY_NUM = new HashMap<>();
    /**
     * Maps each id to its position in ORDER; neighbour uses it to step from the current channel.
     */
    private static final Map<String, Integer> ORDER_INDEX = new HashMap<>();
    /**
     * Hash of the last lineup that was applied, read and written only under LOCK; it stays null
     * until the first successful load.
     */
    private static String loadedHash;

    private Lineup() {}

    /** Strict decode of the lineup JSON: rows of [num, name, id]; unchanged input is skipped. */
    public static void load(String rawJson) {
        if (rawJson == null) return;
        String hash = UpdateCheck.sha256Hex(rawJson.getBytes(StandardCharsets.UTF_8));
        // Skips re-parsing unchanged input. The check is repeated under the lock at the swap,
        // because another thread may have applied the same text in the meantime.
        synchronized (LOCK) { if (hash.equals(loadedHash)) return; }
        List<Channel> rows = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(rawJson);
            for (int i = 0; i < array.length(); i++) {
                JSONArray row = array.optJSONArray(i);
                // Rows that are not arrays or have fewer than three elements are skipped; extra
                // elements are ignored.
                if (row == null || row.length() < 3) continue;
                int num = row.optInt(0, -1);
                String name = row.optString(1, "");
                String id = row.optString(2, "");
                // A negative or non-numeric number (the -1 default) or an id that is not a
                // lowercase UUID drops the row.
                if (num < 0 || !UUID_RE.matcher(id).matches()) continue;
                rows.add(new Channel(num, name, id));
            }
        } catch (Exception ignored) {
            // A parse error keeps the previous lineup and hash, so the same text is parsed again
            // on the next call.
            return;
        }
        // List.sort is stable, so rows with equal numbers keep their JSON order.
        rows.sort((a, b) -> Integer.compare(a.num, b.num));
        synchronized (LOCK) {
            if (hash.equals(loadedHash)) return;
            ORDER.clear();
            ORDER.addAll(rows);
            ORDER_INDEX.clear();
            BY_ID.clear();
            BY_NUM.clear();
            // When numbers or ids repeat, the later row in sorted order wins in the maps, while
            // ORDER keeps every row.
            for (int i = 0; i < rows.size(); i++) {
                Channel channel = rows.get(i);
                ORDER_INDEX.put(channel.id, i);
                BY_ID.put(channel.id, channel);
                BY_NUM.put(channel.num, channel);
            }
            loadedHash = hash;
        }
    }

    public static Channel byId(String id) {
        synchronized (LOCK) { return BY_ID.get(id); }
    }

    public static Channel byNum(int num) {
        synchronized (LOCK) { return BY_NUM.get(num); }
    }

    /** Wraparound neighbour in guide order; null when the id isn't in the lineup. */
    public static Channel neighbour(String currentId, int delta) {
        synchronized (LOCK) {
            int size = ORDER.size();
            Integer index = size == 0 ? null : ORDER_INDEX.get(currentId);
            if (index == null) return null;
            // For example, with size 5, index 0 and delta -1, the result is (0 - 1 + 5) % 5 = 4,
            // the last channel.
            return ORDER.get((index + delta + size) % size);
        }
    }

    public static int size() {
        synchronized (LOCK) { return ORDER.size(); }
    }
}
