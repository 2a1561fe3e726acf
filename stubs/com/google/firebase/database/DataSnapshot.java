// Stand-in for the Firebase Realtime Database snapshot (the database is not served by the
// registry): a view of one node of the JSON document that FirebaseDatabase read.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = (node == JSONObject.NULL) ? null : node;
    }

    /**
     * A missing child is a snapshot whose value is null, as in the real database.
     */
    public DataSnapshot child(String path) {
        Object current = node;
        for (String key : path.split("/")) {
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).opt(key);
            } else if (current instanceof JSONArray && key.matches("\\d+")) {
                current = ((JSONArray) current).opt(Integer.parseInt(key));
            } else {
                current = null;
            }
        }
        return new DataSnapshot(current);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (node instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) node).keys();
            while (keys.hasNext()) {
                children.add(new DataSnapshot(((JSONObject) node).opt(keys.next())));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                children.add(new DataSnapshot(((JSONArray) node).opt(i)));
            }
        }
        return children;
    }

    /**
     * Objects come back as maps, arrays as lists, and leaves as their String, Number or Boolean.
     */
    public Object getValue() {
        return toValue(node);
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return (value == JSONObject.NULL) ? null : value;
    }
}
