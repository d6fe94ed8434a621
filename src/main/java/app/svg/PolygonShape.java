/*
 * Draws a triangle given by three vertices, filled or as three outline edges. It also loads and
 * saves it in a binary stream, lets animators and property calls move its vertices, and writes it
 * as an SVG polygon. The coordinates are kept in shape units, and refresh converts them to pixels.
 * paint and writeSvg both read those pixels, so refresh must run after any change to a vertex.
 * Vertices are addressed 1 to 3 by index, with property 2 for x and 3 for y.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * 3-vertex polygon, drawn either filled or as an outline.
 */
public final class PolygonShape extends Element {

	/**
	 * Interleaved as x1, y1, x2, y2, x3, y3; vertex k has its x at 2 * (k - 1) and its y just
	 * after it.
	 */
	private float[] points = new float[6];
	/**
	 * Pixel version of points in the same layout, filled by refresh.
	 */
	private int[] screenCoords = new int[6];

	public PolygonShape() {
		points[0] = 0f;
		points[1] = 0f;
		points[2] = 0f;
		points[3] = 0f;
		points[4] = 0f;
		points[5] = 0f;
	}

	public final void load(DataInputStream input) throws IOException {
		name         = input.readUTF();
		color        = input.readInt();
		setFlags(input.readUnsignedByte());
		// Six floats in vertex order, matching save.
		points[0]    = input.readFloat();
		points[1]    = input.readFloat();
		points[2]    = input.readFloat();
		points[3]    = input.readFloat();
		points[4]    = input.readFloat();
		points[5]    = input.readFloat();

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());
		output.writeFloat(points[0]);
		output.writeFloat(points[1]);
		output.writeFloat(points[2]);
		output.writeFloat(points[3]);
		output.writeFloat(points[4]);
		output.writeFloat(points[5]);

		writeExtras(output);
	}

	public final void refresh() {
		screenCoords[0] = toPixel(points[0], 0);
		screenCoords[1] = toPixel(points[1], 1);
		screenCoords[2] = toPixel(points[2], 0);
		screenCoords[3] = toPixel(points[3], 1);
		screenCoords[4] = toPixel(points[4], 0);
		screenCoords[5] = toPixel(points[5], 1);
	}

	public final void paint(Graphics g) {
		if (hidden) return;

		// When the background is hidden the current Graphics color is kept.
		if (parent.document.backgroundVisible) {
			g.setColor(color);
		}

		if (filled) {
			g.fillTriangle(screenCoords[0], screenCoords[1],
					screenCoords[2], screenCoords[3],
					screenCoords[4], screenCoords[5]);
		} else {
			// The stroke style is set only for the outline; a filled triangle does not use it.
			g.setStrokeStyle(strokeStyle);
			g.drawLine(screenCoords[0], screenCoords[1], screenCoords[2], screenCoords[3]);
			g.drawLine(screenCoords[2], screenCoords[3], screenCoords[4], screenCoords[5]);
			g.drawLine(screenCoords[4], screenCoords[5], screenCoords[0], screenCoords[1]);
		}
	}

	public final void applyKeyframes(boolean update, boolean changed) {
		for (int i = 0; i < animatorCount; i++) {
			Animator anim = (Animator) animators.elementAt(i);
			anim.advance(parent.document.frame);

			if (!anim.isActive()) continue;

			int property = anim.getProperty();
			int index = anim.getIndex();

			switch (property) {
			case 0:
				setOpacity(ImageMath.valueAt(anim.getTarget(), anim.progress()));
				break;
			case 1:
				color = ImageMath.colorAt(anim.getTarget(), anim.progress());
				// color is read straight from the field when painting, so changing it does not
				// need refresh and does not set changed.
				break;
			// Example: index 3 writes points[4]; indices outside 1 to 3 change nothing.
			case 2: // x coordinate of vertex 1..3
				switch (index) {
				case 1:
					points[0] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 2:
					points[2] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 3:
					points[4] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				}
				break;
			case 3: // y coordinate of vertex 1..3
				switch (index) {
				case 1:
					points[1] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 2:
					points[3] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 3:
					points[5] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				}
				break;
			}
		}

		// Only coordinates set changed, and refresh is all they need, since no geometry is derived
		// beyond pixels.
		if (update && changed) {
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 2) {
			if (index == 1) return new Float(points[0]);
			else if (index == 2) return new Float(points[2]);
			else if (index == 3) return new Float(points[4]);
		} else if (property == 3) {
			if (index == 1) return new Float(points[1]);
			else if (index == 2) return new Float(points[3]);
			else if (index == 3) return new Float(points[5]);
		}
		// Any other property, or an index outside 1 to 3, gives null.
		return null;
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 2) {
			if (index == 1) points[0] = ((Float) value).floatValue();
			else if (index == 2) points[2] = ((Float) value).floatValue();
			else if (index == 3) points[4] = ((Float) value).floatValue();
		} else if (property == 3) {
			if (index == 1) points[1] = ((Float) value).floatValue();
			else if (index == 2) points[3] = ((Float) value).floatValue();
			else if (index == 3) points[5] = ((Float) value).floatValue();
		}
	}

	public final void writeSvg(PrintStream out) {
		out.print("\t\t\t<polygon");
		out.print(" points=\"");
		// Uses the pixels from the last refresh, not the unit coordinates.
		out.print(Integer.toString(screenCoords[0]) + " " + Integer.toString(screenCoords[1]));
		out.print(", " + Integer.toString(screenCoords[2]) + " " + Integer.toString(screenCoords[3]));
		out.print(", " + Integer.toString(screenCoords[4]) + " " + Integer.toString(screenCoords[5]));
		out.print("\"");
		writeSvgAttributes(out, true, true);
		out.println("/>");
	}
}
