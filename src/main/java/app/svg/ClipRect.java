/*
 * Restricts drawing to a rectangle stored as four unit values. load and save keep the same field
 * order. refresh converts those values to pixel coordinates through toPixel, and paint applies the
 * pixels either by replacing the graphics clip or by intersecting with it. applyKeyframes and
 * setProperty change only the unit values, so refresh must run before a new rectangle reaches
 * paint.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A clip rectangle applied to the graphics context when painted.
 */
public final class ClipRect extends Element
{
  /**
   * Position and size in the element's own units, indexed x, y, width, height, in the same order
   * as property codes 2 to 5.
   */
  private float[] clipValues;
  /**
   * Pixel form of clipValues, filled only by refresh; it stays all zero until the first refresh.
   */
  private int[] clipRect;
  /**
   * True replaces the current clip outright with setClip; false narrows it with clipRect, so an
   * earlier clip can only shrink the area.
   */
  private boolean useSetClip;

  public ClipRect()
  {
    clipValues = new float[4];
    clipRect = new int[4];
    useSetClip = false;

    clipValues[0] = 0;
    clipValues[1] = 0;
    clipValues[2] = 0;
    clipValues[3] = 0;
  }

  /**
   * Reads the name, four floats and the flag in the exact order save writes them, then the shared
   * extras.
   */
  public final void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    clipValues[0] = in.readFloat();
    clipValues[1] = in.readFloat();
    clipValues[2] = in.readFloat();
    clipValues[3] = in.readFloat();
    useSetClip = in.readBoolean();

    readExtras(in);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeFloat(clipValues[0]);
    out.writeFloat(clipValues[1]);
    out.writeFloat(clipValues[2]);
    out.writeFloat(clipValues[3]);
    out.writeBoolean(useSetClip);

    writeExtras(out);
  }

  public final void refresh()
  {
    clipRect[0] = toPixel(clipValues[0], 0);
    clipRect[1] = toPixel(clipValues[1], 1);
    clipRect[2] = toPixel(clipValues[2], 2);
    clipRect[3] = toPixel(clipValues[3], 3);
  }

  public final void paint(Graphics g)
  {
    if (hidden)
    {
      return;
    }

    if (useSetClip)
    {
      g.setClip(clipRect[0], clipRect[1],
        clipRect[2], clipRect[3]);
    }
    else
    {
      g.clipRect(clipRect[0], clipRect[1],
        clipRect[2], clipRect[3]);
    }
  }

  /**
   * Opacity changes leave changed untouched because they do not move the rectangle. Any geometry
   * change sets it, and refresh runs only when the caller also asked for an update.
   */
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

      switch (animator.getProperty())
      {
      case 0: // opacity
        setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
        break;
      case 2: // x
        clipValues[0] = ImageMath.valueAt(animator.getTarget(),
          animator.progress());
        changed = true;
        break;
      case 3: // y
        clipValues[1] = ImageMath.valueAt(animator.getTarget(),
          animator.progress());
        changed = true;
        break;
      case 4: // width
        clipValues[2] = ImageMath.valueAt(animator.getTarget(),
          animator.progress());
        changed = true;
        break;
      case 5: // height
        clipValues[3] = ImageMath.valueAt(animator.getTarget(),
          animator.progress());
        changed = true;
        break;
      }
    }
    if (update && changed)
    {
      refresh();
    }
  }

  public final Object getProperty(int property, int index)
  {
    switch (property)
    {
    case 2:
      return new Float(clipValues[0]);
    case 3:
      return new Float(clipValues[1]);
    case 4:
      return new Float(clipValues[2]);
    case 5:
      return new Float(clipValues[3]);
    case 29:
      return new Boolean(useSetClip);
    }
    return null;
  }

  public final void setProperty(Object value, int property, int index)
  {
    switch (property)
    {
    case 2:
      clipValues[0] = ((Float) value).floatValue();
      break;
    case 3:
      clipValues[1] = ((Float) value).floatValue();
      break;
    case 4:
      clipValues[2] = ((Float) value).floatValue();
      break;
    case 5:
      clipValues[3] = ((Float) value).floatValue();
      break;
    case 29:
      useSetClip = ((Boolean) value).booleanValue();
      break;
    }
  }
}
