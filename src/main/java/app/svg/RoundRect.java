/*
 * Represents a rounded-rectangle shape element: six logical values for x, y, width, height, arc
 * width and arc height, stored in a binary stream in a fixed field order. refresh converts them
 * into cached pixel values that paint and writeSvg read, so it must follow any geometry change.
 * applyKeyframes advances each animator to the document frame, writes animated values into rect
 * and refreshes when update is set and geometry changed. getProperty and setProperty use the same
 * numeric property codes as the animators.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class RoundRect extends Element
{

	/**
	 * Slots 0 to 3 are position and size, and slots 4 and 5 the arc width and height, all in
	 * logical units.
	 */
	private float[] rect = new float[6];
	private int[]  pixelRect = new int[6];

	/**
	 * The read order must match save exactly, with the extras last.
	 */
	public final void load(DataInputStream dis) throws IOException
	{
		name = dis.readUTF();

		// Color
		color = dis.readInt();

		setFlags(dis.readUnsignedByte());

		// Clip region
		rect[0] = dis.readFloat();
		rect[1] = dis.readFloat();
		rect[2] = dis.readFloat();
		rect[3] = dis.readFloat();
		rect[4] = dis.readFloat();
		rect[5] = dis.readFloat();
		
		readExtras(dis);
	}

	public final void save(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(name);
		dos.writeInt(color);
		dos.writeByte(getFlags());
		dos.writeFloat(rect[0]);
		dos.writeFloat(rect[1]);
		dos.writeFloat(rect[2]);
		dos.writeFloat(rect[3]);
		dos.writeFloat(rect[4]);
		dos.writeFloat(rect[5]);
		
		writeExtras(dos);
	}

	public RoundRect()
	{
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = 0;
		rect[3] = 0;
		rect[4] = 0;
		rect[5] = 0;
	}

	// Updates the rect
	public final void refresh()
	{
		// Calculate pixel values
		pixelRect[0] = toPixel(rect[0], 0);
		// The arc sizes use the width and height axes, so they are scaled without the position
		// offset.
		pixelRect[1] = toPixel(rect[1], 1);
		pixelRect[2] = toPixel(rect[2], 2);
		pixelRect[3] = toPixel(rect[3], 3);
		pixelRect[4] = toPixel(rect[4], 2);
		pixelRect[5] = toPixel(rect[5], 3);
	}

	public final void paint(Graphics g)
	{
		// Do not paint if the element is hidden
		if (hidden)
		{
			return;
		}
		// Set the element color, if needed
		if (parent.document.backgroundVisible)
		{
			// With the background hidden, the colour already set on g is used.
			g.setColor(color);
		}
		// Paint the elements
		if (filled)
		{
			g.fillRoundRect(pixelRect[0], pixelRect[1], pixelRect[2], pixelRect[3], pixelRect[4], pixelRect[5]);
		}
		else
		{
			g.setStrokeStyle(strokeStyle);
			// Arc width and height are full arc diameters here, not radii.
			g.drawRoundRect(pixelRect[0], pixelRect[1], pixelRect[2], pixelRect[3], pixelRect[4], pixelRect[5]);
		}
	}

	/**
	 * changed may already be true from the parent group; every geometry code 2 to 7 also sets it,
	 * so refresh runs when update is set. Property 0 drives setOpacity, and unlisted codes are
	 * ignored.
	 */
	public final void applyKeyframes(boolean update, boolean changed)
	{
		for (int i = 0; i < animatorCount; i++ )
		{
			Animator anim = (Animator) animators.elementAt(i);
			anim.advance(parent.document.frame);
			if (anim.isActive())
			{
				int prop = anim.getProperty();
				switch (prop)
				{
					case 0:{ // angle
						setOpacity(ImageMath.valueAt(anim.getTarget(), anim.progress()));
						break;
					}
					case 1:{ // color
						this.color = ImageMath.colorAt(anim.getTarget(), anim.progress());
						break;
					}
					case 2:{ // x
						rect[0] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
					case 3:{ // y
						rect[1] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
					case 4:{ // width
						rect[2] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
					case 5:{ // height
						rect[3] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
					case 6:{ // arc width
						rect[4] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
					case 7:{ // arc height
						rect[5] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						changed = true;
						break;
					}
				}
			}
		}
		if (update && changed)
		{
			refresh();
		}
	}

	// Property handlers
	public final Object getProperty(int property, int index)
	{
		// Returns null for codes outside 2 to 7; every value is boxed as Float.
		switch (property)
		{
			case 2: // x
				return new Float(rect[0]);
			case 3: // y
				return new Float(rect[1]);
			case 4: // width
				return new Float(rect[2]);
			case 5: // height
				return new Float(rect[3]);
			case 6: // arc width
				return new Float(rect[4]);
			case 7: // arc height
				return new Float(rect[5]);
		}
		return null;
	}

	/**
	 * value must be a Float, or the cast throws; refresh is not called, so the pixel cache keeps
	 * the old geometry until it is.
	 */
	public final void setProperty(Object value, int property, int index)
	{
		switch (property)
		{
			case 2:{ // x
				rect[0] = ((Float) value).floatValue();
				break;
			}
			case 3:{ // y
				rect[1] = ((Float) value).floatValue();
				break;
			}
			case 4:{ // width
				rect[2] = ((Float) value).floatValue();
				break;
			}
			case 5:{ // height
				rect[3] = ((Float) value).floatValue();
				break;
			}
			case 6:{ // arc width
				rect[4] = ((Float) value).floatValue();
				break;
			}
			case 7:{ // arc height
				rect[5] = ((Float) value).floatValue();
				break;
			}
		}
	}

	// SVG
	public final void writeSvg(PrintStream ps)
	{
		// SVG rx and ry are radii, so the arc diameters are halved with integer division: an arc
		// width of 21 pixels exports as rx 10.
		ps.print("\t\t\t<rect");
		ps.print(" x=" + "\"" + Integer.toString(pixelRect[0]) + "\"");
		ps.print(" y=" + "\"" + Integer.toString(pixelRect[1]) + "\"");
		ps.print(" width=" + "\"" + Integer.toString(pixelRect[2]) + "\"");
		ps.print(" height=" + "\"" + Integer.toString(pixelRect[3]) + "\"");
		ps.print(" rx=" + "\"" + Integer.toString(pixelRect[4] / 2) + "\"");
		ps.print(" ry=" + "\"" + Integer.toString(pixelRect[5] / 2) + "\"");
		writeSvgAttributes(ps, true, true);
		ps.println("/>");
	}
}
