/*
 * Draws an open polyline whose points are spread from two parameter sets, one for x and one for y.
 * It renders the line as one BezierSegment per consecutive point pair, sharing one color and one
 * stroke width. load and save stream the element, prepare computes the points and rebuilds the
 * segments, refresh and paint delegate to the segments, and attach passes the new parent on to
 * them. Animators and setProperty change the series, color or stroke width, and writeSvg emits an
 * SVG polyline from freshly computed points.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolylineShape2 extends Element {
	/**
	 * Number of points, one more than the segment count that the stream stores and that property
	 * 28 exposes; the default of 3 gives two segments.
	 */
	private int pointCount;
	private BezierSegment[] segments;

	private ShapeParams xSeries, ySeries;
	private float strokeWidth;


	public PolylineShape2() {
		xSeries = new ShapeParams();
		ySeries = new ShapeParams();
		strokeWidth = 0.0f;
		pointCount = 3;
	}


	public void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		color = input.readInt();
		setFlags(input.readUnsignedByte());

		// The stream holds the segment count, so 1 is added here; a stored 2 yields 3 points.
		pointCount = input.readUnsignedShort() + 1;

		xSeries = new ShapeParams(input);
		ySeries = new ShapeParams(input);

		strokeWidth = input.readFloat();

		readExtras(input);
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());

		output.writeShort(pointCount - 1);

		xSeries.save(output);
		ySeries.save(output);

		output.writeFloat(strokeWidth);

		writeExtras(output);
	}

	/**
	 * Computes pointCount x and y values, then links point i to point i+1, so pointCount points
	 * give pointCount - 1 segments; with pointCount 1 the array is empty and nothing is drawn. The
	 * segments are rebuilt on each call and pick up the current color and stroke width.
	 */
	public void prepare() {
		float[][] coords = new float[2][];

		coords[0] = ImageMath.gradientValues(xSeries, pointCount);
		coords[1] = ImageMath.gradientValues(ySeries, pointCount);

		segments = new BezierSegment[pointCount - 1];

		for (int i=0; i<segments.length; i++) {
			segments[i] = new BezierSegment(color, 0, coords[0][i], coords[1][i],
				coords[0][i + 1], coords[1][i + 1], strokeWidth);

			segments[i].attach(parent);
		}
	}

	public void refresh() {
		for (int i=0; i<segments.length; i++) {
			segments[i].refresh();
		}
	}

	/**
	 * Loops over segments, so prepare must have built them before attach is called, or the loop
	 * throws NullPointerException. Each segment receives this.parent as left by super.attach.
	 */
	public void attach(Group parent) {
		super.attach(parent);

		for (int i=0; i<segments.length; i++) {
			segments[i].attach(this.parent);
		}
	}

	public void paint(Graphics g) {
		if (hidden) {
			return;
		}
		for (int i=0; i<segments.length; i++) {
			segments[i].paint(g);
		}
	}

	/**
	 * Follows the same per-animator flow as the other shapes, with two element-wide properties: 1
	 * interpolates the line color through colorAt, and 12 interpolates the stroke width. Both mark
	 * a change, so the segments are rebuilt. Slots 0 and 1 address the x and y series, and other
	 * slots are skipped.
	 */
	public void applyKeyframes(boolean update, boolean changed) {
		ShapeParams series;

		for (int i=0; i<animatorCount; i++) {
			Animator animator = (Animator) animators.elementAt(i);
			animator.advance(parent.document.frame);

			if (animator.isActive()) {
				int property = animator.getProperty();

				if (property == 0) {
					setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
				}
				else if (property == 1) { // id
					color = ImageMath.colorAt(animator.getTarget(), animator.progress());
					changed = true;
				}
				else if (property == 12) { // stroke-width
					strokeWidth = ImageMath.valueAt(animator.getTarget(), animator.progress());
					changed = true;
				}
				else {
					int index = animator.getIndex();

					if (index == 0) {
						series = xSeries;
					}
					else if (index == 1) {
						series = ySeries;
					}
					else {
						continue;
					}

					switch (property) {
						case 17: // x1
							series.x1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 18: // y1
							series.y1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 19: // x2
							series.x2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 20: // y2
							series.y2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 21: // x3
							series.x3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 22: // y3
							series.y3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 23: // arg1
							series.intArg1 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;

						case 24: // arg2
							series.intArg2 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
							changed = true;
							break;
					}
				}
			}
		}
		if (update && changed) {
			prepare();
			refresh();
		}
	}


	/**
	 * Property 28 reports segments rather than points, matching the stream format, and 12 returns
	 * the stroke width; both ignore index.
	 */
	public Object getProperty(int property, int index) {
		if (property == 28) { // count
			return new Integer(pointCount - 1);
		}
		else if (property == 12) { // stroke-width
			return new Float(strokeWidth);
		}

		ShapeParams series;
		if (index == 0) {
			series = xSeries;
		}
		else if (index == 1) {
			series = ySeries;
		}
		else {
			return null;
		}

		switch (property) {
			case 17: // x1
				return new Float(series.x1);

			case 18: // y1
				return new Float(series.y1);

			case 19: // x2
				return new Float(series.x2);

			case 20: // y2
				return new Float(series.y2);

			case 21: // x3
				return new Float(series.x3);

			case 22: // y3
				return new Float(series.y3);

			case 23: // arg1
				return new Integer(series.intArg1);

			case 24: // arg2
				return new Integer(series.intArg2);

			case 25: // kind
				return new Integer(series.kind);

			default:
				return null;
		}
	}

	/**
	 * Inverse of getProperty: a count value of n sets pointCount to n + 1. Nothing is rebuilt
	 * here, so prepare must run before refresh or paint.
	 */
	public void setProperty(Object value, int property, int index) {
		if (property == 28) { // count
			pointCount = ((Integer) value).intValue() + 1;
			return;
		}
		else if (property == 12) { // stroke-width
			strokeWidth = ((Float) value).floatValue();
			return;
		}

		ShapeParams series;
		if (index == 0) {
			series = xSeries;
		}
		else if (index == 1) {
			series = ySeries;
		}
		else {
			return;
		}

		switch (property) {
			case 17: // x1
				series.x1 = ((Float) value).floatValue();
				break;

			case 18: // y1
				series.y1 = ((Float) value).floatValue();
				break;

			case 19: // x2
				series.x2 = ((Float) value).floatValue();
				break;

			case 20: // y2
				series.y2 = ((Float) value).floatValue();
				break;

			case 21: // x3
				series.x3 = ((Float) value).floatValue();
				break;

			case 22: // y3
				series.y3 = ((Float) value).floatValue();
				break;

			case 23: // arg1
				series.intArg1 = ((Integer) value).intValue();
				break;

			case 24: // arg2
				series.intArg2 = ((Integer) value).intValue();
				break;

			case 25: // kind
				series.kind = ((Integer) value).intValue();
				break;
		}
	}


	/**
	 * Recomputes the points instead of reusing segments, so it reflects the current params even if
	 * prepare has not run. For three points the attribute reads x0 y0, x1 y1, x2 y2, with each
	 * value passed through toPixel; the stroke width uses axis code 4.
	 */
	public void writeSvg(PrintStream svg) {
		float[][] coords = new float[2][];

		coords[0] = ImageMath.gradientValues(xSeries, pointCount);
		coords[1] = ImageMath.gradientValues(ySeries, pointCount);

		svg.print("\t\t\t<polyline");

		svg.print(" points=\"");
		// The first pair is written without a leading comma, and the code reads index 0 directly,
		// so at least one point is required.
		svg.print(Integer.toString(toPixel(coords[0][0], 0)) + " "
			+ Integer.toString(toPixel(coords[1][0], 1)));
		for (int i=1; i<pointCount; i++) {
			svg.print(", " + Integer.toString(toPixel(coords[0][i], 0)) + " "
				+ Integer.toString(toPixel(coords[1][i], 1)));
		}
		svg.print("\"");

		svg.print(" stroke-width=\"" + Integer.toString(toPixel(strokeWidth, 4)) + "\"");

		svg.print(" stroke-linecap=\"round\"");
		svg.print(" stroke-linejoin=\"round\"");

		writeSvgAttributes(svg, false, false);

		svg.println("/>");
	}

}
