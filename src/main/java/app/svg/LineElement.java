/*
 * Defines a drawable line segment whose two endpoints are stored as four floats and saved together
 * with the element's name, color and flags. The endpoints can be written by load, setProperty or
 * keyframes, but paint and writeSvg read only the integer pixel copy that refresh computes through
 * toPixel. refresh must therefore run after any endpoint change before the line is drawn or
 * exported. Property codes 2 and 3, each with index 1 or 2, address the endpoint values in the
 * same way in getProperty, setProperty and applyKeyframes.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class LineElement extends Element {

    /**
     * Endpoint values in the order x1, y1, x2, y2; the entries at even indices go through toPixel
     * with axis argument 0, and those at odd indices with axis argument 1.
     */
    private float[] coords;
    /**
     * Pixel positions derived from coords by refresh; they stay stale until refresh is called
     * again.
     */
    private int[] screenCoords;

    public LineElement() {
        this.coords = new float[4];
        this.coords[0] = 0.0f;
        this.coords[1] = 0.0f;
        this.coords[2] = 0.0f;
        this.coords[3] = 0.0f;
        this.screenCoords = new int[4];
    }

    /**
     * Reads fields in exactly the order save writes them, so the two methods must change together
     * or saved files will no longer load.
     */
    public final void load(DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        setFlags(dataInputStream.readUnsignedByte());
        this.coords[0] = dataInputStream.readFloat();
        this.coords[1] = dataInputStream.readFloat();
        this.coords[2] = dataInputStream.readFloat();
        this.coords[3] = dataInputStream.readFloat();
        readExtras(dataInputStream);
    }

    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.color);
        dataOutputStream.writeByte(getFlags());
        dataOutputStream.writeFloat(this.coords[0]);
        dataOutputStream.writeFloat(this.coords[1]);
        dataOutputStream.writeFloat(this.coords[2]);
        dataOutputStream.writeFloat(this.coords[3]);
        writeExtras(dataOutputStream);
    }

    /**
     * Converts each endpoint with the axis argument that matches its position, so the line follows
     * the document's current size and transform.
     */
    public final void refresh() {
        this.screenCoords[0] = toPixel(this.coords[0], 0);
        this.screenCoords[1] = toPixel(this.coords[1], 1);
        this.screenCoords[2] = toPixel(this.coords[2], 0);
        this.screenCoords[3] = toPixel(this.coords[3], 1);
    }

    public final void paint(Graphics graphics) {
        // Hidden lines draw nothing, but their pixel coordinates are still kept up to date by
        // refresh.
        if (this.hidden) {
            return;
        }
        if (parent.document.backgroundVisible) {
            graphics.setColor(this.color);
        }
        graphics.setStrokeStyle(this.strokeStyle);
        graphics.drawLine(this.screenCoords[0], this.screenCoords[1], this.screenCoords[2], this.screenCoords[3]);
    }

    /**
     * Moves each animator to the document's current frame and applies only the active ones.
     * Opacity and color changes leave changed as it was, because they do not move the line, while
     * any endpoint change sets it. The pixel coordinates are recomputed only when update is true
     * and something changed, so a caller that passes changed=true forces a refresh.
     */
    public final void applyKeyframes(boolean update, boolean changed) {
        Animator animator;
        for (int i = 0; i < this.animatorCount; i++) {
            animator = (Animator) this.animators.elementAt(i);
            animator.advance(parent.document.frame);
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
                    // Property 2 addresses the axis-0 values: index 1 is the first endpoint and
                    // index 2 the second.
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
                    // Property 3 addresses the axis-1 values, with the same index meaning as
                    // property 2.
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
     * Returns the endpoint value boxed as a Float, or null for any property/index pair the line
     * does not have.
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
        }
        return null;
    }

    /**
     * Expects value to be a Float, otherwise the cast throws ClassCastException. Unknown pairs are
     * ignored, and the pixel coordinates are not recomputed here, so the caller must call refresh.
     */
    public final void setProperty(Object value, int property, int index) {
        if (property == 2) {
            if (index == 1) {
                this.coords[0] = ((Float) value).floatValue();
                return;
            } else if (index == 2) {
                this.coords[2] = ((Float) value).floatValue();
                return;
            } else {
                return;
            }
        }
        if (property == 3) {
            if (index == 1) {
                this.coords[1] = ((Float) value).floatValue();
            } else if (index == 2) {
                this.coords[3] = ((Float) value).floatValue();
            }
        }
    }

    /**
     * Writes the pixel coordinates rather than the stored floats, so the output reflects the size
     * and frame at the last refresh.
     */
    public final void writeSvg(PrintStream printStream) {
        printStream.print("\t\t\t<line");
        printStream.print(new StringBuffer().append(" x1=\"").append(Integer.toString(this.screenCoords[0])).append("\"").toString());
        printStream.print(new StringBuffer().append(" y1=\"").append(Integer.toString(this.screenCoords[1])).append("\"").toString());
        printStream.print(new StringBuffer().append(" x2=\"").append(Integer.toString(this.screenCoords[2])).append("\"").toString());
        printStream.print(new StringBuffer().append(" y2=\"").append(Integer.toString(this.screenCoords[3])).append("\"").toString());
        writeSvgAttributes(printStream, true, false);
        printStream.println("/>");
    }

}
