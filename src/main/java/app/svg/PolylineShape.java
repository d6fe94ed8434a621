/*
 * Draws an open line through pointCount points whose x and y values each come from a gradient. It
 * also loads and saves it in a binary stream, lets animators and property calls change it, and
 * exports it as an SVG polyline. xSeries and ySeries are two ShapeParams blocks, and prepare
 * expands each into pointCount values and allocates the pixel buffer. refresh converts the values
 * to pixels, and paint joins neighbouring points with lines. Index 0 selects the x block and index
 * 1 the y block for both animators and properties, and a change to either rebuilds through prepare
 * and refresh.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolylineShape extends Element {

	/**
	 * Gradient parameters for the x values (index 0) and the y values (index 1).
	 */
	private ShapeParams xSeries, ySeries;
	/**
	 * coords[0] holds the x values and coords[1] the y values, each of length pointCount after
	 * prepare.
	 */
	private float[][] coords = new float[2][];
	private int[][] screenCoords = new int[2][];
	/**
	 * Number of vertices; the stream and property 28 hold this value minus one, which is the
	 * segment count.
	 */
	private int pointCount;

	public PolylineShape() {
		xSeries = new ShapeParams();
		ySeries = new ShapeParams();
		pointCount = 3;
	}

	public final void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		color = input.readInt();
		setFlags(input.readUnsignedByte());

		// Stored as the segment count, so a stored 4 gives 5 points.
		pointCount = input.readUnsignedShort() + 1;
		xSeries = new ShapeParams(input);
		ySeries = new ShapeParams(input);

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());

		output.writeShort(pointCount - 1);
		xSeries.save(output);
		ySeries.save(output);

		writeExtras(output);
	}

	public final void prepare() {
		coords[0] = ImageMath.gradientValues(xSeries, pointCount);
		coords[1] = ImageMath.gradientValues(ySeries, pointCount);
		// Sized here so that refresh can fill every index up to pointCount - 1.
		screenCoords = new int[2][pointCount];
	}

	public final void refresh() {
		for (int i = 0; i < pointCount; i++) {
			screenCoords[0][i] = toPixel(coords[0][i], 0);
			screenCoords[1][i] = toPixel(coords[1][i], 1);
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;

		// When the background is hidden the current Graphics color is used.
		if (parent.document.backgroundVisible) {
			g.setColor(color);
		}
		g.setStrokeStyle(strokeStyle);
		for (int i = 1; i < pointCount; i++) {
			g.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i-1], screenCoords[1][i-1]);
		}
	}

	public final void applyKeyframes(boolean update, boolean changed) {
		for (int i = 0; i < animatorCount; i++) {
			Animator anim = (Animator) animators.elementAt(i);
			anim.advance(parent.document.frame);

			if (!anim.isActive()) continue;

			int property = anim.getProperty();

			if (property == 0) {
				setOpacity(ImageMath.valueAt(anim.getTarget(), anim.progress()));
			} else if (property == 1) {
				// paint reads color directly, so neither opacity nor color sets changed or forces
				// a rebuild.
				color = ImageMath.colorAt(anim.getTarget(), anim.progress());
			} else {
				ShapeParams series;
				int index = anim.getIndex ();
				if (index == 0) series = xSeries;
				else if (index == 1) series = ySeries;
				else continue;

				switch (property) {
				case 17:
					series.x1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 18:
					series.y1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 19:
					series.x2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 20:
					series.y2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 21:
					series.x3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 22:
					series.y3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 23:
					// Whole-number parameters are read through intValueAt and the others through
					// valueAt.
					series.intArg1 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 24:
					series.intArg2 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				}
			}
		}

		if (update && changed) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 28) {
			// Returns the segment count, the same offset value that setProperty(28) takes.
			return new Integer(pointCount - 1);
		} else {
			ShapeParams series;
			if (index == 0) series = xSeries;
			else if (index == 1) series = ySeries;
			else return null;

			switch (property) {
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
		}
		return null;
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 28) {
			// Only stored here; prepare must run before refresh or paint see the new count.
			pointCount = ((Integer) value).intValue() + 1;
		} else {
			ShapeParams series;
			if (index == 0) series = xSeries;
			else if (index == 1) series = ySeries;
			else return;

			switch (property) {
			case 17:
				series.x1 = ((Float) value).floatValue();
				break;
			case 18:
				series.y1 = ((Float) value).floatValue();
				break;
			case 19:
				series.x2 = ((Float) value).floatValue();
				break;
			case 20:
				series.y2 = ((Float) value).floatValue();
				break;
			case 21:
				series.x3 = ((Float) value).floatValue();
				break;
			case 22:
				series.y3 = ((Float) value).floatValue();
				break;
			case 23:
				series.intArg1 = ((Integer) value).intValue();
				break;
			case 24:
				series.intArg2 = ((Integer) value).intValue();
				break;
			case 25:
				series.kind = ((Integer) value).intValue();
			}
		}
	}

	public final void writeSvg(PrintStream out) {
		out.print("\t\t\t<polyline");
		out.print(" points=\"");
		// The first pair is printed without a leading comma, and the loop adds ", x y" for each
		// later point.
		out.print(Integer.toString(screenCoords[0][0]) + " " + Integer.toString(screenCoords[1][0]));
		for (int i = 1; i < pointCount; i++) {
			out.print(", " + Integer.toString(screenCoords[0][i]) + " " + Integer.toString(screenCoords[1][i]));
		}
		out.print("\"");
		// Uses the pixels from the last refresh, so prepare and refresh must have run with the
		// current pointCount.
		writeSvgAttributes(out, true, false);
		out.println("/>");
	}
}
