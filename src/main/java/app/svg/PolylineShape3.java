/*
 * Draws a row of single-pixel points whose colors, x values and y values each come from a
 * generated series described by a ShapeParams. load and save carry only the point count and the
 * three parameter sets. prepare turns them into arrays of pointCount entries through ImageMath,
 * refresh converts the coordinates to pixels, and paint plots each point. A change to the count or
 * to any series parameter has no effect on screen until prepare and then refresh run again.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A series of points whose colors and coordinates come from generated series.
 */
public final class PolylineShape3 extends Element
{
  /**
   * Series index 0 in animators and properties; only its two int arguments are animated, and they
   * are animated as colors.
   */
  private ShapeParams colorParams;
  private ShapeParams xParams;
  private ShapeParams yParams;

  /**
   * Number of entries every generated array holds; property 27 reads and writes it regardless of
   * the index.
   */
  private int pointCount;
  /**
   * Row 0 holds x values and row 1 holds y values, one per point, both in element units.
   */
  private float[][] coordValues;
  private int[] colors;
  /**
   * Pixel positions in the same layout as coordValues; allocated by prepare and filled by refresh.
   */
  private int[][] positions;

  public PolylineShape3()
  {
    colorParams = new ShapeParams();
    xParams = new ShapeParams();
    yParams = new ShapeParams();
    coordValues = new float[2][];

    // Default count until load or property 27 replaces it.
    pointCount = 2;
  }

  public final void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    setFlags(in.readUnsignedByte());
    // Read as an unsigned short, so the count is 0 to 65535, and writeShort in save keeps the same
    // range.
    pointCount = in.readUnsignedShort();

    colorParams = new ShapeParams(in);
    xParams = new ShapeParams(in);
    yParams = new ShapeParams(in);

    readExtras(in);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeByte(getFlags());
    out.writeShort(pointCount);

    colorParams.save(out);
    xParams.save(out);
    yParams.save(out);

    writeExtras(out);
  }

  public final void prepare()
  {
    colors = ImageMath.gradientColors(colorParams, pointCount);
    coordValues[0] = ImageMath.gradientValues(xParams, pointCount);
    coordValues[1] = ImageMath.gradientValues(yParams, pointCount);
    // Reallocated here, so refresh must follow prepare whenever pointCount changes.
    positions = new int[2][pointCount];
  }

  public final void refresh()
  {
    int i;

    for (i = 0; i < pointCount; i++)
    {
      // Uses the same second arguments as the x and y positions in the other elements.
      positions[0][i] = toPixel(coordValues[0][i], 0);
      positions[1][i] = toPixel(coordValues[1][i], 1);
    }
  }

  public final void paint(Graphics g)
  {
    if (hidden)
    {
      return;
    }
    int i;

    g.setStrokeStyle(strokeStyle);
    if (parent.document.backgroundVisible)
    {
      for (i = 0; i < pointCount; i++)
      {
        g.setColor(colors[i]);
        // A line from a point to itself plots that single point in its own color.
        g.drawLine(positions[0][i], positions[1][i], positions[0][i],
          positions[1][i]);

      }
    }
    else
    {
      // With the background hidden, every point uses the color already set on g.
      for (i = 0; i < pointCount; i++)
      {
        g.drawLine(positions[0][i], positions[1][i], positions[0][i],
          positions[1][i]);
      }
    }
  }

  public final void applyKeyframes(boolean update, boolean changed)
  {
    int i;
    Animator a;
    ShapeParams series;

    for (i = 0; i < animatorCount; i++)
    {
      a = (Animator) animators.elementAt(i);
      a.advance(parent.document.frame);

      if (!a.isActive())
      {
        continue;
      }

      int property;
      // Opacity applies whatever index the animator carries. Every other property is routed first
      // by index to a series, then by property code to a field.
      if ((property = a.getProperty()) == 0)
        setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
      else
      {
        switch (a.getIndex())
        {
        case 0:

          /*
           * Colors
           */
          switch (property)
          {
          case 23:
            // Color endpoints go through colorAt so they interpolate as colors, while the x and y
            // series use intValueAt for the same codes.
            colorParams.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 24:
            colorParams.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
            changed = true;
            break;
          }
          break;

        case 1:
          // The x and y cases are identical apart from the series chosen.
          series = xParams;

          switch (property)
            {
            case 17:
              series.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 18:
              series.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 19:
              series.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 20:
              series.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 21:
              series.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 22:
              series.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 23:
              series.intArg1 =
                ImageMath.intValueAt(a.getTarget(), a.progress());
              changed = true;
              break;

            case 24:
              series.intArg2 =
                ImageMath.intValueAt(a.getTarget(), a.progress());
              changed = true;
              break;
            }
          break;

        case 2:
          series = yParams;
          switch (property)
          {
          case 17:
            series.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 18:
            series.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 19:
            series.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 20:
            series.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 21:
            series.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 22:
            series.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 23:
            series.intArg1 = ImageMath.intValueAt(a.getTarget(), a.progress());
            changed = true;
            break;

          case 24:
            series.intArg2 = ImageMath.intValueAt(a.getTarget(), a.progress());
            changed = true;
            break;
          }
          break;
        }
      }
    }
    if (update && changed)
    {
      // Regenerates all three series, then repositions the points.
      prepare();
      refresh();
    }
  }

  public final Object getProperty(int property, int index)
  {
    if (property == 27)
    {
      // The point count ignores index, so it is checked before the series lookup, which returns
      // null for indices outside 0 to 2.
      return new Integer(pointCount);
    }

    ShapeParams series;

    if (index == 0)
    {
      series = colorParams;
    }
    else if (index == 1)
    {
      series = xParams;
    }
    else if (index == 2)
    {
      series = yParams;
    }
    else
    {
      return null;
    }

    switch (property)
    {
    case 17:
      return new Float(series.x1);
    case 18:
      return new Float(series.y1);
    case 19:
      return new Float(series.x2);
    case 20:
      return new Float(series.y2);
    case 21:
      return new Float(series.x3);
    case 22:
      return new Float(series.y3);
    case 23:
      return new Integer(series.intArg1);
    case 24:
      return new Integer(series.intArg2);
    case 25:
      // Code 25 exposes the series kind as an Integer; applyKeyframes never animates it.
      return new Integer(series.kind);
    }

    return null;
  }

  public final void setProperty(Object value, int property, int index)
  {
    if (property == 27)
    {
      // Only the count changes here; the arrays are resized by the next prepare.
      pointCount = ((Integer) value).intValue();
      return;
    }

    ShapeParams series;

    if (index == 0)
    {
      series = colorParams;
    }
    else if (index == 1)
    {
      series = xParams;
    }
    else if (index == 2)
    {
      series = yParams;
    }
    else
    {
      // Unknown indices are ignored without changing anything.
      return;
    }

    switch (property)
    {
    case 17:
      series.x1 =
        ((Float) value).floatValue();
      break;
    case 18:
      series.y1 =
        ((Float) value).floatValue();
      break;
    case 19:
      series.x2 =
        ((Float) value).floatValue();
      break;
    case 20:
      series.y2 =
        ((Float) value).floatValue();
      break;
    case 21:
      series.x3 =
        ((Float) value).floatValue();
      break;
    case 22:
      series.y3 =
        ((Float) value).floatValue();
      break;
    case 23:
      series.intArg1 = ((Integer) value).intValue();
      break;
    case 24:
      series.intArg2 = ((Integer) value).intValue();
      break;
    case 25:
      series.kind = ((Integer) value).intValue();
      break;
    }
  }
}
