package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's query: the children of one location, ordered by a child's value
 * (children without it first, ties by key), kept from a start point on, at most a limit of them.
 * The calls that shape it may come in any order.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Double startValue;
    private final String startKey;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Double startValue, String startKey, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.startValue = startValue;
        this.startKey = startKey;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, startValue, startKey, limit);
    }

    public Query startAt(double value, String key) {
        return new Query(database, path, orderBy, value, key, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(database, path, orderBy, startValue, startKey, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    /** Stops telling this listener about any query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** This query's part of the node at its location. */
    Object result(Object node) {
        if (orderBy == null && startValue == null && limit == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            children.add(new AbstractMap.SimpleEntry<>((String) child.getKey(), child.getValue()));
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return Query.compare(orderValue(a.getValue()), a.getKey(), orderValue(b.getValue()), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            if (startValue == null || compare(orderValue(child.getValue()), child.getKey(), startValue, startKey) >= 0) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        return orderBy != null && child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** Missing values first, then numbers, then anything else by its text; ties by key. */
    private static int compare(Object valueA, String keyA, Object valueB, String keyB) {
        int order = Integer.compare(rank(valueA), rank(valueB));
        if (order == 0 && rank(valueA) == 1) {
            order = Double.compare(((Number) valueA).doubleValue(), ((Number) valueB).doubleValue());
        } else if (order == 0 && rank(valueA) == 2) {
            order = String.valueOf(valueA).compareTo(String.valueOf(valueB));
        }
        if (order != 0) {
            return order;
        }
        // A start point without a key begins at the first child of its value.
        return keyB == null ? 1 : keyA.compareTo(keyB);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Number ? 1 : 2;
    }
}
