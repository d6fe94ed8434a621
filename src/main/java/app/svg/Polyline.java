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
    private float controlPoints[][], curvePoints[][];
    private int screenCoords[][];
    private int pointCount;

    /**
     * Constructs a blank polyline (three control points at the origin).
     */
    public Polyline() {
        controlPoints = new float[3][2];
        controlPoints[0][0] = 0f;
        controlPoints[0][1] = 0f;
        controlPoints[1][0] = 0f;
        controlPoints[1][1] = 0f;
        controlPoints[2][0] = 0f;
        controlPoints[2][1] = 0f;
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
        // The curve point count is stored minus one, but the control point count is stored as is.
        // Each control point is two floats.
        pointCount = src.readUnsignedShort() + 1;
        controlPoints = new float[src.readUnsignedShort()][2];
        for (int i = 0; i < controlPoints.length; ++i) {
            controlPoints[i][0] = src.readFloat();
            controlPoints[i][1] = src.readFloat();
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
        trg.writeShort(controlPoints.length);
        for (int i = 0; i < controlPoints.length; ++i) {
            trg.writeFloat(controlPoints[i][0]);
            trg.writeFloat(controlPoints[i][1]);
        }
        writeExtras(trg);
    }

    /**
     * Computes the points making up the polyline.
     */
    public final void prepare() {
        // The drawn and exported points are the computed curve points. Their number comes from
        // bezierCurve, and screenCoords is sized to match.
        curvePoints = ImageMath.bezierCurve(controlPoints, pointCount);
        screenCoords = new int[curvePoints.length][2];
    }

    /**
     * Sets the pixel equivalents of each point on the polyline.
     */
    public final void refresh() {
        for (int i = 0; i < curvePoints.length; ++i) {
            screenCoords[i][0] = toPixel(curvePoints[i][0], 0);
            screenCoords[i][1] = toPixel(curvePoints[i][1], 1);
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
        // Consecutive points are joined, so fewer than two points draw nothing.
        for (int i = 1; i < curvePoints.length; ++i) {
            g.drawLine(screenCoords[i][0], screenCoords[i][1], screenCoords[i - 1][0], screenCoords[i - 1][1]);
        }
    }

    /**
     * Execute the scheduled animations based on the data under {@link Movie#frame}.
     *
     * @param update
     * @param changed
     */
    public final void applyKeyframes(boolean update, boolean changed) {
        Animator animator;
        int property, pointIndex;
        for (int i = 0; i < animatorCount; ++i) {
            animator = (Animator) animators.elementAt(i);
            animator.advance(parent.document.frame);
            if (animator.isActive()) {
                // Opacity and color do not set changed, because neither moves any point.
                if ((property = animator.getProperty()) == 0) {
                    setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                } else if (property == 1) {
                    color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                } else if ((pointIndex = animator.getIndex() - 1) >= 0 && pointIndex < controlPoints.length) {
                    switch (property) {
                        case 2:
                            controlPoints[pointIndex][0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                            changed = true;
                            break;
                        case 3:
                            controlPoints[pointIndex][1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                            changed = true;
                            break;
                    }
                }
            }
        }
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
        if (property == 27) {
            return new Integer(controlPoints.length);
        } else if (property == 28) {
            return new Integer(pointCount - 1);
        } else if (property == 2) {
            if (--index >= 0 && index < controlPoints.length) {
                return new Float(controlPoints[index][0]);
            }
        } else if (property == 3) {
            if (--index >= 0 && index < controlPoints.length) {
                return new Float(controlPoints[index][1]);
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
            // Resizing keeps the first points that still fit. New points start at the origin,
            // since Java zero-fills new arrays. A negative count throws
            // NegativeArraySizeException.
            float[][] points = new float[((Integer) value).intValue()][2];
            int min = Math.min(controlPoints.length, points.length);
            for (int i = 0; i < min; ++i) {
                points[i][0] = controlPoints[i][0];
                points[i][1] = controlPoints[i][1];
            }
            controlPoints = points;
        } else if (property == 28) {
            // Like a resize, this changes the curve only at the next prepare.
            pointCount = ((Integer) value).intValue() + 1;
        } else if (property == 2) {
            if (--index >= 0 && index < controlPoints.length) {
                controlPoints[index][0] = ((Float) value).floatValue();
                return;
            }
        } else if (property == 3) {
            if (--index >= 0 && index < controlPoints.length) {
                controlPoints[index][1] = ((Float) value).floatValue();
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
        // This expects at least one computed point, because the first point is read
        // unconditionally.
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
