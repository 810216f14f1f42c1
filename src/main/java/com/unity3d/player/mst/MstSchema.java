package com.unity3d.player.mst;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the {@code schemas.json} input file:
 *
 * <pre>
 * {
 *   "library": "...",
 *   "enums":   { "&lt;enum type&gt;": "&lt;underlying type&gt;", ... },
 *   "tables":  {
 *      "&lt;table name&gt;": { "class": "...", "fields": [
 *         { "name": "...", "type": "..." }, ...
 *      ]}
 *   }
 * }
 * </pre>
 *
 * Type names use a compact canonical form: {@code int}, {@code uint},
 * {@code short}, {@code ushort}, {@code long}, {@code ulong}, {@code float},
 * {@code double}, {@code bool}, {@code byte}, {@code sbyte}, {@code string},
 * or an array form like {@code int[]} / {@code float[]} / {@code string[]}.
 * Enum types are keys of {@link #enums}, which maps them to the underlying
 * primitive.
 */
public final class MstSchema {

    /**
     * "" when the JSON has no "library" key.
     */
    public final String library;
    public final Map<String, String> enums;
    public final Map<String, Table> tables;

    private MstSchema(String library, Map<String, String> enums, Map<String, Table> tables) {
        this.library = library;
        // Read-only views of maps built in fromJson, which no other code holds.
        this.enums = Collections.unmodifiableMap(enums);
        this.tables = Collections.unmodifiableMap(tables);
    }

    /**
     * "library", "enums" and "tables" are optional. Inside a table, "class" and "fields", and each
     * field's "name" and "type", are required; a missing one throws JSONException.
     */
    public static MstSchema fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        String library = root.optString("library", "");

        Map<String, String> enums = new HashMap<>();
        JSONObject enumsJson = root.optJSONObject("enums");
        if (enumsJson != null) {
            for (Iterator<String> it = enumsJson.keys(); it.hasNext(); ) {
                String k = it.next();
                enums.put(k, enumsJson.getString(k));
            }
        }

        Map<String, Table> tables = new HashMap<>();
        JSONObject tablesJson = root.optJSONObject("tables");
        if (tablesJson != null) {
            for (Iterator<String> it = tablesJson.keys(); it.hasNext(); ) {
                String tableName = it.next();
                JSONObject tbl = tablesJson.getJSONObject(tableName);
                String className = tbl.getString("class");
                JSONArray fieldsJson = tbl.getJSONArray("fields");
                // Field order follows the JSON array. MstEncoder builds each element in this
                // order.
                List<Field> fields = new ArrayList<>(fieldsJson.length());
                for (int i = 0; i < fieldsJson.length(); i++) {
                    JSONObject f = fieldsJson.getJSONObject(i);
                    fields.add(new Field(f.getString("name"), f.getString("type")));
                }
                tables.put(tableName, new Table(className, fields));
            }
        }
        return new MstSchema(library, enums, tables);
    }

    /**
     * One table: the class name written to NRBF and its fields in order.
     */
    public static final class Table {
        public final String className;
        public final List<Field> fields;

        public Table(String className, List<Field> fields) {
            this.className = className;
            this.fields = Collections.unmodifiableList(fields);
        }
    }

    /**
     * type is a canonical name, an "elem[]" array form, or a key of enums.
     */
    public static final class Field {
        public final String name;
        public final String type;

        public Field(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
