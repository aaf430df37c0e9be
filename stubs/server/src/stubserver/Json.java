// Part of the stub server, which stands in for the app's backend and its book content server (see StubServer).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small JSON writer (maps, lists, strings, numbers, booleans) and reader for request bodies. */
public class Json {

    /** An ordered object from key/value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        // Keys and values alternate in kv, so an odd count throws at kv[i + 1]; a repeated key
        // keeps its first position but takes the later value.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    /**
     * Writes recursively; map keys are always written as quoted strings, and any value that is not
     * a map, iterable, number or boolean is quoted through its toString.
     */
    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Iterable) {
            sb.append('[');
            String sep = "";
            for (Object o : (Iterable<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Reads a JSON text into maps, lists, strings, doubles, booleans and null. */
    public static Object parse(String s) {
        return new Json(s).value();
    }

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /**
     * Skips whitespace but does not consume the character it returns; running past the end of the
     * text throws StringIndexOutOfBoundsException.
     */
    private char next() {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return s.charAt(i);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            while (next() != '}') {
                String k = (String) value();
                // Skips the whitespace after the key, and the next line steps over the character
                // there, which is taken to be the colon without checking it.
                next();
                i++; // ':'
                m.put(k, value());
                if (next() == ',') i++;
            }
            i++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            while (next() != ']') {
                l.add(value());
                if (next() == ',') i++;
            }
            i++;
            return l;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char ch = s.charAt(i);
                if (ch == '\\') {
                    ch = s.charAt(++i);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("nrtbf".indexOf(ch) >= 0) {
                        ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                    }
                }
                sb.append(ch);
            }
            i++;
            return sb.toString();
        }
        // A bare word runs up to a comma, a closing bracket or whitespace; every number becomes a
        // Double, so 12 is read back as 12.0.
        int start = i;
        while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(start, i);
        if (w.equals("null")) return null;
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        return Double.valueOf(w);
    }
}
