/*
 * Keeps a series of rectangles whose color, x, y, width and height are each interpolated across
 * the series from their own parameter set, loaded from and saved to a binary stream. prepare turns
 * the five parameter sets into count colors and four rows of values, refresh converts those rows
 * to pixels, and paint draws from the pixel rows. Animators and setProperty address a parameter
 * set by index and a field by property code; applyKeyframes reruns prepare and refresh when an
 * animated value changes, while setProperty only stores values. prepare must run before refresh,
 * and refresh before paint.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A series of {@link #count} rectangles.
 * <p>
 * The color, position and size of each rectangle are interpolated
 * across the series from the five sets of parameters.
 */
public final class RectangleSet extends Element {
    /**
     * Rows 0 to 3 hold x, y, width and height for each rectangle, as refresh converts them with
     * axes 0 to 3.
     */
    private float coords[][];
    private int screenCoords[][];
    /**
     * One color per rectangle, count entries.
     */
    private int colors[];
    /**
     * Number of rectangles, stored in the stream as is; with 0 every loop in refresh and paint
     * runs zero times and nothing is drawn.
     */
    private int count;
    /**
     * Index 0 of animators and properties selects colorParams, indices 1 to 4 select x, y, width
     * and height in that order.
     */
    private ShapeParams colorParams, xParams, yParams, widthParams, heightParams;

    /**
     * Constructs a blank rectangle set.
     */
    public RectangleSet() {
        // The rows stay null until prepare runs, so refresh or paint before prepare would
        // dereference null.
        coords = new float[4][];
        colorParams = new ShapeParams();
        xParams = new ShapeParams();
        yParams = new ShapeParams();
        widthParams = new ShapeParams();
        heightParams = new ShapeParams();
        count = 2;
    }

    /**
     * Loads the properties of the rectangle set from the input stream.
     *
     * @param src
     * @throws IOException
     */
    public final void load(DataInputStream src) throws IOException {
        name = src.readUTF();
        setFlags(src.readUnsignedByte());
        // Read without an offset, so count ranges from 0 to 65535.
        count = src.readUnsignedShort();
        // The five parameter sets are read in the same order save writes them; changing one order
        // without the other shifts every field after it.
        colorParams = new ShapeParams(src);
        xParams = new ShapeParams(src);
        yParams = new ShapeParams(src);
        widthParams = new ShapeParams(src);
        heightParams = new ShapeParams(src);
        readExtras(src);
    }

    /**
     * Save the rectangle set to the output stream.
     * @param trg
     * @throws IOException
     */
    public final void save(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeByte(getFlags());
        trg.writeShort(count);
        colorParams.save(trg);
        xParams.save(trg);
        yParams.save(trg);
        widthParams.save(trg);
        heightParams.save(trg);
        writeExtras(trg);
    }

    /**
     * Computes the colors and the position and size values of the rectangles.
     */
    public final void prepare() {
        // count colors, one per rectangle, so colors[i] pairs with the rectangle at column i.
        colors = ImageMath.gradientColors(colorParams, count);
        coords[0] = ImageMath.gradientValues(xParams, count);
        coords[1] = ImageMath.gradientValues(yParams, count);
        coords[2] = ImageMath.gradientValues(widthParams, count);
        coords[3] = ImageMath.gradientValues(heightParams, count);
        // Reallocated on every call so its width follows the current count.
        screenCoords = new int[4][count];
    }

    /**
     * Converts the real-world points into screen pixel coordinates.
     */
    public final void refresh() {
        // Axis 0 to 3 is passed per row, so widths and heights are converted with their own axis
        // rather than as positions.
        for (int i = 0; i < count; ++i) {
            screenCoords[0][i] = toPixel(coords[0][i], 0);
            screenCoords[1][i] = toPixel(coords[1][i], 1);
            screenCoords[2][i] = toPixel(coords[2][i], 2);
            screenCoords[3][i] = toPixel(coords[3][i], 3);
        }
    }

    /**
     * Draws the rectangles to the canvas.
     * @param g
     */
    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        // The stroke style is set in every branch; it affects only the drawRect outlines.
        g.setStrokeStyle(strokeStyle);
        // When the background is visible each rectangle gets its gradient color; otherwise all
        // rectangles are drawn in whatever color g already holds.
        if (parent.document.backgroundVisible) {
            if (filled) {
                for (int i = 0; i < count; ++i) {
                    g.setColor(colors[i]);
                    // The four rows are passed as x, y, width and height of the rectangle.
                    g.fillRect(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
                }
                // Returns so the outline loop below does not also run.
                return;
            }
            for (int i = 0; i < count; ++i) {
                g.setColor(colors[i]);
                g.drawRect(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
            }
            return;
        }
        // Same split between filled and outlined shapes, without changing the color.
        if (filled) {
            for (int i = 0; i < count; ++i) {
                g.fillRect(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
            }
            return;
        }
        for (int i = 0; i < count; ++i) {
            g.drawRect(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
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
        ShapeParams params;
        for (int i = 0; i < animatorCount; ++i) {
            a = (Animator) animators.elementAt(i);
            a.advance(parent.document.frame);
            if (a.isActive()) {
                // Property 0 sets opacity and never sets changed, since no derived array depends
                // on it.
                if ((prop = a.getProperty()) == 0) {
                    setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
                } else {
                    // Index 0 animates only the two gradient colors via colorAt, with property 23
                    // for intArg1 and 24 for intArg2; any other property at index 0 is ignored.
                    if ((index = a.getIndex()) == 0) {
                        if (prop == 23) {
                            colorParams.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
                            changed = true;
                        } else if (prop == 24) {
                            colorParams.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
                            changed = true;
                        }
                    } else {
                        // Indices 1 to 4 pick the x, y, width or height set; any other index skips
                        // this animator with continue.
                        if (index == 1) {
                            params = xParams;
                        } else if (index == 2) {
                            params = yParams;
                        } else if (index == 3) {
                            params = widthParams;
                        } else if (index == 4) {
                            params = heightParams;
                        } else {
                            continue;
                        }
                        // Codes 17 to 22 set the float fields and 23 and 24 the integer ones,
                        // using intValueAt here rather than colorAt because these sets hold
                        // values, not colors.
                        switch (prop) {
                            case 17:
                                params.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 18:
                                params.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 19:
                                params.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 20:
                                params.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 21:
                                params.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 22:
                                params.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 23:
                                params.intArg1 = ImageMath.intValueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                            case 24:
                                params.intArg2 = ImageMath.intValueAt(a.getTarget(), a.progress());
                                changed = true;
                                break;
                        }
                    }
                }
            }
        }
        // prepare runs before refresh because it rebuilds the value rows and reallocates
        // screenCoords, which refresh fills.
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
        ShapeParams params;
        // Property 27 reports count whatever the index.
        if (property == 27) {
            return new Integer(count);
        }
        // Same index-to-set mapping as applyKeyframes; an index outside 0 to 4 yields null.
        if (index == 0) {
            params = colorParams;
        } else if (index == 1) {
            params = xParams;
        } else if (index == 2) {
            params = yParams;
        } else if (index == 3) {
            params = widthParams;
        } else if (index == 4) {
            params = heightParams;
        } else {
            return null;
        }
        switch (property) {
            case 24:
                return new Integer(params.intArg2);
            case 23:
                return new Integer(params.intArg1);
            case 17:
                return new Float(params.x1);
            case 18:
                return new Float(params.y1);
            case 19:
                return new Float(params.x2);
            case 20:
                return new Float(params.y2);
            case 21:
                return new Float(params.x3);
            case 22:
                return new Float(params.y3);
            // kind is readable and settable here but not animated by applyKeyframes.
            case 25:
                return new Integer(params.kind);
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
        ShapeParams params;
        // A new count is stored without rebuilding colors, coords or screenCoords; prepare and
        // refresh must run before paint reads the new size.
        if (property == 27) {
            count = ((Integer) value).intValue();
            return;
        }
        if (index == 0) {
            params = colorParams;
        } else if (index == 1) {
            params = xParams;
        } else if (index == 2) {
            params = yParams;
        } else if (index == 3) {
            params = widthParams;
        } else if (index == 4) {
            params = heightParams;
        } else {
            return;
        }
        // Only stores the field; codes not listed leave the set unchanged.
        switch (property) {
            case 17:
                params.x1 = ((Float) value).floatValue();
                break;
            case 18:
                params.y1 = ((Float) value).floatValue();
                break;
            case 19:
                params.x2 = ((Float) value).floatValue();
                break;
            case 20:
                params.y2 = ((Float) value).floatValue();
                break;
            case 21:
                params.x3 = ((Float) value).floatValue();
                break;
            case 22:
                params.y3 = ((Float) value).floatValue();
                break;
            case 23:
                params.intArg1 = ((Integer) value).intValue();
                break;
            case 24:
                params.intArg2 = ((Integer) value).intValue();
                break;
            case 25:
                params.kind = ((Integer) value).intValue();
        }
    }
}
