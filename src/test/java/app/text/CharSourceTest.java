/*
 * Checks that CharSource turns bytes into the expected text, both when a leading byte order mark
 * chooses the decoding and when the caller's default table index must be used. The decode helper
 * wraps the bytes, asks CharSource.detectEncoding for an encoding and reads characters until none
 * are available.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import app.core.MarkableByteStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CharSourceTest {

    private static String decode(byte[] bytes, int defaultEnc) throws Exception {
        MarkableByteStream in = new MarkableByteStream(new ByteArrayInputStream(bytes));
        // Java evaluates arguments left to right, so the ByteSource is built on the stream before
        // detectEncoding reads from that same stream.
        CharSource cs = new CharSource(new ByteSource(in), CharSource.detectEncoding(in, defaultEnc));
        StringBuffer sb = new StringBuffer();
        while (cs.available() > 0) {
            sb.append(cs.readChar());
        }
        cs.close();
        return sb.toString();
    }

    @Test
    public void decodesByByteOrderMark() throws Exception {
        // The arrays open with the UTF-8, big-endian UTF-16 and little-endian UTF-16 marks, and
        // default index 0 is passed each time.
        assertEquals("a\u00e9\u20ac", decode(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF,
                'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC}, 0));
        assertEquals("a\u20ac", decode(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 'a', 0x20, (byte) 0xAC}, 0));
        assertEquals("a\u20ac", decode(new byte[] {(byte) 0xFF, (byte) 0xFE, 'a', 0, (byte) 0xAC, 0x20}, 0));
    }

    @Test
    public void decodesSingleByteTableWithoutMark() throws Exception {
        // Loaded first so that defaultIndex is read after the tables are in place.
        EncodingTables.load();
        assertEquals("x\u00e9\u00ff", decode(new byte[] {'x', (byte) 0xE9, (byte) 0xFF}, EncodingTables.defaultIndex));
    }
}
