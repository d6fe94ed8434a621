/*
 * Draws a 37 x 21 image with a background fill, a rectangle and a diagonal line, encodes it with
 * PngEncoder, and decodes the bytes with ImageIO. Every pixel's RGB must then match the source, so
 * the size, row order and compression have to round-trip exactly.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import app.Emulator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngEncoderTest {

    @Test
    public void writesPixelsThatImageIoReadsBack() throws Exception {
        // Needed so that MIDP Image and Graphics work.
        Emulator.start();
        Image image = Image.createImage(37, 21);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 37, 21);
        g.setColor(0xFF8000);
        g.fillRect(5, 3, 20, 10);
        g.setColor(0x00FF7F);
        g.drawLine(0, 20, 36, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PngEncoder.encode(image, new DataOutputStream(bytes), null);

        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(37, read.getWidth());
        assertEquals(21, read.getHeight());
        int[] pixel = new int[1];
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 37; x++) {
                image.getRGB(pixel, 0, 1, x, y, 1, 1);
                // Alpha is masked off on both sides, so only the colour channels are compared.
                assertEquals("pixel " + x + "," + y, pixel[0] & 0xFFFFFF, read.getRGB(x, y) & 0xFFFFFF);
            }
        }
    }
}
