/*
 * Holds an animated vector document: header text, design size, transform, background, frame
 * timing, name counters, text elements and an ordered list of layer groups, all read from and
 * written to a binary stream. The current frame is shared state: layers read it through their
 * document link when applying keyframes, so the navigation methods change frame and then drive
 * each layer's applyKeyframes. setSize fixes the pixel size, derives the transform scale,
 * refreshes the layers and allocates an off-screen image plus tile buffers. paint uses those
 * buffers to run filters on layers that have them. SVG export temporarily switches to design size
 * and walks every frame, then restores the previous frame and size.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.ExportProgress;

public final class Movie {

    private int version;
    private String description;
    private String title;
    public int width;
    public int height;
    private int designWidth;
    private int designHeight;
    /**
     * Entries 0, 1, 4 and 5 are read from and saved to the file, while entries 2 and 3 are
     * recomputed by setSize as width/[4] and height/[5].
     */
    public float[] transform;
    public int frame;
    private float fps;
    /**
     * Milliseconds per frame as derived by setFps.
     */
    private long frameDuration;
    private int lastFrame;
    private int repeatCount;
    private int[] savedClip;
    private int savedColor;
    private int savedStroke;
    private boolean backgroundFilled;
    private int backgroundColor;
    public boolean backgroundVisible;
    private Vector layers;
    /**
     * Cached copy of layers.size(); addLayer and removeLayer resynchronize it, and every loop over
     * layers iterates up to this value.
     */
    private int layerCount;
    private Vector texts;
    private byte[] rawData;
    /**
     * Off-screen image of the current pixel size; it is null when allocation failed, in which case
     * paint skips filters.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int[] pixels;
    private int[] tempPixels;
    private int tileCount;
    private int tileWidth;
    private int tileHeight;
    // name counters: [0] layers, [2..] typeName, [34..] groupedTypeName, [59..] layerTypeName
    private int[] idCounters;

    /**
     * Allocates the arrays that load fills before reading, and ends with buffers sized to the
     * design size.
     */
    public Movie(DataInputStream dataInputStream) throws IOException {
        this.transform = new float[6];
        this.savedClip = new int[4];
        this.idCounters = new int[Element.namePrefixes.length];
        load(dataInputStream);
    }

    private void load(DataInputStream dataInputStream) throws IOException {
        Group group;
        // "MVI\0" file signature
        if (dataInputStream.readInt() != 1297500416) {
            throw new IOException("MVI signature not found");
        }
        this.version = dataInputStream.readUnsignedShort();
        // Only the high byte is checked: for example 0x0401 passes because 0x0401 & 0xFF00 is
        // 0x0400, while 0x0500 is rejected.
        if ((this.version & 0xff00) != 1024) {
            throw new IOException(new StringBuffer().append("Incompatible version: ").append(Integer.toHexString(this.version).toUpperCase()).toString());
        }
        this.title = dataInputStream.readUTF();
        this.description = dataInputStream.readUTF();
        this.designWidth = dataInputStream.readInt();
        this.designHeight = dataInputStream.readInt();
        if (this.designWidth <= 0 || this.designHeight <= 0) {
            throw new IOException("Invalid design size");
        }
        this.transform[0] = dataInputStream.readFloat();
        this.transform[1] = dataInputStream.readFloat();
        this.transform[4] = dataInputStream.readFloat();
        this.transform[5] = dataInputStream.readFloat();
        this.backgroundVisible = dataInputStream.readBoolean();
        this.backgroundFilled = dataInputStream.readBoolean();
        this.backgroundColor = dataInputStream.readInt();
        this.lastFrame = dataInputStream.readInt();
        this.repeatCount = dataInputStream.readInt();
        setFps(dataInputStream.readFloat());
        int rawDataSize = dataInputStream.readInt();
        if (rawDataSize < 0) {
            throw new IOException("Invalid data size");
        }
        // If the block cannot be allocated it is replaced by an empty array and its bytes are
        // skipped, so the reads that follow stay aligned with the stream.
        try {
            this.rawData = new byte[rawDataSize];
            dataInputStream.readFully(this.rawData);
        } catch (OutOfMemoryError e) {
            this.rawData = new byte[0];
            dataInputStream.skip(rawDataSize);
        }
        // Counters beyond the array length are read and discarded; if the file holds fewer, the
        // remaining slots keep 0.
        int counterCount = dataInputStream.readUnsignedShort();
        for (int j = 0; j < counterCount; j++) {
            if (j < this.idCounters.length) {
                this.idCounters[j] = dataInputStream.readUnsignedShort();
            } else {
                dataInputStream.readUnsignedShort();
            }
        }
        int textCount = dataInputStream.readUnsignedShort();
        this.texts = new Vector(textCount);
        for (int j = 0; j < textCount; j++) {
            this.texts.addElement(new TextElement(dataInputStream));
        }
        this.layerCount = dataInputStream.readUnsignedShort();
        this.layers = new Vector(this.layerCount);
        for (int j = 0; j < this.layerCount; j++) {
            group = new Group(dataInputStream);
            // Each layer needs its document link before setSize refreshes it, since layers reach
            // the frame and settings through that link.
            group.setDocument(this);
            this.layers.addElement(group);
        }
        setSize(-1, -1);
    }

    /**
     * Always writes version 0x0400 and the full counter array, in the field order that load
     * expects.
     */
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(1297500416);
        dataOutputStream.writeShort(1024);
        dataOutputStream.writeUTF(this.title);
        dataOutputStream.writeUTF(this.description);
        dataOutputStream.writeInt(this.designWidth);
        dataOutputStream.writeInt(this.designHeight);
        dataOutputStream.writeFloat(this.transform[0]);
        dataOutputStream.writeFloat(this.transform[1]);
        dataOutputStream.writeFloat(this.transform[4]);
        dataOutputStream.writeFloat(this.transform[5]);
        dataOutputStream.writeBoolean(this.backgroundVisible);
        dataOutputStream.writeBoolean(this.backgroundFilled);
        dataOutputStream.writeInt(this.backgroundColor);
        dataOutputStream.writeInt(this.lastFrame);
        dataOutputStream.writeInt(this.repeatCount);
        dataOutputStream.writeFloat(this.fps);
        dataOutputStream.writeInt(this.rawData.length);
        dataOutputStream.write(this.rawData);
        dataOutputStream.writeShort(this.idCounters.length);
        for (int i = 0; i < this.idCounters.length; i++) {
            dataOutputStream.writeShort(this.idCounters[i]);
        }
        dataOutputStream.writeShort(this.texts.size());
        for (int i = 0; i < this.texts.size(); i++) {
            ((TextElement) this.texts.elementAt(i)).save(dataOutputStream);
        }
        dataOutputStream.writeShort(this.layerCount);
        for (int i = 0; i < this.layerCount; i++) {
            ((Group) this.layers.elementAt(i)).save(dataOutputStream);
        }
        dataOutputStream.writeShort(0);
    }

    /**
     * Builds an empty document of design size 1000x1000 with scale entries set to 1. No buffers
     * are allocated here, so paint draws layers directly until setSize is called.
     */
    public Movie() {
        this.transform = new float[6];
        this.savedClip = new int[4];
        this.idCounters = new int[Element.namePrefixes.length];
        this.version = 1024;
        this.title = Element.defaultName();
        this.description = this.title;
        this.designWidth = 1000;
        this.designHeight = 1000;
        this.transform[0] = 0.0f;
        this.transform[1] = 0.0f;
        this.transform[2] = 1.0f;
        this.transform[3] = 1.0f;
        this.transform[4] = 1.0f;
        this.transform[5] = 1.0f;
        this.backgroundVisible = true;
        this.backgroundFilled = true;
        this.backgroundColor = -16777216;
        this.lastFrame = 0;
        this.repeatCount = 0;
        setFps(0.0f);
        this.texts = new Vector();
        this.rawData = new byte[0];
        for (int i = 0; i < this.idCounters.length; i++) {
            this.idCounters[i] = 0;
        }
        this.layers = new Vector();
        this.layerCount = 0;
    }

    /**
     * Saves size and frame, switches to design size, and emits one hidden group per frame from 0
     * to lastFrame. Each group becomes visible at frame*duration seconds for one duration; for
     * example at 10 fps the duration is 100 ms, so frame 3 gets begin 0.3 and dur 0.1. The
     * progress maximum is lastFrame+1, which matches the number of loop passes.
     */
    public final void exportSvg(PrintStream printStream, String comment, ExportProgress progressListener) {
        int savedWidth = this.width;
        int savedHeight = this.height;
        int savedFrame = this.frame;
        if (progressListener != null) {
            progressListener.resetProgress(0);
            progressListener.setMax(this.lastFrame + 1);
        }
        setSize(-1, -1);
        printStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (comment != null) {
            printStream.println(new StringBuffer().append("<!-- ").append(comment).append(" -->").toString());
        }
        printStream.print("<svg xmlns=\"http://www.w3.org/2000/svg\"");
        printStream.print(new StringBuffer().append(" viewBox=\"0 0 ").append(Integer.toString(this.width)).append(" ").append(Integer.toString(this.height)).append("\"").toString());
        printStream.println(">");
        printStream.println(new StringBuffer().append("\t<title>").append(escapeXml(this.title)).append("</title>").toString());
        printStream.println(new StringBuffer().append("\t<desc>").append(escapeXml(this.description)).append("</desc>").toString());
        printStream.print("\t<rect");
        printStream.print(new StringBuffer().append(" width=\"").append(Integer.toString(this.width)).append("\"").toString());
        printStream.print(new StringBuffer().append(" height=\"").append(Integer.toString(this.height)).append("\"").toString());
        printStream.print(new StringBuffer().append(" stroke=\"").append(Element.toSvgColor(this.backgroundColor)).append("\"").toString());
        printStream.print(new StringBuffer().append(" fill=\"").append(Element.toSvgColor(this.backgroundColor)).append("\"").toString());
        printStream.println("/>");
        // frameDuration is in milliseconds and SVG timing here is in seconds, hence the division
        // by 1000.
        String durationText = Float.toString(((float) this.frameDuration) / 1000.0f);
        this.frame = 0;
        while (this.frame <= this.lastFrame) {
            printStream.println("\t<g visibility=\"hidden\">");
            printStream.print("\t\t<set");
            printStream.print(" attributeName=\"visibility\"");
            printStream.print(" to=\"visible\"");
            printStream.print(new StringBuffer().append(" begin=\"").append(Float.toString(((float) (this.frame * this.frameDuration)) / 1000.0f)).append("\"").toString());
            printStream.print(new StringBuffer().append(" dur=\"").append(durationText).append("\"").toString());
            // The freeze fill keeps the last frame visible after its interval ends instead of
            // leaving the image blank.
            if (this.frame == this.lastFrame) {
                printStream.print(" fill=\"freeze\"");
            }
            printStream.println("/>");
            for (int layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
                Group layer = (Group) this.layers.elementAt(layerIndex);
                // Keyframes are applied with refresh enabled so that each element's pixel
                // coordinates match this frame before it is written.
                layer.applyKeyframes(true, false);
                layer.writeSvg(printStream);
            }
            printStream.println("\t</g>");
            if (progressListener != null) {
                progressListener.advance(1);
            }
            this.frame++;
        }
        printStream.println("</svg>");
        // Restores the frame first and the size second; setSize then refreshes every layer at the
        // restored frame.
        seekFrame(savedFrame);
        setSize(savedWidth, savedHeight);
    }

    /**
     * Escapes only <, > and &, which covers text content such as title and desc; quotes are left
     * as they are. A null input returns null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
        }
        return buffer.toString();
    }

    public final void addLayer(Group layer) {
        // The counter is incremented before the name is built, so the first layer added is
        // numbered 1.
        this.idCounters[0] = this.idCounters[0] + 1;
        layer.setName(new StringBuffer().append(Element.namePrefixes[0]).append(" ").append(Integer.toString(this.idCounters[0])).toString());
        // The document link is set before refresh so the layer can read the current size and
        // transform.
        layer.setDocument(this);
        layer.refresh();
        this.layers.addElement(layer);
        this.layerCount = this.layers.size();
    }

    /**
     * Clamps the target into 0..lastFrame and then steps one frame at a time, applying keyframes
     * without refresh so animators observe each intermediate frame. A single prepare and refresh
     * per layer follows at the end. Seeking to the current frame skips the stepping but still
     * refreshes.
     */
    public final void seekFrame(int targetFrame) {
        if (targetFrame < 0) {
            targetFrame = 0;
        } else if (targetFrame > this.lastFrame) {
            targetFrame = this.lastFrame;
        }
        int layerIndex;
        if (targetFrame > this.frame) {
            do {
                this.frame++;
                for (layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
                    ((Group) this.layers.elementAt(layerIndex)).applyKeyframes(false, false);
                }
            } while (this.frame < targetFrame);
        } else if (targetFrame < this.frame) {
            do {
                this.frame--;
                for (layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
                    ((Group) this.layers.elementAt(layerIndex)).applyKeyframes(false, false);
                }
            } while (this.frame > targetFrame);
        }
        for (layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
            ((Group) this.layers.elementAt(layerIndex)).prepare();
            ((Group) this.layers.elementAt(layerIndex)).refresh();
        }
    }

    /**
     * Returns false only at the last frame with repeatCount 0. A positive count is spent one per
     * wrap, so 2 allows two wraps, while a negative count wraps forever. After a wrap, keyframes
     * for frame 0 are applied again with refresh.
     */
    public final boolean nextFrame() {
        if (this.frame < this.lastFrame) {
            this.frame++;
        } else {
            if (this.repeatCount == 0) {
                return false;
            }
            seekFrame(0);
            if (this.repeatCount > 0) {
                this.repeatCount--;
            }
        }
        for (int i = 0; i < this.layerCount; i++) {
            ((Group) this.layers.elementAt(i)).applyKeyframes(true, false);
        }
        return true;
    }

    /**
     * Mirrors nextFrame in reverse: from frame 0 it wraps to lastFrame under the same repeat
     * rules.
     */
    public final boolean previousFrame() {
        if (this.frame > 0) {
            this.frame--;
        } else {
            if (this.repeatCount == 0) {
                return false;
            }
            seekFrame(this.lastFrame);
            if (this.repeatCount > 0) {
                this.repeatCount--;
            }
        }
        for (int i = 0; i < this.layerCount; i++) {
            ((Group) this.layers.elementAt(i)).applyKeyframes(true, false);
        }
        return true;
    }

    public final void refresh() {
        for (int i = 0; i < this.layerCount; i++) {
            ((Group) this.layers.elementAt(i)).applyKeyframes(true, false);
        }
    }

    /**
     * A negative argument derives that side from the design aspect ratio, using integer division.
     * For example, design 1000x500 with setSize(-1, 250) gives width 1000*250/500 = 500.
     */
    public final void setSize(int newWidth, int newHeight) {
        int index;
        if (newWidth < 0) {
            if (newHeight < 0) {
                this.width = this.designWidth;
                this.height = this.designHeight;
            } else {
                this.width = (this.designWidth * newHeight) / this.designHeight;
                this.height = newHeight;
            }
        } else if (newHeight < 0) {
            this.width = newWidth;
            this.height = (this.designHeight * newWidth) / this.designWidth;
        } else {
            this.width = newWidth;
            this.height = newHeight;
        }
        this.transform[2] = (1.0f / this.transform[4]) * ((float) this.width);
        this.transform[3] = (1.0f / this.transform[5]) * ((float) this.height);
        for (index = 0; index < this.layerCount; index++) {
            ((Group) this.layers.elementAt(index)).refresh();
        }
        // Collects garbage before allocating the image, since the old buffers are about to be
        // replaced.
        System.gc();
        try {
            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.pixels = null;
            this.tempPixels = null;
            index = 1;
            // split into more, smaller tiles until the pixel buffers fit in memory
            do {
                // With tileCount n, each tile is width/n by height/n. For example, a 240x320 size
                // fails once and retries with n=2, giving 120x160 tiles, a quarter of the pixels.
                this.tileCount = index;
                this.tileWidth = this.width / this.tileCount;
                this.tileHeight = this.height / this.tileCount;
                try {
                    this.pixels = new int[this.tileWidth * this.tileHeight];
                    this.tempPixels = new int[this.pixels.length];
                } catch (OutOfMemoryError e) {
                    this.pixels = null;
                    this.tempPixels = null;
                    index++;
                }
            } while ((this.pixels == null) || (this.tempPixels == null));
        } catch (OutOfMemoryError e2) {
            this.buffer = null;
            this.bufferGraphics = null;
            this.pixels = null;
            this.tempPixels = null;
        }
    }

    /**
     * Fits the design aspect inside the given box. For example, design 1000x500 (aspect 2) in
     * 240x320 (ratio 0.75) takes the first branch and gives 240x120.
     */
    public final void fitSize(int maxWidth, int maxHeight) {
        float aspect = ((float) this.designWidth) / ((float) this.designHeight);
        if (aspect > ((float) maxWidth) / ((float) maxHeight)) {
            setSize(maxWidth, (int) (((float) maxWidth) / aspect));
        } else {
            setSize((int) (((float) maxHeight) * aspect), maxHeight);
        }
    }

    public final void setDesignSize(int designWidth, int designHeight) {
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    public final int getDesignWidth() {
        return this.designWidth;
    }

    public final int getDesignHeight() {
        return this.designHeight;
    }

    public final void setBackgroundFilled(boolean backgroundFilled) {
        this.backgroundFilled = backgroundFilled;
    }

    public final boolean isBackgroundFilled() {
        return this.backgroundFilled;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Saves the caller's clip, color and stroke, then draws at x,y inside a clip the size of the
     * document, and restores all of them and the translation at the end.
     */
    public final void paint(Graphics graphics, int x, int y) {
        this.savedClip[0] = graphics.getClipX();
        this.savedClip[1] = graphics.getClipY();
        this.savedClip[2] = graphics.getClipWidth();
        this.savedClip[3] = graphics.getClipHeight();
        this.savedColor = graphics.getColor();
        this.savedStroke = graphics.getStrokeStyle();
        graphics.clipRect(x, y, this.width, this.height);
        graphics.translate(x, y);
        // The fill happens only when the background is both visible and filled.
        if (this.backgroundVisible && this.backgroundFilled) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.width, this.height);
        }
        if (this.bufferGraphics != null) {
            for (int layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
                Group layer = (Group) this.layers.elementAt(layerIndex);
                if (layer.hasFilters()) {
                    // Cancels any leftover translation on the shared buffer graphics before
                    // clearing it with the layer's color.
                    this.bufferGraphics.translate(-this.bufferGraphics.getTranslateX(), -this.bufferGraphics.getTranslateY());
                    this.bufferGraphics.setClip(0, 0, this.width, this.height);
                    this.bufferGraphics.setColor(layer.getColor());
                    this.bufferGraphics.fillRect(0, 0, this.width, this.height);
                    // Shifts the layer so its pixel position lands at the buffer origin, which is
                    // why the tiles are drawn back at getPixelX/getPixelY plus the tile offset.
                    this.bufferGraphics.translate(-layer.getPixelX(), -layer.getPixelY());
                    layer.paint(this.bufferGraphics);
                    for (int tileX = 0; tileX < this.tileCount; tileX++) {
                        for (int tileY = 0; tileY < this.tileCount; tileY++) {
                            // Each tile is copied into pixels, run through the layer's filters in
                            // order with tempPixels as scratch, and then drawn with alpha
                            // processing.
                            this.buffer.getRGB(this.pixels, 0, this.tileWidth, tileX * this.tileWidth, tileY * this.tileHeight, this.tileWidth, this.tileHeight);
                            Enumeration filters = layer.getFilters();
                            while (filters.hasMoreElements()) {
                                ((Filter) filters.nextElement()).apply(this.pixels, this.tempPixels, this.tileWidth, this.tileHeight);
                            }
                            graphics.drawRGB(this.pixels, 0, this.tileWidth, layer.getPixelX() + (this.tileWidth * tileX), layer.getPixelY() + (this.tileHeight * tileY), this.tileWidth, this.tileHeight, true);
                        }
                    }
                } else {
                    layer.paint(graphics);
                }
            }
        } else {
            for (int layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
                ((Group) this.layers.elementAt(layerIndex)).paint(graphics);
            }
        }
        graphics.translate(-x, -y);
        graphics.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
        graphics.setColor(this.savedColor);
        graphics.setStrokeStyle(this.savedStroke);
    }

    /**
     * Maps fps to milliseconds per frame: 0 or below gives Integer.MAX_VALUE, for example 25 gives
     * 40, and anything above 1000 is held at 1.
     */
    public final void setFps(float fps) {
        this.fps = fps;
        if (fps <= 0.0f) {
            this.frameDuration = Integer.MAX_VALUE;
        } else if (fps <= 1000.0f) {
            this.frameDuration = (long) (1000.0f / fps);
        } else {
            this.frameDuration = 1;
        }
    }

    /**
     * Does not move the current frame; seekFrame clamps against the new value on its next call.
     */
    public final void setLastFrame(int lastFrame) {
        this.lastFrame = lastFrame;
    }

    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public final float getFps() {
        return this.fps;
    }

    public final long getFrameDuration() {
        return this.frameDuration;
    }

    public final int getRepeatCount() {
        return this.repeatCount;
    }

    public final int getLastFrame() {
        return this.lastFrame;
    }

    /**
     * Counter slots start at type+2, and the counter is incremented before naming, so the first id
     * for a type is numbered 1. A type outside the array's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String nextPrefixedId(int type) {
        int slot = type + 2;
        this.idCounters[slot] = this.idCounters[slot] + 1;
        return new StringBuffer().append(Element.typeName(type)).append(" ").append(Integer.toString(this.idCounters[slot])).toString();
    }

    /**
     * Returns the name that nextPrefixedId would return next, without consuming the counter.
     */
    public final String peekPrefixedId(int type) {
        return new StringBuffer().append(Element.typeName(type)).append(" ").append(Integer.toString(this.idCounters[type + 2] + 1)).toString();
    }

    /**
     * The counter is shared per property at slot property+34; index affects only the name text.
     */
    public final String nextGroupedId(int property, int index) {
        int slot = property + 34;
        this.idCounters[slot] = this.idCounters[slot] + 1;
        return new StringBuffer().append(Element.groupedTypeName(property, index)).append(" ").append(Integer.toString(this.idCounters[slot])).toString();
    }

    /**
     * Preview of nextGroupedId with the same slot; the counter is left unchanged.
     */
    public final String peekGroupedId(int property, int index) {
        return new StringBuffer().append(Element.groupedTypeName(property, index)).append(" ").append(Integer.toString(this.idCounters[property + 34] + 1)).toString();
    }

    /**
     * Uses slot type+59 and increments before naming, as the other id methods do.
     */
    public final String nextLayerId(int type) {
        int slot = type + 59;
        this.idCounters[slot] = this.idCounters[slot] + 1;
        return new StringBuffer().append(Element.layerTypeName(type)).append(" ").append(Integer.toString(this.idCounters[slot])).toString();
    }

    public final Enumeration getLayers() {
        return this.layers.elements();
    }

    /**
     * Returns the first layer in list order whose name equals the argument, or null if none
     * matches.
     */
    public final Group findLayer(String name) {
        for (int i = 0; i < this.layerCount; i++) {
            Group group = (Group) this.layers.elementAt(i);
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Removes only the first equal occurrence and then resynchronizes the cached count.
     */
    public final void removeLayer(Group layer) {
        this.layers.removeElement(layer);
        this.layerCount = this.layers.size();
    }

    /**
     * Clamps both indices into the list range, so at least one layer must exist; with an empty
     * list the clamped index is -1 and elementAt throws.
     */
    public final void swapLayers(int first, int second) {
        if (first < 0) {
            first = 0;
        } else if (first >= this.layers.size()) {
            first = this.layers.size() - 1;
        }
        if (second < 0) {
            second = 0;
        } else if (second >= this.layers.size()) {
            second = this.layers.size() - 1;
        }
        Object swap = this.layers.elementAt(second);
        this.layers.setElementAt(this.layers.elementAt(first), second);
        this.layers.setElementAt(swap, first);
    }

    /**
     * A null title is stored as an empty string, so save can always write it.
     */
    public final void setTitle(String title) {
        if (title != null) {
            this.title = title;
        } else {
            this.title = "";
        }
    }

    /**
     * A null description is stored as an empty string, the same as for the title.
     */
    public final void setDescription(String description) {
        if (description != null) {
            this.description = description;
        } else {
            this.description = "";
        }
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }

}
