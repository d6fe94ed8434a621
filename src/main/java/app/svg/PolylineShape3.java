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
  private ShapeParams origin;
  private ShapeParams xSeries;
  private ShapeParams ySeries;

  private int pointCount;
  private float[][] coordValues;
  private int[] colors;
  private int[][] positions;

  public PolylineShape3()
  {
    origin = new ShapeParams();
    xSeries = new ShapeParams();
    ySeries = new ShapeParams();
    coordValues = new float[2][];

    pointCount = 2;
  }

  public final void load(DataInputStream in) throws IOException
  {
    name = in.readUTF();
    setFlags(in.readUnsignedByte());
    pointCount = in.readUnsignedShort();

    origin = new ShapeParams(in);
    xSeries = new ShapeParams(in);
    ySeries = new ShapeParams(in);

    readExtras(in);
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(name);
    out.writeByte(getFlags());
    out.writeShort(pointCount);

    origin.save(out);
    xSeries.save(out);
    ySeries.save(out);

    writeExtras(out);
  }

  public final void prepare()
  {
    colors = ImageMath.gradientColors(origin, pointCount);
    coordValues[0] = ImageMath.gradientValues(xSeries, pointCount);
    coordValues[1] = ImageMath.gradientValues(ySeries, pointCount);
    positions = new int[2][pointCount];
  }

  public final void refresh()
  {
    int i;

    for (i = 0; i < pointCount; i++)
    {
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
        g.drawLine(positions[0][i], positions[1][i], positions[0][i],
          positions[1][i]);

      }
    }
    else
    {
      for (i = 0; i < pointCount; i++)
      {
        g.drawLine(positions[0][i], positions[1][i], positions[0][i],
          positions[1][i]);
      }
    }
  }

  public final void applyKeyframes(boolean recalculate, boolean transformChanged)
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

      int p;
      if ((p = a.getProperty()) == 0)
        setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
      else
      {
        switch (a.getIndex())
        {
        case 0:

          /*
           * Origin
           */
          switch (p)
          {
          case 23:
            origin.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 24:
            origin.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;
          }
          break;

        case 1:
          series = xSeries;

          switch (p)
            {
            case 17:
              series.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 18:
              series.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 19:
              series.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 20:
              series.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 21:
              series.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 22:
              series.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 23:
              series.intArg1 =
                ImageMath.intValueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;

            case 24:
              series.intArg2 =
                ImageMath.intValueAt(a.getTarget(), a.progress());
              transformChanged = true;
              break;
            }
          break;

        case 2:
          series = ySeries;
          switch (p)
          {
          case 17:
            series.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 18:
            series.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 19:
            series.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 20:
            series.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 21:
            series.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 22:
            series.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 23:
            series.intArg1 = ImageMath.intValueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;

          case 24:
            series.intArg2 = ImageMath.intValueAt(a.getTarget(), a.progress());
            transformChanged = true;
            break;
          }
          break;
        }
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
    if (p == 27)
    {
      return new Integer(pointCount);
    }

    ShapeParams series;

    if (s == 0)
    {
      series = origin;
    }
    else if (s == 1)
    {
      series = xSeries;
    }
    else if (s == 2)
    {
      series = ySeries;
    }
    else
    {
      return null;
    }

    switch (p)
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
      return new Integer(series.kind);
    }

    return null;
  }

  public final void setProperty(Object o, int p, int s)
  {
    if (p == 27)
    {
      pointCount = ((Integer) o).intValue();
      return;
    }

    ShapeParams series;

    if (s == 0)
    {
      series = origin;
    }
    else if (s == 1)
    {
      series = xSeries;
    }
    else if (s == 2)
    {
      series = ySeries;
    }
    else
    {
      return;
    }

    switch (p)
    {
    case 17:
      series.x1 =
        ((Float) o).floatValue();
      break;
    case 18:
      series.y1 =
        ((Float) o).floatValue();
      break;
    case 19:
      series.x2 =
        ((Float) o).floatValue();
      break;
    case 20:
      series.y2 =
        ((Float) o).floatValue();
      break;
    case 21:
      series.x3 =
        ((Float) o).floatValue();
      break;
    case 22:
      series.y3 =
        ((Float) o).floatValue();
      break;
    case 23:
      series.intArg1 = ((Integer) o).intValue();
      break;
    case 24:
      series.intArg2 = ((Integer) o).intValue();
      break;
    case 25:
      series.kind = ((Integer) o).intValue();
      break;
    }
  }
}
