/*
 * Draws a triangle as three BezierSegment edges built from three vertices, and serializes,
 * animates and exports it as an SVG polygon. Vertex data lives in coords: prepare turns it into
 * segments attached to the parent group, refresh updates them and paint draws them. So prepare
 * must run before refresh, attach or paint. Property codes 2 and 3 with a 1-based vertex index
 * read or write a vertex's x or y, and code 12 the stroke width.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Polygon extends Element {
  private BezierSegment[] segments;
  /**
   * Holds x1, y1, x2, y2, x3, y3, so vertex k sits at coords[2k-2] and coords[2k-1].
   */
  private float[] coords;
  private float strokeWidth;
  public Polygon() {
    segments = new BezierSegment[3];
    coords = new float[6];
    coords[0] = 0f;
    coords[1] = 0f;
    coords[2] = 0f;
    coords[3] = 0f;
    coords[4] = 0f;
    coords[5] = 0f;
    strokeWidth = 0f;
  }
  /**
   * Field order must match save exactly: name, color, flag byte, six coordinates, stroke width,
   * then the extras.
   */
  public final void load(DataInputStream stream) throws IOException {
    name = stream.readUTF();
    color = stream.readInt();
    setFlags(stream.readUnsignedByte());
    coords[0] = stream.readFloat();
    coords[1] = stream.readFloat();
    coords[2] = stream.readFloat();
    coords[3] = stream.readFloat();
    coords[4] = stream.readFloat();
    coords[5] = stream.readFloat();
    strokeWidth = stream.readFloat();
    readExtras(stream);
  }
  public final void save(DataOutputStream stream) throws IOException {
    stream.writeUTF(name);
    stream.writeInt(color);
    stream.writeByte(getFlags());
    stream.writeFloat(coords[0]);
    stream.writeFloat(coords[1]);
    stream.writeFloat(coords[2]);
    stream.writeFloat(coords[3]);
    stream.writeFloat(coords[4]);
    stream.writeFloat(coords[5]);
    stream.writeFloat(strokeWidth);
    writeExtras(stream);
  }
  public final void prepare() {
    // Edges go from vertex 1 to 2, 2 to 3, and 3 back to 1, closing the shape. Each edge copies
    // the current color and stroke width, so later changes to either show only after prepare runs
    // again.
    segments[0] = new BezierSegment(color, 0, coords[0], coords[1], coords[2], coords[3], strokeWidth);
    segments[1] = new BezierSegment(color, 0, coords[2], coords[3], coords[4], coords[5], strokeWidth);
    segments[2] = new BezierSegment(color, 0, coords[4], coords[5], coords[0], coords[1], strokeWidth);
    segments[0].attach(parent);
    segments[1].attach(parent);
    segments[2].attach(parent);
  }
  public final void refresh() {
    segments[0].refresh();
    segments[1].refresh();
    segments[2].refresh();
  }
  public final void attach(Group group) {
    super.attach(group);
    segments[0].attach(group);
    segments[1].attach(group);
    segments[2].attach(group);
  }
  public final void paint(Graphics graphics) {
    if(hidden) return;
    segments[0].paint(graphics);
    segments[1].paint(graphics);
    segments[2].paint(graphics);
  }
  /**
   * changed comes in from the caller and is only ever set to true here. An opacity animation alone
   * leaves it as it was, so it does not rebuild the segments.
   */
  public final void applyKeyframes(boolean update, boolean changed) {
    Animator animator;
    int property, index;
    for(int n=0; n<animatorCount; n++) {
      animator = (Animator)animators.elementAt(n);
      animator.advance(parent.document.frame);
      if(animator.isActive()) {
        property = animator.getProperty();
        index = animator.getIndex();
        switch(property) {
        case 0: // opacity
          setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
          break;
        case 1: // color
          color = ImageMath.colorAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 2: // x of the vertex given by index
          // Index values other than 1, 2 or 3 match no case and are ignored.
          switch(index) {
          case 1:
            coords[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          case 2:
            coords[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          case 3:
            coords[4] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          }
          break;
        case 3: // y of the vertex given by index
          switch(index) {
          case 1:
            coords[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          case 2:
            coords[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          case 3:
            coords[5] = ImageMath.valueAt(animator.getTarget(), animator.progress());
            changed = true;
            break;
          }
          break;
        }
      }
    }
    // The segments are rebuilt rather than updated because they hold copies of the color and
    // coordinates; refresh then runs on the new ones.
    if(update && changed) {
      prepare();
      refresh();
    }
  }
  /**
   * Returns a Float, or null for any other property code or for an index outside 1..3.
   */
  public final Object getProperty(int property, int index) {
    switch(property) {
    case 2: // x
      switch(index) {
      case 1:
        return new Float(coords[0]);
      case 2:
        return new Float(coords[2]);
      case 3:
        return new Float(coords[4]);
      }
      break;
    case 3: // y
      switch(index) {
      case 1:
        return new Float(coords[1]);
      case 2:
        return new Float(coords[3]);
      case 3:
        return new Float(coords[5]);
      }
      break;
    case 12: // stroke width
      return new Float(strokeWidth);
    }
    return null;
  }
  /**
   * Only stores the value. value must be a Float or the cast throws, and the segments keep their
   * old geometry until prepare and refresh run again.
   */
  public final void setProperty(Object value, int property, int index) {
    switch(property) {
    case 2: // x
      switch(index) {
      case 1:
        coords[0] = ((Float)value).floatValue();
        break;
      case 2:
        coords[2] = ((Float)value).floatValue();
        break;
      case 3:
        coords[4] = ((Float)value).floatValue();
        break;
      }
      break;
    case 3: // y
      switch(index) {
      case 1:
        coords[1] = ((Float)value).floatValue();
        break;
      case 2:
        coords[3] = ((Float)value).floatValue();
        break;
      case 3:
        coords[5] = ((Float)value).floatValue();
        break;
      }
      break;
    case 12: // stroke width
      strokeWidth = ((Float)value).floatValue();
      break;
    }
  }
  public final void writeSvg(PrintStream stream) {
    stream.print("\t\t\t<polygon");
    stream.print(" points=\"");
    // toPixel gets 0 for x values, 1 for y values and 4 for the stroke width; the output reads
    // like points="10 20, 30 40, 50 60".
    stream.print(Integer.toString(toPixel(coords[0], 0))+" "+Integer.toString(toPixel(coords[1], 1)));
    stream.print(", "+Integer.toString(toPixel(coords[2], 0))+" "+Integer.toString(toPixel(coords[3], 1)));
    stream.print(", "+Integer.toString(toPixel(coords[4], 0))+" "+Integer.toString(toPixel(coords[5], 1)));
    stream.print("\"");
    stream.print(" stroke-width=\""+Integer.toString(toPixel(strokeWidth, 4))+"\"");
    stream.print(" stroke-linejoin=\"round\"");
    writeSvgAttributes(stream, false, false);
    stream.println("/>");
  }
}
