/*
 * Reads three key/value entries in order from a resource: a plain pair, a value that keeps its
 * inner space, and a line whose key is also its value. A fourth read returns null to mark the end.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplineResamplerTest {

    @Test
    public void readsKeyValueLinesSkippingCommentsAndBlanks() throws Exception {
        SplineResampler reader = new SplineResampler("/data/sample.ini");
        KeyValue e = reader.readEntry();
        assertEquals("COLS", e.key);
        assertEquals("8", e.value);
        e = reader.readEntry();
        assertEquals("name", e.key);
        assertEquals("Two words", e.value);
        e = reader.readEntry();
        assertEquals("lonely", e.key);
        assertEquals("lonely", e.value);
        assertNull(reader.readEntry());
        // Each setProperty below is keyed by 1-based point index.
        reader.close();
    }
}
