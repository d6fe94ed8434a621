/*
 * Holds a straight stroked segment between two points in document units, saves and loads it on a
 * binary stream, animates its end points, width, colour and opacity, and draws or exports it in
 * pixels. refresh() turns the stored values into the cached pixel arrays that paint() and
 * writeSvg() read, so a change to coords or strokeWidth shows only after refresh() runs. Property
 * code 2 with index 1 or 2 selects the start or end x, code 3 the matching y, and code 12 the
 * width.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class BezierSegment extends Element {

    /**
     * Start x, start y, end x, end y, in the units toPixel() converts from.
     */
    private float[] coords;
    private float strokeWidth;
    /**
     * Pixel copies of coords from the last refresh(); writeSvg() exports these rather than coords.
     */
    private int[] screenCoords;
    /**
     * Integers truncated from the points refresh() obtains; paint() reads entries 0 to 12 in the
     * layout its comment gives.
     */
    private int[] corners;

    public BezierSegment() {
        this.coords = new float[4];
        this.coords[0] = 0.0f;
        this.coords[1] = 0.0f;
        this.coords[2] = 0.0f;
        this.coords[3] = 0.0f;
        this.strokeWidth = 0.0f;
        this.screenCoords = new int[4];
        this.corners = new int[14];
    }

    /**
     * The pixel arrays stay zero until refresh() runs.
     */
    public BezierSegment(int color, int flags, float x1, float y1, float x2, float y2, float strokeWidth) {
        this();
        this.color = color;
        setFlags(flags);
        this.coords[0] = x1;
        this.coords[1] = y1;
        this.coords[2] = x2;
        this.coords[3] = y2;
        this.strokeWidth = strokeWidth;
    }

    /**
     * Reads the fields in the exact order save() writes them, so the two must change together; the
     * flags come back as one unsigned byte, 0 to 255.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        setFlags(dataInputStream.readUnsignedByte());
        this.coords[0] = dataInputStream.readFloat();
        this.coords[1] = dataInputStream.readFloat();
        this.coords[2] = dataInputStream.readFloat();
        this.coords[3] = dataInputStream.readFloat();
        this.strokeWidth = dataInputStream.readFloat();
        readExtras(dataInputStream);
    }

    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.color);
        // Only the low eight bits of the flags are written, matching the single byte load() reads.
        dataOutputStream.writeByte(getFlags());
        dataOutputStream.writeFloat(this.coords[0]);
        dataOutputStream.writeFloat(this.coords[1]);
        dataOutputStream.writeFloat(this.coords[2]);
        dataOutputStream.writeFloat(this.coords[3]);
        dataOutputStream.writeFloat(this.strokeWidth);
        writeExtras(dataOutputStream);
    }

    /**
     * x values go through toPixel() with 0, y values with 1 and the width with 4. The int cast
     * truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0. The returned array must hold
     * at least fourteen values.
     */
    public final void refresh() {
        this.screenCoords[0] = toPixel(this.coords[0], 0);
        this.screenCoords[1] = toPixel(this.coords[1], 1);
        this.screenCoords[2] = toPixel(this.coords[2], 0);
        this.screenCoords[3] = toPixel(this.coords[3], 1);
        float[] points = ImageMath.thickLineCorners(this.screenCoords[0], this.screenCoords[1],
                this.screenCoords[2], this.screenCoords[3], toPixel(this.strokeWidth, 4), true);
        for (int i = 0; i < this.corners.length; i++) {
            this.corners[i] = (int) points[i];
        }
    }

    public final void paint(Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // When backgroundVisible is false the colour already set on graphics is kept.
        if (this.parent.document.backgroundVisible) {
            graphics.setColor(this.color);
        }
        // four corners, then the two end points and the half width
        graphics.fillTriangle(this.corners[0], this.corners[1], this.corners[2], this.corners[3], this.corners[6], this.corners[7]);
        // Both triangles share the diagonal from entries 0-1 to 6-7 and together fill the
        // four-corner quadrilateral.
        graphics.fillTriangle(this.corners[0], this.corners[1], this.corners[6], this.corners[7], this.corners[4], this.corners[5]);
        // Each end point gets a full disc of this radius; its bounding box starts radius pixels
        // left of and above the point, giving the round ends.
        int radius = this.corners[12];
        graphics.fillArc(this.corners[8] - radius, this.corners[9] - radius, radius * 2, radius * 2, 0, 360);
        graphics.fillArc(this.corners[10] - radius, this.corners[11] - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * Advances every animator to the document's current frame and writes each active one's value
     * at its progress into the matching field. Codes 2, 3 and 12 set changed, while opacity and
     * colour do not, as neither alters the cached pixels. A changed passed in as true still forces
     * the refresh when update is true.
     */
    public final void applyKeyframes(boolean update, boolean changed) {
        Animator animator;
        for (int i = 0; i < this.animatorCount; i++) {
            animator = (Animator) this.animators.elementAt(i);
            animator.advance(this.parent.document.frame);
            if (animator.isActive()) {
                int property = animator.getProperty();
                int index = animator.getIndex();
                switch (property) {
                    case 0:
                        setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                        break;
                    case 1:
                        this.color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                        break;
                    case 2:
                        switch (index) {
                            case 1:
                                this.coords[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                                changed = true;
                                break;
                            case 2:
                                this.coords[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                                changed = true;
                                break;
                        }
                        break;
                    case 3:
                        switch (index) {
                            case 1:
                                this.coords[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                                changed = true;
                                break;
                            case 2:
                                this.coords[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
                                changed = true;
                                break;
                        }
                        break;
                    case 12:
                        this.strokeWidth = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    default:
                        break;
                }
            }

        }
        if (update && changed) {
            refresh();
        }
    }

    /**
     * Only codes 2, 3 and 12 with a valid index give a value; anything else, opacity and colour
     * included, gives null.
     */
    public final Object getProperty(int property, int index) {
        if (property == 2) {
            if (index == 1) {
                return new Float(this.coords[0]);
            }
            if (index == 2) {
                return new Float(this.coords[2]);
            }
        } else if (property == 3) {
            if (index == 1) {
                return new Float(this.coords[1]);
            }
            if (index == 2) {
                return new Float(this.coords[3]);
            }
        } else if (property == 12) {
            return new Float(this.strokeWidth);
        }
        return null;
    }

    /**
     * value must be a Float for the handled codes; unlike applyKeyframes() this never calls
     * refresh().
     */
    public final void setProperty(Object value, int property, int index) {
        if (property == 2) {
            if (index == 1) {
                this.coords[0] = ((Float) value).floatValue();
            } else if (index == 2) {
                this.coords[2] = ((Float) value).floatValue();
            }
        } else if (property == 3) {
            if (index == 1) {
                this.coords[1] = ((Float) value).floatValue();
            } else if (index == 2) {
                this.coords[3] = ((Float) value).floatValue();
            }
        } else if (property == 12) {
            this.strokeWidth = ((Float) value).floatValue();
        }
    }

    /**
     * Coordinates and width are the pixel values from the last refresh(); the round linecap
     * matches the discs paint() draws.
     */
    public final void writeSvg(PrintStream printStream) {
        printStream.print("\t\t\t<line");
        printStream.print(" x1=\"" + Integer.toString(this.screenCoords[0]) + "\"");
        printStream.print(" y1=\"" + Integer.toString(this.screenCoords[1]) + "\"");
        printStream.print(" x2=\"" + Integer.toString(this.screenCoords[2]) + "\"");
        printStream.print(" y2=\"" + Integer.toString(this.screenCoords[3]) + "\"");
        printStream.print(" stroke-width=\"" + Integer.toString(toPixel(this.strokeWidth, 4)) + "\"");
        printStream.print(" stroke-linecap=\"round\"");
        writeSvgAttributes(printStream, false, false);
        printStream.println("/>");
    }

}
