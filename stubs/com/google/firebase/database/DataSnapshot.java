// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of a location or
// query result of the in-process tree, read as maps, lists, strings, longs, doubles and booleans
// or mapped to a class (see ClassMapper).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Repo.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(Repo.toJava(node), valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /**
     * The children in the query's order, or in key order for a plain location.
     */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            List<Map.Entry<String, Object>> entries =
                    new ArrayList<>(((Map<String, Object>) node).entrySet());
            if (order != null) {
                entries.sort(Repo.order(order));
            }
            for (Map.Entry<String, Object> e : entries) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
