/*
 * Converts between Java values and org.json types. toJson walks maps, iterables and arrays
 * recursively into JSONObject and JSONArray. The fromJson overloads turn a JSONArray into a list
 * and a JSONObject into a flat map of string values. fromJsonToMap flattens raw JSON text by
 * string replacement into key and value pairs.
 */
package android.medtunnel.com.MT.util;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {


    /**
     * Converts a object to its JSON representation.
     *
     * @param object
     *            May be a Map, Iterable, array, or primitive value.
     *
     * @return A JSONArray, JSONObject, or primitive or null value.
     */
    public static @Nullable Object toJson(@Nullable Object object) throws JSONException {
        // Both Java null and JSONObject.NULL become JSONObject.NULL, so they can be stored as JSON
        // values.
        if (object == null || object == JSONObject.NULL) {
            return JSONObject.NULL;

        } else if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)object;
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys become strings through String.valueOf, so a key 1 and a key "1" land on the
                // same JSON name, and the one put last wins.
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;

        } else if (object instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>)object;
            JSONArray json = new JSONArray();
            for (Object value : iterable) {
                json.put(toJson(value));
            }
            return json;

        } else if (object.getClass().isArray()) {
            JSONArray json = new JSONArray();
            int length = Array.getLength(object);
            for (int i = 0; i < length; ++i) {
                json.put(toJson(Array.get(object, i)));
            }
            return json;

        } else if (object instanceof Number) {
            final double d = ((Number)object).doubleValue();
            if (Double.isInfinite(d) || Double.isNaN(d)) {
                throw new JSONException("Numbers cannot be infinite or NaN.");
            }
            return object;

        } else if (object instanceof JSONObject || object instanceof JSONArray || object instanceof Boolean ||
                object instanceof String) {
            // already fine
            return object;

        } else {
            // unknown; just toString() it
            return object.toString();
        }
    }

    // Given a JSONObject, return a flat map of its keys to the string
    // form of each value.
    public static @Nullable Map<String, String> fromJson(@Nullable JSONObject o) {
        // Null in gives null out, unlike fromJsonToMap, which returns an empty map.
        if (o == null) {
            return null;
        }
        Map newBlob = new HashMap<String,String>();

        // Every value, nested or not, is stored as its string form.
        if (o != null) {
            Iterator<String> iter = o.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A nested object or array is kept as its JSON text.
                newBlob.put(key, o.opt(key).toString());
            }
        }
        return newBlob;
    }
    public static @Nullable Map<String, String> fromJsonToMap(@Nullable String s) {

        Map newBlob = new HashMap<String,String>();

        if (s == null) {
            return newBlob;
        }
        // Square brackets and opening braces are dropped, closing braces become "~" to split
        // objects, quotes are removed, and commas become colons, which leaves keys and values
        // alternating. For example, [{"a":"1"},{"b":"2"}] becomes a:1~:b:2~ and is split into
        // "a:1" and ":b:2". A key or value that holds one of these characters is split along with
        // them.
        String flattened =s.replace("[", "").replace("]", "").replace("{", "").replace("}", "~").replace("\"", "").replace(",", ":");
        String[] segments = flattened.split("~");
        int offset = 0;
        for (int i = 0; i < segments.length; i++) {

            String[] tokens = segments[i].split(":");

            // Pairs are read two tokens at a time from offset. In ":b:2" the tokens are "", "b"
            // and "2", so starting at 1 maps b to 2.
            for (int j = offset; j < tokens.length - 1 + offset; j += 2) {
                newBlob.put(tokens[j], tokens[j+1]);
            }
            // segments after the first begin with the separator left from the ","
            offset = 1;

        }
        return newBlob;
    }

    public static @Nullable List<Object> fromJson(@Nullable JSONArray o) {
        if (o == null) {
            return null;
        }

        List newBlob = new ArrayList();

        // Nested objects and arrays are converted element by element.
        if (o != null) {
            for (int i = 0; i < o.length(); i++) {
                newBlob.add(fromJson(o.opt(i)));
            }
        }
        return newBlob;
    }
    /**
     * Maps JSONObject.NULL to null and recurses into nested objects and arrays. Any other value
     * passes through unchanged.
     */
    private static Object fromJson(Object o) {
        if (o == JSONObject.NULL) {
            return null;
        } else if (o instanceof JSONObject) {
            return fromJson((JSONObject)o);
        } else if (o instanceof JSONArray) {
            return fromJson((JSONArray)o);
        } else {
            return o;
        }
    }
}
