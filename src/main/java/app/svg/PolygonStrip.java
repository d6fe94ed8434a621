/*
 * Keeps a strip of quadrilaterals filled with a color gradient, loaded from and saved to a binary
 * stream and exported as SVG polygons. load or setProperty stores the rectangle, rotation, vertex
 * count and two colors; prepare turns them into vertex values along two sides and one color per
 * quadrilateral; refresh converts those values to pixels; paint and writeSvg then read only the
 * pixel data and colors. prepare must run before refresh, and refresh before paint or writeSvg,
 * because each reads arrays the step before fills. applyKeyframes reruns prepare and refresh when
 * an animated value changes the shape or colors.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of quadrilaterals, each filled as two triangles.
 * <p>
 * The corners of the user-defined rectangle, transformed by {@link #rotation},
 * are interpolated into {@link #count} vertices along each side. Neighboring
 * quadrilaterals share a side, and their colors form a gradient between the
 * two colors of the {@link ShapeParams}.
 */
public class PolygonStrip extends Element {
    /**
     * Four rows filled by prepare: refresh converts rows 0 and 2 with axis 0 and rows 1 and 3 with
     * axis 1, so rows 0 and 1 hold x and y of one side and rows 2 and 3 those of the other side,
     * each read for count entries.
     */
    private float vertexCoords[][];
    /**
     * Pixel versions of vertexCoords in the same row layout, allocated by prepare and filled by
     * refresh.
     */
    private int screenCoords[][];
    /**
     * One color per quadrilateral, so count - 1 entries.
     */
    private int colors[];
    /**
     * Number of vertices along each side; the strip has count - 1 quadrilaterals, so the default
     * of 3 gives two.
     */
    private int count;
    private int rotation;
    private ShapeParams params;

    /**
     * Constructs a blank polygon strip.
     */
    public PolygonStrip() {
        // The rows stay null until prepare runs.
        vertexCoords = new float[4][];
        params = new ShapeParams();
        params.kind = 2;
        count = 3;
    }

    /**
     * Loads the properties of the polygon strip from the input stream.
     *
     * @param src
     * @throws IOException
     */
    public final void load(DataInputStream src) throws IOException {
        name = src.readUTF();
        setFlags(src.readUnsignedByte());
        params = new ShapeParams(src);
        rotation = src.readShort();
        // The stream holds count - 1, so adding one gives a count from 1 to 65536; a stored 2
        // yields 3 vertices per side and two quadrilaterals.
        count = src.readUnsignedShort() + 1;
        readExtras(src);
    }

    /**
     * Save the polygon strip to the output stream.
     * @param trg
     * @throws IOException
     */
    public final void save(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeByte(getFlags());
        params.save(trg);
        trg.writeShort(rotation);
        // Writes the same count - 1 form that load reads back.
        trg.writeShort(count - 1);
        writeExtras(trg);
    }

    /**
     * Computes the positions of the vertices of the polygons and
     * their colors.
     */
    public final void prepare() {
        // The eight corner values are paired as corners[k] with corners[k + 4] to build row k, so
        // the first and last four values are interpolated against each other across count steps.
        float[] corners = ImageMath.rotatedRectCorners(params.x1, params.y1, params.x2, params.y2, rotation);
        vertexCoords[0] = ImageMath.gradientValues(new ShapeParams(corners[0], corners[4]), count);
        vertexCoords[1] = ImageMath.gradientValues(new ShapeParams(corners[1], corners[5]), count);
        vertexCoords[2] = ImageMath.gradientValues(new ShapeParams(corners[2], corners[6]), count);
        vertexCoords[3] = ImageMath.gradientValues(new ShapeParams(corners[3], corners[7]), count);
        // count - 1 colors between intArg1 and intArg2, one for each quadrilateral painted.
        colors = gradientColors(new ShapeParams(params.intArg1, params.intArg2), count - 1);
        // Reallocated on every call so its size follows the current count.
        screenCoords = new int[4][count];
    }

    // the colours between the two colours of the strip
    int[] gradientColors(ShapeParams s, int size) {
        // Builds count - 1 colors from the two colors of the strip, matching the quadrilaterals
        // drawn.
        return ImageMath.gradientColors(s, size);
    }

    /**
     * Converts the real-world points into screen pixel coordinates.
     */
    public final void refresh() {
        // The axis argument matches the row layout: 0 for the x rows, 1 for the y rows.
        for (int i = 0; i < count; ++i) {
            screenCoords[0][i] = toPixel(vertexCoords[0][i], 0);
            screenCoords[1][i] = toPixel(vertexCoords[1][i], 1);
            screenCoords[2][i] = toPixel(vertexCoords[2][i], 0);
            screenCoords[3][i] = toPixel(vertexCoords[3][i], 1);
        }
    }

    /**
     * Draws the polygons using the midp fillTriangle function.
     * @param g
     */
    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        // Nothing is drawn unless the document's background is visible, since each triangle needs
        // its gradient color.
        if (parent.document.backgroundVisible) {
            // Step i fills the quadrilateral between vertices i - 1 and i with two triangles:
            // (side A i, side A i - 1, side B i - 1) and (side A i, side B i, side B i - 1). With
            // count 3, i runs 1 and 2 and uses colors[0] and colors[1].
            for (int i = 1; i < count; ++i) {
                g.setColor(colors[i - 1]);
                g.fillTriangle(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i - 1], screenCoords[1][i - 1], screenCoords[2][i - 1], screenCoords[3][i - 1]);
                g.fillTriangle(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i], screenCoords[2][i - 1], screenCoords[3][i - 1]);
            }
        }
    }

    /**
     * Execute the scheduled animations based on the data under {@link Movie#frame}.
     *
     * @param update
     * @param changed
     */
    public final void applyKeyframes(boolean update, boolean changed) {
        Animator a;
        int prop;
        int index;
        for (int i = 0; i < animatorCount; ++i) {
            a = (Animator) animators.elementAt(i);
            a.advance(parent.document.frame);
            if (a.isActive()) {
                prop = a.getProperty();
                index = a.getIndex();
                // Property 0 only sets opacity and leaves changed alone, since no derived array
                // depends on it; every other case edits params or rotation, which prepare reads,
                // so it sets changed.
                switch (prop) {
                    case 0:
                        setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
                        break;
                    case 1:
                        // Index 0 animates the first gradient color and index 1 the second; other
                        // indices are ignored.
                        switch (index) {
                            case 0:
                                params.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 1:
                                params.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
                                changed = true;
                        }
                        break;
                    case 2:
                        params.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
                        changed = true;
                        break;
                    case 3:
                        params.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
                        changed = true;
                        break;
                    case 4:
                        params.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
                        changed = true;
                        break;
                    case 5:
                        params.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
                        changed = true;
                        break;
                    case 11:
                        rotation = ImageMath.intValueAt(a.getTarget(), a.progress());
                        changed = true;
                        break;
                }

            }
        }
        // prepare comes first because it rebuilds vertexCoords and reallocates screenCoords, which
        // refresh then fills.
        if (update && changed) {
            prepare();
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
        // Returns null for an unknown property, and for property 1 with an index other than 0 or 1
        // through the break.
        switch (property) {
            case 11:
                return new Integer(rotation);
            case 2:
                return new Float(params.x1);
            case 3:
                return new Float(params.y1);
            case 4:
                return new Float(params.x2);
            case 5:
                return new Float(params.y2);
            case 1:
                switch (index) {
                    case 0:
                        return new Integer(params.intArg1);
                    case 1:
                        return new Integer(params.intArg2);
                }
                break;
            case 28:
                // Reports count - 1, the same form stored in the stream, which setProperty turns
                // back into count.
                return new Integer(count - 1);
        }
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
        // Only stores the value; vertexCoords, colors and screenCoords keep their old contents
        // until prepare and refresh run again.
        switch (property) {
            case 2:
                params.x1 = ((Float) value).floatValue();
                break;
            case 3:
                params.y1 = ((Float) value).floatValue();
                break;
            case 4:
                params.x2 = ((Float) value).floatValue();
                break;
            case 5:
                params.y2 = ((Float) value).floatValue();
                break;
            case 11:
                rotation = ((Integer) value).intValue();
                break;
            case 1:
                switch (index) {
                    case 0:
                        params.intArg1 = ((Integer) value).intValue();
                        break;
                    case 1:
                        params.intArg2 = ((Integer) value).intValue();
                }
                break;
            case 28:
                // Inverse of getProperty: a value of 4 gives 5 vertices per side.
                count = ((Integer) value).intValue() + 1;
                break;
        }
    }

    /**
     * Exports the polygon to an SVG element.
     * @param trg
     */
    public final void writeSvg(PrintStream trg) {
        // Reads screenCoords and colors, so prepare and refresh must have run; each polygon lists
        // side A at i, side B at i, side B at i - 1 and side A at i - 1, outlining one
        // quadrilateral.
        trg.println("\t\t\t<g>");
        for (int i = 1; i < count; ++i) {
            trg.print("\t\t\t\t<polygon");
            trg.print(" points=\"");
            trg.print(Integer.toString(screenCoords[0][i]) + " "
                    + Integer.toString(screenCoords[1][i]));
            trg.print(", " + Integer.toString(screenCoords[2][i]) + " "
                    + Integer.toString(screenCoords[3][i]));
            trg.print(", " + Integer.toString(screenCoords[2][i - 1]) + " "
                    + Integer.toString(screenCoords[3][i - 1]));
            trg.print(", " + Integer.toString(screenCoords[0][i - 1]) + " "
                    + Integer.toString(screenCoords[1][i - 1]) + "\"");
            // Stroke and fill share the quadrilateral's color, the one paint uses for its two
            // triangles.
            trg.print(" stroke=\"" + toSvgColor(colors[i - 1]) + "\"");
            trg.print(" fill=\"" + toSvgColor(colors[i - 1]) + "\"");
            trg.println("/>");
        }
        trg.println("\t\t\t</g>");
    }
}
