/*
 * Holds one bitmap placed in a rectangle, which is read from and written to a binary record and
 * painted either tiled across the rectangle or stretched to fit it. load and save share one record
 * layout, and prepare fills the bitmap from a file path when nothing supplied one. refresh turns
 * the float geometry into pixel bounds and, from tileMode, works out tile counts or builds a
 * scaled copy. paint reads only those derived fields, so refresh must run after applyKeyframes or
 * setProperty change the geometry.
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

public final class ImageNode extends Element {
   /**
    * Decoded bitmap; null until load or prepare supplies one, and reset to null when the path
    * property changes.
    */
   private Image image;
   /**
    * Copy resized to the pixel bounds, kept only in tile mode 4 and reused while its size still
    * matches.
    */
   private Image scaledImage;
   private String imagePath;
   /**
    * Float x, y, width and height in that order; refresh maps each through toPixel into bounds.
    */
   private float[] geometry = new float[4];
   private int[] bounds;
   private int imageWidth;
   private int imageHeight;
   /**
    * 1 tiles across, 2 tiles down, 3 tiles both ways and 4 stretches to the bounds; any other
    * value draws the bitmap once.
    */
   private int tileMode;
   private int tileCountX;
   private int tileCountY;
   /**
    * True only when scaledImage holds a copy sized to the current bounds, which tells paint to
    * skip tiling.
    */
   private boolean scaledReady;
   /**
    * Reused so that paint can save and restore the caller's clip without allocating.
    */
   private int[] clipSave;

   public ImageNode() {
      this.bounds = new int[4];
      this.clipSave = new int[4];
      this.geometry[0] = 0.0F;
      this.geometry[1] = 0.0F;
      this.geometry[2] = 0.0F;
      this.geometry[3] = 0.0F;
   }

   /**
    * Reads fields in exactly the order save writes them: name, color, flags, four geometry floats,
    * tile mode, a flag choosing encoded bytes or raw ARGB ints, the pixel data, then the extras.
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
         this.tileMode = in.readUnsignedByte();
         System.gc();
         // Bytes of pixel data still ahead in the stream, kept so that a failed allocation can
         // skip them and leave the stream at the extras.
         long unread = 0;

         try {
            if (in.readBoolean()) {
               int length = in.readInt();
               if (length < 0) {
                  throw new IOException("Invalid image length: " + length);
               }

               // Set before allocating so that an OutOfMemoryError there still knows how much to
               // skip; cleared once the buffer exists, because readFully then consumes those
               // bytes.
               unread = length;
               byte[] data = new byte[length];
               unread = 0;
               in.readFully(data);
               this.image = Image.createImage(data, 0, length);
               this.imageWidth = this.image.getWidth();
               this.imageHeight = this.image.getHeight();
            } else {
               this.imageWidth = in.readInt();
               this.imageHeight = in.readInt();
               // Runs before the multiplications below, since an oversized width times height
               // would wrap round in int arithmetic.
               checkDimensions(this.imageWidth, this.imageHeight);
               // Computed in long at 4 bytes per int pixel; for example, 1000x1000 gives 4,000,000
               // bytes.
               unread = 4L * this.imageWidth * this.imageHeight;
               int[] rgb = new int[this.imageWidth * this.imageHeight];
               unread = 0;

               for(int i = 0; i < rgb.length; ++i) {
                  rgb[i] = in.readInt();
               }

               this.image = Image.createRGBImage(rgb, this.imageWidth, this.imageHeight, true);
            }
         } catch (OutOfMemoryError e) {
            // pass over the image bytes not read
            for(long n = 1; unread > 0 && n > 0; unread -= n) {
               // skip may pass over fewer bytes than asked, so the loop repeats until nothing
               // remains or a call skips none.
               n = in.skip(unread);
            }

            // When memory runs out, a 16x16 square in the element color stands in, so the node
            // still has a bitmap to draw.
            this.imageWidth = 16;
            this.imageHeight = 16;
            int[] rgb = new int[this.imageWidth * this.imageHeight];

            for(int i = 0; i < rgb.length; ++i) {
               rgb[i] = this.color;
            }

            this.image = Image.createRGBImage(rgb, this.imageWidth, this.imageHeight, true);
         }

         // In every branch the extras follow the pixel data, which is why the stream must first be
         // past the image bytes.
         this.readExtras(in);
      } catch (Throwable thrown) {
         // Checked exceptions such as IOException leave unwrapped, even though the method declares
         // none.
         throw rethrow(thrown);
      }
   }

   public final void save(DataOutputStream out) {
      try {
         out.writeUTF(this.name);
         out.writeInt(this.color);
         out.writeByte(this.getFlags());
         out.writeFloat(this.geometry[0]);
         out.writeFloat(this.geometry[1]);
         out.writeFloat(this.geometry[2]);
         out.writeFloat(this.geometry[3]);
         out.writeByte(this.tileMode);

         try {
            InputStream file = Connector.openInputStream("file:///" + this.imagePath);
            byte[] buffer = new byte[4096];
            // The whole file is buffered before anything is written, so a failure while reading it
            // leaves no half-written image data in the output.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try {
               int read;
               while((read = file.read(buffer)) > 0) {
                  bytes.write(buffer, 0, read);
               }
            } finally {
               file.close();
            }

            out.writeBoolean(true);
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
         } catch (Exception e) {
            System.gc();

            try {
               // Used when reading the file throws: the in-memory bitmap is written as width,
               // height and one ARGB int per pixel.
               int[] rgb = new int[this.imageWidth * this.imageHeight];
               this.image.getRGB(rgb, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
               out.writeBoolean(false);
               out.writeInt(this.imageWidth);
               out.writeInt(this.imageHeight);

               for(int i = 0; i < rgb.length; ++i) {
                  out.writeInt(rgb[i]);
               }
            } catch (OutOfMemoryError e1) {
               // If even this buffer cannot be allocated, a 16x16 block of the element color is
               // written, matching what load produces in the same case.
               out.writeBoolean(false);
               out.writeInt(16);
               out.writeInt(16);

               for(int i = 0; i < 256; ++i) {
                  out.writeInt(this.color);
               }
            }
         }

         this.writeExtras(out);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Loads from imagePath only when no bitmap is held, so a bitmap from load is kept, while a path
    * change through setProperty forces a reload here.
    */
   public final void prepare() {
      if (this.image == null) {
         try {
            InputStream file = Connector.openInputStream("file:///" + this.imagePath);
            try {
               this.image = Image.createImage(file);
            } finally {
               file.close();
            }
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
         } catch (Exception e) {
            this.imageWidth = 16;
            this.imageHeight = 16;
            int[] rgb = new int[this.imageWidth * this.imageHeight];

            for(int i = 0; i < rgb.length; ++i) {
               rgb[i] = this.color;
            }

            this.image = Image.createRGBImage(rgb, this.imageWidth, this.imageHeight, true);
         }
      }

   }

   public final void refresh() {
      // Selectors 0 and 1 convert the position, 2 and 3 the size.
      this.bounds[0] = this.toPixel(this.geometry[0], 0);
      this.bounds[1] = this.toPixel(this.geometry[1], 1);
      this.bounds[2] = this.toPixel(this.geometry[2], 2);
      this.bounds[3] = this.toPixel(this.geometry[3], 3);
      if (this.tileMode == 1) {
         // Ceiling division: a width of 100 over a 32-pixel bitmap gives (100 + 31) / 32 = 4
         // tiles, and the clip in paint trims the 28 extra pixels.
         this.tileCountX = (this.bounds[2] + this.imageWidth - 1) / this.imageWidth;
         this.tileCountY = 1;
         this.scaledReady = false;
         this.scaledImage = null;
      } else if (this.tileMode == 2) {
         this.tileCountX = 1;
         this.tileCountY = (this.bounds[3] + this.imageHeight - 1) / this.imageHeight;
         this.scaledReady = false;
         this.scaledImage = null;
      } else if (this.tileMode == 3) {
         this.tileCountX = (this.bounds[2] + this.imageWidth - 1) / this.imageWidth;
         this.tileCountY = (this.bounds[3] + this.imageHeight - 1) / this.imageHeight;
         this.scaledReady = false;
         this.scaledImage = null;
      } else if (this.tileMode == 4) {
         // Scaling is skipped when the bounds already equal the bitmap size, and the bitmap is
         // then drawn once, unscaled.
         if (this.image != null && (this.bounds[2] != this.imageWidth || this.bounds[3] != this.imageHeight)) {
            if (this.scaledImage == null || this.scaledImage.getWidth() != this.bounds[2] || this.scaledImage.getHeight() != this.bounds[3]) {
               this.scaledImage = Image.createImage(this.bounds[2], this.bounds[3]);
               Graphics graphics = this.scaledImage.getGraphics();
               // Scale in blocks, using more and smaller blocks until both buffers fit in memory
               int blocks = 1;
               // Example: scaling a 200x100 bitmap to 400x200 first tries whole-image buffers;
               // after one failed allocation, blocks becomes 2 and each pass turns 100x50 source
               // pixels into 200x100 destination pixels.
               int srcWidth;
               int srcHeight;
               int dstWidth;
               int dstHeight;
               int[] src;
               int[] dst;
               do {
                  srcWidth = this.imageWidth / blocks;
                  srcHeight = this.imageHeight / blocks;
                  dstWidth = this.bounds[2] / blocks;
                  dstHeight = this.bounds[3] / blocks;

                  try {
                     src = new int[srcWidth * srcHeight];
                     dst = new int[dstWidth * dstHeight];
                  } catch (OutOfMemoryError e) {
                     src = null;
                     dst = null;
                     ++blocks;
                  }
               } while(src == null || dst == null);

               for(int blockX = 0; blockX < blocks; ++blockX) {
                  for(int blockY = 0; blockY < blocks; ++blockY) {
                     this.image.getRGB(src, 0, srcWidth, blockX * srcWidth, blockY * srcHeight, srcWidth, srcHeight);
                     // Shrinking in both directions uses downscale; any enlargement uses resample.
                     if (dstWidth <= srcWidth && dstHeight <= srcHeight) {
                        ImageMath.downscale(src, dst, srcWidth, srcHeight, dstWidth, dstHeight);
                     } else {
                        ImageMath.resample(src, dst, srcWidth, srcHeight, dstWidth, dstHeight);
                     }

                     // Alpha is ignored here, so each block is drawn opaque into the scaled image.
                     graphics.drawRGB(dst, 0, dstWidth, blockX * dstWidth, blockY * dstHeight, dstWidth, dstHeight, false);
                  }
               }
            }

            this.scaledReady = true;
         } else {
            this.tileCountX = 1;
            this.tileCountY = 1;
            this.scaledReady = false;
         }
      } else {
         this.tileCountX = 1;
         this.tileCountY = 1;
         this.scaledReady = false;
         this.scaledImage = null;
      }

   }

   /**
    * Draws nothing unless the element is visible and the document shows backgrounds; with no
    * bitmap it falls back to a rectangle in the element color.
    */
   public final void paint(Graphics graphics) {
      if (!this.hidden) {
         if (this.parent.document.backgroundVisible) {
            if (this.scaledReady && this.scaledImage != null) {
               graphics.drawImage(this.scaledImage, this.bounds[0], this.bounds[1], Graphics.TOP | Graphics.LEFT);
            } else if (this.image != null) {
               this.clipSave[0] = graphics.getClipX();
               this.clipSave[1] = graphics.getClipY();
               this.clipSave[2] = graphics.getClipWidth();
               this.clipSave[3] = graphics.getClipHeight();
               // clipRect intersects with the caller's clip, keeping the last row and column of
               // tiles inside the bounds.
               graphics.clipRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);

               for(int tileX = 0; tileX < this.tileCountX; ++tileX) {
                  for(int tileY = 0; tileY < this.tileCountY; ++tileY) {
                     graphics.drawImage(this.image, this.bounds[0] + tileX * this.imageWidth, this.bounds[1] + tileY * this.imageHeight, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // Restores the saved clip so that later elements are not cut to this rectangle.
               graphics.setClip(this.clipSave[0], this.clipSave[1], this.clipSave[2], this.clipSave[3]);
            } else {
               graphics.setColor(this.color);
               graphics.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
            }
         }
      }

   }

   public final void applyKeyframes(boolean update, boolean changed) {
      for(int i = 0; i < this.animatorCount; ++i) {
         Animator animator = (Animator)this.animators.elementAt(i);
         animator.advance(this.parent.document.frame);
         if (animator.isActive()) {
            switch(animator.getProperty()) {
            case 0:
               // Opacity and color changes do not set changed, so on their own they never trigger
               // refresh.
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
            }
         }
      }

      // Bounds are recomputed only when the caller asks for updates and either some geometry value
      // moved or the caller passed changed as true.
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
      case 29:
         return new Integer(this.tileMode);
      case 30:
         return this.imagePath;
      default:
         return null;
      }
   }

   /**
    * Only stores the value, and the bounds follow on the next refresh; a value of the wrong boxed
    * type throws ClassCastException.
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
      case 29:
         this.tileMode = (Integer)value;
         return;
      case 30:
         this.imagePath = (String)value;
         // Dropping both bitmaps makes the next prepare load the new path.
         this.image = null;
         this.scaledImage = null;
      default:
      }
   }

   private static void checkDimensions(int width, int height) throws IOException {
      // Rejects negative sizes and any product above Integer.MAX_VALUE; for example, 70000x70000
      // fails because Integer.MAX_VALUE / 70000 is 30678.
      if (width < 0 || height < 0 || (width != 0 && height > Integer.MAX_VALUE / width)) {
         throw new IOException("Invalid image size: " + width + "x" + height);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast checks nothing and the original throwable propagates unchanged;
      // the RuntimeException return type lets callers write throw rethrow(t), so the compiler sees
      // that path end.
      throw (T) thrown;
   }
}
