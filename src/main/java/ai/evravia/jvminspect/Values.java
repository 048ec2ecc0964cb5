/*
 * Turns JDI values read from a target JVM into ordered maps shaped for JSON output. preview sorts
 * a value into null, primitive, array, string, boxed or plain object, and asks the caller's id
 * function for a number for every reference it meets. Strings and boxed values are read through
 * their private value fields. instanceFields and elements list an object's or array's contents as
 * named slots, and the caller can pass each slot's value back to preview.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/** Pure JVM value → JSON-shape projection (no sockets, no tools.jar). */
final class Values {

    /** Strings longer than this are described, never read. */
    static final int STRING_PREVIEW_CHARS = 1000;

    /**
     * length counts UTF-16 code units; text is null when the string is longer than
     * STRING_PREVIEW_CHARS.
     */
    record StringPreview(int length, String text) {}

    private static final String STRING = "java.lang.String";
    /**
     * Exact class names whose instances show their wrapped primitive as text instead of appearing
     * as an opaque object.
     */
    private static final Set<String> BOXED = Set.of(
        "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
        "java.lang.Character", "java.lang.Boolean", "java.lang.Float", "java.lang.Double");

    private Values() {}

    static StringPreview stringPreview(int fieldLength, Integer coder, Supplier<String> text) {
        // The backing array length counts bytes, so it is shifted right by the coder: 10 bytes
        // with coder 1 give 5 code units, and with coder 0 they stay 10. The mask makes the signed
        // byte non-negative and the cap at 31 keeps the shift in range. A null coder means the
        // array length is already the count.
        int codeUnits = coder == null ? fieldLength : fieldLength >>> Math.min(coder & 0xFF, 31);
        // The supplier runs only within the limit, so a long string's contents are never
        // transferred: 2000 bytes with coder 1 give 1000 and are fetched, while 2002 give 1001 and
        // are not.
        return new StringPreview(codeUnits, codeUnits <= STRING_PREVIEW_CHARS ? text.get() : null);
    }

    /** Projects any value (null, primitive, simple type, object header) to JSON shape. */
    static Map<String, Object> preview(Value value, ToLongFunction<ObjectReference> ids) {
        if (value == null) return json("kind", "null");
        if (value instanceof PrimitiveValue primitive) {
            return json("kind", "primitive", "typeName", primitive.type().name(), "text", text(primitive));
        }
        // Anything that is neither null nor primitive is handled as a reference.
        var ref = (ObjectReference) value;
        // An id is requested for every reference, including plain objects that get only a header.
        long id = ids.applyAsLong(ref);
        var type = ref.referenceType().name();
        // Array elements are not read here; only the length goes out, and elements fetches them
        // later.
        if (ref instanceof ArrayReference array) {
            return json("kind", "array", "id", id, "typeName", type, "length", array.length());
        }
        if (type.equals(STRING)) {
            var preview = string(ref);
            return json("kind", "string", "id", id, "text", preview.text(), "length", preview.length());
        }
        if (BOXED.contains(type)) {
            return json("kind", "boxed", "id", id, "typeName", type, "text", boxedText(ref));
        }
        return json("kind", "object", "id", id, "typeName", type);
    }

    /** Instance fields across the declared type and all supertypes, in declaration order. */
    static List<Slot> instanceFields(ObjectReference object) {
        var fields = new ArrayList<Field>();
        // Walks from the runtime type up the superclass chain, so subclass fields come before
        // inherited ones. A shadowed field appears twice with the same name, because the Field
        // keys stay distinct.
        ReferenceType current = object.referenceType();
        while (current != null) {
            for (var field : current.fields()) if (!field.isStatic()) fields.add(field);
            // Only class types have a superclass, so an array type stops after its own fields, and
            // the chain ends where superclass returns null.
            current = (current instanceof ClassType klass) ? klass.superclass() : null;
        }
        // Skips the remote call when there are no instance fields.
        if (fields.isEmpty()) return List.of();
        // One batched read fetches every field value at once.
        var values = object.getValues(fields);
        return fields.stream().map(f -> new Slot(f.name(), values.get(f))).toList();
    }

    /** Elements of an already-fetched-length array as slots named `[i]`. */
    static List<Slot> elements(ArrayReference array, int length) {
        // The caller supplies a length it already read, so the array is not asked again; zero
        // returns an empty list without a remote call.
        if (length == 0) return List.of();
        var values = array.getValues(0, length);
        var slots = new ArrayList<Slot>(values.size());
        for (int i = 0; i < values.size(); i++) slots.add(new Slot("[" + i + "]", values.get(i)));
        return slots;
    }

    record Slot(String name, Value value) {}

    /**
     * Arguments alternate key and value. The LinkedHashMap keeps them in the given order, a
     * repeated key keeps its later value, and null values are stored as given.
     */
    static Map<String, Object> json(Object... keyValues) {
        var result = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) result.put((String) keyValues[i], keyValues[i + 1]);
        return result;
    }

    /** Reads compact-strings internals to get the length before deciding whether to fetch the text. */
    private static StringPreview string(ObjectReference string) {
        var type = (ClassType) string.referenceType();
        // Reads the private fields directly so the length is known before the possibly large text
        // is transferred.
        var storage = instanceField(type, "value");
        if (storage == null) throw new IllegalStateException(STRING + " has no value field");
        var coder = instanceField(type, "coder");
        // Both fields are fetched in one call when coder exists.
        var fields = coder == null ? List.of(storage) : List.of(storage, coder);
        var values = string.getValues(fields);
        // A value field that holds no array counts as length 0, and the coder's signed byte is
        // passed on to be masked in stringPreview.
        return stringPreview(
            values.get(storage) instanceof ArrayReference array ? array.length() : 0,
            coder == null ? null : Integer.valueOf(((ByteValue) values.get(coder)).value()),
            () -> ((StringReference) string).value());
    }

    private static String boxedText(ObjectReference boxed) {
        // Each class in BOXED stores its primitive in an instance field named value.
        var field = instanceField((ClassType) boxed.referenceType(), "value");
        if (field == null) throw new IllegalStateException("a boxed type has no value field");
        return text((PrimitiveValue) boxed.getValue(field));
    }

    private static Field instanceField(ReferenceType type, String name) {
        for (var field : type.fields()) {
            // Only fields declared by this type are searched, not inherited ones.
            if (field.name().equals(name) && !field.isStatic()) return field;
        }
        return null;
    }

    private static String text(PrimitiveValue value) {
        return switch (value) {
            case BooleanValue v -> Boolean.toString(v.value());
            case ByteValue v -> Byte.toString(v.value());
            // A lone surrogate half is not a complete character, so it is shown as U+FFFD instead.
            case CharValue v -> Character.isSurrogate(v.value()) ? "\uFFFD" : String.valueOf(v.value());
            case ShortValue v -> Short.toString(v.value());
            case IntegerValue v -> Integer.toString(v.value());
            case LongValue v -> Long.toString(v.value());
            case FloatValue v -> Float.toString(v.value());
            case DoubleValue v -> Double.toString(v.value());
            default -> value.toString();
        };
    }
}
