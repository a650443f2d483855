/*
 * Checks that Module.parseQuery splits at & before percent-decoding, so an encoded & or = stays
 * inside a value; a key without = maps to "", and null gives an empty map.
 */
package org.tordelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.tordelor.stubs.AppRun;

public class ModuleQueryTest extends AppRun {

    @Test
    public void queryIsSplitAtAmpersandsBeforeItsPartsAreDecoded() {
        Map<String, String> params = Module.parseQuery("campus=north&name=a%26b%3Dc%20d&flag");
        assertEquals(3, params.size());
        assertEquals("north", params.get("campus"));
        assertEquals("a&b=c d", params.get("name"));
        assertEquals("", params.get("flag"));
        assertTrue(Module.parseQuery(null).isEmpty());
    }
}
