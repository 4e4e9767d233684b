/*
 * Checks JsonUtils conversions in both directions: Java maps, lists and arrays into org.json
 * values, and JSON objects and arrays back into Java maps and lists.
 */
package android.medtunnel.com.MT.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.medtunnel.com.MT.MtTestRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(MtTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void convertsToAndFromJson() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("n", 1);
        m.put("l", List.of("a", 2.5));
        m.put("arr", new int[] {3});
        m.put("z", null);
        // Insertion order is kept through LinkedHashMap, the int array becomes a JSON array and
        // null becomes JSON null.
        assertEquals("{\"n\":1,\"l\":[\"a\",2.5],\"arr\":[3],\"z\":null}", JsonUtils.toJson(m).toString());
        // NaN cannot be written as JSON, so the conversion must throw.
        assertThrows(JSONException.class, () -> JsonUtils.toJson(Double.NaN));

        // Object values come back as strings, and a nested object comes back as its JSON text.
        assertEquals(Map.of("a", "1", "o", "{\"b\":2}"), JsonUtils.fromJson(new JSONObject("{\"a\":\"1\",\"o\":{\"b\":2}}")));
        // In an array, numbers and null stay as they are while an object becomes a map of string
        // values.
        assertEquals(Arrays.asList(1, null, Map.of("b", "2")), JsonUtils.fromJson(new JSONArray("[1,null,{\"b\":2}]")));
        // The objects of the array are merged into a single map.
        assertEquals(Map.of("a", "1", "b", "2", "c", "3"), JsonUtils.fromJsonToMap("[{\"a\":\"1\",\"b\":\"2\"},{\"c\":\"3\"}]"));
    }
}
