/*
 * Checks three helpers only through what their calls return. c_2 should hand back each registered
 * plugin and code once, e should read objects and strings out of a JSONArray, and j's set and
 * typed getters should behave as shown. These assertions alone set the expected behaviour.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaHelpersTest {

    @Test
    public void callbackMapHandsEachEntryOutOnce() {
        c_2 map = new c_2();
        CordovaPlugin plugin = new CordovaPlugin();
        // The same plugin and code registered twice must still get two different ids, so entries
        // are told apart by id alone.
        int first = map.registerCallback(plugin, 7);
        int second = map.registerCallback(plugin, 7);
        assertNotEquals(first, second);
        Pair<CordovaPlugin, Integer> entry = map.getAndRemoveCallback(first);
        assertSame(plugin, entry.first);
        assertEquals(7, (int) entry.second);
        // A second lookup of the same id is expected to give null rather than the entry again.
        assertNull(map.getAndRemoveCallback(first));
        assertEquals(7, (int) map.getAndRemoveCallback(second).second);
    }

    @Test
    public void argsReadObjectsAndStrings() throws JSONException {
        e args = new e(new JSONArray("[{\"n\":1}, \"text\"]"));
        assertEquals(1, args.getJSONObject(0).getInt("n"));
        assertEquals("text", args.getString(1));
        try {
            args.getJSONObject(1);
            // Reached only if no exception was thrown, which fails the test.
            throw new AssertionError("a string is not an object");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void preferencesIgnoreCaseAndReadHex() {
        j prefs = new j();
        // "0x1F" is expected to read as 31, and the lower-case key is expected to find a value set
        // in mixed case.
        prefs.set("LoadUrlTimeoutValue", "0x1F");
        prefs.set("Fullscreen", "TRUE");
        prefs.set("ErrorUrl", "file:///e.html");
        assertEquals(31, prefs.getInteger("loadurltimeoutvalue", 0));
        assertTrue(prefs.getBoolean("FULLSCREEN", false));
        assertEquals("file:///e.html", prefs.getString("errorurl", null));
        // A key that was never set gives the default passed in.
        assertEquals(5, prefs.getInteger("missing", 5));
        prefs.set("fullscreen", "yes");
        // Setting "fullscreen" is expected to replace "Fullscreen", and "yes" is expected to read
        // as false even with a default of true.
        assertFalse(prefs.getBoolean("Fullscreen", true));
    }
}
