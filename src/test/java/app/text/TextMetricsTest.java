/*
 * Checks that wrapText, for the default font, splits "ab\ncd" at its newline and drops it;
 * Emulator.start() runs before any Font is asked for.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;

import app.Emulator;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextMetricsTest {

    @Test
    public void wrapBreaksAtNewlinesAndDropsThem() throws Exception {
        Emulator.start();
        assertArrayEquals(new String[] {"ab", "cd"},
            TextMetrics.forFont(Font.getDefaultFont()).wrapText("ab\ncd", 200));
    }
}
