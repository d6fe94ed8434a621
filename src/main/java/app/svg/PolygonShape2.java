/*
 * Draws a closed outline as a ring of straight stroke segments. ImageMath.ringPoints turns the two
 * corner points in props, sideCount and the two integer arguments into vertices; prepare builds
 * one BezierSegment per vertex and attaches each to the parent group, while refresh and paint
 * forward to those segments. Any animated change rebuilds the segments through prepare before
 * refreshing them, and writeSvg recomputes the same vertices to emit an SVG polygon in pixel
 * coordinates.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolygonShape2 extends Element
{
	// math parameters
    private ShapeParams props;
    
    // outer sides
    private int sideCount;

    // stroke weight
    private float strokeWidth;

    // child objects
    private BezierSegment[] segments;

    public PolygonShape2() {
    	this.props = new ShapeParams();
    	// Default kind for a new shape; load replaces props entirely with the stored one.
    	this.props.kind = 2;
        this.sideCount = 3;
        this.strokeWidth = 0.0f;
    }

    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.color = dataInputStream.readInt();
        this.setFlags(dataInputStream.readUnsignedByte());
        this.props = new ShapeParams(dataInputStream);
        // Stored as an unsigned short, so counts from 0 to 65535 survive a save and load.
        this.sideCount = dataInputStream.readUnsignedShort();
        this.strokeWidth = dataInputStream.readFloat();
        this.readExtras(dataInputStream);
    }

    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeInt(this.color);
        dataOutputStream.writeByte(this.getFlags());
        this.props.save(dataOutputStream);
        dataOutputStream.writeShort(this.sideCount);
        dataOutputStream.writeFloat(this.strokeWidth);
        this.writeExtras(dataOutputStream);
    }

    /**
     * Segment 0 runs from the last vertex back to the first, closing the ring, and segment i joins
     * vertex i - 1 to vertex i, so n vertices give n segments. ringPoints must return at least one
     * point, since the last is read unconditionally. Each call replaces every segment with a new
     * one.
     */
    public final void prepare() {
        final float[][] ringPoints = ImageMath.ringPoints(this.props.x1, this.props.y1, this.props.x2, this.props.y2, this.sideCount, this.props.intArg1, this.props.intArg2);
        this.segments = new BezierSegment[ringPoints.length];
        this.segments[0] = new BezierSegment(this.color, 0, ringPoints[ringPoints.length - 1][0], ringPoints[ringPoints.length - 1][1], ringPoints[0][0], ringPoints[0][1], this.strokeWidth);
        this.segments[0].attach(this.parent);
        for (int i = 1; i < this.segments.length; ++i) {
            (this.segments[i] = new BezierSegment(this.color, 0, ringPoints[i - 1][0], ringPoints[i - 1][1], ringPoints[i][0], ringPoints[i][1], this.strokeWidth)).attach(this.parent);
        }
    }

    public final void refresh() {
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].refresh();
        }
    }

    /**
     * The segments must already exist, so prepare has to run before attach; each segment gets the
     * same parent as this element.
     */
    public final void attach(final Group parent) {
        super.attach(parent);
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].attach(parent);
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].paint(graphics);
        }
    }

    /**
     * Codes handled: 0 opacity, 1 color, 2 to 5 corner coordinates, 10 and 11 the integer
     * arguments. Color also sets changed because each segment receives the color as a value when
     * it is built, so the segments must be recreated to show it.
     */
    public final void applyKeyframes(final boolean update, boolean changed) {
        for (int i = 0; i < this.animatorCount; ++i) {
            final Animator animator = (Animator) this.animators.elementAt(i);
            animator.advance(this.parent.document.frame);
            if (!animator.isActive()) {
                continue;
            }
            switch (animator.getProperty()) {
                case 0: {
                    this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
                    break;
                }
                case 1: {
                    this.color = ImageMath.colorAt(animator.getTarget(), animator.progress());
                    changed = true;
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
        // prepare recreates the segments from the new values, and refresh then updates them.
        if (update && changed) {
            this.prepare();
            this.refresh();
        }
    }

    /**
     * Codes 12 and 26 expose stroke width and side count, which can be edited but are not animated
     * by applyKeyframes.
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
            case 12: {
                return new Float(this.strokeWidth);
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
     * The value must be a boxed Float or Integer matching the code, as the casts require; changes
     * show only after prepare runs.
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
            case 12: {
                this.strokeWidth = ((Float) value).floatValue();
                break;
            }
            case 26: {
                this.sideCount = ((Integer) value).intValue();
                break;
            }
        }
    }

    /**
     * For three vertices the output looks like points="10 20, 30 40, 50 20", each coordinate
     * converted by toPixel on axis 0 or 1 and the stroke width on axis 4; writeSvgAttributes adds
     * the shared attributes before the tag closes.
     */
    public final void writeSvg(final PrintStream printStream) {
        final float[][] ringPoints = ImageMath.ringPoints(this.props.x1, this.props.y1, this.props.x2, this.props.y2, this.sideCount, this.props.intArg1, this.props.intArg2);
        printStream.print("\t\t\t<polygon");
        printStream.print(" points=\"");
        printStream.print(Integer.toString(this.toPixel(ringPoints[0][0], 0)) + " " + Integer.toString(this.toPixel(ringPoints[0][1], 1)));
        for (int i = 1; i < ringPoints.length; ++i) {
            printStream.print(", " + Integer.toString(this.toPixel(ringPoints[i][0], 0)) + " " + Integer.toString(this.toPixel(ringPoints[i][1], 1)));
        }
        printStream.print("\"");
        printStream.print(" stroke-width=\"" + Integer.toString(this.toPixel(this.strokeWidth, 4)) + "\"");
        printStream.print(" stroke-linejoin=\"round\"");
        this.writeSvgAttributes(printStream, false, false);
        printStream.println("/>");
    }
}
