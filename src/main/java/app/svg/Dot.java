package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A single point drawn at the specified (X, Y)
 * coordinates with a weight of <b>1</b>.
 */
public final class Dot extends Element {
    private float[] position;
    private int[] screenPos;

    /**
     * Constructs a dot.
     */
    public Dot() {
        position = new float[2];
        screenPos = new int[2];
        position[0] = 0f;
        position[1] = 0f;
    }

    /**
     * Loads the properties of the dot from the input stream.
     *
     * @param src
     * @throws IOException
     */
    public final void load(DataInputStream src) throws IOException {
        name = src.readUTF();
        color = src.readInt();
        // The field order here must match save exactly.
        setFlags(src.readUnsignedByte());
        position[0] = src.readFloat();
        position[1] = src.readFloat();
        readExtras(src);
    }

    /**
     * Saves the properties of the dot to the output stream.
     *
     * @param trg
     * @throws IOException
     */
    public final void save(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeInt(color);
        trg.writeByte(getFlags());
        trg.writeFloat(position[0]);
        trg.writeFloat(position[1]);
        writeExtras(trg);
    }

    /**
     * Sets the pixel equivalents of the Dot's coordinates.
     */
    public final void refresh() {
        screenPos[0] = toPixel(position[0], 0);
        screenPos[1] = toPixel(position[1], 1);
    }

    /**
     * Paints the dot as a line of zero length.
     *
     * @param g
     */
    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        // The color is set only when the background is visible. Otherwise the dot keeps whatever
        // color the Graphics already holds.
        if (parent.document.backgroundVisible) {
            g.setColor(color);
        }
        g.setStrokeStyle(strokeStyle);
        // A line from a point to itself marks that single pixel.
        g.drawLine(screenPos[0], screenPos[1], screenPos[0], screenPos[1]);
    }

    /**
     * Execute the scheduled animations based on the data under {@link Movie#frame}.
     *
     * @param update
     * @param changed
     */
    public final void applyKeyframes(boolean update, boolean changed) {
        Animator animator;
        for (int i = 0; i < animatorCount; ++i) {
            animator = (Animator) animators.elementAt(i);
            animator.advance(parent.document.frame);
            if (animator.isActive()) {
                // Property codes are 0 opacity, 1 color, 2 X and 3 Y. Other codes are ignored.
                // Only the position codes set changed, because screenPos depends on nothing else.
                switch (animator.getProperty()) {
                    case 0:
                        setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                        break;
                    case 1:
                        color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                        break;
                    case 2:
                        position[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    case 3:
                        position[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                }
            }
        }
        // Changed may already be true on entry. Pixels are recomputed only when the caller also
        // asks for an update.
        if (update && changed) {
            refresh();
        }
    }

    /**
     * Returns the animatable property.
     *
     * @param property
     * @param index
     * @return
     */
    public final Object getProperty(int property, int index) {
        switch (property) {
            case 2:
                return new Float(position[0]);
            case 3:
                return new Float(position[1]);
        }
        // Only the two coordinates can be read. Every other property yields null.
        return null;
    }

    /**
     * Updates an animatable property.
     *
     * @param value
     * @param property
     * @param index
     */
    public final void setProperty(Object value, int property, int index) {
        switch (property) {
            case 2:
                position[0] = ((Float) value).floatValue();
                break;
            case 3:
                position[1] = ((Float) value).floatValue();
                break;
        }
    }

    /**
     * Exports the dot to an SVG element.
     * @param trg
     */
    public final void writeSvg(PrintStream trg) {
        trg.print("\t\t\t<circle");
        // The export uses the pixel positions from the last refresh, not the stored coordinates.
        trg.print(" cx=\"" + Integer.toString(screenPos[0]) + "\"");
        trg.print(" cy=\"" + Integer.toString(screenPos[1]) + "\"");
        trg.print(" r=\"1\"");
        trg.print(" fill=\"" + toSvgColor(color) + "\"");
        writeSvgAttributes(trg, false, false);
        trg.println("/>");
    }
}
