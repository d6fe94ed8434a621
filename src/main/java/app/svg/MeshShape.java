/*
 * Draws rows of closed outlines or filled polygons whose position, size, angle and color change
 * smoothly from row to row. Seven ShapeParams blocks, one per attribute, each give a gradient
 * across rowCount rows. prepare expands each block into one value per row, builds columnCount ring
 * points for each row, and allocates the screen buffer. refresh converts those points to pixels,
 * and paint draws each row as a triangle fan or as a closed loop of lines. Animators and
 * setProperty pick a block by index, 0 for color and 1 to 6 for the others, and animator changes
 * rebuild everything through prepare and refresh.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MeshShape extends Element {

	/**
	 * points[row][column] holds an (x, y) pair in shape units.
	 */
	private float[][][] points;
	/**
	 * Pixel copy of points, sized rowCount by columnCount when prepare runs.
	 */
	private int[][][] screenPoints;
	private int[] colors;

	private ShapeParams colorParams, xParams, yParams, widthParams, heightParams,
		angleParams, rotationParams;
	/**
	 * rowCount is the number of rings and columnCount the number of points in each ring.
	 */
	private int rowCount, columnCount;

	public MeshShape() {
		colorParams = new ShapeParams();
		xParams = new ShapeParams();
		yParams = new ShapeParams();
		widthParams = new ShapeParams();
		heightParams = new ShapeParams();
		angleParams = new ShapeParams();
		rotationParams = new ShapeParams();
		columnCount = 3;
		rowCount = 2;
	}

	public final void load(DataInputStream input) throws IOException {
		// No single color is stored; the row colors come only from colorParams.
		name = input.readUTF();
		setFlags(input.readUnsignedByte());

		// rowCount comes before the parameter blocks and columnCount after them, and save must
		// keep this order.
		rowCount = input.readUnsignedShort();
		colorParams = new ShapeParams(input);
		xParams = new ShapeParams(input);
		yParams = new ShapeParams(input);
		widthParams = new ShapeParams(input);
		heightParams = new ShapeParams(input);
		angleParams = new ShapeParams(input);
		rotationParams = new ShapeParams(input);
		columnCount = input.readUnsignedShort();

		readExtras(input);
	}

	public final void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeByte(getFlags());

		output.writeShort(rowCount);
		colorParams.save(output);
		xParams.save(output);
		yParams.save(output);
		widthParams.save(output);
		heightParams.save(output);
		angleParams.save(output);
		rotationParams.save(output);
		output.writeShort(columnCount);

		writeExtras(output);
	}

	/**
	 * Computes per-row colors and the ring of points of every row from
	 * the gradient parameters.
	 */
	public final void prepare() {
		// One color per row, used only when the background is visible.
		colors = ImageMath.gradientColors(colorParams, rowCount);

		float[][] values = new float[4][];
		values[0] = ImageMath.gradientValues(xParams, rowCount);
		values[1] = ImageMath.gradientValues(yParams, rowCount);
		values[2] = ImageMath.gradientValues(widthParams, rowCount);
		values[3] = ImageMath.gradientValues(heightParams, rowCount);

		int[][] angles = new int[2][];
		// Angle and rotation gradients are whole numbers, while the other four are floats.
		angles[0] = ImageMath.gradientInts(angleParams, rowCount);
		angles[1] = ImageMath.gradientInts(rotationParams, rowCount);

		points = new float[rowCount][][];
		for (int i = 0; i < rowCount; i++) {
			points[i] = ImageMath.ringPoints(values[0][i], values[1][i],
					values[2][i], values[3][i], columnCount,
					angles[0][i], angles[1][i]);
		}
		// This is rebuilt here because refresh writes into it for every row and column, so
		// changing either count needs a new prepare first.
		screenPoints = new int[rowCount][columnCount][2];
	}

	public final void refresh() {
		for(int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				screenPoints[i][j][0] = toPixel(points[i][j][0], 0);
				screenPoints[i][j][1] = toPixel(points[i][j][1], 1);
			}
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;

		// Index of the last ring point, used to close each outline back to point 0.
		int lastIndex = columnCount - 1;
		g.setStrokeStyle(strokeStyle);

		// With the background visible each row gets its gradient color; otherwise no color is set
		// and the current color of the Graphics is used.
		if (parent.document.backgroundVisible) {
			if (filled) {
				for (int i = 0; i < rowCount; i++) {
					g.setColor(colors[i]);
					// draw as triangle fan around the first point
					for (int j = 2; j < columnCount; j++) {
						// A ring of n points gives n - 2 triangles; with 3 columns this is a
						// single triangle (0, 2, 1).
						g.fillTriangle(screenPoints[i][0][0], screenPoints[i][0][1],
								screenPoints[i][j][0], screenPoints[i][j][1],
								screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
				}
			} else {
				for(int i = 0; i < rowCount; i++) {
					g.setColor(colors[i]);
					// Joins neighbouring points, giving columnCount - 1 edges; the line after the
					// loop closes the ring, so 3 columns give the edges 1-0, 2-1 and 0-2.
					for (int j = 1; j < columnCount; j++) {
						g.drawLine(screenPoints[i][j][0], screenPoints[i][j][1],
								screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
					g.drawLine(screenPoints[i][0][0], screenPoints[i][0][1],
							screenPoints[i][lastIndex][0], screenPoints[i][lastIndex][1]);
				}
			}
		} else {
			// Same geometry as above, but without setting colors.
			if (filled) {
				// draw as triangle fan around the first point
				for (int i = 0; i < rowCount; i++) {
					for (int j = 2; j < columnCount; j++) {
						g.fillTriangle(screenPoints[i][0][0], screenPoints[i][0][1],
								screenPoints[i][j][0], screenPoints[i][j][1],
								screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
				}
			} else {
				for(int i = 0; i < rowCount; i++) {
					for (int j = 1; j < columnCount; j++) {
						g.drawLine(screenPoints[i][j][0], screenPoints[i][j][1],
								screenPoints[i][j-1][0],screenPoints[i][j-1][1]);
					}
					g.drawLine(screenPoints[i][0][0], screenPoints[i][0][1],
							screenPoints[i][lastIndex][0], screenPoints[i][lastIndex][1]);
				}
			}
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
				continue;
			}

			int index = anim.getIndex();
			// Index 0 is the color block, and here only its two end colors (23, 24) can be
			// animated, through colorAt; every other property on index 0 is ignored.
			if (index == 0) {
				// color gradient end points
				if (property == 23) {
					colorParams.intArg1 = ImageMath.colorAt(anim.getTarget(), anim.progress());
					changed = true;
				} else if (property == 24) {
					colorParams.intArg2 = ImageMath.colorAt(anim.getTarget(), anim.progress());
					changed = true;
				}
				continue;
			}

			ShapeParams params;
			if (index == 1) {
				params = xParams;
			} else if (index == 2) {
				params = yParams;
			} else if (index == 3) {
				params = widthParams;
			} else if (index == 4) {
				params = heightParams;
			} else if (index == 5) {
				params = angleParams;
			} else if (index == 6) {
				params = rotationParams;
			} else {
				// Indices above 6 name no block, so the animator is skipped.
				continue;
			}

			switch (property) {
			case 17:
				params.x1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 18:
				params.y1 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 19:
				params.x2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 20:
				params.y2 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 21:
				params.x3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 22:
				params.y3 = ImageMath.valueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 23:
				// For the number blocks, 23 and 24 are read through intValueAt, not colorAt.
				params.intArg1 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			case 24:
				params.intArg2 = ImageMath.intValueAt(anim.getTarget(), anim.progress());
				changed = true;
				break;
			}
		}

		// Opacity never sets changed, so fading alone does not rebuild the mesh.
		if (update && changed) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 27) {
			// 27 and 26 are answered before the block lookup, so they work with any index.
			return new Integer(rowCount);
		} else if (property == 26) {
			return new Integer(columnCount);
		}

		ShapeParams params;
		if (index == 0) {
			params = colorParams;
		} else if (index == 1) {
			params = xParams;
		} else if (index == 2) {
			params = yParams;
		} else if (index == 3) {
			params = widthParams;
		} else if (index == 4) {
			params = heightParams;
		} else if (index == 5) {
			params = angleParams;
		} else if (index == 6) {
			params = rotationParams;
		} else {
			return null;
		}

		switch (property) {
		case 17:
			return new Float(params.x1);
		case 18:
			return new Float(params.y1);
		case 19:
			return new Float(params.x2);
		case 20:
			return new Float(params.y2);
		case 21:
			return new Float(params.x3);
		case 22:
			return new Float(params.y3);
		case 23:
			return new Integer(params.intArg1);
		case 24:
			return new Integer(params.intArg2);
		case 25:
			// kind can be read and set, but no animator changes it.
			return new Integer(params.kind);
		default:
			return null;
		}
	}

	public final void setProperty(Object value, int property, int index) {
		if (property == 27) {
			// Counts are only stored here; prepare must run before refresh or paint use them.
			rowCount = ((Integer) value).intValue();
			return;
		} else if (property == 26) {
			columnCount = ((Integer) value).intValue();
			return;
		}

		ShapeParams params;
		if (index == 0) {
			params = colorParams;
		} else if (index == 1) {
			params = xParams;
		} else if (index == 2) {
			params = yParams;
		} else if (index == 3) {
			params = widthParams;
		} else if (index == 4) {
			params = heightParams;
		} else if (index == 5) {
			params = angleParams;
		} else if (index == 6) {
			params = rotationParams;
		} else {
			return;
		}

		switch (property) {
		case 17:
			params.x1 = ((Float) value).floatValue();
			break;
		case 18:
			params.y1 = ((Float) value).floatValue();
			break;
		case 19:
			params.x2 = ((Float) value).floatValue();
			break;
		case 20:
			params.y2 = ((Float) value).floatValue();
			break;
		case 21:
			params.x3 = ((Float) value).floatValue();
			break;
		case 22:
			params.y3 = ((Float) value).floatValue();
			break;
		case 23:
			params.intArg1 = ((Integer) value).intValue();
			break;
		case 24:
			params.intArg2 = ((Integer) value).intValue();
			break;
		case 25:
			params.kind = ((Integer) value).intValue();
		}
	}
}
