package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolylineShape2 extends Element {
	private int pointCount;
	private BezierSegment[] segments;

	private ShapeParams start, end;
	private float strokeWidth;


	public PolylineShape2() {
		start = new ShapeParams();
		end = new ShapeParams();
		strokeWidth = 0.0f;
		pointCount = 3;
	}


	public void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		color = input.readInt();
		setFlags(input.readUnsignedByte());

		pointCount = input.readUnsignedShort() + 1;

		start = new ShapeParams(input);
		end = new ShapeParams(input);

		strokeWidth = input.readFloat();

		readExtras(input);
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());

		output.writeShort(pointCount - 1);

		start.save(output);
		end.save(output);

		output.writeFloat(strokeWidth);

		writeExtras(output);
	}

	public void prepare() {
		float[][] coords = new float[2][];

		coords[0] = ImageMath.gradientValues(start, pointCount);
		coords[1] = ImageMath.gradientValues(end, pointCount);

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

	public void applyKeyframes(boolean rebuild, boolean evolve) {
		ShapeParams p;

		for (int i=0; i<animatorCount; i++) {
			Animator a = (Animator) animators.elementAt(i);
			a.advance(parent.document.frame);

			if (a.isActive()) {
				int type = a.getProperty();

				if (type == 0) {
					setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
				}
				else if (type == 1) { // id
					color = ImageMath.colorAt(a.getTarget(), a.progress());
					evolve = true;
				}
				else if (type == 12) { // stroke-width
					strokeWidth = ImageMath.valueAt(a.getTarget(), a.progress());
					evolve = true;
				}
				else {
					int index = a.getIndex();

					if (index == 0) {
						p = start;
					}
					else if (index == 1) {
						p = end;
					}
					else {
						continue;
					}

					switch (type) {
						case 17: // x1
							p.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 18: // y1
							p.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 19: // x2
							p.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 20: // y2
							p.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 21: // x3
							p.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 22: // y3
							p.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 23: // arg1
							p.intArg1 = ImageMath.intValueAt(a.getTarget(), a.progress());
							evolve = true;
							break;

						case 24: // arg2
							p.intArg2 = ImageMath.intValueAt(a.getTarget(), a.progress());
							evolve = true;
							break;
					}
				}
			}
		}
		if (rebuild && evolve) {
			prepare();
			refresh();
		}
	}


	public Object getProperty(int type, int index) {
		if (type == 28) { // count
			return new Integer(pointCount - 1);
		}
		else if (type == 12) { // stroke-width
			return new Float(strokeWidth);
		}

		ShapeParams p;
		if (index == 0) {
			p = start;
		}
		else if (index == 1) {
			p = end;
		}
		else {
			return null;
		}

		switch (type) {
			case 17: // x1
				return new Float(p.x1);

			case 18: // y1
				return new Float(p.y1);

			case 19: // x2
				return new Float(p.x2);

			case 20: // y2
				return new Float(p.y2);

			case 21: // x3
				return new Float(p.x3);

			case 22: // y3
				return new Float(p.y3);

			case 23: // arg1
				return new Integer(p.intArg1);

			case 24: // arg2
				return new Integer(p.intArg2);

			case 25: // kind
				return new Integer(p.kind);

			default:
				return null;
		}
	}

	public void setProperty(Object v, int type, int index) {
		if (type == 28) { // count
			pointCount = ((Integer) v).intValue() + 1;
			return;
		}
		else if (type == 12) { // stroke-width
			strokeWidth = ((Float) v).floatValue();
			return;
		}

		ShapeParams p;
		if (index == 0) {
			p = start;
		}
		else if (index == 1) {
			p = end;
		}
		else {
			return;
		}

		switch (type) {
			case 17: // x1
				p.x1 = ((Float) v).floatValue();
				break;

			case 18: // y1
				p.y1 = ((Float) v).floatValue();
				break;

			case 19: // x2
				p.x2 = ((Float) v).floatValue();
				break;

			case 20: // y2
				p.y2 = ((Float) v).floatValue();
				break;

			case 21: // x3
				p.x3 = ((Float) v).floatValue();
				break;

			case 22: // y3
				p.y3 = ((Float) v).floatValue();
				break;

			case 23: // arg1
				p.intArg1 = ((Integer) v).intValue();
				break;

			case 24: // arg2
				p.intArg2 = ((Integer) v).intValue();
				break;

			case 25: // kind
				p.kind = ((Integer) v).intValue();
				break;
		}
	}


	public void writeSvg(PrintStream svg) {
		float[][] coords = new float[2][];

		coords[0] = ImageMath.gradientValues(start, pointCount);
		coords[1] = ImageMath.gradientValues(end, pointCount);

		svg.print("\t\t\t<polyline");

		svg.print(" points=\"");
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
