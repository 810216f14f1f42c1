package com.unity3d.player.mst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialises rows of field maps into a {@code .mst} blob, a .NET {@code BinaryFormatter}
 * (NRBF) stream.
 *
 * <p>Only the record kinds needed for that layout are written: SerializationHeader,
 * BinaryLibrary, BinaryArray, ClassWithMembersAndTypes, ClassWithId, BinaryObjectString,
 * MemberReference, ArraySinglePrimitive, ArraySingleString and MessageEnd, with 7-bit
 * length-prefixed strings.
 *
 * <p>Type resolution is driven by the {@link MstSchema} field list. A field's {@code type}
 * string is one of: a primitive ({@code bool int uint long ulong float double sbyte byte
 * short ushort}), {@code string}, {@code string[]}, a primitive array such as {@code int[]},
 * or a C# enum name present in the supplied {@code enumTypes} map.
 */
public final class NrbfWriter {

    /**
     * Instances are made only by write(), one per call.
     */
    private NrbfWriter() {}

    // ---- C# primitive → .mst storage code ----
    /** PrimBoolean (bool). */
    public static final int PRIM_BOOLEAN = 1;
    /** PrimByte (byte, unsigned 0-255). */
    public static final int PRIM_BYTE = 2;
    /** PrimChar. */
    public static final int PRIM_CHAR = 3;
    /** PrimDouble. */
    public static final int PRIM_DOUBLE = 6;
    /** PrimInt16 (short). */
    public static final int PRIM_INT16 = 7;
    /** PrimInt32 (int). */
    public static final int PRIM_INT32 = 8;
    /** PrimInt64 (long). */
    public static final int PRIM_INT64 = 9;
    /** PrimSByte (sbyte, signed -128..127). */
    public static final int PRIM_SBYTE = 10;
    /** PrimSingle (float). */
    public static final int PRIM_SINGLE = 11;
    /** PrimUInt16 (ushort). */
    public static final int PRIM_UINT16 = 14;
    /** PrimUInt32 (uint). */
    public static final int PRIM_UINT32 = 15;
    /** PrimUInt64 (ulong). */
    public static final int PRIM_UINT64 = 16;
    /** PrimString. */
    public static final int PRIM_STRING = 18;

    // ---- BinaryType wire codes ----
    /** BinaryType.Primitive — additional info is a primitive code. */
    public static final int BTYPE_PRIMITIVE = 0;
    /** BinaryType.String — no additional info. */
    public static final int BTYPE_STRING = 1;
    /** BinaryType.Object — no additional info. */
    public static final int BTYPE_OBJECT = 2;
    /** BinaryType.SystemClass — additional info is a class name string. */
    public static final int BTYPE_SYSTEM_CLASS = 3;
    /** BinaryType.Class — additional info is a class name plus library id. */
    public static final int BTYPE_CLASS = 4;
    /** BinaryType.ObjectArray — no additional info. */
    public static final int BTYPE_OBJECT_ARRAY = 5;
    /** BinaryType.StringArray — no additional info. */
    public static final int BTYPE_STRING_ARRAY = 6;
    /** BinaryType.PrimitiveArray — additional info is the element primitive code. */
    public static final int BTYPE_PRIMITIVE_ARRAY = 7;

    /** C# primitive type name → storage code, as consumed by the field schema. */
    private static final Map<String, Integer> CS_TO_PRIM = new HashMap<>();

    static {
        CS_TO_PRIM.put("bool", PRIM_BOOLEAN);
        CS_TO_PRIM.put("byte", PRIM_BYTE);
        CS_TO_PRIM.put("sbyte", PRIM_SBYTE);
        CS_TO_PRIM.put("short", PRIM_INT16);
        CS_TO_PRIM.put("ushort", PRIM_UINT16);
        CS_TO_PRIM.put("int", PRIM_INT32);
        CS_TO_PRIM.put("uint", PRIM_UINT32);
        CS_TO_PRIM.put("long", PRIM_INT64);
        CS_TO_PRIM.put("ulong", PRIM_UINT64);
        CS_TO_PRIM.put("float", PRIM_SINGLE);
        CS_TO_PRIM.put("double", PRIM_DOUBLE);
        CS_TO_PRIM.put("string", PRIM_STRING);
    }

    /**
     * Serialise {@code rows} (each a field-name → boxed value map) of class {@code cls}
     * (belonging to library {@code library}) to an NRBF blob.
     *
     * @param rows the rows to write; field values must match the schema storage codes
     * @param cls  the record class name
     * @param fields ordered field schema for {@code cls}
     * @param enumTypes enum type name → underlying storage type name (e.g. {@code int})
     * @param library the library name written in the BinaryLibrary record
     * @return the {@code .mst} byte stream
     */
    public static byte[] write(List<Map<String, Object>> rows, String cls, List<MstSchema.Field> fields,
                               Map<String, String> enumTypes, String library) throws IOException {
        NrbfWriter w = new NrbfWriter();
        w.emit(rows, cls, fields, enumTypes, library);
        return w.out.toByteArray();
    }

    // ---------------------------------------------------------------------
    // instance state & entry point
    // ---------------------------------------------------------------------

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Ids are per instance, and write() builds a fresh instance, so every blob numbers from 1.
     */
    private int nextId = 1; // object ids start at 1
    /** className → objectId of the class-metadata record, for ClassWithId reuse. */
    private final Map<String, Integer> classMetadataId = new HashMap<>();
    /** Deferred array content — written after all row records; only a MemberReference
     * stands in for each array inside its row. */
    private final List<PendingArray> pendingArrays = new ArrayList<>();

    /**
     * For string arrays, primCode is 0 and unused.
     */
    private static final class PendingArray {
        final int objectId;
        final Object value;
        final boolean stringArray;
        final int primCode;

        PendingArray(int objectId, Object value, boolean stringArray, int primCode) {
            this.objectId = objectId;
            this.value = value;
            this.stringArray = stringArray;
            this.primCode = primCode;
        }
    }

    private void emit(List<Map<String, Object>> rows, String cls, List<MstSchema.Field> fields,
                      Map<String, String> enumTypes, String library) throws IOException {
        // The first id (1) is both the rootId in the header and the root BinaryArray's object id.
        // The library takes id 2.
        int headerId = allocId();    // 1
        int libraryId = allocId();   // 2

        // --- SerializationHeader ---
        u8(0);
        i32(headerId);                         // rootId: the root array
        i32(-1);                               // headerId
        i32(0x00000001);                       // majorVersion
        i32(0x00000000);                       // minorVersion

        // --- BinaryLibrary: libraryId + library name ---
        u8(12);
        i32(libraryId);
        writeLengthPrefixedString(library);

        // --- object ids for the row records ---
        List<Integer> rowIds = new ArrayList<>(rows.size());
        // Row ids are allocated before any row record so the root array's MemberReferences can
        // name them. For rows 0..n-1 they are 3..n+2.
        for (int i = 0; i < rows.size(); i++) {
            rowIds.add(allocId());
        }

        // --- root BinaryArray: single-dimension array of class instances, length = rows.size() ---
        u8(7);
        // Must equal the rootId written in the header.
        i32(headerId);                          // object id of the root array itself
        u8(0);                                  // BinaryArrayType: Single
        i32(1);                                 // rank
        i32(rows.size());
        u8(BTYPE_CLASS);
        writeLengthPrefixedString(cls);
        i32(libraryId);

        // --- row array elements: MemberReference to each row ---
        for (int rowId : rowIds) {
            u8(9);
            i32(rowId);
        }

        // --- row objects: first = ClassWithMembersAndTypes, rest = ClassWithId ---
        int classMetaId = -1;
        for (int i = 0; i < rows.size(); i++) {
            int rowId = rowIds.get(i);
            Map<String, Object> row = rows.get(i);
            // Only the first row carries member names and types. Every later row is a ClassWithId
            // pointing at the first row's object id and writes values only, so all rows share one
            // field layout. With no rows, the stream holds only the header, the library, an empty
            // root array and MessageEnd.
            if (i == 0) {
                classMetaId = writeClassWithMembersAndTypes(cls, fields, enumTypes, libraryId, row, rowId);
            } else {
                // ClassWithId: its own object id, then the metadata id.
                u8(1);
                i32(rowId);
                i32(classMetaId);
                writeMemberValues(fields, enumTypes, libraryId, row);
            }
        }

        // Deferred array payloads go at the end of the stream.
        flushPendingArrays();

        // MessageEnd
        u8(11);
    }

    private void flushPendingArrays() throws IOException {
        // Payloads are written in the order their MemberReferences were emitted, row by row and
        // field by field. Ids allocated here for string elements come after every id used in the
        // rows.
        for (PendingArray pending : pendingArrays) {
            if (pending.stringArray) {
                String[] strs = (String[]) pending.value;
                u8(17); // ArraySingleString
                i32(pending.objectId);
                i32(strs.length);
                for (String s : strs) {
                    int sid = allocId();
                    u8(6); // BinaryObjectString
                    i32(sid);
                    // Each element is its own BinaryObjectString with a fresh id, even when values
                    // repeat. null elements are written as "".
                    writeLengthPrefixedString(s == null ? "" : s);
                }
            } else {
                int ec = pending.primCode;
                // A null primitive array has length 0, so arrayElement is never reached with null.
                int n = arrayLength(pending.value);
                u8(15); // ArraySinglePrimitive
                i32(pending.objectId);
                i32(n);
                u8(ec);
                for (int i = 0; i < n; i++) {
                    // Elements are boxed and then narrowed by writePrimitive, so the Java array
                    // type need not match the field. An int[] for a byte[] field keeps each
                    // element's low eight bits, and null Object[] or List elements become 0.
                    writePrimitive(ec, arrayElement(pending.value, i));
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // ClassWithMembersAndTypes (first row of each class)
    // ---------------------------------------------------------------------

    private int writeClassWithMembersAndTypes(String cls, List<MstSchema.Field> fields,
                                              Map<String, String> enumTypes, int libraryId,
                                              Map<String, Object> row, int objectId) throws IOException {
        u8(5);
        i32(objectId);
        writeLengthPrefixedString(cls);
        i32(fields.size());
        for (MstSchema.Field f : fields) {
            writeLengthPrefixedString(f.name);
        }
        // Resolve binary type + additional info per field into parallel arrays, so the
        // BinaryTypeEnums block and the AdditionalInfos block can be emitted as two runs.
        int[] binaryTypes = new int[fields.size()];
        Object[] extras = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            BinaryTypeInfo info = binaryTypeFor(fields.get(i).type, enumTypes);
            binaryTypes[i] = info.binaryType;
            extras[i] = info.additionalInfo;
        }
        for (int code : binaryTypes) {
            u8(code);
        }
        for (int i = 0; i < binaryTypes.length; i++) {
            switch (binaryTypes[i]) {
                // Both kinds take the primitive code as one byte; for arrays it is the element
                // code.
                case BTYPE_PRIMITIVE_ARRAY:
                case BTYPE_PRIMITIVE:
                    u8((Integer) extras[i]);
                    break;
                case BTYPE_SYSTEM_CLASS:
                    writeLengthPrefixedString((String) extras[i]);
                    break;
                case BTYPE_CLASS:
                    writeLengthPrefixedString((String) extras[i]);
                    i32(libraryId);
                    break;
                default:
                    // BinaryType.String / StringArray / Object / ObjectArray: no additional info.
            }
        }
        // The library id closes the class metadata, and member values follow directly.
        i32(libraryId);

        // Member values inline, in schema order (enum fields via their own class records).
        writeMemberValues(fields, enumTypes, libraryId, row);

        // Remember this class's metadata id so later records can reference it via ClassWithId.
        classMetadataId.put(cls, objectId);
        return objectId;
    }

    private void writeMemberValues(List<MstSchema.Field> fields, Map<String, String> enumTypes,
                                   int libraryId, Map<String, Object> row) throws IOException {
        for (MstSchema.Field f : fields) {
            String t = f.type;
            Object v = row.get(f.name);
            BinaryTypeInfo info = binaryTypeFor(t, enumTypes);
            switch (info.binaryType) {
                case BTYPE_STRING: {
                    int id = allocId();
                    u8(6); // BinaryObjectString
                    i32(id);
                    // null and "" are written identically. Each string member gets a new object
                    // id, with no sharing between equal values.
                    writeLengthPrefixedString(v == null ? "" : v.toString());
                    break;
                }
                case BTYPE_PRIMITIVE:
                    writePrimitive((Integer) info.additionalInfo, v);
                    break;
                case BTYPE_PRIMITIVE_ARRAY: {
                    int ec = (Integer) info.additionalInfo;
                    int id = allocId(); // array object id (reference target)
                    u8(9); // MemberReference
                    i32(id);
                    pendingArrays.add(new PendingArray(id, v, false, ec));
                    break;
                }
                case BTYPE_STRING_ARRAY: {
                    // A MemberReference stands in for the array field; its payload is
                    // written at the end of the stream. A null string[] is written as empty.
                    int id = allocId(); // array object id
                    u8(9); // MemberReference
                    i32(id);
                    // A string[] value must be a String[]; a List throws ClassCastException.
                    // Primitive array fields also accept boxed arrays and Lists.
                    String[] strs = (v == null) ? new String[0] : (String[]) v;
                    pendingArrays.add(new PendingArray(id, strs, true, 0));
                    break;
                }
                case BTYPE_CLASS: {
                    // Enum value: a class record with a single primitive "value__" member.
                    // The first occurrence of each enum type writes the full metadata,
                    // later ones reuse it via ClassWithId.
                    String enumName = (String) info.additionalInfo;
                    Integer metadataId = classMetadataId.get(enumName);
                    String storage = enumTypes.get(enumName);
                    // If the enum's storage name is not a key of CS_TO_PRIM, unboxing the null
                    // lookup throws NullPointerException.
                    int ec = CS_TO_PRIM.get(storage);
                    Object unwrapped = unwrapEnumValue(v);
                    // The first occurrence of an enum is nested inside whichever row record
                    // contains it. Its metadata id is keyed by enum name in the same map as the
                    // row class.
                    if (metadataId == null) {
                        int objectId = allocId();
                        u8(5); // ClassWithMembersAndTypes
                        i32(objectId);
                        writeLengthPrefixedString(enumName);
                        i32(1);
                        writeLengthPrefixedString("value__");
                        u8(BTYPE_PRIMITIVE); // BinaryTypeEnumeration
                        u8(ec); // AdditionalInfos: primitive code
                        i32(libraryId);
                        writePrimitive(ec, unwrapped);
                        classMetadataId.put(enumName, objectId);
                    } else {
                        // Every enum value is an object of its own with a fresh id, even when the
                        // value repeats.
                        int id = allocId();
                        u8(1); // ClassWithId
                        i32(id);
                        i32(metadataId);
                        writePrimitive(ec, unwrapped);
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("unsupported binary type " + info.binaryType);
            }
        }
    }

    // ---------------------------------------------------------------------
    // type / value resolution
    // ---------------------------------------------------------------------

    /** Classifies a field-type string into a NRBF BinaryType + accompanying additional info. */
    private static final class BinaryTypeInfo {
        final int binaryType;
        final Object additionalInfo;

        BinaryTypeInfo(int binaryType, Object additionalInfo) {
            this.binaryType = binaryType;
            this.additionalInfo = additionalInfo;
        }
    }

    private static BinaryTypeInfo binaryTypeFor(String t, Map<String, String> enumTypes) {
        // "string" must be tested before CS_TO_PRIM, which also maps it to PRIM_STRING. Otherwise
        // string fields would be typed Primitive with code 18 instead of BinaryType.String, and
        // would lose their BinaryObjectString record.
        if ("string".equals(t)) {
            return new BinaryTypeInfo(BTYPE_STRING, null);
        }
        Integer prim = CS_TO_PRIM.get(t);
        if (prim != null) {
            return new BinaryTypeInfo(BTYPE_PRIMITIVE, prim);
        }
        // Primitive names win over enum names. Enum names are tried before the array suffix, so an
        // enum key ending in "[]" is still treated as an enum.
        if (enumTypes.containsKey(t)) {
            return new BinaryTypeInfo(BTYPE_CLASS, t);
        }
        if (!t.endsWith("[]")) {
            throw new IllegalArgumentException("unsupported field type: " + t);
        }
        String elem = t.substring(0, t.length() - 2);
        if ("string".equals(elem)) {
            return new BinaryTypeInfo(BTYPE_STRING_ARRAY, null);
        }
        Integer ep = CS_TO_PRIM.get(elem);
        // Array elements must be non-string primitives. Enum arrays and nested arrays such as
        // "int[][]" are rejected here.
        if (ep == null || ep == PRIM_STRING) {
            throw new IllegalArgumentException("unsupported array element type: " + elem);
        }
        return new BinaryTypeInfo(BTYPE_PRIMITIVE_ARRAY, ep);
    }

    private void writePrimitive(int primCode, Object v) throws IOException {
        switch (primCode) {
            case PRIM_BOOLEAN:
                // null is written as false. Any non-Boolean value throws ClassCastException.
                u8(((v == null ? Boolean.FALSE : ((Boolean) v))) ? 0x01 : 0x00);
                break;
            case PRIM_BYTE:
                // Only the low eight bits are kept, so 200 becomes 0xC8 and 300 becomes 0x2C. For
                // sbyte, -1 becomes 0xFF.
                u8(((Number) numOrZero(v)).intValue() & 0xff);
                break;
            case PRIM_SBYTE:
                u8(((Number) numOrZero(v)).intValue() & 0xff);
                break;
            case PRIM_INT16:
                i16(((Number) numOrZero(v)).shortValue());
                break;
            // Unsigned kinds reuse the signed narrowing, which keeps the bit pattern. ushort 65535
            // gives shortValue -1 and bytes FF FF; uint 4294967295 passed as a Long gives FF FF FF
            // FF.
            case PRIM_UINT16:
                i16(((Number) numOrZero(v)).shortValue());
                break;
            case PRIM_INT32:
                i32(((Number) numOrZero(v)).intValue());
                break;
            case PRIM_UINT32:
                i32(((Number) numOrZero(v)).intValue());
                break;
            case PRIM_INT64:
                i64(((Number) numOrZero(v)).longValue());
                break;
            // A ulong above Long.MAX_VALUE has to arrive as a negative long, or as a Number whose
            // longValue keeps the low 64 bits, to produce its bit pattern.
            case PRIM_UINT64:
                i64(((Number) numOrZero(v)).longValue());
                break;
            case PRIM_SINGLE:
                f32(((Number) numOrZero(v)).floatValue());
                break;
            case PRIM_DOUBLE:
                f64(((Number) numOrZero(v)).doubleValue());
                break;
            case PRIM_STRING:
                writeLengthPrefixedString(v == null ? "" : v.toString());
                break;
            default:
                throw new IllegalStateException("unsupported primitive " + primCode);
        }
    }

    private static Object numOrZero(Object v) {
        // A missing numeric value becomes 0 at the requested width. A non-Number value throws
        // ClassCastException at the caller's cast.
        return (v == null) ? Integer.valueOf(0) : v;
    }

    /** Enum member value: either the raw number or a map holding it under "value__"; null becomes 0. */
    private static Object unwrapEnumValue(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Map) {
            // In the map form the number sits under "value__". A missing entry becomes 0.
            Object inner = ((Map<?, ?>) v).get("value__");
            return inner != null ? inner : 0;
        }
        return v;
    }

    private static int arrayLength(Object value) {
        if (value == null) return 0;
        if (value instanceof int[])    return ((int[]) value).length;
        if (value instanceof long[])   return ((long[]) value).length;
        if (value instanceof short[])  return ((short[]) value).length;
        if (value instanceof byte[])   return ((byte[]) value).length;
        if (value instanceof float[])  return ((float[]) value).length;
        if (value instanceof double[]) return ((double[]) value).length;
        if (value instanceof boolean[]) return ((boolean[]) value).length;
        if (value instanceof Object[]) return ((Object[]) value).length;
        if (value instanceof List)     return ((List<?>) value).size();
        throw new IllegalArgumentException("not an array: " + value.getClass());
    }

    private static Object arrayElement(Object value, int i) {
        if (value instanceof int[])    return ((int[]) value)[i];
        if (value instanceof long[])   return ((long[]) value)[i];
        if (value instanceof short[])  return ((short[]) value)[i];
        if (value instanceof byte[])   return ((byte[]) value)[i];
        if (value instanceof float[])  return ((float[]) value)[i];
        if (value instanceof double[]) return ((double[]) value)[i];
        if (value instanceof boolean[]) return ((boolean[]) value)[i];
        if (value instanceof Object[]) return ((Object[]) value)[i];
        if (value instanceof List)     return ((List<?>) value).get(i);
        throw new IllegalArgumentException("not an array");
    }

    // ---------------------------------------------------------------------
    // primitive writers
    // ---------------------------------------------------------------------

    private int allocId() {
        return nextId++;
    }

    private void u8(int v) {
        out.write(v & 0xff);
    }

    private void i16(short v) {
        // Little-endian; i32 and i64 use the same byte order.
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private void i32(int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private void i64(long v) {
        for (int i = 0; i < 8; i++) {
            out.write((int) ((v >> (8 * i)) & 0xff));
        }
    }

    private void f32(float v) {
        // Raw bits keep NaN payloads unchanged rather than canonicalising them.
        i32(Float.floatToRawIntBits(v));
    }

    private void f64(double v) {
        i64(Double.doubleToRawLongBits(v));
    }

    /** 7-bit-continuation length-prefixed UTF-8 string. */
    private void writeLengthPrefixedString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not chars, so "é" gives length 2. Example: 300 bytes
        // encodes as 0xAC 0x02 (the low seven bits 0x2C with the continuation bit set, then 0x02).
        // An empty string is the single byte 0x00.
        int n = b.length;
        do {
            int chunk = n & 0x7f;
            n >>>= 7;
            out.write(n != 0 ? (chunk | 0x80) : chunk);
        } while (n != 0);
        out.write(b);
    }
}
