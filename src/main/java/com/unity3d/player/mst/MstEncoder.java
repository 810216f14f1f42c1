/*
 * Turns one table's CSV text into gzip-compressed bytes, guided by that table's field list in
 * MstSchema. encodeFromCsv strips a byte-order mark, splits the text with parseCsv, maps header
 * names to column positions, and builds one ordered map per data row whose values come from coerce
 * using each field's declared type. The maps, the table's class name and fields, and the schema's
 * enums and library go to NrbfWriter.write, whose output is gzipped. An unknown table name returns
 * null, and a malformed value throws to the caller.
 */
package com.unity3d.player.mst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class MstEncoder {

    public static byte[] encodeFromCsv(String tableName, String csvText, MstSchema schema)
            throws IOException {
        MstSchema.Table table = schema.tables.get(tableName);
        if (table == null) {
            return null;
        }

        // Strip a leading UTF-8 BOM so the first column header doesn't carry it.
        String text = csvText;
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        List<List<String>> rows = parseCsv(text);
        if (rows.isEmpty()) {
            // No rows → emit empty member array
            return gzip(NrbfWriter.write(
                    new ArrayList<Map<String, Object>>(),
                    table.className, table.fields, schema.enums, schema.library));
        }

        // Header row → name → column index
        List<String> header = rows.get(0);
        // A repeated header name keeps the later column's index, because put overwrites.
        Map<String, Integer> colIndex = new HashMap<>();
        for (int i = 0; i < header.size(); i++) {
            colIndex.put(header.get(i), i);
        }

        // Row 0 is the header, so data rows start at 1.
        List<Map<String, Object>> elements = new ArrayList<>(rows.size() - 1);
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            Map<String, Object> element = new LinkedHashMap<>();
            // Values follow the schema's field order, not the CSV column order; columns not in the
            // schema are dropped.
            for (MstSchema.Field f : table.fields) {
                Integer ci = colIndex.get(f.name);
                // A field with no matching column, or a row too short to reach it, gets "", which
                // coerce turns into its type's zero or empty value.
                String raw = (ci != null && ci < row.size()) ? row.get(ci) : "";
                element.put(f.name, coerce(raw, f.type, schema.enums));
            }
            elements.add(element);
        }

        byte[] nrbf = NrbfWriter.write(elements, table.className, table.fields,
                schema.enums, schema.library);
        return gzip(nrbf);
    }

    /**
     * Parses CSV text into rows-of-cells. Honours double-quoted cells with
     * embedded commas, and {@code ""} escaping a literal quote inside them.
     * {@code \r} is skipped outside quotes and {@code \n} ends a row.
     */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> currentRow = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    // Inside quotes a doubled quote becomes one literal quote and consumes both
                    // characters, so "a""b" yields a"b.
                    if (i + 1 < n && text.charAt(i + 1) == '"') {
                        cell.append('"');
                        i += 2;
                    } else {
                        inQuotes = false;
                        i += 1;
                    }
                } else {
                    cell.append(c);
                    i += 1;
                }
            } else {
                // A quote opens quoting anywhere in a cell, not only at its start: x"y,z"w reads
                // as the single cell xy,zw.
                if (c == '"') {
                    inQuotes = true;
                    i += 1;
                } else if (c == ',') {
                    currentRow.add(cell.toString());
                    cell.setLength(0);
                    i += 1;
                } else if (c == '\r') {
                    // Swallow – a following \n (or nothing) ends the row.
                    i += 1;
                } else if (c == '\n') {
                    currentRow.add(cell.toString());
                    cell.setLength(0);
                    rows.add(currentRow);
                    currentRow = new ArrayList<>();
                    i += 1;
                } else {
                    cell.append(c);
                    i += 1;
                }
            }
        }
        // Final cell: only emit if there is any pending content or the row
        // has any cells already. After a trailing LF both are empty, so we skip.
        if (cell.length() > 0 || !currentRow.isEmpty()) {
            currentRow.add(cell.toString());
            rows.add(currentRow);
        }
        return rows;
    }

    /**
     * Empty cells become 0, false or empty arrays; non-blank text that fails to parse throws
     * NumberFormatException out of encodeFromCsv.
     */
    private static Object coerce(String raw, String type, Map<String, String> enums) {
        if (raw == null) raw = "";
        if ("string".equals(type)) {
            return raw;
        }
        switch (type) {
            case "int":
            case "short":
            case "sbyte":
                // Narrowed with a plain cast and no range check, so 70000 for a short field stays
                // 70000.
                return raw.isEmpty() ? 0 : (int) parseLongLoose(raw);
            case "uint":
            case "ushort":
            case "byte":
                // Only the low 32 bits are kept, so 4294967295 for a uint is stored as the int -1,
                // with the same bits.
                return raw.isEmpty() ? 0 : (int) (parseLongLoose(raw) & 0xFFFFFFFFL);
            case "long":
            case "ulong":
                return raw.isEmpty() ? 0L : parseLongLoose(raw);
            case "float":
                return raw.isEmpty() ? 0.0f : Float.parseFloat(raw);
            case "double":
                return raw.isEmpty() ? 0.0 : Double.parseDouble(raw);
            case "bool":
                // Only "true" in any letter case, or "1", is true; "0", "yes" and "" are false.
                return "true".equalsIgnoreCase(raw) || "1".equals(raw);
        }
        // Enum type: coerce to the underlying type and wrap it as
        // `{value__: <value>}` for the writer's enum field.
        if (enums.containsKey(type)) {
            String underType = enums.get(type);
            Map<String, Object> wrapper = new HashMap<>(2);
            // Coerced with the enum's underlying type, so an int-based enum with cell "3" becomes
            // {value__: 3}.
            wrapper.put("value__", coerce(raw, underType, enums));
            return wrapper;
        }
        // Array types: "<elem>[]"
        if (type.endsWith("[]")) {
            String elem = type.substring(0, type.length() - 2);
            // bool is not among the element types handled below, so bool[] reaches the
            // unsupported-element error.
            boolean isInt = "int".equals(elem) || "uint".equals(elem) || "short".equals(elem)
                    || "ushort".equals(elem) || "byte".equals(elem) || "sbyte".equals(elem);
            if (raw.isEmpty()) {
                if (isInt) return new int[0];
                if ("long".equals(elem) || "ulong".equals(elem)) return new long[0];
                if ("float".equals(elem)) return new float[0];
                if ("double".equals(elem)) return new double[0];
                if ("string".equals(elem)) return new String[0];
                throw new IllegalArgumentException("unsupported array element type: " + elem);
            }
            // The cell is split on commas, and limit -1 keeps trailing empty parts, so "1,,2"
            // gives [1, 0, 2] for int[], while "1.5," throws for float[] because Float.parseFloat
            // rejects "".
            String[] parts = raw.split(",", -1);
            if (isInt) {
                int[] arr = new int[parts.length];
                for (int i = 0; i < parts.length; i++) arr[i] = parseIntLoose(parts[i]);
                return arr;
            }
            if ("long".equals(elem) || "ulong".equals(elem)) {
                long[] arr = new long[parts.length];
                for (int i = 0; i < parts.length; i++) arr[i] = parseLongLoose(parts[i]);
                return arr;
            }
            if ("float".equals(elem)) {
                float[] arr = new float[parts.length];
                for (int i = 0; i < parts.length; i++) arr[i] = Float.parseFloat(parts[i]);
                return arr;
            }
            if ("double".equals(elem)) {
                double[] arr = new double[parts.length];
                for (int i = 0; i < parts.length; i++) arr[i] = Double.parseDouble(parts[i]);
                return arr;
            }
            if ("string".equals(elem)) return parts;
            throw new IllegalArgumentException("unsupported array element type: " + elem);
        }
        throw new IllegalArgumentException("unsupported type: " + type);
    }

    private static int parseIntLoose(String s) {
        return (int) parseLongLoose(s);
    }

    private static long parseLongLoose(String s) {
        // Blank cells count as 0.
        String t = s.trim();
        if (t.isEmpty()) return 0L;
        // Only surrounding whitespace is trimmed; a leading + or - is accepted, while decimals and
        // grouping separators throw NumberFormatException.
        return Long.parseLong(t);
    }

    private static byte[] gzip(byte[] nrbf) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so bos is read only after the try
        // block.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(nrbf);
        }
        return bos.toByteArray();
    }
}
