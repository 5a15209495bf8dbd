// Stand-in for the core of Firebase Realtime Database: one in-memory JSON tree for the whole
// process, the listeners registered on it, and the events it raises on the main looper after
// every write and once when a listener is attached. There is no server beyond the one reaction
// the app relies on (removeIgnoredVisitors), no persistence and no security rules.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {

    /**
     * Firebase key order: keys that read as 32-bit integers come first, in numeric order, then
     * all other keys as strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    static final String ORDER_BY_KEY = "$key";

    /**
     * A node is null (absent), a String, Long, Double or Boolean, or a non-empty TreeMap in key
     * order. Nodes are never changed once stored: a write copies the maps along its path, so an
     * unchanged subtree keeps its identity.
     */
    private Object root;
    private Object info = infoNode(true);
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    static Integer asInt(String key) {
        int n = key.length();
        if (n == 0 || n > 11) {
            return null;
        }
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == n || (key.charAt(start) == '0' && (n - start > 1 || start == 1))) {
            return null;
        }
        for (int i = start; i < n; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        long value = Long.parseLong(key);
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? null : (int) value;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return segments;
    }

    private static Object infoNode(boolean connected) {
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        node.put("connected", connected);
        return node;
    }

    //************************************************************************************
    // Nodes
    //************************************************************************************

    /**
     * Turns a plain value (as ClassMapper.serialize gives it) into a node: whole numbers become
     * Long as the server returns them, lists become maps keyed by index, null children and empty
     * maps disappear, and the timestamp placeholder becomes now.
     */
    @SuppressWarnings("unchecked")
    static Object toNode(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.size() == 1 && map.containsKey(".sv")) {
                // The placeholder becomes the device clock here, whereas Firebase writes an
                // estimate of server time locally and the server's own time once the write is
                // stored.
                if ("timestamp".equals(map.get(".sv"))) {
                    return now;
                }
                // Only the timestamp placeholder is resolved, so the increment placeholder from
                // ServerValue.increment throws here, whereas Firebase applies it.
                throw new DatabaseException("Invalid server value: " + map.get(".sv"));
            }
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object child = toNode(e.getValue(), now);
                if (child != null) {
                    node.put(e.getKey(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < list.size(); i++) {
                Object child = toNode(list.get(i), now);
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }

    /**
     * The value Firebase gives for a node: a map whose keys are all small non-negative integers
     * (the largest below twice the count) reads as a list with nulls in the gaps.
     */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        boolean allInts = true;
        int maxKey = 0;
        for (String key : map.keySet()) {
            Integer i = asInt(key);
            if (i == null || i < 0) {
                allInts = false;
                break;
            }
            maxKey = Math.max(maxKey, i);
        }
        if (allInts && maxKey < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(maxKey + 1, null));
            for (Map.Entry<String, Object> e : map.entrySet()) {
                list.set(Integer.parseInt(e.getKey()), toJava(e.getValue()));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), toJava(e.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object child(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(path.get(i)) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    //************************************************************************************
    // Queries
    //************************************************************************************

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    /**
     * Firebase value order: null, false, true, numbers, strings, then objects.
     */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static Object orderValue(Query q, Map.Entry<String, Object> e) {
        return q.orderBy == null || q.orderBy.equals(ORDER_BY_KEY)
                ? e.getKey() : child(e.getValue(), split(q.orderBy), 0);
    }

    private static int compareOrderValues(Query q, Object a, Object b) {
        if (q.orderBy == null || q.orderBy.equals(ORDER_BY_KEY)) {
            return KEY_ORDER.compare((String) a, String.valueOf(b));
        }
        return compareValues(a, b);
    }

    static Comparator<Map.Entry<String, Object>> order(Query q) {
        return (a, b) -> {
            int c = q.orderBy == null || q.orderBy.equals(ORDER_BY_KEY)
                    ? 0 : compareValues(orderValue(q, a), orderValue(q, b));
            return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
        };
    }

    /**
     * The children of node that the query returns, in query order.
     */
    @SuppressWarnings("unchecked")
    static List<Map.Entry<String, Object>> view(Object node, Query q) {
        List<Map.Entry<String, Object>> result = new ArrayList<>();
        if (!(node instanceof Map)) {
            return result;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = orderValue(q, e);
            if ((!q.hasStart || compareOrderValues(q, v, q.start) >= 0)
                    && (!q.hasEnd || compareOrderValues(q, v, q.end) <= 0)) {
                result.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
            }
        }
        Collections.sort(result, order(q));
        if (q.limit > 0 && result.size() > q.limit) {
            result = q.limitLast
                    ? new ArrayList<>(result.subList(result.size() - q.limit, result.size()))
                    : new ArrayList<>(result.subList(0, q.limit));
        }
        return result;
    }

    /**
     * The value a query snapshot holds: the node itself for a plain location, otherwise only the
     * children the query returns.
     */
    static Object queryValue(Object node, Query q) {
        if (q.isDefault()) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : view(node, q)) {
            map.put(e.getKey(), e.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    //************************************************************************************
    // Reads, writes and events
    //************************************************************************************

    synchronized Object get(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return child(info, path, 1);
        }
        return child(root, path, 0);
    }

    void post(Runnable r) {
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }

    /**
     * Stores each node at its path, in order, as one write, then raises the events it causes.
     */
    synchronized void write(List<List<String>> paths, List<Object> nodes) {
        for (int i = 0; i < paths.size(); i++) {
            if (!paths.get(i).isEmpty() && paths.get(i).get(0).equals(".info")) {
                throw new DatabaseException("Invalid write location: /.info");
            }
            Object before = root;
            root = with(root, paths.get(i), 0, nodes.get(i));
            removeIgnoredVisitors(before, paths.get(i));
        }
        raiseEvents();
    }

    /**
     * The server's side of clearing a waiting list, as the project's server does it: when
     * users/<uid>/services/<p>/ignoreBefore is written, the visitors of service p in
     * users/<uid>/events/customers who arrived before that time and were not called are removed.
     */
    @SuppressWarnings("unchecked")
    private void removeIgnoredVisitors(Object before, List<String> path) {
        if (path.size() < 2 || !path.get(0).equals("users") || (path.size() > 2 && !path.get(2).equals("services"))) {
            return;
        }
        List<String> services = Arrays.asList("users", path.get(1), "services");
        List<String> customers = Arrays.asList("users", path.get(1), "events", "customers");
        Object now = child(root, services, 0);
        Object visitors = child(root, customers, 0);
        if (!(now instanceof Map) || !(visitors instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> service : ((Map<String, Object>) now).entrySet()) {
            Object time = child(service.getValue(), Collections.singletonList("ignoreBefore"), 0);
            if (!(time instanceof Long) || time.equals(child(child(before, services, 0), Arrays.asList(service.getKey(), "ignoreBefore"), 0))) {
                continue;
            }
            for (Map.Entry<String, Object> visitor : ((Map<String, Object>) visitors).entrySet()) {
                Object arrived = child(visitor.getValue(), Collections.singletonList("timestamp"), 0);
                if (service.getKey().equals(child(visitor.getValue(), Collections.singletonList("servicePrefix"), 0))
                        && child(visitor.getValue(), Collections.singletonList("ct"), 0) == null
                        && arrived instanceof Long && (Long) arrived < (Long) time) {
                    List<String> at = new ArrayList<>(customers);
                    at.add(visitor.getKey());
                    root = with(root, at, 0, null);
                }
            }
        }
    }

    synchronized void setConnected(boolean connected) {
        info = infoNode(connected);
        raiseEvents();
    }

    synchronized void clear() {
        root = null;
        for (Registration r : registrations) {
            r.active = false;
        }
        registrations.clear();
    }

    /**
     * Runs the handler on the current value and stores what it returns when it succeeds. The
     * outcome reaches onComplete on the main looper.
     */
    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object node;
        synchronized (this) {
            Object current = get(ref.path);
            node = current;
            try {
                Transaction.Result result = handler.doTransaction(new MutableData(current));
                if (result.isSuccess()) {
                    node = result.node;
                    write(Collections.singletonList(ref.path), Collections.singletonList(node));
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
        }
        final DatabaseError outError = error;
        final boolean outCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref, node, null);
        post(() -> handler.onComplete(outError, outCommitted, snapshot));
    }

    synchronized void readOnce(Query q, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(q.getRef(), queryValue(get(q.path), q), q);
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized void addRegistration(Registration r) {
        registrations.add(r);
        r.raw = get(r.query.path);
        if (r.valueListener != null) {
            r.value = queryValue(r.raw, r.query);
            DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), r.value, r.query);
            post(() -> {
                if (r.active) {
                    r.valueListener.onDataChange(snapshot);
                }
            });
        } else {
            r.children = view(r.raw, r.query);
            post(childEvents(r, Collections.emptyList(), r.children));
        }
    }

    /**
     * Removes the listener from the query, or from every query at that location when the query
     * is the plain location, as Firebase does.
     */
    synchronized void removeRegistrations(Query q, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if ((r.valueListener == listener || r.childListener == listener)
                    && r.query.path.equals(q.path) && (q.isDefault() || r.query.equals(q))) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private void raiseEvents() {
        for (Registration r : new ArrayList<>(registrations)) {
            Object raw = get(r.query.path);
            if (raw == r.raw) {
                continue;
            }
            r.raw = raw;
            if (r.valueListener != null) {
                Object value = queryValue(raw, r.query);
                if (!Objects.equals(value, r.value)) {
                    r.value = value;
                    DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), value, r.query);
                    post(() -> {
                        if (r.active) {
                            r.valueListener.onDataChange(snapshot);
                        }
                    });
                }
            } else {
                List<Map.Entry<String, Object>> children = view(raw, r.query);
                post(childEvents(r, r.children, children));
                r.children = children;
            }
        }
    }

    /**
     * Child events from the old to the new list of a query: removals, additions, moves (a
     * changed child whose order value changed) and changes, each with the key of the child
     * before it in the new list.
     */
    private static Runnable childEvents(Registration r, List<Map.Entry<String, Object>> before,
                                        List<Map.Entry<String, Object>> after) {
        Map<String, Object> old = new HashMap<>();
        for (Map.Entry<String, Object> e : before) {
            old.put(e.getKey(), e.getValue());
        }
        Map<String, Object> now = new HashMap<>();
        for (Map.Entry<String, Object> e : after) {
            now.put(e.getKey(), e.getValue());
        }
        DatabaseReference ref = r.query.getRef();
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> e : before) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
                events.add(() -> r.childListener.onChildRemoved(s));
            }
        }
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        String prev = null;
        for (Map.Entry<String, Object> e : after) {
            DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
            String p = prev;
            if (!old.containsKey(e.getKey())) {
                events.add(() -> r.childListener.onChildAdded(s, p));
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                Map.Entry<String, Object> was = new AbstractMap.SimpleImmutableEntry<>(e.getKey(), old.get(e.getKey()));
                if (compareValues(orderValue(r.query, was), orderValue(r.query, e)) != 0) {
                    moved.add(() -> r.childListener.onChildMoved(s, p));
                }
                changed.add(() -> r.childListener.onChildChanged(s, p));
            }
            prev = e.getKey();
        }
        events.addAll(moved);
        events.addAll(changed);
        return () -> {
            for (Runnable event : events) {
                if (r.active) {
                    event.run();
                }
            }
        };
    }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;
        Object raw;
        Object value;
        List<Map.Entry<String, Object>> children;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }
}
