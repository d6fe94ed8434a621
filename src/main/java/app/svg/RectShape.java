/*
 * Outlines a rectangle by building four straight BezierSegment edges from an x, y, width, height
 * and a stroke width. prepare rebuilds the edges from the current values and color and attaches
 * them to the parent group. refresh and paint forward to each edge, and writeSvg prints the
 * rectangle as an SVG rect tag in pixel units. Keyframes and properties change only the stored
 * values, so the edges show those changes only after prepare and refresh.
 */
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
  /**
   * Edges in the order top, left, right, bottom; null until the first prepare.
   */
  private BezierSegment[] segments;
  /**
   * x, y, width, height in element units, in the same order as property codes 2 to 5.
   */
  private float[] coords;
  private float strokeWidth;

  public RectShape()
  {
    coords = new float[4];
    segments = new BezierSegment[4];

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
    // For x 10, y 20, width 30 and height 40, the edges run (10,20)-(40,20), (10,20)-(10,60),
    // (40,20)-(40,60) and (10,60)-(40,60).
    segments[0] = new BezierSegment(
      color, 0,
      coords[0], coords[1],
      coords[0] + coords[2], coords[1],
      strokeWidth);

    segments[1] = new BezierSegment(
      color, 0,
      coords[0], coords[1],
      coords[0], coords[1] + coords[3],
      strokeWidth);

    segments[2] = new BezierSegment(
      color, 0,

      coords[0] + coords[2], coords[1],
      coords[0] + coords[2], coords[1] + coords[3],
      strokeWidth);

    segments[3] = new BezierSegment(
      color, 0,

      coords[0], coords[1] + coords[3],
      coords[0] + coords[2], coords[1] + coords[3],
      strokeWidth);

    // New segments start unattached, so each one gets the current parent here.
    segments[0].attach(parent);
    segments[1].attach(parent);
    segments[2].attach(parent);
    segments[3].attach(parent);
  }

  public final void refresh()
  {
    segments[0].refresh();
    segments[1].refresh();
    segments[2].refresh();
    segments[3].refresh();
  }

  /**
   * Forwards the group to the edges, which prepare must already have created.
   */
  public final void attach(Group group)
  {
    super.attach(group);

    segments[0].attach(group);
    segments[1].attach(group);
    segments[2].attach(group);
    segments[3].attach(group);
  }

  /**
   * When hidden, all four edges are skipped; otherwise they paint in the same order they were
   * built.
   */
  public final void paint(Graphics g)
  {
    if (hidden)
    {
      return;
    }
    segments[0].paint(g);
    segments[1].paint(g);
    segments[2].paint(g);
    segments[3].paint(g);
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

      switch (animator.getProperty())
      {
      // Unlike opacity, color sets changed, because each edge copies the color when prepare builds
      // it.
      case 1: // color
        color = ImageMath.colorAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      case 0: // opacity
        setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
        break;
      case 12: // stroke width
        strokeWidth = ImageMath.valueAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      case 2: // x
        coords[0] = ImageMath.valueAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      case 3: // y
        coords[1] = ImageMath.valueAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      case 4: // width
        coords[2] = ImageMath.valueAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      case 5: // height
        coords[3] = ImageMath.valueAt(animator.getTarget(), animator.progress());
        changed = true;
        break;
      }
    }

    if (update && changed)
    {
      // New edges are built first and then converted to pixels.
      prepare();
      refresh();
    }
  }

  public final Object getProperty(int property, int index)
  {
    switch (property)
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

  public final void setProperty(Object value, int property, int index)
  {
    switch (property)
    {
    case 12:
      strokeWidth = ((Float) value).floatValue();
      break;
    case 2:
      coords[0] = ((Float) value).floatValue();
      break;
    case 3:
      coords[1] = ((Float) value).floatValue();
      break;
    case 4:
      coords[2] = ((Float) value).floatValue();
      break;
    case 5:
      coords[3] = ((Float) value).floatValue();
      break;
    }
  }

  /**
   * Prints one self-closing rect line indented by three tabs, with each value converted to an
   * integer by toPixel.
   */
  public final void writeSvg(PrintStream out)
  {
    out.print("\t\t\t<rect");
    out.print(" x=\"" + Integer.toString(toPixel(coords[0], 0)) + "\"");
    out.print(" y=\"" + Integer.toString(toPixel(coords[1], 1)) + "\"");
    out.print(" width=\"" + Integer.toString(toPixel(coords[2], 2)) + "\"");
    out.print(" height=\"" + Integer.toString(toPixel(coords[3], 3)) + "\"");
    // Stroke width converts with its own second argument, 4, separate from the four geometry
    // values.
    out.print(" stroke-width=\"" + Integer.toString(toPixel(strokeWidth, 4)) + "\"");
    // Round joins are always written; the remaining attributes come from the shared writer.
    out.print(" stroke-linejoin=\"round\"");
    writeSvgAttributes(out, false, false);
    out.println("/>");
  }
}
