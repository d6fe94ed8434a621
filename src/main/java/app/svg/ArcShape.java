/*
 * Draws an elliptical arc, either in a flat color or filled with a tiled image clipped to the arc.
 * bounds holds x, y, width and height in document units; refresh converts them to pixels, tiles
 * the image across that area and zeroes every pixel outside the arc, and paint blits the result,
 * falling back to fillArc when the texture could not be built. Image pixels come from load, from
 * the file at imagePath in prepare, or from a solid 16x16 color tile when decoding fails or memory
 * runs out. applyKeyframes writes animated values into the same fields and reruns refresh after
 * geometry changes.
 */
package app.svg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcShape extends Element
{
    /**
     * Document-space x, y, width and height, converted axis by axis in refresh.
     */
    private float[] bounds;
    /**
     * Pixel-space copy of bounds, used by paint and as the size of the clipping mask.
     */
    private int[] screenBounds;
    private int startAngle;
    private int sweepAngle;
    private String imagePath;
    /**
     * Source image as row-major ARGB with imageWidth pixels per row; null means prepare still has
     * to load it.
     */
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    /**
     * The image repeated in whole tiles, rows tileStride wide, with pixels outside the arc set to
     * 0.
     */
    private int[] tiledPixels;
    private int tileStride;
    /**
     * True only once refresh has finished building tiledPixels; until then paint takes the
     * flat-color path.
     */
    private boolean textureReady;
    
    public ArcShape()
    {
    	this.bounds = new float[4];
    	this.screenBounds = new int[4];
    	this.textureReady = false;
        this.bounds[0] = 0.0f;
        this.bounds[1] = 0.0f;
        this.bounds[2] = 0.0f;
        this.bounds[3] = 0.0f;
        this.startAngle = 0;
        this.sweepAngle = 0;
    }
    
    public final void load(final DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.color = dataInputStream.readInt();
            this.setFlags(dataInputStream.readUnsignedByte());
            this.bounds[0] = dataInputStream.readFloat();
            this.bounds[1] = dataInputStream.readFloat();
            this.bounds[2] = dataInputStream.readFloat();
            this.bounds[3] = dataInputStream.readFloat();
            // Angles are stored as 16-bit shorts, so they range from -32768 to 32767.
            this.startAngle = dataInputStream.readShort();
            this.sweepAngle = dataInputStream.readShort();
            System.gc();
            int unread = 0;
            try {
                // The flag tells an encoded image (a length, then bytes decoded by the platform)
                // from a raw block of width, height and ARGB ints, matching the two branches of
                // save.
                if (dataInputStream.readBoolean()) {
                    final byte[] data = readImageBytes(dataInputStream, dataInputStream.readInt());
                    final Image image = Image.createImage(data, 0, data.length);
                    this.imageWidth = image.getWidth();
                    this.imageHeight = image.getHeight();
                    System.gc();
                    this.pixels = new int[this.imageWidth * this.imageHeight];
                    image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
                }
                else {
                    this.imageWidth = dataInputStream.readInt();
                    this.imageHeight = dataInputStream.readInt();
                    // Rejects negative sizes and products that would overflow int before
                    // allocating; width 65536 with height 65536 exceeds Integer.MAX_VALUE / 65536
                    // = 32767 and is refused.
                    if (this.imageWidth < 0 || this.imageHeight < 0
                            || (this.imageWidth != 0 && this.imageHeight > Integer.MAX_VALUE / this.imageWidth)) {
                        throw new IOException("Invalid image size: " + this.imageWidth + "x" + this.imageHeight);
                    }
                    unread = this.imageWidth * this.imageHeight * 4;
                    this.pixels = new int[this.imageWidth * this.imageHeight];
                    unread = 0;
                    for (int i = 0; i < this.pixels.length; ++i) {
                        this.pixels[i] = dataInputStream.readInt();
                    }
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                dataInputStream.skipBytes(unread); // the extras follow the record's unread bytes
                // A 16x16 tile of the element color stands in so refresh and paint still have
                // pixels to work with.
                this.imageWidth = 16;
                this.imageHeight = 16;
                this.pixels = new int[this.imageWidth * this.imageHeight];
                for (int j = 0; j < this.pixels.length; ++j) {
                    this.pixels[j] = this.color;
                }
            }
            this.readExtras(dataInputStream);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public final void save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF(this.name);
            dataOutputStream.writeInt(this.color);
            dataOutputStream.writeByte(this.getFlags());
            dataOutputStream.writeFloat(this.bounds[0]);
            dataOutputStream.writeFloat(this.bounds[1]);
            dataOutputStream.writeFloat(this.bounds[2]);
            dataOutputStream.writeFloat(this.bounds[3]);
            dataOutputStream.writeShort(this.startAngle);
            dataOutputStream.writeShort(this.sweepAngle);
            try {
                // When the file at imagePath can be read it is written in encoded form; any
                // exception, including a missing file, switches to the raw ARGB form below, which
                // load also reads.
                final InputStream inputStream = Connector.openInputStream("file:///" + this.imagePath);
                try {
                    final byte[] buffer = new byte[4096];
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int read;
                    // The whole file is buffered first so its length can be written ahead of the
                    // bytes.
                    while ((read = inputStream.read(buffer)) > 0) {
                        bytes.write(buffer, 0, read);
                    }
                    dataOutputStream.writeBoolean(true);
                    dataOutputStream.writeInt(bytes.size());
                    dataOutputStream.write(bytes.toByteArray());
                }
                finally {
                    inputStream.close();
                }
            }
            catch (Exception ex) {
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeInt(this.imageWidth);
                dataOutputStream.writeInt(this.imageHeight);
                for (int i = 0; i < this.pixels.length; ++i) {
                    dataOutputStream.writeInt(this.pixels[i]);
                }
            }
            this.writeExtras(dataOutputStream);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    /**
     * Loads only when pixels are absent, as after setProperty 30 replaces imagePath; any failure
     * yields the same 16x16 color tile as load.
     */
    public final void prepare() {
        if (this.pixels == null) {
            try {
                final InputStream inputStream = Connector.openInputStream("file:///" + this.imagePath);
                final Image image;
                try {
                    image = Image.createImage(inputStream);
                }
                finally {
                    inputStream.close();
                }
                System.gc();
                this.imageWidth = image.getWidth();
                this.imageHeight = image.getHeight();
                this.pixels = new int[this.imageWidth * this.imageHeight];
                image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
            }
            catch (Throwable t) {
                this.imageWidth = 16;
                this.imageHeight = 16;
                this.pixels = new int[this.imageWidth * this.imageHeight];
                for (int i = 0; i < this.pixels.length; ++i) {
                    this.pixels[i] = this.color;
                }
            }
        }
    }
    
    /**
     * Needs pixels from load or prepare, and must rerun whenever bounds or angles change, since it
     * rebuilds the texture from scratch.
     */
    public final void refresh() {
        this.screenBounds[0] = this.toPixel(this.bounds[0], 0);
        this.screenBounds[1] = this.toPixel(this.bounds[1], 1);
        this.screenBounds[2] = this.toPixel(this.bounds[2], 2);
        this.screenBounds[3] = this.toPixel(this.bounds[3], 3);
        this.textureReady = false;
        try {
            // tile the image over the bounds, then clear every pixel outside the arc
            final int tilesX = (this.screenBounds[2] + this.imageWidth - 1) / this.imageWidth;
            final int tilesY = (this.screenBounds[3] + this.imageHeight - 1) / this.imageHeight;
            this.tileStride = this.imageWidth * tilesX;
            System.gc();
            this.tiledPixels = new int[this.tileStride * this.imageHeight * tilesY];
            for (int tileX = 0; tileX < tilesX; ++tileX) {
                for (int tileY = 0; tileY < tilesY; ++tileY) {
                    for (int row = 0; row < this.imageHeight; ++row) {
                        System.arraycopy(this.pixels, this.imageWidth * row, this.tiledPixels, this.imageWidth * tileX + (this.imageHeight * tileY + row) * this.tileStride, this.imageWidth);
                    }
                }
            }
            // A white arc on a black rectangle, drawn offscreen, lets the arc's coverage be read
            // back as pixels.
            final Image image = Image.createImage(this.screenBounds[2], this.screenBounds[3]);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenBounds[2], this.screenBounds[3]);
            graphics.setColor(-1);
            graphics.fillArc(0, 0, this.screenBounds[2], this.screenBounds[3], this.startAngle, this.sweepAngle);
            System.gc();
            final int[] mask = new int[this.tiledPixels.length];
            // The tileStride scanlength lays mask rows over tiledPixels rows; the rest of each row
            // and any rows below the bounds stay 0, so pixels there are cleared as well.
            image.getRGB(mask, 0, this.tileStride, 0, 0, this.screenBounds[2], this.screenBounds[3]);
            for (int l = 0; l < mask.length; ++l) {
                // Only the RGB bits are compared, so black marks a pixel outside the arc whatever
                // its alpha.
                if ((mask[l] & 0xFFFFFF) == 0x0) {
                    this.tiledPixels[l] = 0;
                }
            }
            this.textureReady = true;
        }
        catch (Throwable t) {}
        System.gc();
    }
    
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // The texture is used only while the document shows its background; otherwise the arc is
        // filled with whatever color the graphics context already holds.
        if (this.textureReady && this.parent.document.backgroundVisible) {
            graphics.drawRGB(this.tiledPixels, 0, this.tileStride, this.screenBounds[0], this.screenBounds[1], this.screenBounds[2], this.screenBounds[3], true);
            return;
        }
        if (this.parent.document.backgroundVisible) {
            graphics.setColor(this.color);
        }
        graphics.fillArc(this.screenBounds[0], this.screenBounds[1], this.screenBounds[2], this.screenBounds[3], this.startAngle, this.sweepAngle);
    }
    
    /**
     * Codes handled: 0 opacity, 1 color, 2 to 5 bounds, 8 and 9 the angles. Only geometry sets
     * changed, because refresh rebuilds the texture while paint reads color directly; a caller can
     * pass changed true to force a refresh.
     */
    public final void applyKeyframes(final boolean update, boolean changed) {
        for (int i = 0; i < this.animatorCount; ++i) {
            final Animator animator = (Animator) this.animators.elementAt(i);
            animator.advance(this.parent.document.frame);
            if (!animator.isActive()) {
                continue;
            }
            switch (animator.getProperty()) {
                case 0: {
                    this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                    break;
                }
                case 1: {
                    this.color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                    break;
                }
                case 2: {
                    this.bounds[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 3: {
                    this.bounds[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 4: {
                    this.bounds[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 5: {
                    this.bounds[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 8: {
                    this.startAngle = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 9: {
                    this.sweepAngle = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
            }
        }
        if (update && changed) {
            this.refresh();
        }
    }
    
    /**
     * Returns boxed values for the geometry codes that applyKeyframes animates, plus 30 for the
     * image path; other codes give null.
     */
    public final Object getProperty(final int property, final int index) {
        switch (property) {
            case 2: {
                return new Float(this.bounds[0]);
            }
            case 3: {
                return new Float(this.bounds[1]);
            }
            case 4: {
                return new Float(this.bounds[2]);
            }
            case 5: {
                return new Float(this.bounds[3]);
            }
            case 8: {
                return new Integer(this.startAngle);
            }
            case 9: {
                return new Integer(this.sweepAngle);
            }
            case 30: {
                return this.imagePath;
            }
            default: {
                return null;
            }
        }
    }
    
    public final void setProperty(final Object value, final int property, final int index) {
        switch (property) {
            case 2: {
                this.bounds[0] = (float)value;
                break;
            }
            case 3: {
                this.bounds[1] = (float)value;
                break;
            }
            case 4: {
                this.bounds[2] = (float)value;
                break;
            }
            case 5: {
                this.bounds[3] = (float)value;
                break;
            }
            case 8: {
                this.startAngle = (int)value;
                break;
            }
            case 9: {
                this.sweepAngle = (int)value;
                break;
            }
            // Dropping the pixels makes the next prepare load the new file.
            case 30: {
                this.imagePath = (String)value;
                this.pixels = null;
                break;
            }
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, throwing EOFException if the stream
     * ends first; the output buffer starts small, so a large declared length allocates only as
     * data arrives.
     */
    private static byte[] readImageBytes(final DataInputStream in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid image length: " + length);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        final byte[] buffer = new byte[4096];
        int remaining = length;
        try {
            while (remaining > 0) {
                final int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
                if (n < 0) {
                    throw new EOFException();
                }
                remaining -= n;
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (OutOfMemoryError e) {
            in.skipBytes(remaining); // the extras follow the record's unread bytes
            throw e;
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
