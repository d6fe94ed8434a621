/*
 * Replaces each pixel that exactly equals one packed color value with another, in place, unless
 * the filter is hidden. The pair is read and written in the same order, after the name and hidden
 * flag.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A filter that replaces one RGB value by another.
 */
public final class ColorSwap extends Filter
{

  private int fromColor;
  private int toColor;

  public final void read(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    hidden = in.readBoolean();
    fromColor = in.readInt();
    toColor = in.readInt();
  }
  
  public final void write(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeBoolean(hidden);
    out.writeInt(fromColor);
    out.writeInt(toColor);
  }

  public final void apply(int[] pixels, int[] unused, int w, int h)
  {
    if (hidden)
    {
      return;
    }

    for (int i = 0; i < pixels.length; i++)
    {
      // The whole int is compared, so alpha bits must also match; w, h and the second array play
      // no part.
      if (pixels[i] == fromColor)
      {
        pixels[i] = toColor;
      }
    }
  }

  public final void setFromColor(int fromColor)
  {
    this.fromColor = fromColor;
  }

  public final void setToColor(int toColor)
  {
    this.toColor = toColor;
  }

  public final int getFromColor()
  {
    return fromColor;
  }

  public final int getToColor()
  {
    return toColor;
  }
}
