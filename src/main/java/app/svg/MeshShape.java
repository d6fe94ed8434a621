package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MeshShape extends Element {

	private float[][][] patches;
	private int[][][] screenTriangles;
	private int[] colors;

	private ShapeParams colorParams, centerX, centerY, radiusX, radiusY,
		startAngle, sweepAngle;
	private int rowCount, columnCount;

	public MeshShape() {
		colorParams = new ShapeParams();
		centerX = new ShapeParams();
		centerY = new ShapeParams();
		radiusX = new ShapeParams();
		radiusY = new ShapeParams();
		startAngle = new ShapeParams();
		sweepAngle = new ShapeParams();
		columnCount = 3;
		rowCount = 2;
	}

	public final void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		setFlags(input.readUnsignedByte());

		rowCount = input.readUnsignedShort();
		colorParams = new ShapeParams(input);
		centerX = new ShapeParams(input);
		centerY = new ShapeParams(input);
		radiusX = new ShapeParams(input);
		radiusY = new ShapeParams(input);
		startAngle = new ShapeParams(input);
		sweepAngle = new ShapeParams(input);
		columnCount = input.readUnsignedShort();

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeByte(getFlags());

		output.writeShort(rowCount);
		colorParams.save(output);
		centerX.save(output);
		centerY.save(output);
		radiusX.save(output);
		radiusY.save(output);
		startAngle.save(output);
		sweepAngle.save(output);
		output.writeShort(columnCount);

		writeExtras(output);
	}

	/**
	 * Computes per-row colors and the ring of points of every row from
	 * the gradient parameters.
	 */
	public final void prepare() {
		colors = ImageMath.gradientColors(colorParams, rowCount);

		float[][] values = new float[4][];
		values[0] = ImageMath.gradientValues(centerX, rowCount);
		values[1] = ImageMath.gradientValues(centerY, rowCount);
		values[2] = ImageMath.gradientValues(radiusX, rowCount);
		values[3] = ImageMath.gradientValues(radiusY, rowCount);

		int[][] integers = new int[2][];
		integers[0] = ImageMath.gradientInts(startAngle, rowCount);
		integers[1] = ImageMath.gradientInts(sweepAngle, rowCount);

		patches = new float[rowCount][][];
		for (int i = 0; i < rowCount; i++) {
			patches[i] = ImageMath.ringPoints(values[0][i], values[1][i],
					values[2][i], values[3][i], columnCount,
					integers[0][i], integers[1][i]);
		}
		screenTriangles = new int[rowCount][columnCount][2];
	}

	public final void refresh() {
		for(int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				screenTriangles[i][j][0] = toPixel(patches[i][j][0], 0);
				screenTriangles[i][j][1] = toPixel(patches[i][j][1], 1);
			}
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;

		int lastIndex = columnCount - 1;
		g.setStrokeStyle(strokeStyle);

		if (parent.document.backgroundVisible) {
			if (filled) {
				for (int i = 0; i < rowCount; i++) {
					g.setColor(colors[i]);
					// draw as triangle fan around the first point
					for (int j = 2; j < columnCount; j++) {
						g.fillTriangle(screenTriangles[i][0][0], screenTriangles[i][0][1],
								screenTriangles[i][j][0], screenTriangles[i][j][1],
								screenTriangles[i][j-1][0], screenTriangles[i][j-1][1]);
					}
				}
			} else {
				for(int i = 0; i < rowCount; i++) {
					g.setColor(colors[i]);
					for (int j = 1; j < columnCount; j++) {
						g.drawLine(screenTriangles[i][j][0], screenTriangles[i][j][1],
								screenTriangles[i][j-1][0], screenTriangles[i][j-1][1]);
					}
					g.drawLine(screenTriangles[i][0][0], screenTriangles[i][0][1],
							screenTriangles[i][lastIndex][0], screenTriangles[i][lastIndex][1]);
				}
			}
		} else {
			if (filled) {
				// draw as triangle fan around the first point
				for (int i = 0; i < rowCount; i++) {
					for (int j = 2; j < columnCount; j++) {
						g.fillTriangle(screenTriangles[i][0][0], screenTriangles[i][0][1],
								screenTriangles[i][j][0], screenTriangles[i][j][1],
								screenTriangles[i][j-1][0], screenTriangles[i][j-1][1]);
					}
				}
			} else {
				for(int i = 0; i < rowCount; i++) {
					for (int j = 1; j < columnCount; j++) {
						g.drawLine(screenTriangles[i][j][0], screenTriangles[i][j][1],
								screenTriangles[i][j-1][0],screenTriangles[i][j-1][1]);
					}
					g.drawLine(screenTriangles[i][0][0], screenTriangles[i][0][1],
							screenTriangles[i][lastIndex][0], screenTriangles[i][lastIndex][1]);
				}
			}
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
				continue;
			}

			int index = anim.getIndex();
			if (index == 0) {
				// color gradient end points
				if (property == 23) {
					colorParams.intArg1 = ImageMath.colorAt(anim.getTarget(), anim.progress());
					sign = true;
				} else if (property == 24) {
					colorParams.intArg2 = ImageMath.colorAt(anim.getTarget(), anim.progress());
					sign = true;
				}
				continue;
			}

			ShapeParams ts;
			if (index == 1) {
				ts = centerX;
			} else if (index == 2) {
				ts = centerY;
			} else if (index == 3) {
				ts = radiusX;
			} else if (index == 4) {
				ts = radiusY;
			} else if (index == 5) {
				ts = startAngle;
			} else if (index == 6) {
				ts = sweepAngle;
			} else {
				continue;
			}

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

		if (recompute && sign) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 27) {
			return new Integer(rowCount);
		} else if (property == 26) {
			return new Integer(columnCount);
		}

		ShapeParams ts;
		if (index == 0) {
			ts = colorParams;
		} else if (index == 1) {
			ts = centerX;
		} else if (index == 2) {
			ts = centerY;
		} else if (index == 3) {
			ts = radiusX;
		} else if (index == 4) {
			ts = radiusY;
		} else if (index == 5) {
			ts = startAngle;
		} else if (index == 6) {
			ts = sweepAngle;
		} else {
			return null;
		}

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
		default:
			return null;
		}
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 27) {
			rowCount = ((Integer) value).intValue();
			return;
		} else if (property == 26) {
			columnCount = ((Integer) value).intValue();
			return;
		}

		ShapeParams ts;
		if (index == 0) {
			ts = colorParams;
		} else if (index == 1) {
			ts = centerX;
		} else if (index == 2) {
			ts = centerY;
		} else if (index == 3) {
			ts = radiusX;
		} else if (index == 4) {
			ts = radiusY;
		} else if (index == 5) {
			ts = startAngle;
		} else if (index == 6) {
			ts = sweepAngle;
		} else {
			return;
		}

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
