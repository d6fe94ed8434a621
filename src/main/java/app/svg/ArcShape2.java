package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ArcShape2 extends Element {
	private int count;
	private float[][] coords;
	private int[] colors;
	private int[] startAngles;
	private int[] sweepAngles;
	private int[][] screen;

	private ShapeParams origin, pointA, pointB, pointC, pointD, startAngleSet, sweepAngleSet;


	public ArcShape2() {
		origin = new ShapeParams();
		pointA = new ShapeParams();
		pointB = new ShapeParams();
		pointC = new ShapeParams();
		pointD = new ShapeParams();
		startAngleSet = new ShapeParams();
		sweepAngleSet = new ShapeParams();
		coords = new float[4][];
		count = 2;
	}


	public void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		setFlags(input.readUnsignedByte());

		count = input.readUnsignedShort();

		origin = new ShapeParams(input);

		pointA = new ShapeParams(input);
		pointB = new ShapeParams(input);
		pointC = new ShapeParams(input);
		pointD = new ShapeParams(input);
		startAngleSet = new ShapeParams(input);
		sweepAngleSet = new ShapeParams(input);

		readExtras(input);
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeByte(getFlags());

		output.writeShort(count);

		origin.save(output);

		pointA.save(output);
		pointB.save(output);
		pointC.save(output);
		pointD.save(output);
		startAngleSet.save(output);
		sweepAngleSet.save(output);

		writeExtras(output);
	}

	public void prepare() {
		colors = ImageMath.gradientColors(origin, count);

		coords[0] = ImageMath.gradientValues(pointA, count);
		coords[1] = ImageMath.gradientValues(pointB, count);
		coords[2] = ImageMath.gradientValues(pointC, count);
		coords[3] = ImageMath.gradientValues(pointD, count);

		startAngles = ImageMath.gradientInts(startAngleSet, count);
		sweepAngles = ImageMath.gradientInts(sweepAngleSet, count);

		screen = new int[4][count];
	}

	public void refresh() {
		for (int i=0; i<count; i++) {
			screen[0][i] = toPixel(coords[0][i], 0);
			screen[1][i] = toPixel(coords[1][i], 1);
			screen[2][i] = toPixel(coords[2][i], 2);
			screen[3][i] = toPixel(coords[3][i], 3);
		}
	}

	public void paint(Graphics g) {
		if (hidden) {
			return;
		}

		g.setStrokeStyle(strokeStyle);

		if (parent.document.backgroundVisible) {
			if (filled) {
				for (int i=0; i<count; i++) {
					g.setColor(colors[i]);
					g.fillArc(screen[0][i], screen[1][i], screen[2][i], screen[3][i], startAngles[i], sweepAngles[i]);
				}
			}
			else {
				for (int i=0; i<count; i++) {
					g.setColor(colors[i]);
					g.drawArc(screen[0][i], screen[1][i], screen[2][i], screen[3][i], startAngles[i], sweepAngles[i]);
				}
			}
		}
		else {
			if (filled) {
				for (int i=0; i<count; i++) {
					g.fillArc(screen[0][i], screen[1][i], screen[2][i], screen[3][i], startAngles[i], sweepAngles[i]);
				}
			}
			else {
				for (int i=0; i<count; i++) {
					g.drawArc(screen[0][i], screen[1][i], screen[2][i], screen[3][i], startAngles[i], sweepAngles[i]);
				}
			}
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
				else {
					int index = a.getIndex();

					if (index == 0) {
						if (type == 23) {
							origin.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
							evolve = true;
						}
						else if (type == 24) {
							origin.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
							evolve = true;
						}
						continue;
					}
					else if (index == 1) {
						p = pointA;
					}
					else if (index == 2) {
						p = pointB;
					}
					else if (index == 3) {
						p = pointC;
					}
					else if (index == 4) {
						p = pointD;
					}
					else if (index == 5) {
						p = startAngleSet;
					}
					else if (index == 6) {
						p = sweepAngleSet;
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
		if (type == 27) {
			return new Integer(count);
		}

		ShapeParams p;
		if (index == 0) {
			p = origin;
		}
		else if (index == 1) {
			p = pointA;
		}
		else if (index == 2) {
			p = pointB;
		}
		else if (index == 3) {
			p = pointC;
		}
		else if (index == 4) {
			p = pointD;
		}
		else if (index == 5) {
			p = startAngleSet;
		}
		else if (index == 6) {
			p = sweepAngleSet;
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
		if (type == 27) {
			count = ((Integer) v).intValue();
			return;
		}

		ShapeParams p;
		if (index == 0) {
			p = origin;
		}
		else if (index == 1) {
			p = pointA;
		}
		else if (index == 2) {
			p = pointB;
		}
		else if (index == 3) {
			p = pointC;
		}
		else if (index == 4) {
			p = pointD;
		}
		else if (index == 5) {
			p = startAngleSet;
		}
		else if (index == 6) {
			p = sweepAngleSet;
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

}
