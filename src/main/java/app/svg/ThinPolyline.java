/*
 * Keeps a polyline as a list of points in document units and draws it as one-pixel segments
 * between consecutive points. It also saves and loads the points in a fixed binary record and
 * exports them as an SVG polyline. The points array is the model and screenCoords is a parallel
 * pixel cache: prepare sizes the cache, refresh fills it through toPixel, and paint reads only the
 * cache. So prepare and then refresh must run after the number of points changes and before the
 * next paint. Keyframes and setProperty both edit the points, but only applyKeyframes, when asked
 * to update, rebuilds the cache.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class ThinPolyline extends Element {
  /**
   * One {x, y} row per point, indexed from 0 here but from 1 in the property and keyframe
   * interface.
   */
  private float[][] points;
  /**
   * Pixel positions in the same row order as points; null until prepare first runs.
   */
  private int[][] screenCoords;
  public ThinPolyline() {
    // A new polyline has three points, all at the origin.
    points = new float[3][2];
    points[0][0] = 0f;
    points[0][1] = 0f;
    points[1][0] = 0f;
    points[1][1] = 0f;
    points[2][0] = 0f;
    points[2][1] = 0f;
  }
  /**
   * Must read fields in exactly the order save writes them: name, colour, flag byte, point count,
   * float pairs, then the shared extras.
   */
  public final void load(DataInputStream stream) throws IOException {
    name = stream.readUTF();
    color = stream.readInt();
    setFlags(stream.readUnsignedByte());
    // The count is read unsigned, so a record can hold from 0 to 65535 points; the old array is
    // replaced, not resized.
    points = new float[stream.readUnsignedShort()][2];
    for(int n=0; n!=points.length; n++) {
      points[n][0] = stream.readFloat();
      points[n][1] = stream.readFloat();
    }
    readExtras(stream);
  }
  /**
   * The layout mirrors load field for field, so a saved record loads back into an equal polyline.
   */
  public final void save(DataOutputStream stream) throws IOException {
    stream.writeUTF(name);
    stream.writeInt(color);
    stream.writeByte(getFlags());
    // Written as two bytes, which load reads back unsigned.
    stream.writeShort(points.length);
    for(int n=0; n!=points.length; n++) {
      stream.writeFloat(points[n][0]);
      stream.writeFloat(points[n][1]);
    }
    writeExtras(stream);
  }
  /**
   * Only allocates the cache; every entry stays 0 until refresh fills it.
   */
  public final void prepare() {
    screenCoords = new int[points.length][2];
  }
  /**
   * Loops over the cache length, so points must have at least as many rows; prepare makes the two
   * lengths equal.
   */
  public final void refresh() {
    for(int n=0; n!=screenCoords.length; n++) {
      // The second argument of toPixel is 0 for an x value and 1 for a y value.
      screenCoords[n][0] = toPixel(points[n][0], 0);
      screenCoords[n][1] = toPixel(points[n][1], 1);
    }
  }
  /**
   * With n points it draws n - 1 segments, for example 2 segments for 3 points; 0 or 1 point draws
   * nothing.
   */
  public final void paint(Graphics graphics) {
    if(hidden) return;
    // When the document background is off, the colour is left as is, so the lines take whatever
    // colour the Graphics already holds.
    if(parent.document.backgroundVisible) graphics.setColor(color);
    graphics.setStrokeStyle(strokeStyle);
    for(int n=1; n<screenCoords.length; n++) {
      graphics.drawLine(screenCoords[n-1][0], screenCoords[n-1][1], screenCoords[n][0], screenCoords[n][1]);
    }
  }
  /**
   * Each animator is moved to the document's current frame; active ones set opacity (property 0),
   * colour (1), or a point's x (2) or y (3). The changed argument can arrive already true from the
   * caller, and any point edit also sets it.
   */
  public final void applyKeyframes(boolean update, boolean changed) {
    Animator animator;
    int property, index;
    for(int n=0; n<animatorCount; n++) {
      animator = (Animator)animators.elementAt(n);
      animator.advance(parent.document.frame);
      if(animator.isActive()) {
        // The assignment inside the test stores the property so the later branches can reuse it.
        if((property = animator.getProperty()) == 0) setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
        else if(property == 1) {
          color = ImageMath.colorAt(animator.getTarget(), animator.progress());
        } else {
          // animator indices of points are 1-based
          index = animator.getIndex() - 1;
          // Indices outside 1..points.length are skipped silently; for example index 1 edits
          // points[0], and index 0 edits nothing.
          if(index >= 0 && index < points.length) {
            switch(property) {
            case 2: // x
              points[index][0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
              changed = true;
              break;
            case 3: // y
              points[index][1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
              changed = true;
              break;
            }
          }
        }
      }
    }
    // Only point edits need the pixel cache rebuilt, and prepare runs first in case the point
    // count differs from the cache.
    if(update && changed) {
      prepare();
      refresh();
    }
  }
  /**
   * Property 27 gives the point count; properties 2 and 3 give a point's x or y by 1-based index;
   * any other property, or an index out of range, returns null.
   */
  public final Object getProperty(int property, int index) {
    if(property == 27) { // point count
      return new Integer(points.length);
    } else if(property == 2) {
      index--;
      if(index >= 0 && index < points.length) return new Float(points[index][0]);
    } else if(property == 3) {
      index--;
      if(index >= 0 && index < points.length) return new Float(points[index][1]);
    }
    return null;
  }
  /**
   * Setting property 27 resizes the list and keeps the first min(old, new) points: 3 to 5 keeps
   * all three and adds two at 0, 0, and 5 to 2 keeps the first two. The pixel cache is not
   * touched, so prepare must run before the next refresh or paint.
   */
  public final void setProperty(Object value, int property, int index) {
    if(property == 27) { // point count
      // This local array shadows the field until it is stored back.
      float[][] points = new float[((Integer)value).intValue()][2];
      int min = Math.min(this.points.length, points.length);
      for(int n=0; n!=min; n++) {
        points[n][0] = this.points[n][0];
        points[n][1] = this.points[n][1];
      }
      this.points = points;
    } else if(property == 2) {
      index--;
      if(index >= 0 && index < points.length) points[index][0] = ((Float)value).floatValue();
    } else if(property == 3) {
      index--;
      if(index >= 0 && index < points.length) points[index][1] = ((Float)value).floatValue();
    }
  }
  /**
   * Projects each point through toPixel directly, so it works without prepare. The output has the
   * form "x y, x y, ...". It reads points[0] before the loop, so at least one point is required.
   */
  public final void writeSvg(PrintStream stream) {
    stream.print("\t\t\t<polyline");
    stream.print(" points=\"");
    stream.print(Integer.toString(toPixel(points[0][0], 0))+" "+Integer.toString(toPixel(points[0][1], 1)));
    for(int n=1; n!=points.length; n++) {
      stream.print(", "+Integer.toString(toPixel(points[n][0], 0))+" "+Integer.toString(toPixel(points[n][1], 1)));
    }
    stream.print("\"");
    // The shared attributes follow the points and come before the closing "/>".
    writeSvgAttributes(stream, true, false);
    stream.println("/>");
  }
}
