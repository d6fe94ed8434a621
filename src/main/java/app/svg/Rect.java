/*
 * Draws an axis-aligned rectangle from x, y, width and height stored in document units, and
 * serializes, animates and exports it as an SVG rect. refresh converts those four values to pixel
 * bounds through toPixel, and both paint and writeSvg use only those bounds. So after load or any
 * geometry change, refresh must run before the result is seen.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Rect extends Element {
  private float[] values;
  /**
   * Pixel x, y, width and height from the last refresh; all zero until the first refresh.
   */
  private int[] bounds;
  public Rect() {
    values = new float[4];
    bounds = new int[4];
    values[0] = 0f;
    values[1] = 0f;
    values[2] = 0f;
    values[3] = 0f;
  }
  public final void load(DataInputStream stream) throws IOException {
    name = stream.readUTF();
    color = stream.readInt();
    setFlags(stream.readUnsignedByte());
    values[0] = stream.readFloat();
    values[1] = stream.readFloat();
    values[2] = stream.readFloat();
    values[3] = stream.readFloat();
    readExtras(stream);
  }
  public final void save(DataOutputStream stream) throws IOException {
    stream.writeUTF(name);
    stream.writeInt(color);
    stream.writeByte(getFlags());
    stream.writeFloat(values[0]);
    stream.writeFloat(values[1]);
    stream.writeFloat(values[2]);
    stream.writeFloat(values[3]);
    writeExtras(stream);
  }
  public final void refresh() {
    bounds[0] = toPixel(values[0], 0);
    bounds[1] = toPixel(values[1], 1);
    bounds[2] = toPixel(values[2], 2);
    bounds[3] = toPixel(values[3], 3);
  }
  public final void paint(Graphics graphics) {
    if(hidden) return;
    // When the document's background is not visible, the color is not set and the Graphics keeps
    // whatever color it last had.
    if(parent.document.backgroundVisible) graphics.setColor(color);
    if(filled) {
      graphics.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    } else {
      // Only outlines use the stroke style; fills ignore it.
      graphics.setStrokeStyle(strokeStyle);
      graphics.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
  }
  public final void applyKeyframes(boolean update, boolean changed) {
    Animator animator;
    for(int n=0; n<animatorCount; n++) {
      animator = (Animator)animators.elementAt(n);
      animator.advance(parent.document.frame);
      if(animator.isActive()) {
        switch(animator.getProperty()) {
        case 0: // opacity
          setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
          break;
        case 1: // color
          // paint reads color directly, so a color change needs no refresh and does not set
          // changed.
          color = ImageMath.colorAt(animator.getTarget(), animator.progress());
          break;
        case 2: // x
          values[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 3: // y
          values[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 4: // width
          values[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 5: // height
          values[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        }
      }
    }
    // Only geometry changes, or a changed flag passed in as true, lead to a refresh.
    if(update && changed) {
      refresh();
    }
  }
  /**
   * The index argument is ignored; codes 2 to 5 map to x, y, width and height.
   */
  public final Object getProperty(int property, int index) {
    switch(property) {
    case 2:
      return new Float(values[0]);
    case 3:
      return new Float(values[1]);
    case 4:
      return new Float(values[2]);
    case 5:
      return new Float(values[3]);
    default:
      return null;
    }
  }
  /**
   * Stores the value without refreshing the bounds; value must be a Float.
   */
  public final void setProperty(Object value, int property, int index) {
    switch(property) {
    case 2:
      values[0] = ((Float)value).floatValue();
      break;
    case 3:
      values[1] = ((Float)value).floatValue();
      break;
    case 4:
      values[2] = ((Float)value).floatValue();
      break;
    case 5:
      values[3] = ((Float)value).floatValue();
      break;
    }
  }
  public final void writeSvg(PrintStream stream) {
    stream.print("\t\t\t<rect");
    // Coordinates come from the pixel bounds, so the SVG reflects the geometry as of the last
    // refresh.
    stream.print(" x=\""+Integer.toString(bounds[0])+"\"");
    stream.print(" y=\""+Integer.toString(bounds[1])+"\"");
    stream.print(" width=\""+Integer.toString(bounds[2])+"\"");
    stream.print(" height=\""+Integer.toString(bounds[3])+"\"");
    writeSvgAttributes(stream, true, true);
    stream.println("/>");
  }
}
