/*
 * Draws a triangle whose inside shows a repeated image. Pixels come from embedded image bytes or
 * raw ints in the stream, or from the file at imagePath when prepare finds none; on a memory or
 * load failure a 16x16 block of the fill color takes their place. prepare computes the triangle's
 * bounding box. refresh tiles the pixels across that box and blanks texels outside the triangle
 * using a rendered mask. paint draws that buffer or, when tiling failed or the background is
 * hidden, a plain filled triangle. Keyframe and property changes to vertices or imagePath need
 * prepare and then refresh.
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

/**
 * A triangle filled with a tiled image texture.
 */
public final class ImageFillShape extends Element
{
  /**
   * Three vertices as x,y pairs in element units; property index 1, 2 or 3 picks the pair.
   */
  private float[] vertices;
  /**
   * Pixel vertices: relative to the bounds corner when textureReady is true, absolute otherwise.
   */
  private int[] vertexCoords;
  /**
   * Bounding box of the vertices as min x, min y, width, height.
   */
  private float[] bounds;
  private int[] screenBounds;
  private String imagePath;

  private int[] pixels;
  private int imageWidth;
  private int imageHeight;
  /**
   * The image repeated in a grid covering the bounds, with tileStride ints per row.
   */
  private int[] tiledPixels;
  private int tileStride;
  /**
   * Set only after tiling and masking both finish; both paint and the meaning of vertexCoords
   * depend on it.
   */
  private boolean textureReady;

  public ImageFillShape()
  {
    vertices = new float[6];
    vertexCoords = new int[6];
    bounds = new float[4];
    screenBounds = new int[4];
    textureReady = false;

    vertices[0] = 0;
    vertices[1] = 0;
    vertices[2] = 0;
    vertices[3] = 0;
    vertices[4] = 0;
    vertices[5] = 0;
  }

  public final void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    color = in.readInt();
    setFlags(in.readUnsignedByte());

    vertices[0] = in.readFloat();
    vertices[1] = in.readFloat();
    vertices[2] = in.readFloat();
    vertices[3] = in.readFloat();
    vertices[4] = in.readFloat();
    vertices[5] = in.readFloat();

    System.gc();
    // Counts image bytes still in the stream if allocating their buffer fails, so the catch can
    // skip past them and readExtras stays aligned. It is reset to zero once the buffer exists,
    // because readFully or readInt then consume the data.
    long unread = 0;
    try
    {
      // True means encoded image bytes with a length prefix; false means width, height and one int
      // per pixel, matching the two branches of save.
      if (in.readBoolean())
      {
        int len = in.readInt();
        if (len < 0)
        {
          throw new IOException("Invalid image data length: " + len);
        }
        unread = len;
        byte[] data = new byte[len];
        unread = 0;
        in.readFully(data);
        Image img = Image.createImage(data, 0, len);
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();

        System.gc();
        pixels = new int[imageWidth * imageHeight];
        img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      }
      else
      {
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        // The long product rejects sizes whose pixel count would overflow an int array length.
        if (imageWidth < 0 || imageHeight < 0
          || (long) imageWidth * (long) imageHeight > Integer.MAX_VALUE)
        {
          throw new IOException("Invalid image size: "
            + imageWidth + "x" + imageHeight);
        }

        unread = 4L * imageWidth * imageHeight;
        pixels = new int[imageWidth * imageHeight];
        unread = 0;
        for (int p = 0; p < pixels.length; p++)
        {
          pixels[p] = in.readInt();
        }
      }
    }
    catch (OutOfMemoryError e)
    {
      // pass over the image bytes not read
      for (long n = 1; unread > 0 && n > 0; unread -= n)
      {
        // skip may return fewer bytes than asked; the loop stops when nothing is left or when skip
        // returns zero.
        n = in.skip(unread);
      }
      // fall back to a 16x16 block of the fill color
      imageWidth = 16;
      imageHeight = 16;
      pixels = new int[imageWidth * imageHeight];

      for (int p = 0; p < pixels.length; p++)
      {
        pixels[p] = color;
      }
    }

    readExtras(in);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeInt(color);
    out.writeByte(getFlags());

    out.writeFloat(vertices[0]);
    out.writeFloat(vertices[1]);
    out.writeFloat(vertices[2]);
    out.writeFloat(vertices[3]);
    out.writeFloat(vertices[4]);
    out.writeFloat(vertices[5]);

    // Embeds the bytes of the image file when it can be read. Any failure, including opening the
    // path, falls back to writing the decoded pixels so that load can still rebuild the texture.
    try
    {
      InputStream in = Connector
        .openInputStream("file:///" + imagePath);
      byte[] buf = new byte[4096];
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try
      {
        int len;
        while ((len = in.read(buf)) > 0)
        {
          bytes.write(buf, 0, len);
        }
      }
      finally
      {
        in.close();
      }
      out.writeBoolean(true);
      out.writeInt(bytes.size());
      out.write(bytes.toByteArray());
    }
    catch (Exception e)
    {
      out.writeBoolean(false);

      out.writeInt(imageWidth);
      out.writeInt(imageHeight);
      for (int p = 0; p < pixels.length; p++)
      {
        out.writeInt(pixels[p]);
      }
    }

    writeExtras(out);
  }

  public final void prepare()
  {
    bounds[0] = Math.min(vertices[0], Math.min(vertices[2], vertices[4]));
    bounds[1] = Math.min(vertices[1], Math.min(vertices[3], vertices[5]));
    bounds[2] = Math.max(vertices[0], Math.max(vertices[2], vertices[4]))
      - bounds[0];
    bounds[3] = Math.max(vertices[1], Math.max(vertices[3], vertices[5]))
      - bounds[1];

    // Pixels already set by load are kept; only a cleared array, as after setting the path,
    // triggers reading the file.
    if (pixels == null)
    {
      try
      {
        InputStream in = Connector.openInputStream("file:///" + imagePath);
        Image img;
        try
        {
          img = Image.createImage(in);
        }
        finally
        {
          in.close();
        }
        System.gc();

        imageWidth = img.getWidth();
        imageHeight = img.getHeight();

        pixels = new int[imageWidth * imageHeight];
        img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      }
      catch (Throwable t)
      {
        imageWidth = 16;
        imageHeight = 16;
        pixels = new int[imageWidth * imageHeight];

        for (int p = 0; p < pixels.length; p++)
        {
          pixels[p] = color;
        }
      }
    }
  }

  public final void refresh()
  {
    screenBounds[0] = toPixel(bounds[0], 0);
    screenBounds[1] = toPixel(bounds[1], 1);
    screenBounds[2] = toPixel(bounds[2], 2);
    screenBounds[3] = toPixel(bounds[3], 3);

    // Vertex offsets from the box corner use the same second argument as the box width and height,
    // so they land inside the mask image.
    vertexCoords[0] = toPixel(vertices[0] - bounds[0], 2);
    vertexCoords[1] = toPixel(vertices[1] - bounds[1], 3);
    vertexCoords[2] = toPixel(vertices[2] - bounds[0], 2);
    vertexCoords[3] = toPixel(vertices[3] - bounds[1], 3);
    vertexCoords[4] = toPixel(vertices[4] - bounds[0], 2);
    vertexCoords[5] = toPixel(vertices[5] - bounds[1], 3);

    textureReady = false;

    try
    {
      // Ceiling division: a box 50 pixels wide with a 16 pixel image needs (50+15)/16 = 4 tiles,
      // so tileStride is 64 and the buffer is wider than the box. A zero image size throws here
      // and takes the catch.
      int tilesX = (screenBounds[2] + imageWidth - 1) / imageWidth;
      int tilesY = (screenBounds[3] + imageHeight - 1) / imageHeight;
      tileStride = imageWidth * tilesX;

      System.gc();
      tiledPixels = new int[tileStride * imageHeight * tilesY];

      int tileX, tileY, row;
      for (tileX = 0; tileX < tilesX; tileX++)
      {
        for (tileY = 0; tileY < tilesY; tileY++)
        {
          for (row = 0; row < imageHeight; row++)
          {
            // Copies one image row into its place in the grid: first the tile row offset, then the
            // row within the tile, then the tile column.
            System.arraycopy(pixels,
              row * imageWidth,
              tiledPixels,
              tileY * imageHeight * tileStride + row * tileStride + tileX * imageWidth,
              imageWidth);
          }
        }
      }

      Image img = Image.createImage(screenBounds[2], screenBounds[3]);
      Graphics g = img.getGraphics();

      // A black background with a white triangle gives a mask whose nonzero color bits mark the
      // pixels inside the shape.
      g.setColor(0);
      g.fillRect(0, 0, screenBounds[2], screenBounds[3]);
      g.setColor(0xffffff);
      g.fillTriangle(
        vertexCoords[0], vertexCoords[1],
        vertexCoords[2], vertexCoords[3],
        vertexCoords[4], vertexCoords[5]);

      System.gc();
      int[] mask = new int[tiledPixels.length];
      // Reads the mask with tileStride as scan length, so each mask index lines up with the same
      // tiledPixels index. Entries beyond the box stay zero and are cleared too.
      img.getRGB(mask, 0, tileStride, 0, 0, screenBounds[2], screenBounds[3]);

      // clear texture pixels outside the triangle
      for (int p = 0; p < mask.length; p++)
      {
        if ((mask[p] & 0x00FFFFFF) == 0)
        {
          // Zero also clears alpha, so drawRGB with alpha processing leaves these pixels
          // transparent.
          tiledPixels[p] = 0;
        }
      }

      textureReady = true;
    }

    catch (Throwable t)
    {
      // Any failure, including running out of memory, leaves textureReady false and switches to
      // absolute pixel coordinates so paint can draw a plain triangle.
      vertexCoords[0] = toPixel(vertices[0], 0);
      vertexCoords[1] = toPixel(vertices[1], 1);
      vertexCoords[2] = toPixel(vertices[2], 0);
      vertexCoords[3] = toPixel(vertices[3], 1);
      vertexCoords[4] = toPixel(vertices[4], 0);
      vertexCoords[5] = toPixel(vertices[5], 1);
    }

    System.gc();
  }

  public final void paint(Graphics g)
  {
    if (hidden)
    {
      return;
    }

    if (textureReady && parent.document.backgroundVisible)
    {
      g.drawRGB(tiledPixels, 0, tileStride, screenBounds[0], screenBounds[1],
        screenBounds[2], screenBounds[3], true);
    }
    else
    {
      // With the background hidden, the triangle keeps whatever color g already has.
      if (parent.document.backgroundVisible)
        g.setColor(color);
      if (textureReady) // the coordinates are relative to the bounds
        g.translate(screenBounds[0], screenBounds[1]);
      g.fillTriangle(
        vertexCoords[0], vertexCoords[1],
        vertexCoords[2], vertexCoords[3],
        vertexCoords[4], vertexCoords[5]);
      if (textureReady)
        g.translate(-screenBounds[0], -screenBounds[1]);
    }
  }

  public final void applyKeyframes(boolean update, boolean changed)
  {
    int i;
    Animator animator;

    for (i = 0; i < animatorCount; i++)
    {
      animator = (Animator) animators.elementAt(i);
      animator.advance(parent.document.frame);

      if (!animator.isActive())
        continue;

      int property;
      int index;
      property = animator.getProperty();
      index = animator.getIndex();
      switch (property)
      {
      case 0: // opacity
        setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
        break;
      case 1: // color
        // paint reads color directly, so a color change alone does not set changed.
        color = ImageMath.colorAt(animator.getTarget(), animator.progress());
        break;
      case 2: // x of vertex index
        switch (index)
        {
        case 1:
          vertices[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 2:
          vertices[2] = ImageMath.valueAt(animator.getTarget(),
            animator.progress());
          changed = true;
          break;
        case 3:
          vertices[4] = ImageMath.valueAt(animator.getTarget(),
            animator.progress());
          changed = true;
          break;
        }
        break;
      case 3: // y of vertex index
        switch (index)
        {
        case 1:
          vertices[1] =
            ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 2:
          vertices[3] =
            ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        case 3:
          vertices[5] =
            ImageMath.valueAt(animator.getTarget(), animator.progress());
          changed = true;
          break;
        }
        break;
      }
    }
    if (update && changed)
    {
      // prepare recomputes the bounds from the moved vertices before refresh retiles.
      prepare();
      refresh();
    }
  }

  public final Object getProperty(int property, int index)
  {
    if (property == 2)
    {
      if (index == 1)
      {
        return new Float(vertices[0]);
      }
      else if (index == 2)
      {
        return new Float(vertices[2]);
      }
      else if (index == 3)
      {
        return new Float(vertices[4]);
      }
    }
    else if (property == 3)
    {
      if (index == 1)
      {
        return new Float(vertices[1]);
      }
      else if (index == 2)
      {
        return new Float(vertices[3]);
      }
      else if (index == 3)
      {
        return new Float(vertices[5]);
      }
    }
    else if (property == 30)
      return imagePath;
    return null;
  }

  public final void setProperty(Object value, int property, int index)
  {
    if (property == 2)
    {
      if (index == 1)
      {
        vertices[0] = ((Float) value).floatValue();
        return;
      }
      else if (index == 2)
      {
        vertices[2] = ((Float) value).floatValue();
        return;
      }
      else if (index == 3)
      {
        vertices[4] = ((Float) value).floatValue();
        return;
      }
    }
    else if (property == 3)
    {
      if (index == 1)
      {
        vertices[1] = ((Float) value).floatValue();
        return;
      }
      else if (index == 2)
      {
        vertices[3] = ((Float) value).floatValue();
        return;
      }
      else if (index == 3)
      {
        vertices[5] = ((Float) value).floatValue();
        return;
      }
    }
    else if (property == 30)
    {
      this.imagePath = (String) value;
      // Clearing the pixels makes the next prepare load the new file.
      pixels = null;
    }
  }
}
