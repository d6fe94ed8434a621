package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A curve through a set of control points, drawn as line segments
 * between the points computed from them. The polyline is never filled.
 */
public final class Polyline extends Element {
    private float points[][], smoothed[][];
    private int screenCoords[][];
    private int pointCount;

    /**
     * Constructs a blank polyline (three control points at the origin).
     */
    public Polyline() {
        points = new float[3][2];
        points[0][0] = 0f;
        points[0][1] = 0f;
        points[1][0] = 0f;
        points[1][1] = 0f;
        points[2][0] = 0f;
        points[2][1] = 0f;
        pointCount = 3;
    }

    /**
     * Loads the properties of the polyline from the input stream.
     *
     * @param src
     * @throws IOException
     */
    public final void load(DataInputStream src) throws IOException {
        name = src.readUTF();
        color = src.readInt();
        setFlags(src.readUnsignedByte());
        pointCount = src.readUnsignedShort() + 1;
        points = new float[src.readUnsignedShort()][2];
        for (int i = 0; i < points.length; ++i) {
            points[i][0] = src.readFloat();
            points[i][1] = src.readFloat();
        }
        readExtras(src);
    }

    /**
     * Saves the polyline to the output stream.
     * @param trg
     * @throws IOException
     */
    public final void save(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeInt(color);
        trg.writeByte(getFlags());
        trg.writeShort(pointCount - 1);
        trg.writeShort(points.length);
        for (int i = 0; i < points.length; ++i) {
            trg.writeFloat(points[i][0]);
            trg.writeFloat(points[i][1]);
        }
        writeExtras(trg);
    }

    /**
     * Computes the points making up the polyline.
     */
    public final void prepare() {
        smoothed = ImageMath.bezierCurve(points, pointCount);
        screenCoords = new int[smoothed.length][2];
    }

    /**
     * Sets the pixel equivalents of each point on the polyline.
     */
    public final void refresh() {
        for (int i = 0; i < smoothed.length; ++i) {
            screenCoords[i][0] = toPixel(smoothed[i][0], 0);
            screenCoords[i][1] = toPixel(smoothed[i][1], 1);
        }
    }

    /**
     * Draws the lines between consecutive points of the polyline.
     * @param g
     */
    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        if (parent.document.backgroundVisible) {
            g.setColor(color);
        }
        g.setStrokeStyle(strokeStyle);
        for (int i = 1; i < smoothed.length; ++i) {
            g.drawLine(screenCoords[i][0], screenCoords[i][1], screenCoords[i - 1][0], screenCoords[i - 1][1]);
        }
    }

    /**
     * Execute the scheduled animations based on the data under {@link Animator#config}.
     *
     * @param animate
     * @param screenIsDirty
     */
    public final void applyKeyframes(boolean animate, boolean screenIsDirty) {
        Animator a;
        int propertyIndex, pointIndex;
        for (int i = 0; i < animatorCount; ++i) {
            a = (Animator) animators.elementAt(i);
            a.advance(parent.document.frame);
            if (a.isActive()) {
                if ((propertyIndex = a.getProperty()) == 0) {
                    setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
                } else if (propertyIndex == 1) {
                    color = ImageMath.colorAt(a.getTarget(), a.progress());
                } else if ((pointIndex = a.getIndex() - 1) >= 0 && pointIndex < points.length) {
                    switch (propertyIndex) {
                        case 2:
                            points[pointIndex][0] = ImageMath.valueAt(a.getTarget(), a.progress());
                            screenIsDirty = true;
                            break;
                        case 3:
                            points[pointIndex][1] = ImageMath.valueAt(a.getTarget(), a.progress());
                            screenIsDirty = true;
                            break;
                    }
                }
            }
        }
        if (animate && screenIsDirty) {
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
        if (property == 27) {
            return new Integer(points.length);
        } else if (property == 28) {
            return new Integer(pointCount - 1);
        } else if (property == 2) {
            if (--index >= 0 && index < points.length) {
                return new Float(points[index][0]);
            }
        } else if (property == 3) {
            if (--index >= 0 && index < points.length) {
                return new Float(points[index][1]);
            }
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
        if (property == 27) {
            float[][] temp = new float[((Integer) value).intValue()][2];
            int min = Math.min(points.length, temp.length);
            for (int i = 0; i < min; ++i) {
                temp[i][0] = points[i][0];
                temp[i][1] = points[i][1];
            }
            points = temp;
        } else if (property == 28) {
            pointCount = ((Integer) value).intValue() + 1;
        } else if (property == 2) {
            if (--index >= 0 && index < points.length) {
                points[index][0] = ((Float) value).floatValue();
                return;
            }
        } else if (property == 3) {
            if (--index >= 0 && index < points.length) {
                points[index][1] = ((Float) value).floatValue();
            }
        }
    }

    /**
     * Exports the polyline to an SVG element.
     * @param trg
     */
    public final void writeSvg(PrintStream trg) {
        trg.print("\t\t\t<polyline");
        trg.print(" points=\"");
        trg.print(Integer.toString(screenCoords[0][0]) + " " + Integer.toString(screenCoords[0][1]));
        for (int i = 1; i < screenCoords.length; ++i) {
            trg.print(", " + Integer.toString(screenCoords[i][0]) + " "
                    + Integer.toString(screenCoords[i][1]));
        }
        trg.print("\"");
        writeSvgAttributes(trg, true, false);
        trg.println("/>");
    }
}
