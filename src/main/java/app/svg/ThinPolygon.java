/*
 * A polygon element drawn with thin lines. It loads and saves its name, colour, flags, shape
 * parameters, side count and animators in one fixed order. prepare builds the model-space vertex
 * list from the two corner points, the side count and the two integer arguments through
 * ImageMath.ringPoints, and refresh maps those vertices to pixels through the parent matrix. paint
 * then fills the vertices as a triangle fan or strokes a closed outline, and applyKeyframes moves
 * the shape parameters over time and rebuilds the geometry when asked. The order prepare, refresh,
 * paint is needed, because paint reads only screenCoords.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class ThinPolygon extends Element
{
	// math parameters
    private ShapeParams props;

    // outer sides
    private int sideCount;

    // vertices
    private float[][] ringPoints;
    /**
     * Holds one pixel pair per ring point. prepare allocates it and refresh fills it.
     */
    private int[][] screenCoords;

    public ThinPolygon() {
    	this.props = new ShapeParams();
    	// A new polygon starts with shape kind 2 and three sides.
    	this.props.kind = 2;
        this.sideCount = 3;
    }

    /**
     * Fields are read in exactly the order save writes them: name, colour, flags byte, shape
     * parameters, an unsigned 16-bit side count, then the animators.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        this.setFlags(dataInputStream.readUnsignedByte());
        this.props = new ShapeParams(dataInputStream);
        this.sideCount = dataInputStream.readUnsignedShort();
        this.readExtras(dataInputStream);
    }

    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.color);
        dataOutputStream.writeByte(this.getFlags());
        this.props.save(dataOutputStream);
        dataOutputStream.writeShort(this.sideCount);
        this.writeExtras(dataOutputStream);
    }

    public final void prepare() {
        // A fresh screenCoords array of matching length is allocated here with zeroed values, so
        // refresh must run before the next paint.
        this.ringPoints = ImageMath.ringPoints(this.props.x1, this.props.y1, this.props.x2, this.props.y2, this.sideCount, this.props.intArg1, this.props.intArg2);
        this.screenCoords = new int[this.ringPoints.length][2];
    }

    public final void refresh() {
        // Axes 0 and 1 apply the parent's offset and scale to each x and y.
        for (int i = 0; i < this.screenCoords.length; ++i) {
            this.screenCoords[i][0] = this.toPixel(this.ringPoints[i][0], 0);
            this.screenCoords[i][1] = this.toPixel(this.ringPoints[i][1], 1);
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // The colour is set only while the document's background is visible; otherwise paint draws
        // with whatever colour the Graphics already holds.
        if (this.parent.document.backgroundVisible) {
            graphics.setColor(this.color);
        }
        final int[][] p = this.screenCoords;
        if (this.filled) {
            // Fan triangulation around point 0: five points give triangles (0,1,2), (0,2,3) and
            // (0,3,4). Fewer than three points fill nothing.
            for (int i = 2; i < p.length; ++i) {
                graphics.fillTriangle(p[0][0], p[0][1], p[i - 1][0], p[i - 1][1], p[i][0], p[i][1]);
            }
        } else {
            graphics.setStrokeStyle(this.strokeStyle);
            for (int i = 0; i < p.length; ++i) {
                // Point 0 pairs with the last point, which closes the outline. Four points give
                // the edges 3-0, 0-1, 1-2 and 2-3.
                final int j = (i == 0) ? p.length - 1 : i - 1;
                graphics.drawLine(p[j][0], p[j][1], p[i][0], p[i][1]);
            }
        }
    }

    public final void applyKeyframes(final boolean update, boolean changed) {
        for (int i = 0; i < this.animatorCount; ++i) {
            final Animator animator = (Animator) this.animators.elementAt(i);
            // Each animator is advanced to the document's current frame before it is checked.
            // Inactive ones leave their property untouched.
            animator.advance(this.parent.document.frame);
            if (!animator.isActive()) {
                continue;
            }
            switch (animator.getProperty()) {
                case 0: {
                    // Opacity and colour do not set changed, because they do not move any vertex.
                    this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                    break;
                }
                case 1: {
                    this.color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                    break;
                }
                case 2: {
                    this.props.x1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 3: {
                    this.props.y1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 4: {
                    this.props.x2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 5: {
                    this.props.y2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 10: {
                    this.props.intArg1 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
                case 11: {
                    this.props.intArg2 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                    changed = true;
                    break;
                }
            }
        }
        // Geometry is rebuilt only when the caller asks for an update and some vertex-affecting
        // value changed, either here or as passed in through changed.
        if (update && changed) {
            this.prepare();
            this.refresh();
        }
    }

    /**
     * index is ignored. Opacity and colour are not reported here, so asking for them returns null
     * like any unknown property.
     */
    public final Object getProperty(final int property, final int index) {
        switch (property) {
            case 2: {
                return new Float(this.props.x1);
            }
            case 3: {
                return new Float(this.props.y1);
            }
            case 4: {
                return new Float(this.props.x2);
            }
            case 5: {
                return new Float(this.props.y2);
            }
            case 10: {
                return new Integer(this.props.intArg1);
            }
            case 11: {
                return new Integer(this.props.intArg2);
            }
            case 26: {
                return new Integer(this.sideCount);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * The value must be a Float for properties 2 to 5 and an Integer for 10, 11 and 26, or the
     * cast throws. Geometry is not rebuilt, so prepare and refresh must follow before the change
     * shows.
     */
    public final void setProperty(final Object value, final int property, final int index) {
        switch (property) {
            case 2: {
                this.props.x1 = ((Float) value).floatValue();
                break;
            }
            case 3: {
                this.props.y1 = ((Float) value).floatValue();
                break;
            }
            case 4: {
                this.props.x2 = ((Float) value).floatValue();
                break;
            }
            case 5: {
                this.props.y2 = ((Float) value).floatValue();
                break;
            }
            case 10: {
                this.props.intArg1 = ((Integer) value).intValue();
                break;
            }
            case 11: {
                this.props.intArg2 = ((Integer) value).intValue();
                break;
            }
            case 26: {
                this.sideCount = ((Integer) value).intValue();
                break;
            }
        }
    }

    /**
     * Pixel coordinates are recomputed from ringPoints rather than taken from screenCoords, so
     * only prepare must have run. The first point is printed without a leading comma.
     */
    public final void writeSvg(final PrintStream printStream) {
        printStream.print("\t\t\t<polygon");
        printStream.print(" points=\"");
        printStream.print(Integer.toString(this.toPixel(this.ringPoints[0][0], 0)) + " " + Integer.toString(this.toPixel(this.ringPoints[0][1], 1)));
        for (int i = 1; i < this.ringPoints.length; ++i) {
            printStream.print(", " + Integer.toString(this.toPixel(this.ringPoints[i][0], 0)) + " " + Integer.toString(this.toPixel(this.ringPoints[i][1], 1)));
        }
        printStream.print("\"");
        // The outline is exported with width 1 and the dotted dash, and with a fill colour when
        // filled.
        this.writeSvgAttributes(printStream, true, true);
        printStream.println("/>");
    }
}
