/*
 * Fills a rounded rectangle with a bitmap repeated across it, clearing the tile pixels that fall
 * outside the rounded corners. load, save and prepare hold the bitmap as a plain ARGB int array
 * rather than an Image. refresh turns the six float values into pixel bounds and builds the tiled,
 * masked buffer. paint draws that buffer or, if it could not be built, a plain filled rounded
 * rectangle; geometry changes take effect only after refresh.
 */
package app.svg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MaskedRectNode extends Element {
   /**
    * Float x, y, width and height, then the two corner arc sizes passed to fillRoundRect.
    */
   private float[] geometry = new float[6];
   private int[] bounds;
   private String imagePath;
   /**
    * Source bitmap as ARGB ints, stored one row of imageWidth after another.
    */
   private int[] pixels;
   private int imageWidth;
   private int imageHeight;
   /**
    * Bitmap repeated over whole tiles and masked to the rounded shape; its rows are tileStride
    * ints apart.
    */
   private int[] tiledPixels;
   private int tileStride;
   /**
    * True only after refresh has built tiledPixels for the current bounds.
    */
   private boolean textureReady;

   public MaskedRectNode() {
      this.bounds = new int[6];
      this.textureReady = false;
      this.geometry[0] = 0.0F;
      this.geometry[1] = 0.0F;
      this.geometry[2] = 0.0F;
      this.geometry[3] = 0.0F;
      this.geometry[4] = 0.0F;
      this.geometry[5] = 0.0F;
   }

   /**
    * Same record order as save: name, color, flags, six floats, a flag choosing encoded bytes or
    * raw ARGB ints, the pixels, then extras.
    */
   public final void load(DataInputStream in) {
      try {
         this.name = in.readUTF();
         this.color = in.readInt();
         this.setFlags(in.readUnsignedByte());
         this.geometry[0] = in.readFloat();
         this.geometry[1] = in.readFloat();
         this.geometry[2] = in.readFloat();
         this.geometry[3] = in.readFloat();
         this.geometry[4] = in.readFloat();
         this.geometry[5] = in.readFloat();
         System.gc();

         int unread = 0;
         try {
            if (in.readBoolean()) {
               int length = in.readInt();
               if (length < 0) {
                  throw new IOException("Invalid image length: " + length);
               }

               unread = length;
               byte[] data = new byte[length];
               in.readFully(data);
               // Cleared once readFully has consumed the bytes, so an OutOfMemoryError while
               // decoding or copying skips nothing more.
               unread = 0;
               Image image;
               this.imageWidth = (image = Image.createImage(data, 0, length)).getWidth();
               this.imageHeight = image.getHeight();
               System.gc();
               // The decoded Image is only a step: its pixels are copied out and the Image itself
               // is not kept.
               this.pixels = new int[this.imageWidth * this.imageHeight];
               image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
            } else {
               this.imageWidth = in.readInt();
               this.imageHeight = in.readInt();
               checkDimensions(this.imageWidth, this.imageHeight);
               unread = this.imageWidth * this.imageHeight * 4;
               this.pixels = new int[this.imageWidth * this.imageHeight];
               unread = 0;

               for(int i = 0; i < this.pixels.length; ++i) {
                  this.pixels[i] = in.readInt();
               }
            }
         } catch (OutOfMemoryError e) {
            in.skipBytes(unread); // the extras follow the record's unread bytes
            // The placeholder is a 16x16 block of the element color.
            this.imageWidth = 16;
            this.imageHeight = 16;
            this.pixels = new int[this.imageWidth * this.imageHeight];

            for(int i = 0; i < this.pixels.length; ++i) {
               this.pixels[i] = this.color;
            }
         }

         this.readExtras(in);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void save(DataOutputStream out) {
      try {
         out.writeUTF(this.name);
         out.writeInt(this.color);
         // write of an int sends only its low byte, so the flags take the single byte that load
         // expects.
         out.write(this.getFlags());
         out.writeFloat(this.geometry[0]);
         out.writeFloat(this.geometry[1]);
         out.writeFloat(this.geometry[2]);
         out.writeFloat(this.geometry[3]);
         out.writeFloat(this.geometry[4]);
         out.writeFloat(this.geometry[5]);

         try {
            InputStream file = Connector.openInputStream("file:///" + this.imagePath);
            try {
               byte[] buffer = new byte[4096];
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               int read;
               while((read = file.read(buffer)) > 0) {
                  bytes.write(buffer, 0, read);
               }

               // Nothing about the image is written until the file is fully buffered, so a read
               // failure falls through to the raw-pixel form.
               out.writeBoolean(true);
               out.writeInt(bytes.size());
               out.write(bytes.toByteArray());
            } finally {
               file.close();
            }
         } catch (Exception e) {
            // Raw form: width, height, then every pixel as an ARGB int.
            out.writeBoolean(false);
            out.writeInt(this.imageWidth);
            out.writeInt(this.imageHeight);

            for(int i = 0; i < this.pixels.length; ++i) {
               out.writeInt(this.pixels[i]);
            }
         }

         this.writeExtras(out);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final void prepare() {
      // Reads the file only when no pixels are held, that is, when nothing was loaded or after the
      // path property changed.
      if (this.pixels == null) {
         try {
            InputStream file = Connector.openInputStream("file:///" + this.imagePath);
            Image image;
            try {
               image = Image.createImage(file);
            } finally {
               file.close();
            }
            System.gc();
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();
            this.pixels = new int[this.imageWidth * this.imageHeight];
            image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
            return;
         } catch (Throwable e) {
            this.imageWidth = 16;
            this.imageHeight = 16;
            this.pixels = new int[this.imageWidth * this.imageHeight];

            for(int i = 0; i < this.pixels.length; ++i) {
               this.pixels[i] = this.color;
            }
         }
      }

   }

   public final void refresh() {
      this.bounds[0] = this.toPixel(this.geometry[0], 0);
      this.bounds[1] = this.toPixel(this.geometry[1], 1);
      this.bounds[2] = this.toPixel(this.geometry[2], 2);
      this.bounds[3] = this.toPixel(this.geometry[3], 3);
      this.bounds[4] = this.toPixel(this.geometry[4], 2);
      this.bounds[5] = this.toPixel(this.geometry[5], 3);
      // Stays false if anything below throws, so paint falls back to the plain shape.
      this.textureReady = false;

      try {
         // Tile the image over the bounds, then clear every pixel outside the rounded rectangle
         int tilesX = (this.bounds[2] + this.imageWidth - 1) / this.imageWidth;
         // Example: bounds of 50x30 over a 20x20 bitmap give tilesX 3 and tilesY 2, so tileStride
         // is 60 and the buffer holds 60 x 40 = 2400 ints.
         int tilesY = (this.bounds[3] + this.imageHeight - 1) / this.imageHeight;
         this.tileStride = this.imageWidth * tilesX;
         System.gc();
         this.tiledPixels = new int[this.tileStride * this.imageHeight * tilesY];

         int row;
         for(int tileX = 0; tileX < tilesX; ++tileX) {
            for(int tileY = 0; tileY < tilesY; ++tileY) {
               for(row = 0; row < this.imageHeight; ++row) {
                  // Copies one bitmap row to its place in the grid; in the example, tileX 1, tileY
                  // 1, row 0 lands at offset 20 + 20 x 60 = 1220.
                  System.arraycopy(this.pixels, this.imageWidth * row, this.tiledPixels, this.imageWidth * tileX + (this.imageHeight * tileY + row) * this.tileStride, this.imageWidth);
               }
            }
         }

         Image shape;
         Graphics graphics;
         (graphics = (shape = Image.createImage(this.bounds[2], this.bounds[3])).getGraphics()).setColor(0);
         // The shape is drawn white on black in an offscreen image, so each mask pixel shows
         // whether that position lies inside the rounded rectangle.
         graphics.fillRect(0, 0, this.bounds[2], this.bounds[3]);
         graphics.setColor(-1);
         graphics.fillRoundRect(0, 0, this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5]);
         System.gc();
         // Sized like the tiled buffer and read with the same stride, so mask[i] lines up with
         // tiledPixels[i].
         int[] mask = new int[this.tiledPixels.length];
         // Only bounds[2] x bounds[3] values are written and the rest stay zero, so padding beyond
         // the bounds is cleared too (columns 50 to 59 and rows 30 to 39 in the example).
         shape.getRGB(mask, 0, this.tileStride, 0, 0, this.bounds[2], this.bounds[3]);

         for(int i = 0; i < mask.length; ++i) {
            // Only the low 24 color bits are tested, ignoring alpha; black means outside, and the
            // cleared value 0 is fully transparent.
            if ((mask[i] & 16777215) == 0) {
               this.tiledPixels[i] = 0;
            }
         }

         this.textureReady = true;
      } catch (Throwable e) {
      }

      // Requests collection of the temporary mask and offscreen image whether or not building
      // succeeded.
      System.gc();
   }

   public final void paint(Graphics graphics) {
      if (!this.hidden) {
         if (this.textureReady && this.parent.document.backgroundVisible) {
            // Alpha is processed, so the cleared pixels leave whatever lies beneath visible.
            graphics.drawRGB(this.tiledPixels, 0, this.tileStride, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], true);
         } else {
            if (this.parent.document.backgroundVisible) {
               graphics.setColor(this.color);
            }

            // Without backgrounds, the shape uses whatever color the Graphics already holds.
            graphics.fillRoundRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5]);
         }
      }

   }

   /**
    * Routes animators as the image node does, with properties 6 and 7 moving the corner arcs; only
    * geometry changes set changed.
    */
   public final void applyKeyframes(boolean update, boolean changed) {
      for(int i = 0; i < this.animatorCount; ++i) {
         Animator animator = (Animator)this.animators.elementAt(i);
         animator.advance(this.parent.document.frame);
         if (animator.isActive()) {
            switch(animator.getProperty()) {
            case 0:
               this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
               break;
            case 1:
               this.color = ImageMath.colorAt(animator.getTarget(), animator.progress());
               break;
            case 2:
               this.geometry[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
               break;
            case 3:
               this.geometry[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
               break;
            case 4:
               this.geometry[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
               break;
            case 5:
               this.geometry[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
               break;
            case 6:
               this.geometry[4] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
               break;
            case 7:
               this.geometry[5] = ImageMath.valueAt(animator.getTarget(), animator.progress());
               changed = true;
            }
         }
      }

      // refresh rebuilds the whole masked buffer, so every geometry step during animation repeats
      // the tiling and the masking.
      if (update && changed) {
         this.refresh();
      }

   }

   public final Object getProperty(int property, int index) {
      switch(property) {
      case 2:
         return new Float(this.geometry[0]);
      case 3:
         return new Float(this.geometry[1]);
      case 4:
         return new Float(this.geometry[2]);
      case 5:
         return new Float(this.geometry[3]);
      case 6:
         return new Float(this.geometry[4]);
      case 7:
         return new Float(this.geometry[5]);
      case 30:
         return this.imagePath;
      default:
         return null;
      }
   }

   /**
    * Stores the value only; the bounds and the masked buffer follow on the next refresh.
    */
   public final void setProperty(Object value, int property, int index) {
      switch(property) {
      case 2:
         this.geometry[0] = (Float)value;
         return;
      case 3:
         this.geometry[1] = (Float)value;
         return;
      case 4:
         this.geometry[2] = (Float)value;
         return;
      case 5:
         this.geometry[3] = (Float)value;
         return;
      case 6:
         this.geometry[4] = (Float)value;
         return;
      case 7:
         this.geometry[5] = (Float)value;
         return;
      case 30:
         this.imagePath = (String)value;
         // Clearing pixels makes the next prepare load the new path.
         this.pixels = null;
      default:
      }
   }

   private static void checkDimensions(int width, int height) throws IOException {
      // Rejects negative sizes and any width times height above Integer.MAX_VALUE, before the int
      // multiplications that size the pixel buffer.
      if (width < 0 || height < 0 || (width != 0 && height > Integer.MAX_VALUE / width)) {
         throw new IOException("Invalid image size: " + width + "x" + height);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast checks nothing and the original throwable propagates; the return
      // type only lets callers write throw rethrow(t).
      throw (T) thrown;
   }
}
