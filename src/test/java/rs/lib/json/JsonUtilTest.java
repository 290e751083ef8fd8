/*
 * Checks JsonUtil's slash-separated paths into nested JSONObjects. Lookups leave the tree as it
 * is. getNode can create the missing levels, and remove works on both nested and top-level keys. A
 * single object stored where an array is expected is wrapped in an array and written back.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void slashPathsFindAndCreateNestedNodes() throws Exception {
        JSONObject root = new JSONObject();
        // A failed lookup must not add the missing "a" level as a side effect.
        assertNull(JsonUtil.findNode(root, "a/b"));
        assertFalse(root.has("a"));

        // With true, each missing level on the path is created as an empty object.
        JSONObject b = JsonUtil.getNode(root, "a/b", true);
        assertEquals("{\"a\":{\"b\":{}}}", JsonUtil.stringify(root));
        assertSame(b, JsonUtil.findValue(root, "a/b"));
        // createNode on a key that already exists returns the object that is there instead of
        // replacing it.
        assertSame(root.getJSONObject("a"), JsonUtil.createNode(root, "a"));
    }

    @Test
    public void anEmptyObjectIsCopiedEmpty() throws Exception {
        assertEquals(0, JsonUtil.copyOf(new JSONObject()).length());
    }

    @Test
    public void removeTakesNestedAndTopLevelKeys() throws Exception {
        JSONObject root = new JSONObject("{\"top\":1,\"a\":{\"b\":2,\"c\":3}}");
        // Only "b" is removed; its sibling "c" and the parent "a" stay.
        JsonUtil.remove(root, "a/b");
        JsonUtil.remove(root, "top");
        assertEquals("{\"a\":{\"c\":3}}", root.toString());
    }

    @Test
    public void singleValueIsWrappedAsArrayAndStoredBack() throws Exception {
        JSONObject root = new JSONObject("{\"location\":{\"id\":\"1\"}}");
        // The one object under "location" comes back as a one-element array, and findArray then
        // finds that same array stored in the tree.
        JSONArray array = JsonUtil.getArray(root, "location", false);
        assertEquals(1, array.length());
        assertEquals("1", array.getJSONObject(0).getString("id"));
        assertSame(array, JsonUtil.findArray(root, "location"));
    }
}
