package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of quadrilaterals like {@link PolygonStrip}, with an eased gradient
 * between the two colors of the {@link ShapeParams}.
 */
public final class GradientStrip extends Element {
    private float vertexCoords[][];
    private int screenCoords[][];
    private int colors[];
    private int count;
    private int spacing;
    private ShapeParams params;

    public GradientStrip() {
        vertexCoords = new float[4][];
        params = new ShapeParams();
        params.kind = 2;
        count = 3;
    }

    public final void load(DataInputStream src) throws IOException {
        name = src.readUTF();
        setFlags(src.readUnsignedByte());
        params = new ShapeParams(src);
        spacing = src.readShort();
        count = src.readUnsignedShort() + 1;
        readExtras(src);
    }

    public final void save(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeByte(getFlags());
        params.save(trg);
        trg.writeShort(spacing);
        trg.writeShort(count - 1);
        writeExtras(trg);
    }

    public final void prepare() {
        float[] corners = ImageMath.rotatedRectCorners(params.x1, params.y1, params.x2, params.y2, spacing);
        vertexCoords[0] = ImageMath.gradientValues(new ShapeParams(corners[0], corners[4]), count);
        vertexCoords[1] = ImageMath.gradientValues(new ShapeParams(corners[1], corners[5]), count);
        vertexCoords[2] = ImageMath.gradientValues(new ShapeParams(corners[2], corners[6]), count);
        vertexCoords[3] = ImageMath.gradientValues(new ShapeParams(corners[3], corners[7]), count);
        colors = ImageMath.easedGradientColors(new ShapeParams(params.intArg1, params.intArg2), count - 1);
        screenCoords = new int[4][count];
    }

    public final void refresh() {
        for (int i = 0; i < count; ++i) {
            screenCoords[0][i] = toPixel(vertexCoords[0][i], 0);
            screenCoords[1][i] = toPixel(vertexCoords[1][i], 1);
            screenCoords[2][i] = toPixel(vertexCoords[2][i], 0);
            screenCoords[3][i] = toPixel(vertexCoords[3][i], 1);
        }
    }

    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        if (parent.document.backgroundVisible) {
            for (int i = 1; i < count; ++i) {
                g.setColor(colors[i - 1]);
                g.fillTriangle(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i - 1], screenCoords[1][i - 1], screenCoords[2][i - 1], screenCoords[3][i - 1]);
                g.fillTriangle(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i], screenCoords[2][i - 1], screenCoords[3][i - 1]);
            }
        }
    }

    public final void applyKeyframes(boolean animate, boolean screenIsDirty) {
        Animator a;
        int prop;
        int index;
        for (int i = 0; i < animatorCount; ++i) {
            a = (Animator) animators.elementAt(i);
            a.advance(parent.document.frame);
            if (a.isActive()) {
                prop = a.getProperty();
                index = a.getIndex();
                switch (prop) {
                    case 0:
                        setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
                        break;
                    case 1:
                        switch (index) {
                            case 0:
                                params.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
                                screenIsDirty = true;
                                break;
                            case 1:
                                params.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
                                screenIsDirty = true;
                        }
                        break;
                    case 2:
                        params.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
                        screenIsDirty = true;
                        break;
                    case 3:
                        params.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
                        screenIsDirty = true;
                        break;
                    case 4:
                        params.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
                        screenIsDirty = true;
                        break;
                    case 5:
                        params.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
                        screenIsDirty = true;
                        break;
                    case 11:
                        spacing = ImageMath.intValueAt(a.getTarget(), a.progress());
                        screenIsDirty = true;
                        break;
                }

            }
        }
        if (animate && screenIsDirty) {
            prepare();
            refresh();
        }
    }

    public final Object getProperty(int property, int index) {
        switch (property) {
            case 11:
                return new Integer(spacing);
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
                return new Integer(count - 1);
        }
        return null;
    }

    public final void setProperty(Object value, int property, int index) {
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
                spacing = ((Integer) value).intValue();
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
                count = ((Integer) value).intValue() + 1;
                break;
        }
    }

    public final void writeSvg(PrintStream trg) {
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
            trg.print(" stroke=\"" + toSvgColor(colors[i - 1]) + "\"");
            trg.print(" fill=\"" + toSvgColor(colors[i - 1]) + "\"");
            trg.println("/>");
        }
        trg.println("\t\t\t</g>");
    }
}
