/*
 * Checks the master-data encoder. It covers CSV parsing and quoting, and coercion of CSV cells to
 * the schema's field types before the rows are written as .NET Remoting Binary Format (NRBF) and
 * gzipped. It also pins the exact NRBF bytes for a two-row table. The coercion test compares
 * against NrbfWriter output for hand-built rows, so only the layout test fixes the bytes
 * themselves. Bytes builds those expected streams from little-endian ints and length-prefixed
 * strings.
 */
package com.unity3d.player.mst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class MstEncoderTest {
    /**
     * One table t of class C in library L, with a string, an enum K backed by int and an int
     * array.
     */
    private static final String SCHEMA = "{\"library\":\"L\",\"enums\":{\"K\":\"int\"},\"tables\":{\"t\":"
            + "{\"class\":\"C\",\"fields\":[{\"name\":\"name\",\"type\":\"string\"},"
            + "{\"name\":\"kind\",\"type\":\"K\"},{\"name\":\"ids\",\"type\":\"int[]\"}]}}}";

    /**
     * Rows are maps in schema field order, and an enum value is wrapped in a map under value__,
     * the name .NET gives an enum's backing field.
     */
    private static Map<String, Object> row(Object name, Object kind, Object ids) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("kind", Map.of("value__", kind));
        row.put("ids", ids);
        return row;
    }

    @Test
    public void csvQuotingKeepsCommasQuotesAndNewlines() {
        // Inside quotes, a doubled quote gives one quote. CRLF and LF both end a row, a quoted
        // newline stays in its cell, and an empty line gives one empty cell. Quotes in the middle
        // of an unquoted cell only switch quoting, so a"b,c"d reads as ab,cd.
        assertEquals(Arrays.asList(Arrays.asList("a", "b,c", "d\"e"), Arrays.asList("x", "multi\nline"),
                        Arrays.asList(""), Arrays.asList("ab,cd")),
                MstEncoder.parseCsv("a,\"b,c\",\"d\"\"e\"\r\nx,\"multi\nline\"\n\na\"b,c\"d\n"));
    }

    @Test
    public void csvCellsAreCoercedToTheSchemaTypes() throws Exception {
        MstSchema schema = MstSchema.fromJson("{\"library\":\"L\",\"enums\":{\"K\":\"int\"},\"tables\":"
                + "{\"t\":{\"class\":\"C\",\"fields\":[{\"name\":\"id\",\"type\":\"uint\"},"
                + "{\"name\":\"kind\",\"type\":\"K\"},{\"name\":\"ids\",\"type\":\"int[]\"},"
                + "{\"name\":\"tags\",\"type\":\"string[]\"},{\"name\":\"on\",\"type\":\"bool\"},"
                + "{\"name\":\"gone\",\"type\":\"long\"}]}}}");
        // The leading byte-order mark is dropped so the first header reads id. Columns may come in
        // any order, extra has no field and is ignored, and gone has no column and gets its
        // default.
        byte[] gz = MstEncoder.encodeFromCsv("t",
                "\uFEFFid,on,kind,ids,tags,extra\n4294967295,TRUE,3,\"1, 2,\",\"a,b\",z\n,yes,,,\n", schema);

        // 4294967295 as uint wraps to the int -1, and TRUE reads as true. "1, 2," is trimmed and
        // its empty last item becomes 0. In the second row, empty cells give 0, empty arrays and
        // false, and "yes" is not true.
        Map<String, Object> full = new LinkedHashMap<>();
        full.put("id", -1);
        full.put("kind", Map.of("value__", 3));
        full.put("ids", new int[] {1, 2, 0});
        full.put("tags", new String[] {"a", "b"});
        full.put("on", true);
        full.put("gone", 0L);
        Map<String, Object> blank = new LinkedHashMap<>();
        blank.put("id", 0);
        blank.put("kind", Map.of("value__", 0));
        blank.put("ids", new int[0]);
        blank.put("tags", new String[0]);
        blank.put("on", false);
        blank.put("gone", 0L);
        MstSchema.Table table = schema.tables.get("t");
        // The gunzipped payload must equal NrbfWriter's output for the coerced rows, written in
        // schema field order.
        assertArrayEquals(NrbfWriter.write(List.of(full, blank), "C", table.fields, schema.enums, "L"),
                new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes());
        // A table the schema does not define gives null.
        assertNull(MstEncoder.encodeFromCsv("other", "id\n1\n", schema));
    }

    @Test
    public void nrbfRecordLayoutForTwoRows() throws Exception {
        MstSchema schema = MstSchema.fromJson(SCHEMA);
        // 130 characters is past the 127 that one length byte holds, so the prefix takes two 7-bit
        // bytes: 0x82, which is the low bits 2 plus the continue flag, then 0x01.
        String longName = "b".repeat(130);
        byte[] nrbf = NrbfWriter.write(List.of(row("a", 1, new int[] {1, 2}), row(longName, 2, new int[0])),
                "C", schema.tables.get("t").fields, schema.enums, schema.library);

        // Object ids follow the order of first reference: 1 is the root array, 2 the library, 3
        // and 4 the rows, 5 to 7 row 3's members and 8 to 10 row 4's. Row 3 carries member names
        // and types (a string, class K from library 2, an Int32 array), while row 4 only points at
        // that metadata. Arrays are referenced inline and written after every row, before the end
        // record.
        Bytes expected = new Bytes()
                .u8(0).i32(1, -1, 1, 0)                                 // header, root id 1
                .u8(12).i32(2).str("L")                                // library 2
                .u8(7).i32(1).u8(0).i32(1, 2).u8(4).str("C").i32(2)    // root array of 2 C
                .u8(9).i32(3).u8(9).i32(4)                             // references to rows 3, 4
                .u8(5).i32(3).str("C").i32(3).str("name").str("kind").str("ids")
                .u8(1, 4, 7).str("K").i32(2).u8(8).i32(2)             // member types
                .u8(6).i32(5).str("a")                                 // name
                .u8(5).i32(6).str("K").i32(1).str("value__").u8(0, 8).i32(2, 1) // enum K = 1
                .u8(9).i32(7)                                          // ids, deferred
                .u8(1).i32(4, 3)                                       // row 4 reuses row 3's metadata
                .u8(6).i32(8).u8(0x82, 0x01).raw(longName)             // 7-bit length 130
                .u8(1).i32(9, 6, 2)                                    // enum K = 2 reuses 6
                .u8(9).i32(10)
                .u8(15).i32(7, 2).u8(8).i32(1, 2)                      // arrays at the end
                .u8(15).i32(10, 0).u8(8)
                .u8(11);
        assertArrayEquals(expected.out.toByteArray(), nrbf);
    }

    /**
     * str writes a single length byte equal to the character count, which matches the encoder only
     * for ASCII strings under 128 characters; that is why the long name uses raw.
     */
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int... values) {
            for (int v : values) out.write(v);
            return this;
        }

        Bytes i32(int... values) {
            // Writes little-endian, so 1 becomes 01 00 00 00 and -1 becomes ff ff ff ff.
            for (int v : values) u8(v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >>> 24));
            return this;
        }

        Bytes raw(String s) {
            out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Bytes str(String s) {
            return u8(s.length()).raw(s);
        }
    }
}
