/*
 * Abstract base for the elements of a drawing. It holds each element's name, colour, style flags,
 * animator list and parent group, and leaves loading, saving, painting, keyframes and property
 * access to subclasses. A subclass such as ThinPolygon calls setFlags/getFlags and
 * readExtras/writeExtras inside its own load and save, so the flags byte and the animator list
 * keep one layout. Coordinates are kept in model units and turned into pixels through the parent
 * group's matrix. A static label table and the create/typeCode pair map numeric type ids to names
 * and to concrete classes.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Element
{

	// [0] layer, [1] default name, [2..33] element types,
	// [34..58] animated properties, [59..64] filters
	public static final String[] namePrefixes = {
		"Layer", "Untitled",
		"Clip", "Line", "Arc", "Rect", "Round rect", "Dot", "Triangle",
		"Polyline", "Polygon", "Wave", "Curve",
		"Thick line", "Thick rect", "Thick triangle", "Thick polyline",
		"Thick polygon", "Thick wave", "Thick curve",
		"Image", "Image arc", "Image round rect", "Image triangle", "Image polygon",
		"Gradient", "Radial gradient",
		"Lines", "Arcs", "Rects", "Round rects", "Points", "Triangles", "Polygons",
		"Opacity", "Color", "X", "Y", "Width", "Height", "Arc width", "Arc height",
		"Start angle", "Sweep angle", "Angle", "Rotation", "Thickness",
		"Offset X", "Offset Y", "Scale X", "Scale Y",
		"X1", "Y1", "X2", "Y2", "X3", "Y3", "Value 1", "Value 2",
		"Color swap", "Flood fill", "Color key", "Color transform", "Convolution", "Logic"
	};

	// Document used while a layer has no movie
	public static Movie defaultDocument;

	/**
	 * Starts as the default name; setName(null) restores the same value.
	 */
	protected String  name = defaultName();
	protected int     color = 0xff000000;
	protected boolean hidden;
	protected boolean filled;
	protected int     strokeStyle = Graphics.SOLID;
	protected Vector  animators = new Vector();
	/**
	 * Mirrors animators.size(): addAnimator, removeAnimator and readExtras reset it, and the loops
	 * in findAnimator and writeExtras run only up to this count.
	 */
	protected int     animatorCount;
	/**
	 * Set by attach. toPixel and fromPixel read parent.matrix, so an element needs a parent before
	 * any coordinate conversion.
	 */
	protected Group   parent;

	public abstract void load(DataInputStream dis) throws IOException;

	public abstract void save(DataOutputStream dos) throws IOException;

	// Geometry in model units
	public void prepare()
	{
	}

	// Geometry in pixels
	public void refresh()
	{
	}

	public void attach(Group group)
	{
		parent = group;
	}

	public abstract void applyKeyframes(boolean update, boolean changed);

	public abstract void paint(Graphics g);

	public abstract Object getProperty(int property, int index);

	public abstract void setProperty(Object value, int property, int index);

	public void writeSvg(PrintStream ps)
	{
	}

	// Simple get/set methods
	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		if (name != null)
		{
			this.name = name;
		}
		else
			this.name = defaultName();
	}

	public final int getColor()
	{
		return color;
	}

	public final void setColor(int color)
	{
		this.color = color;
	}

	public final boolean isFilled()
	{
		return filled;
	}

	public final boolean isDotted()
	{
		return strokeStyle == Graphics.DOTTED;
	}

	public final boolean isHidden()
	{
		return hidden;
	}

	public final void setFilled(boolean value)
	{
		filled = value;
	}

	public final void setDotted(boolean value)
	{
		strokeStyle = value ? Graphics.DOTTED : Graphics.SOLID;
	}

	public final void setHidden(boolean value)
	{
		hidden = value;
	}

	// Flags byte: bit 0 filled, bit 1 dotted, bit 2 hidden
	protected final void setFlags(int flags)
	{
		// Each bit maps to one setter, so a flags byte of 5 (binary 101) gives filled, solid and
		// hidden.
		setFilled((flags & 1) != 0);
		setDotted((flags & 2) != 0);
		setHidden((flags & 4) != 0);
	}

	protected final int getFlags()
	{
		return (isFilled() ? 1 : 0) | (isDotted() ? 2 : 0) | (isHidden() ? 4 : 0);
	}

	// Style bits of a new shape: bit 0 filled, bit 1 dotted
	public final void setStyle(int style)
	{
		// Masking with 3 passes a zero hidden bit to setFlags, so applying a style also makes the
		// element visible again.
		setFlags(style & 3);
	}

	// Stroke width in pixels, for the shapes that have one
	public final void setThickness(int thickness)
	{
		// The pixel width is converted to model units on the thickness axis and stored as property
		// 12, whose label is "Thickness"; a subclass whose setProperty has no case 12 ignores it.
		setProperty(new Float(fromPixel(thickness, 4)), 12, -1);
	}

	// Property 0
	protected final void setOpacity(float value)
	{
		// Only the visibility is kept: any positive value shows the element, and zero or a
		// negative value hides it.
		hidden = value <= 0;
	}

	// Animator list
	protected final void readExtras(DataInputStream dis) throws IOException
	{
		// The count is read as unsigned, from 0 to 65535, and the vector is replaced rather than
		// appended to, so earlier animators are dropped.
		animatorCount = dis.readUnsignedShort();
		animators = new Vector(animatorCount);
		for (int i = 0; i < animatorCount; ++i )
		{
			animators.addElement(new Animator(dis));
		}
	}

	protected final void writeExtras(DataOutputStream dos) throws IOException
	{
		// writeShort keeps the low 16 bits, which readUnsignedShort reads back.
		dos.writeShort(animatorCount);
		for (int i = 0; i < animatorCount; ++i )
		{
			((Animator) animators.elementAt(i)).save(dos);
		}
	}

	public final Enumeration getAnimators()
	{
		return animators.elements();
	}

	public final void addAnimator(Animator anim, boolean commit)
	{
		Movie movie = document();
		// The label comes from the owning document, keyed by the animator's property and index.
		// With commit the next grouped id is taken, otherwise the peeked one is used.
		if (commit)
		{
			anim.setLabel(movie.nextGroupedId(anim.getProperty(), anim.getIndex()));
		}
		else
			anim.setLabel(movie.peekGroupedId(anim.getProperty(), anim.getIndex()));
		animators.addElement(anim);
		animatorCount = animators.size();
	}

	public final Animator findAnimator(String label)
	{
		for (int i = 0; i < animatorCount; ++i )
		{
			Animator anim = (Animator) animators.elementAt(i);
			if (anim.getLabel().equals(label))
			{
				return anim;
			}
		}
		return null;
	}

	public final void removeAnimator(Animator anim)
	{
		animators.removeElement(anim);
		animatorCount = animators.size();
	}

	public final void swapAnimators(int first, int second)
	{
		Object swap;
		// Both indices are clamped into the list, so with three animators swapAnimators(-1, 5)
		// swaps positions 0 and 2.
		if (first < 0)
		{
			first = 0;
		}
		else if (first >= animators.size())
			first = animators.size() - 1;
		if (second < 0)
		{
			second = 0;
		}
		else if (second >= animators.size())
			second = animators.size() - 1;
		swap = animators.elementAt(second);
		animators.setElementAt(animators.elementAt(first), second);
		animators.setElementAt(swap, first);
	}

	private Movie document()
	{
		// A group answers with its own document, any other element with its parent's, and an
		// element without a parent falls back to the static defaultDocument.
		if (this instanceof Group)
		{
			return ((Group) this).document;
		}
		return parent != null ? parent.document : defaultDocument;
	}

	// Resolution switch methods (axis 4: thickness)
	public int toPixel(float value, int axis)
	{
		// Axes 0 and 1 add the offsets m[0] and m[1] and then scale by m[2] and m[3]. Axes 2 and 3
		// only scale, and axis 4 scales by m[6]. With m[0] = 10 and m[2] = 2, value 5 on axis 0
		// gives (5 + 10) * 2 = 30, truncated toward zero.
		float[] m = parent.matrix;
		switch (axis)
		{
			case 0:
				return (int) ((value + m[0]) * m[2]);
			case 1:
				return (int) ((value + m[1]) * m[3]);
			case 2:
				return (int) (value * m[2]);
			case 3:
				return (int) (value * m[3]);
			case 4:
				return (int) (value * m[6]);
			default:
				return (int) value;
		}
	}

	public float fromPixel(int value, int axis)
	{
		// The inverse of toPixel. With the same matrix, 30 on axis 0 gives 30 / 2 - 10 = 5. Any
		// fraction that toPixel truncated is not restored.
		float[] m = parent.matrix;
		switch (axis)
		{
			case 0:
				return (value / m[2]) - m[0];
			case 1:
				return (value / m[3]) - m[1];
			case 2:
				return (value / m[2]);
			case 3:
				return (value / m[3]);
			case 4:
				return (value / m[6]);
			default:
				return value;
		}
	}

	// SVG
	protected final void writeSvgAttributes(PrintStream ps, boolean thin, boolean fillable)
	{
		String svgColor = toSvgColor(color);
		ps.print(" stroke=\"" + svgColor + "\"");
		// A thin stroke is fixed at width 1, and only thin strokes carry the dash pattern of a
		// dotted style.
		if (thin)
		{
			ps.print(" stroke-width=\"1\"");
			if (strokeStyle == Graphics.DOTTED)
			{
				ps.print(" stroke-dasharray=\"1, 1\"");
			}
		}
		if (fillable)
		{
			ps.print(" fill=\"" + (filled ? svgColor : "none") + "\"");
		}
		if (hidden)
		{
			ps.print(" visibility=\"hidden\"");
		}
	}

	public static String toSvgColor(int argb)
	{
		// Setting bit 24 forces exactly seven hex digits, and dropping the first one keeps leading
		// zeros. For example, 0xff0000ff becomes 0x10000ff, which is "10000ff" and then "#0000ff".
		String hex = Integer.toHexString((argb & 0xffffff) | 0x1000000);
		return "#" + hex.substring(1);
	}

	// Static labels
	public static String defaultName()
	{
		return namePrefixes[1];
	}

	public static String typeName(int type)
	{
		// Type ids start at index 2 of the label table, after the layer and default-name entries.
		return namePrefixes[type + 2];
	}

	public static String groupedTypeName(int property, int index)
	{
		return propertyLabel(property, index);
	}

	public static String layerTypeName(int type)
	{
		// Entries 59 and above are the six filter labels, so layer type 0 gives "Color swap".
		return namePrefixes[type + 59];
	}

	public static String propertyLabel(int property, int index)
	{
		// Property labels start at index 34. Property 2 with index 3 gives "X 3", while index 0 or
		// a negative index gives plain "X".
		if (index > 0)
		{
			return namePrefixes[property + 34] + " " + Integer.toString(index);
		}
		return namePrefixes[property + 34];
	}

	// Factory over the type ids 0..31
	public static Element create(int type)
	{
		// Each case must stay in the same order as TYPES, so that create(typeCode(e)) builds the
		// same class as e.
		switch (type)
		{
			case 0: return new ClipRect();
			case 1: return new LineElement();
			case 2: return new Ellipse();
			case 3: return new Rect();
			case 4: return new RoundRect();
			case 5: return new Dot();
			case 6: return new PolygonShape();
			case 7: return new ThinPolyline();
			case 8: return new ThinPolygon();
			case 9: return new PolylineShape();
			case 10: return new Polyline();
			case 11: return new BezierSegment();
			case 12: return new RectShape();
			case 13: return new Polygon();
			case 14: return new Polyline2();
			case 15: return new PolygonShape2();
			case 16: return new PolylineShape2();
			case 17: return new CurvePathShape();
			case 18: return new ImageNode();
			case 19: return new ArcShape();
			case 20: return new MaskedRectNode();
			case 21: return new ImageFillShape();
			case 22: return new TriangleFill();
			case 23: return new PolygonStrip();
			case 24: return new GradientStrip();
			case 25: return new LineShape();
			case 26: return new ArcShape2();
			case 27: return new RectangleSet();
			case 28: return new RoundRectShape();
			case 29: return new PolylineShape3();
			case 30: return new TriangleShape();
			case 31: return new MeshShape();
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * The position of each class is its type id, matching the cases of create.
	 */
	private static final Class[] TYPES = {
		ClipRect.class, LineElement.class, Ellipse.class, Rect.class, RoundRect.class,
		Dot.class, PolygonShape.class, ThinPolyline.class, ThinPolygon.class,
		PolylineShape.class, Polyline.class, BezierSegment.class, RectShape.class,
		Polygon.class, Polyline2.class, PolygonShape2.class, PolylineShape2.class,
		CurvePathShape.class, ImageNode.class, ArcShape.class, MaskedRectNode.class,
		ImageFillShape.class, TriangleFill.class, PolygonStrip.class, GradientStrip.class,
		LineShape.class, ArcShape2.class, RectangleSet.class, RoundRectShape.class,
		PolylineShape3.class, TriangleShape.class, MeshShape.class
	};

	public static int typeCode(Element el)
	{
		for (int i = 0; i < TYPES.length; ++i )
		{
			// The test is exact class identity rather than instanceof, so GradientStrip gets 24
			// and not PolygonStrip's 23. A class missing from the table throws.
			if (TYPES[i] == el.getClass())
			{
				return i;
			}
		}
		throw new IllegalArgumentException();
	}
}
