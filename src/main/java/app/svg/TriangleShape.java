/*
 * Draws a series of count triangles whose color and three vertices are each spread across the
 * series from seven parameter sets. load and save stream the element in a fixed order. prepare
 * expands the sets into per-triangle color and coordinate arrays through ImageMath, refresh turns
 * the coordinates into screen integers, and paint fills or outlines each triangle. applyKeyframes,
 * getProperty and setProperty address a set by slot index 0 to 6 and a property code, and a change
 * reaches the screen only after prepare and then refresh.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriangleShape extends Element {
	/**
	 * Triangle count, which sizes every per-triangle array; load reads it as an unsigned short.
	 */
	private int count;
	/**
	 * Rows 0 to 5 hold x1, y1, x2, y2, x3 and y3 per triangle; each prepare replaces the rows.
	 */
	private float[][] coords;
	private int[] colors;
	/**
	 * Pixel coordinates in the same row layout, allocated by prepare and filled by refresh.
	 */
	private int[][] screen;

	/**
	 * Slot order for animation and property access: 0 color, 1 x1, 2 y1, 3 x2, 4 y2, 5 x3, 6 y3.
	 */
	private ShapeParams colorParams, x1Params, y1Params, x2Params, y2Params, x3Params, y3Params;


	public TriangleShape() {
		colorParams = new ShapeParams();
		x1Params = new ShapeParams();
		y1Params = new ShapeParams();
		x2Params = new ShapeParams();
		y2Params = new ShapeParams();
		x3Params = new ShapeParams();
		y3Params = new ShapeParams();
		coords = new float[6][];
		count = 2;
	}


	/**
	 * The field order must match save exactly, or existing streams misread.
	 */
	public void load(DataInputStream input) throws IOException {
		name = input.readUTF();
		setFlags(input.readUnsignedByte());

		count = input.readUnsignedShort();

		colorParams = new ShapeParams(input);

		x1Params = new ShapeParams(input);
		y1Params = new ShapeParams(input);
		x2Params = new ShapeParams(input);
		y2Params = new ShapeParams(input);
		x3Params = new ShapeParams(input);
		y3Params = new ShapeParams(input);

		readExtras(input);
	}

	public void save(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeByte(getFlags());

		output.writeShort(count);

		colorParams.save(output);

		x1Params.save(output);
		y1Params.save(output);
		x2Params.save(output);
		y2Params.save(output);
		x3Params.save(output);
		y3Params.save(output);

		writeExtras(output);
	}

	/**
	 * Must run after any change to count or params and before refresh, because screen is
	 * reallocated here at the current count and refresh indexes every array up to count.
	 */
	public void prepare() {
		colors = ImageMath.gradientColors(colorParams, count);

		coords[0] = ImageMath.gradientValues(x1Params, count);
		coords[1] = ImageMath.gradientValues(y1Params, count);
		coords[2] = ImageMath.gradientValues(x2Params, count);
		coords[3] = ImageMath.gradientValues(y2Params, count);
		coords[4] = ImageMath.gradientValues(x3Params, count);
		coords[5] = ImageMath.gradientValues(y3Params, count);

		screen = new int[6][count];
	}

	/**
	 * Even rows use axis code 0 and odd rows axis code 1, so every x goes through one conversion
	 * and every y through the other.
	 */
	public void refresh() {
		for (int i=0; i<count; i++) {
			screen[0][i] = toPixel(coords[0][i], 0);
			screen[1][i] = toPixel(coords[1][i], 1);
			screen[2][i] = toPixel(coords[2][i], 0);
			screen[3][i] = toPixel(coords[3][i], 1);
			screen[4][i] = toPixel(coords[4][i], 0);
			screen[5][i] = toPixel(coords[5][i], 1);
		}
	}

	/**
	 * When the document background is visible, each triangle sets its own color; otherwise every
	 * triangle is drawn in the color g already holds.
	 */
	public void paint(Graphics g) {
		if (hidden) {
			return;
		}
		g.setStrokeStyle(strokeStyle);

		if (parent.document.backgroundVisible) {
			if (filled) {
				for (int i=0; i<count; i++) {
					g.setColor(colors[i]);
					g.fillTriangle(screen[0][i], screen[1][i], screen[2][i], screen[3][i], screen[4][i], screen[5][i]);
				}
			}
			else {
				// An outline takes three drawLine calls, the last closing vertex 3 back to vertex
				// 1, because MIDP Graphics offers fillTriangle but no triangle outline.
				for (int i=0; i<count; i++) {
					g.setColor(colors[i]);
					g.drawLine(screen[0][i], screen[1][i], screen[2][i], screen[3][i]);
					g.drawLine(screen[2][i], screen[3][i], screen[4][i], screen[5][i]);
					g.drawLine(screen[4][i], screen[5][i], screen[0][i], screen[1][i]);
				}
			}
		}
		else {
			if (filled) {
				for (int i=0; i<count; i++) {
					g.fillTriangle(screen[0][i], screen[1][i], screen[2][i], screen[3][i], screen[4][i], screen[5][i]);
				}
			}
			else {
				for (int i=0; i<count; i++) {
					g.drawLine(screen[0][i], screen[1][i], screen[2][i], screen[3][i]);
					g.drawLine(screen[2][i], screen[3][i], screen[4][i], screen[5][i]);
					g.drawLine(screen[4][i], screen[5][i], screen[0][i], screen[1][i]);
				}
			}
		}
	}

	/**
	 * Advances each animator to the document frame and writes each active value into the slot
	 * chosen by index; opacity (property 0) does not mark a change. prepare and refresh rerun only
	 * when update is true and changed is set, either by the caller or by an animator.
	 */
	public void applyKeyframes(boolean update, boolean changed) {
		ShapeParams params;

		for (int i=0; i<animatorCount; i++) {
			Animator a = (Animator) animators.elementAt(i);
			a.advance(parent.document.frame);

			if (a.isActive()) {
				int property = a.getProperty();

				if (property == 0) {
					setOpacity(ImageMath.valueAt(a.getTarget(), a.progress()));
				}
				else {
					int index = a.getIndex();

					// Slot 0 accepts only properties 23 and 24, blended as colors with colorAt;
					// other properties at slot 0, and any index above 6, are skipped.
					if (index == 0) {
						if (property == 23) {
							colorParams.intArg1 = ImageMath.colorAt(a.getTarget(), a.progress());
							changed = true;
						}
						else if (property == 24) {
							colorParams.intArg2 = ImageMath.colorAt(a.getTarget(), a.progress());
							changed = true;
						}
						continue;
					}
					else if (index == 1) {
						params = x1Params;
					}
					else if (index == 2) {
						params = y1Params;
					}
					else if (index == 3) {
						params = x2Params;
					}
					else if (index == 4) {
						params = y2Params;
					}
					else if (index == 5) {
						params = x3Params;
					}
					else if (index == 6) {
						params = y3Params;
					}
					else {
						continue;
					}

					// Codes outside 17 to 24 match no case and change nothing.
					switch (property) {
						case 17: // x1
							params.x1 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 18: // y1
							params.y1 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 19: // x2
							params.x2 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 20: // y2
							params.y2 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 21: // x3
							params.x3 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 22: // y3
							params.y3 = ImageMath.valueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 23: // arg1
							params.intArg1 = ImageMath.intValueAt(a.getTarget(), a.progress());
							changed = true;
							break;

						case 24: // arg2
							params.intArg2 = ImageMath.intValueAt(a.getTarget(), a.progress());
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
	 * Property 27 returns count whatever the index. Otherwise the value comes from the indexed
	 * slot: Float for 17 to 22, Integer for 23 to 25, and null for an unknown index or property.
	 */
	public Object getProperty(int property, int index) {
		if (property == 27) {
			return new Integer(count);
		}

		ShapeParams params;
		if (index == 0) {
			params = colorParams;
		}
		else if (index == 1) {
			params = x1Params;
		}
		else if (index == 2) {
			params = y1Params;
		}
		else if (index == 3) {
			params = x2Params;
		}
		else if (index == 4) {
			params = y2Params;
		}
		else if (index == 5) {
			params = x3Params;
		}
		else if (index == 6) {
			params = y3Params;
		}
		else {
			return null;
		}

		switch (property) {
			case 17: // x1
				return new Float(params.x1);

			case 18: // y1
				return new Float(params.y1);

			case 19: // x2
				return new Float(params.x2);

			case 20: // y2
				return new Float(params.y2);

			case 21: // x3
				return new Float(params.x3);

			case 22: // y3
				return new Float(params.y3);

			case 23: // arg1
				return new Integer(params.intArg1);

			case 24: // arg2
				return new Integer(params.intArg2);

			case 25: // kind
				return new Integer(params.kind);

			default:
				return null;
		}
	}

	/**
	 * value must be an Integer for 23 to 25 and 27 and a Float for 17 to 22, or the cast fails.
	 * The new value is only stored, so prepare and refresh must follow before the next paint.
	 */
	public void setProperty(Object value, int property, int index) {
		if (property == 27) {
			count = ((Integer) value).intValue();
			return;
		}

		ShapeParams params;
		if (index == 0) {
			params = colorParams;
		}
		else if (index == 1) {
			params = x1Params;
		}
		else if (index == 2) {
			params = y1Params;
		}
		else if (index == 3) {
			params = x2Params;
		}
		else if (index == 4) {
			params = y2Params;
		}
		else if (index == 5) {
			params = x3Params;
		}
		else if (index == 6) {
			params = y3Params;
		}
		else {
			return;
		}

		switch (property) {
			case 17: // x1
				params.x1 = ((Float) value).floatValue();
				break;

			case 18: // y1
				params.y1 = ((Float) value).floatValue();
				break;

			case 19: // x2
				params.x2 = ((Float) value).floatValue();
				break;

			case 20: // y2
				params.y2 = ((Float) value).floatValue();
				break;

			case 21: // x3
				params.x3 = ((Float) value).floatValue();
				break;

			case 22: // y3
				params.y3 = ((Float) value).floatValue();
				break;

			case 23: // arg1
				params.intArg1 = ((Integer) value).intValue();
				break;

			case 24: // arg2
				params.intArg2 = ((Integer) value).intValue();
				break;

			case 25: // kind
				params.kind = ((Integer) value).intValue();
				break;
		}
	}

}
