/*
 * Draws count straight lines whose colors and end coordinates are generated from five parameter
 * records: one for color and one each for x1, y1, x2 and y2. prepare expands those records through
 * ImageMath into per-line arrays, refresh converts the arrays to pixels, and paint draws from the
 * pixel arrays. Animations and setProperty edit only the parameter records, so prepare and then
 * refresh must run before the lines change on screen.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LineShape extends Element {
   /**
    * Per-line float coordinates indexed x1, y1, x2, y2, each of length count after prepare.
    */
   private float[][] coords = new float[4][];
   /**
    * Pixel versions of coords in the same order; prepare sizes them and refresh fills them.
    */
   private int[][] points;
   private int[] colors;
   /**
    * Number of lines; prepare sizes every per-line array from it.
    */
   private int count;
   /**
    * Parameters feeding the color gradient; animations reach this record through index 0.
    */
   private ShapeParams colorParams = new ShapeParams();
   private ShapeParams x1Params = new ShapeParams();
   private ShapeParams y1Params = new ShapeParams();
   private ShapeParams x2Params = new ShapeParams();
   private ShapeParams y2Params = new ShapeParams();

   public LineShape() {
      // Two lines by default when the element is not loaded from a record.
      this.count = 2;
   }

   /**
    * Record layout: name, flags, line count as an unsigned 16-bit value, the five parameter
    * records in color, x1, y1, x2, y2 order, then extras; unlike the image nodes it carries no
    * color int.
    */
   public final void load(DataInputStream in) throws IOException {
      this.name = in.readUTF();
      this.setFlags(in.readUnsignedByte());
      this.count = in.readUnsignedShort();
      this.colorParams = new ShapeParams(in);
      this.x1Params = new ShapeParams(in);
      this.y1Params = new ShapeParams(in);
      this.x2Params = new ShapeParams(in);
      this.y2Params = new ShapeParams(in);
      this.readExtras(in);
   }

   public final void save(DataOutputStream out) throws IOException {
      out.writeUTF(this.name);
      out.writeByte(this.getFlags());
      // writeShort keeps the low 16 bits, which matches readUnsignedShort for counts up to 65535.
      out.writeShort(this.count);
      this.colorParams.save(out);
      this.x1Params.save(out);
      this.y1Params.save(out);
      this.x2Params.save(out);
      this.y2Params.save(out);
      this.writeExtras(out);
   }

   /**
    * Rebuilds every per-line array from the parameters, so it must run again after count or any
    * parameter changes; refresh indexes the arrays allocated here by count.
    */
   public final void prepare() {
      this.colors = ImageMath.gradientColors(this.colorParams, this.count);
      this.coords[0] = ImageMath.gradientValues(this.x1Params, this.count);
      this.coords[1] = ImageMath.gradientValues(this.y1Params, this.count);
      this.coords[2] = ImageMath.gradientValues(this.x2Params, this.count);
      this.coords[3] = ImageMath.gradientValues(this.y2Params, this.count);
      this.points = new int[4][this.count];
   }

   public final void refresh() {
      for(int i = 0; i < this.count; ++i) {
         // The end points use selectors 0 and 1, the same as the start points.
         this.points[0][i] = this.toPixel(this.coords[0][i], 0);
         this.points[1][i] = this.toPixel(this.coords[1][i], 1);
         this.points[2][i] = this.toPixel(this.coords[2][i], 0);
         this.points[3][i] = this.toPixel(this.coords[3][i], 1);
      }

   }

   public final void paint(Graphics graphics) {
      if (!this.hidden) {
         graphics.setStrokeStyle(this.strokeStyle);
         int i;
         // With backgrounds hidden, lines are drawn in whatever color the Graphics already holds.
         if (parent.document.backgroundVisible) {
            for(i = 0; i < this.count; ++i) {
               graphics.setColor(this.colors[i]);
               graphics.drawLine(this.points[0][i], this.points[1][i], this.points[2][i], this.points[3][i]);
            }
         } else {
            for(i = 0; i < this.count; ++i) {
               graphics.drawLine(this.points[0][i], this.points[1][i], this.points[2][i], this.points[3][i]);
            }
         }

      }
   }

   public final void applyKeyframes(boolean update, boolean changed) {
      ShapeParams track;
      int property;
      int index;
      for(int i = 0; i < this.animatorCount; ++i) {
         Animator animator = (Animator)this.animators.elementAt(i);
         animator.advance(parent.document.frame);
         if (animator.isActive()) {
            // Property 0 sets opacity whatever the index; every other property is routed by the
            // animator's index.
            if ((property = animator.getProperty()) == 0) {
               this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
            } else if ((index = animator.getIndex()) == 0) {
               if (property == 23) {
                  // For the color record only properties 23 and 24 are animated, through colorAt;
                  // any other property at index 0 is ignored.
                  this.colorParams.intArg1 = ImageMath.colorAt(animator.getTarget(), animator.progress());
                  changed = true;
               } else if (property == 24) {
                  this.colorParams.intArg2 = ImageMath.colorAt(animator.getTarget(), animator.progress());
                  changed = true;
               }
            } else {
               if (index == 1) {
                  track = this.x1Params;
               } else if (index == 2) {
                  track = this.y1Params;
               } else if (index == 3) {
                  track = this.x2Params;
               } else {
                  if (index != 4) {
                     // An index above 4 names no record, so that animator is skipped.
                     continue;
                  }

                  track = this.y2Params;
               }

               switch(property) {
               case 17:
                  track.x1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 18:
                  track.y1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 19:
                  track.x2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 20:
                  track.y2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 21:
                  track.x3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 22:
                  track.y3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 23:
                  // On the coordinate records, 23 and 24 go through intValueAt rather than
                  // colorAt.
                  track.intArg1 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                  changed = true;
                  break;
               case 24:
                  track.intArg2 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                  changed = true;
               }
            }
         }
      }

      if (update && changed) {
         // prepare comes first so that refresh converts freshly generated coordinates.
         this.prepare();
         this.refresh();
      }

   }

   /**
    * Property 27 is the line count whatever the index; otherwise index 0 to 4 picks the record and
    * the property picks its field, with null for anything unrecognised.
    */
   public final Object getProperty(int property, int index) {
      ShapeParams track;
      if (property == 27) {
         return new Integer(this.count);
      } else {
         if (index == 0) {
            track = this.colorParams;
         } else if (index == 1) {
            track = this.x1Params;
         } else if (index == 2) {
            track = this.y1Params;
         } else if (index == 3) {
            track = this.x2Params;
         } else {
            if (index != 4) {
               return null;
            }

            track = this.y2Params;
         }

         switch(property) {
         case 17:
            return new Float(track.x1);
         case 18:
            return new Float(track.y1);
         case 19:
            return new Float(track.x2);
         case 20:
            return new Float(track.y2);
         case 21:
            return new Float(track.x3);
         case 22:
            return new Float(track.y3);
         case 23:
            return new Integer(track.intArg1);
         case 24:
            return new Integer(track.intArg2);
         case 25:
            return new Integer(track.kind);
         default:
            return null;
         }
      }
   }

   public final void setProperty(Object value, int property, int index) {
      ShapeParams track;
      if (property == 27) {
         // Only the number changes; until prepare runs, the per-line arrays keep their old length.
         this.count = ((Integer) value).intValue();
      } else {
         if (index == 0) {
            track = this.colorParams;
         } else if (index == 1) {
            track = this.x1Params;
         } else if (index == 2) {
            track = this.y1Params;
         } else if (index == 3) {
            track = this.x2Params;
         } else {
            if (index != 4) {
               return;
            }

            track = this.y2Params;
         }

         // Values must be Float for 17 to 22 and Integer for 23 to 25, or the cast throws
         // ClassCastException.
         switch(property) {
         case 17:
            track.x1 = ((Float) value).floatValue();
            return;
         case 18:
            track.y1 = ((Float) value).floatValue();
            return;
         case 19:
            track.x2 = ((Float) value).floatValue();
            return;
         case 20:
            track.y2 = ((Float) value).floatValue();
            return;
         case 21:
            track.x3 = ((Float) value).floatValue();
            return;
         case 22:
            track.y3 = ((Float) value).floatValue();
            return;
         case 23:
            track.intArg1 = ((Integer) value).intValue();
            return;
         case 24:
            track.intArg2 = ((Integer) value).intValue();
            return;
         case 25:
            track.kind = ((Integer) value).intValue();
            return;
         default:
            return;
         }
      }
   }
}
