/*
 * Draws a curved line defined by control points as a chain of straight stroked segments. It also
 * loads and saves the shape in a binary stream, lets animators and property calls change it, and
 * exports it as an SVG polyline. prepare samples pointCount points along the curve and builds one
 * BezierSegment between each pair of neighbours. Those segments carry their own color and width,
 * so refresh, attach and paint only pass the call on to them. prepare must therefore run before
 * any of these three, and again after every change to the color, the width or the points.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class CurvePathShape extends Element {

	/**
	 * One straight piece per pair of neighbouring sampled points, so there are pointCount - 1 of
	 * them; each prepare call replaces the whole array.
	 */
	private BezierSegment[] segments;
	private float[][] controlPoints = new float[3][2];
	private float strokeWidth;
	/**
	 * Number of points sampled along the curve; the stream and property 28 hold this value minus
	 * one.
	 */
	private int pointCount;

	public CurvePathShape() {
		controlPoints[0][0] = 0f;
		controlPoints[0][1] = 0f;
		controlPoints[1][0] = 0f;
		controlPoints[1][1] = 0f;
		controlPoints[2][0] = 0f;
		controlPoints[2][1] = 0f;

		pointCount = 3;
		strokeWidth = 0f;
	}

	public final void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		color = input.readInt();
		setFlags(input.readUnsignedByte());

		// The stream stores the segment count, so a stored 9 becomes 10 sampled points and 9
		// segments.
		pointCount = input.readUnsignedShort() + 1;
		// Unlike pointCount, the number of control points is stored as is, with no offset.
		controlPoints = new float[input.readUnsignedShort()][2];
		for (int i = 0; i < controlPoints.length; i++) {
			controlPoints[i][0] = input.readFloat();
			controlPoints[i][1] = input.readFloat();
		}
		strokeWidth = input.readFloat();

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());

		// Written in the same order that load reads, and must stay in step with it.
		output.writeShort(pointCount - 1);
		output.writeShort(controlPoints.length);
		for (int i = 0; i < controlPoints.length; i++) {
			output.writeFloat(controlPoints[i][0]);
			output.writeFloat(controlPoints[i][1]);
		}
		output.writeFloat(strokeWidth);

		writeExtras(output);
	}

	public final void prepare() {
		// The loop below reads curvePoints[i + 1] up to i = pointCount - 2, so the result must
		// hold at least pointCount points.
		float[][] curvePoints = ImageMath.bezierCurve(controlPoints, pointCount);

		segments = new BezierSegment[pointCount - 1];
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new BezierSegment(color, 0, curvePoints[i][0], curvePoints[i][1],
					curvePoints[i+1][0], curvePoints[i+1][1], strokeWidth);
			// The segments are new objects, so each must be attached to this element's group
			// again.
			segments[i].attach(parent);
		}
	}

	public final void refresh() {
		for (int i = 0; i < segments.length; i++) {
			segments[i].refresh();
		}
	}

	/**
	 * Assumes prepare has already built segments; the loop would fail on a null array.
	 */
	public final void attach(Group parent) {
		super.attach(parent);
		for (int i = 0; i < segments.length; i++) {
			segments[i].attach(parent);
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;

		for (int i = 0; i < segments.length; i++) {
			segments[i].paint(g);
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
				color = ImageMath.colorAt(anim.getTarget(), anim.progress());
				// Color is copied into each segment when it is built, so a new color only shows
				// after a rebuild.
				changed = true;
			} else if (property == 12) {
				strokeWidth = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
			} else {
				// animator indices of control points are 1-based
				int index = anim.getIndex() - 1;
				if (index < 0 || index >= controlPoints.length) {
					continue;
				}

				switch (property) {
				case 2:
					controlPoints[index][0] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				case 3:
					controlPoints[index][1] = ImageMath.valueAt(anim.getTarget(), anim.progress());
					changed = true;
					break;
				}
			}
		}

		// Opacity alone does not set changed, so it never triggers a rebuild here.
		if (update && changed) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 27) {
			return new Integer(controlPoints.length);
		} else if (property == 28) {
			// Reports the segment count, matching the value setProperty(28) expects.
			return new Integer(pointCount - 1);
		} else if (property == 2) {
			if (--index >= 0 && index < controlPoints.length) {
				return new Float(controlPoints[index][0]);
			}
		} else if (property == 3) {
			if (--index >= 0 && index < controlPoints.length) {
				return new Float(controlPoints[index][1]);
			}
		} else if(property == 12) {
			return new Float(strokeWidth);
		}
		return null;
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 27) {
			// Resizing keeps the first min(old, new) points; growing from 3 to 5 keeps three and
			// adds two at (0, 0).
			float[][] points = new float[((Integer) value).intValue()][2];
			int sz = Math.min(controlPoints.length, points.length);
			for (int i = 0; i < sz; i++) {
				points[i][0] = controlPoints[i][0];
				points[i][1] = controlPoints[i][1];
			}
			controlPoints = points;
		} else if (property == 28) {
			// Only stored here; the segments change on the next prepare.
			pointCount = ((Integer) value).intValue() + 1;
		} else if (property == 2) {
			if (--index >= 0 && index < controlPoints.length) {
				controlPoints[index][0] = ((Float) value).floatValue();
			}
		} else if (property == 3) {
			if (--index >= 0 && index < controlPoints.length) {
				controlPoints[index][1] = ((Float) value).floatValue();
			}
		} else if(property == 12) {
			strokeWidth = ((Float) value).floatValue();
		}
	}

	public final void writeSvg(PrintStream out) {
		// Sampled again from the control points, not read from segments, so the output follows the
		// current points even if prepare has not run since.
		float[][] curvePoints = ImageMath.bezierCurve(controlPoints, pointCount);

		out.print("\t\t\t<polyline");
		out.print(" points=\"");
		out.print(Integer.toString(toPixel(curvePoints[0][0], 0)) + " " + Integer.toString(toPixel(curvePoints[0][1], 1)));
		for (int i = 1; i < curvePoints.length; i++) {
			out.print(", " + Integer.toString(toPixel(curvePoints[i][0], 0)) + " " + Integer.toString(toPixel(curvePoints[i][1], 1)));
		}
		out.print("\"");
		out.print(" stroke-width=\"" + Integer.toString(toPixel(strokeWidth, 4)) + "\"");
		out.print(" stroke-linecap=\"round\"");
		out.print(" stroke-linejoin=\"round\"");
		writeSvgAttributes(out, false, false);
		out.println("/>");
	}
}
