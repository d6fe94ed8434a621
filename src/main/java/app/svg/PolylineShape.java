package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolylineShape extends Element {

	private ShapeParams startPoint, endPoint;
	private float[][] coords = new float[2][];
	private int[][] screenCoords = new int[2][];
	private int pointCount;

	public PolylineShape() {
		startPoint = new ShapeParams();
		endPoint = new ShapeParams();
		pointCount = 3;
	}

	public final void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		color = input.readInt();
		setFlags(input.readUnsignedByte());

		pointCount = input.readUnsignedShort() + 1;
		startPoint = new ShapeParams(input);
		endPoint = new ShapeParams(input);

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeInt(color);
		output.writeByte(getFlags());

		output.writeShort(pointCount - 1);
		startPoint.save(output);
		endPoint.save(output);

		writeExtras(output);
	}

	public final void prepare() {
		coords[0] = ImageMath.gradientValues(startPoint, pointCount);
		coords[1] = ImageMath.gradientValues(endPoint, pointCount);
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

		if (parent.document.backgroundVisible) {
			g.setColor(color);
		}
		g.setStrokeStyle(strokeStyle);
		for (int i = 1; i < pointCount; i++) {
			g.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[0][i-1], screenCoords[1][i-1]);
		}
	}

	public final void applyKeyframes(boolean recompute, boolean sign) {
		for (int i = 0; i < animatorCount; i++) {
			Animator anim = (Animator) animators.elementAt(i);
			anim.advance(parent.document.frame);

			if (!anim.isActive()) continue;

			int property = anim.getProperty();

			if (property == 0) {
				setOpacity(ImageMath.valueAt(anim.getTarget(), anim.progress()));
			} else if (property == 1) {
				color = ImageMath.colorAt(anim.getTarget(), anim.progress());
			} else {
				ShapeParams ts;
				int index = anim.getIndex ();
				if (index == 0) ts = startPoint;
				else if (index == 1) ts = endPoint;
				else continue;

				switch (property) {
				case 17:
					ts.x1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 18:
					ts.y1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 19:
					ts.x2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 20:
					ts.y2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 21:
					ts.x3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 22:
					ts.y3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 23:
					ts.intArg1 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				case 24:
					ts.intArg2 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
					sign = true;
					break;
				}
			}
		}

		if (recompute && sign) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 28) {
			return new Integer(pointCount - 1);
		} else {
			ShapeParams ts;
			if (index == 0) ts = startPoint;
			else if (index == 1) ts = endPoint;
			else return null;

			switch (property) {
			case 17:
				return new Float(ts.x1);
			case 18:
				return new Float(ts.y1);
			case 19:
				return new Float(ts.x2);
			case 20:
				return new Float(ts.y2);
			case 21:
				return new Float(ts.x3);
			case 22:
				return new Float(ts.y3);
			case 23:
				return new Integer(ts.intArg1);
			case 24:
				return new Integer(ts.intArg2);
			case 25:
				return new Integer(ts.kind);
			}
		}
		return null;
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 28) {
			pointCount = ((Integer) value).intValue() + 1;
		} else {
			ShapeParams ts;
			if (index == 0) ts = startPoint;
			else if (index == 1) ts = endPoint;
			else return;

			switch (property) {
			case 17:
				ts.x1 = ((Float) value).floatValue();
				break;
			case 18:
				ts.y1 = ((Float) value).floatValue();
				break;
			case 19:
				ts.x2 = ((Float) value).floatValue();
				break;
			case 20:
				ts.y2 = ((Float) value).floatValue();
				break;
			case 21:
				ts.x3 = ((Float) value).floatValue();
				break;
			case 22:
				ts.y3 = ((Float) value).floatValue();
				break;
			case 23:
				ts.intArg1 = ((Integer) value).intValue();
				break;
			case 24:
				ts.intArg2 = ((Integer) value).intValue();
				break;
			case 25:
				ts.kind = ((Integer) value).intValue();
			}
		}
	}

	public final void writeSvg(PrintStream out) {
		out.print("\t\t\t<polyline");
		out.print(" points=\"");
		out.print(Integer.toString(screenCoords[0][0]) + " " + Integer.toString(screenCoords[1][0]));
		for (int i = 1; i < pointCount; i++) {
			out.print(", " + Integer.toString(screenCoords[0][i]) + " " + Integer.toString(screenCoords[1][i]));
		}
		out.print("\"");
		writeSvgAttributes(out, true, false);
		out.println("/>");
	}
}
