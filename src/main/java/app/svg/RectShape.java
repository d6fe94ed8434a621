package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * SVG rect element drawn as four edge segments.
 */
public final class RectShape extends Element
{
  private BezierSegment[] edges;
  private float[] coords;
  private float strokeWidth;

  public RectShape()
  {
    coords = new float[4];
    edges = new BezierSegment[4];

    coords[0] = 0;
    coords[1] = 0;
    coords[2] = 0;
    coords[3] = 0;
    strokeWidth = 0;
  }

  public final void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    color = in.readInt();
    setFlags(in.readUnsignedByte());

    coords[0] = in.readFloat();
    coords[1] = in.readFloat();
    coords[2] = in.readFloat();
    coords[3] = in.readFloat();
    strokeWidth = in.readFloat();

    readExtras(in);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeInt(color);
    out.writeByte(getFlags());

    out.writeFloat(coords[0]);
    out.writeFloat(coords[1]);
    out.writeFloat(coords[2]);
    out.writeFloat(coords[3]);
    out.writeFloat(strokeWidth);

    writeExtras(out);
  }

  public final void prepare()
  {
    edges[0] = new BezierSegment(
      color, 0,
      coords[0], coords[1],
      coords[0] + coords[2], coords[1],
      strokeWidth);

    edges[1] = new BezierSegment(
      color, 0,
      coords[0], coords[1],
      coords[0], coords[1] + coords[3],
      strokeWidth);

    edges[2] = new BezierSegment(
      color, 0,

      coords[0] + coords[2], coords[1],
      coords[0] + coords[2], coords[1] + coords[3],
      strokeWidth);

    edges[3] = new BezierSegment(
      color, 0,

      coords[0], coords[1] + coords[3],
      coords[0] + coords[2], coords[1] + coords[3],
      strokeWidth);

    edges[0].attach(parent);
    edges[1].attach(parent);
    edges[2].attach(parent);
    edges[3].attach(parent);
  }

  public final void refresh()
  {
    edges[0].refresh();
    edges[1].refresh();
    edges[2].refresh();
    edges[3].refresh();
  }

  public final void attach(Group g)
  {
    super.attach(g);

    edges[0].attach(g);
    edges[1].attach(g);
    edges[2].attach(g);
    edges[3].attach(g);
  }

  public final void paint(Graphics g)
  {
    if (hidden)
    {
      return;
    }
    edges[0].paint(g);
    edges[1].paint(g);
    edges[2].paint(g);
    edges[3].paint(g);
  }

  public final void applyKeyframes(boolean recalculate, boolean transformChanged)
  {
    int i;
    Animator a;

    for (i = 0; i < animatorCount; i++)
    {
      a = (Animator) animators.elementAt(i);
      a.advance(parent.document.frame);

      if (!a.isActive())
        continue;

      switch (a.getProperty())
      {
      case 1: // color
        color = ImageMath.colorAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      case 0: // opacity
        setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
        break;
      case 12: // stroke width
        strokeWidth = ImageMath.valueAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      case 2: // x
        coords[0] = ImageMath.valueAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      case 3: // y
        coords[1] = ImageMath.valueAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      case 4: // width
        coords[2] = ImageMath.valueAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      case 5: // height
        coords[3] = ImageMath.valueAt(a.getTarget(), a.progress());
        transformChanged = true;
        break;
      }
    }

    if (recalculate && transformChanged)
    {
      prepare();
      refresh();
    }
  }

  public final Object getProperty(int p, int s)
  {
    switch (p)
    {
    case 12:
      return new Float(strokeWidth);
    case 2:
      return new Float(coords[0]);
    case 3:
      return new Float(coords[1]);
    case 4:
      return new Float(coords[2]);
    case 5:
      return new Float(coords[3]);
    }
    return null;
  }

  public final void setProperty(Object o, int p, int s)
  {
    switch (p)
    {
    case 12:
      strokeWidth = ((Float) o).floatValue();
      break;
    case 2:
      coords[0] = ((Float) o).floatValue();
      break;
    case 3:
      coords[1] = ((Float) o).floatValue();
      break;
    case 4:
      coords[2] = ((Float) o).floatValue();
      break;
    case 5:
      coords[3] = ((Float) o).floatValue();
      break;
    }
  }

  public final void writeSvg(PrintStream out)
  {
    out.print("\t\t\t<rect");
    out.print(" x=\"" + Integer.toString(toPixel(coords[0], 0)) + "\"");
    out.print(" y=\"" + Integer.toString(toPixel(coords[1], 1)) + "\"");
    out.print(" width=\"" + Integer.toString(toPixel(coords[2], 2)) + "\"");
    out.print(" height=\"" + Integer.toString(toPixel(coords[3], 3)) + "\"");
    out.print(" stroke-width=\"" + Integer.toString(toPixel(strokeWidth, 4)) + "\"");
    out.print(" stroke-linejoin=\"round\"");
    writeSvgAttributes(out, false, false);
    out.println("/>");
  }
}
