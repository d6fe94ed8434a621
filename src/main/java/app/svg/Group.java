/*
 * Holds a list of child elements and a list of filters, loaded and saved nested inside one binary
 * stream, and paints its children clipped to its own rectangle and shifted to its top-left corner.
 * Children reach the shared document state, such as frame and backgroundVisible, through this
 * group's document field. updateLayout derives scale entries of matrix from matrix[4], matrix[5]
 * and the document size. applyKeyframes runs the group's own animators first and then those of
 * each child, passing down whether the group's matrix moved. toPixel and fromPixel convert between
 * logical units and pixels using document.transform.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Group extends Element
{

	private Vector filters;
	private Vector children;
	/**
	 * Kept equal to children.size() by load, addChild and removeChild; save writes it as the child
	 * count.
	 */
	private int    childCount;
	private float[] rect = new float[4];
	/**
	 * Reused by every paint call to hold the caller's clip until it is restored.
	 */
	private int[]  savedClip = new int[4];
	public Movie     document;
	/**
	 * Slots 0, 1, 4 and 5 come from the stream; slots 2 and 3 are scales and slot 6 their root
	 * mean square, all derived in updateLayout.
	 */
	public float[] matrix = new float[7];
	public Group(DataInputStream dis) throws IOException
	{
		// Assigned before load so the group already has a document while its children are built
		// and attached.
		document = defaultDocument;
		load(dis);
	}

	public final void load(DataInputStream dis) throws IOException
	{
		name = dis.readUTF();

		// Color
		color = dis.readInt();

		int flags = dis.readUnsignedByte();
		setFlags(flags);

		// Clip region
		rect[0] = dis.readFloat();
		rect[1] = dis.readFloat();
		rect[2] = dis.readFloat();
		rect[3] = dis.readFloat();

		// Transformation matrix
		matrix[0] = dis.readFloat();
		matrix[1] = dis.readFloat();
		matrix[4] = dis.readFloat();
		matrix[5] = dis.readFloat();

		// Child elements
		childCount = dis.readUnsignedShort();
		// The count is unsigned, so 0 to 65535 children; save writes it with writeShort, keeping
		// the low 16 bits.
		children = new Vector(childCount);
		for (int i = 0; i < childCount; ++i )
		{
			// Each child record is a type byte followed by that type's own fields; the child is
			// loaded and prepared before it is attached and added.
			int type = dis.readUnsignedByte();
			Element el = Element.create(type);
			el.load(dis);
			el.prepare();
			el.attach(this);
			children.addElement(el);
		}

		// Filters
		int filterCount = dis.readUnsignedShort();
		// Filters follow all children in the stream, each as a type byte then the filter's data.
		filters = new Vector(filterCount);
		for (int i = 0; i < filterCount; ++i )
		{
			int type = dis.readUnsignedByte();
			Filter fil = Filter.create(type);
			fil.read(dis);
			filters.addElement(fil);
		}

		// Animators
		readExtras(dis);
	}

	public final void save(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(name);
		dos.writeInt(color);
		int flags = getFlags();
		dos.writeByte(flags);
		dos.writeFloat(rect[0]);
		dos.writeFloat(rect[1]);
		dos.writeFloat(rect[2]);
		dos.writeFloat(rect[3]);
		dos.writeFloat(matrix[0]);
		dos.writeFloat(matrix[1]);
		dos.writeFloat(matrix[4]);
		dos.writeFloat(matrix[5]);
		dos.writeShort(childCount);
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			// The type code precedes the child data so load can choose the class through
			// Element.create.
			dos.writeByte(Element.typeCode(el));
			el.save(dos);
		}
		dos.writeShort(filters.size());
		for (int i = 0; i < filters.size(); ++i )
		{
			Filter fil = (Filter) filters.elementAt(i);
			dos.writeByte(Filter.typeOf(fil));
			fil.write(dos);
		}
		
		// Animators
		writeExtras(dos);
	}

	public Group()
	{
		// Colour is ARGB with full alpha; the rect defaults to 0, 0, 1, 1 and every scale slot of
		// matrix to 1 until updateLayout runs.
		document = defaultDocument;
		// Group is initially black
		color = 0xff000000;
		// Default clipping region
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = 1;
		rect[3] = 1;
		// Default matrix values
		matrix[0] = 0;
		matrix[1] = 0;
		// Slots 2, 3 and 6 hold 1 only until the first updateLayout overwrites them.
		matrix[2] = 1;
		matrix[3] = 1;
		matrix[4] = 1;
		matrix[5] = 1;
		matrix[6] = 1;
		children = new Vector();
		childCount = 0;
		filters = new Vector();
	}

	/**
	 * The child gets a fresh name from the document's counter for its type, then is attached and
	 * refreshed so its pixel cache is valid before the first paint.
	 */
	public final void addChild(Element child)
	{
		// Set unique ID to the child
		child.setName(document.nextPrefixedId(Element.typeCode(child)));
		child.attach(this);
		child.refresh();
		children.addElement(child);
		childCount = children.size();
	}

	/**
	 * The group has no state of its own to prepare and only forwards the call to each child in
	 * order.
	 */
	public final void prepare()
	{
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			el.prepare();
		}
	}

	/**
	 * Recomputes the group's scales and then refreshes every child.
	 */
	public final void refresh()
	{
		updateLayout(true);
	}

	/**
	 * Example: matrix[4] = 2 with document width 320 gives matrix[2] = 160; matrix[5] = 4 with
	 * height 240 gives matrix[3] = 60; matrix[6] = sqrt((25600 + 3600) / 2), about 120.8. A zero
	 * in matrix[4] or matrix[5] yields an infinite scale through float division.
	 */
	private void updateLayout(boolean recursive)
	{
		// Calculate scales for the matrix
		matrix[2] = (1f / matrix[4]) * document.width;
		matrix[3] = (1f / matrix[5]) * document.height;
		// Root mean square of both scales
		matrix[6] = (float) Math.sqrt(((matrix[2] * matrix[2]) + (matrix[3] * matrix[3])) / 2);
		if (recursive)
			for (int i = 0; i < childCount; i++ )
			{
				Element el = (Element) children.elementAt(i);
				el.refresh();
			}
	}

	/**
	 * recursive starts as the caller's flag and becomes true when any matrix slot is animated. The
	 * later updateLayout(false) recomputes only this group's scales, and children then refresh
	 * through their own applyKeyframes with changed set to that flag. Rect animations do not set
	 * it because paint reads rect afresh on every call.
	 */
	public final void applyKeyframes(boolean update, boolean recursive)
	{
		for (int i = 0; i < animatorCount; i++ )
		{
			Animator anim = (Animator) animators.elementAt(i);
			// Force animator
			anim.advance(document.frame);
			// Codes not listed are ignored; property 0 drives setOpacity.
			if (anim.isActive())
			{
				switch (anim.getProperty())
				{
					case 0: // angle
					{
						setOpacity(ImageMath.valueAt(anim.getTarget(), anim.progress()));
						break;
					}
					case 1: // color
					{
						color = ImageMath.colorAt(anim.getTarget(), anim.progress());
						break;
					}
					case 2: // x
					{
						rect[0] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						break;
					}
					case 3: // y
					{
						rect[1] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						break;
					}
					case 4: // width
					{
						rect[2] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						break;
					}
					case 5: // height
					{
						rect[3] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						break;
					}
					case 13: // matrix[0]
					{
						matrix[0] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						recursive = true;
						break;
					}
					case 14: // matrix[1]
					{
						matrix[1] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						recursive = true;
						break;
					}
					case 15: // matrix[4]
					{
						matrix[4] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						recursive = true;
						break;
					}
					case 16: // matrix[5]
					{
						matrix[5] = ImageMath.valueAt(anim.getTarget(), anim.progress());
						recursive = true;
						break;
					}
				}
			}
		}
		if (update && recursive)
		{
			updateLayout(false);
		}
		// Children are processed even when the group has no animators, so every element in the
		// tree advances each frame.
		for (int i = 0; i < childCount; i++ )
		{
			Element el = (Element) children.elementAt(i);
			// Apply animators to the element
			el.applyKeyframes(update, recursive);
		}
	}

	/**
	 * Computed from rect on each call, so it never lags behind an animated rect.
	 */
	public final int getPixelX()
	{
		return toPixel(rect[0], 0);
	}

	public final int getPixelY()
	{
		return toPixel(rect[1], 1);
	}

	public final void paint(Graphics g)
	{
		// Do not paint if the element is hidden
		if (hidden)
		{
			return;
		}
		int[] clip = savedClip;
		// Save the previous clip
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
		// clipRect intersects with the caller's clip, so a group never paints outside its parent's
		// area; it is applied before translate, in the caller's coordinates.
		g.clipRect(toPixel(rect[0], 0), toPixel(rect[1], 1), toPixel(rect[2], 2), toPixel(rect[3], 3));
		// Translate the graphics
		g.translate(toPixel(rect[0], 0), toPixel(rect[1], 1));
		// Paint all the elements in the group
		for (int i = 0; i < childCount; ++i )
		{
			// Children paint in list order, so later children appear above earlier ones; their
			// coordinates are relative to the group's top-left corner.
			Element el = (Element) children.elementAt(i);
			el.paint(g);
		}
		// Restore the graphics
		g.translate(-toPixel(rect[0], 0), -toPixel(rect[1], 1));
		// Undoing the translation and restoring the saved clip keeps siblings painted after this
		// group unaffected.
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	// Resolution switch methods
	public final int toPixel(float value, int axis)
	{
		// transform[0] and [1] are offsets and [2] and [3] scales. Example: with transform 10, 0,
		// 2, 2 the x value 5 gives (5 + 10) * 2 = 30. The int cast truncates toward zero, and
		// unknown axes only truncate.
		switch (axis)
		{
			case 0:
				return (int) ((value + document.transform[0]) * document.transform[2]);
			case 1:
				return (int) ((value + document.transform[1]) * document.transform[3]);
			case 2:
				return (int) (value * document.transform[2]);
			case 3:
				return (int) (value * document.transform[3]);
			default:
				return (int) value;
		}
	}

	public final float fromPixel(int value, int axis)
	{
		// Inverse of toPixel: 30 on axis 0 with transform 10, 0, 2, 2 gives 30 / 2 - 10 = 5.
		// Fractions lost to truncation in toPixel are not recovered.
		switch (axis)
		{
			case 0:
				return (value / document.transform[2]) - document.transform[0];
			case 1:
				return (value / document.transform[3]) - document.transform[1];
			case 2:
				return (value / document.transform[2]);
			case 3:
				return (value / document.transform[3]);
			default:
				return value;
		}
	}

	// Simple get/set methods
	public final void setDocument(Movie document)
	{
		// null falls back to defaultDocument, so document is never set to null here.
		if (document != null)
		{
			this.document = document;
		}
		else
			this.document = defaultDocument;
	}

	public final Enumeration getChildren()
	{
		// The enumeration walks the live vector, so adding or removing children while iterating
		// changes what it returns.
		return children.elements();
	}

	/**
	 * Returns the first child in list order with that name, or null when none matches.
	 */
	public final Element findChild(String childName)
	{
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			if (el.getName().equals(childName))
			{
				return el;
			}
		}
		return null;
	}

	/**
	 * Matches by identity and wraps from the last child to the first; a child not in the group, or
	 * an empty group, gives back currentElement.
	 */
	public final Element nextChild(Element currentElement)
	{
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			if (el == currentElement)
			{
				if (i == childCount - 1)
				{
					return (Element) children.elementAt(0);
				}
				else
					return (Element) children.elementAt(i + 1);
			}
		}
		return currentElement;
	}

	/**
	 * Wraps from the first child to the last; an element not found is returned unchanged.
	 */
	public final Element previousChild(Element currentElement)
	{
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			if (el == currentElement)
			{
				if (i == 0)
				{
					return (Element) children.elementAt(childCount - 1);
				}
				else
					return (Element) children.elementAt(i - 1);
			}
		}
		return currentElement;
	}

	public final void removeChild(Element child)
	{
		children.removeElement(child);
		// Resyncs the count so loops, save and navigation see the new size.
		childCount = children.size();
	}

	/**
	 * Indices are clamped into range: with three children, swapChildren(-1, 5) swaps positions 0
	 * and 2. The list must not be empty, since clamping then yields -1.
	 */
	public final void swapChildren(int first, int second)
	{
		Object swap;
		if (first < 0)
		{
			first = 0;
		}
		else if (first >= children.size())
			first = children.size() - 1;
		if (second < 0)
		{
			second = 0;
		}
		else if (second >= children.size())
			second = children.size() - 1;
		swap = children.elementAt(second);
		children.setElementAt(children.elementAt(first), second);
		children.setElementAt(swap, first);
	}

	// Filter handlers
	public final void addFilter(Filter filter)
	{
		// Set default filter name
		filter.setName(document.nextLayerId(Filter.typeOf(filter)));
		// The filter is named from the document's counter for its type before being appended, so
		// filters apply in insertion order.
		filters.addElement(filter);
	}

	public final Enumeration getFilters()
	{
		return filters.elements();
	}

	public final boolean hasFilters()
	{
		if (filters.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the first filter with that name in list order, or null.
	 */
	public final Filter findFilter(String filterName)
	{
		for (int i = 0; i < filters.size(); ++i )
		{
			Filter fil = (Filter) filters.elementAt(i);
			if (fil.getName().equals(filterName))
			{
				return fil;
			}
		}
		return null;
	}

	public final void removeFilter(Filter filter)
	{
		filters.removeElement(filter);
	}

	/**
	 * Clamps indices like swapChildren and likewise needs at least one filter.
	 */
	public final void swapFilters(int first, int second)
	{
		Object swap;
		if (first < 0)
		{
			first = 0;
		}
		else if (first >= filters.size())
			first = filters.size() - 1;
		if (second < 0)
		{
			second = 0;
		}
		else if (second >= filters.size())
			second = filters.size() - 1;
		swap = filters.elementAt(second);
		filters.setElementAt(filters.elementAt(first), second);
		filters.setElementAt(swap, first);
	}

	//Property handlers
	public final Object getProperty(int property, int offset)
	{
		// Only the rect is exposed; other codes, including the matrix ones, return null.
		switch (property)
		{
			case 2: // x
				return new Float(rect[0]);
			case 3: // y
				return new Float(rect[1]);
			case 4: // width
				return new Float(rect[2]);
			case 5: // height
				return new Float(rect[3]);
		}
		return null;
	}

	/**
	 * value must be a Float for codes 2 to 5, or the cast throws; other codes are ignored.
	 */
	public final void setProperty(Object value, int property, int offset)
	{
		switch (property)
		{
			case 2:{ // x
				rect[0] = ((Float) value).floatValue();
				break;
			}
			case 3:{ // y
				rect[1] = ((Float) value).floatValue();
				break;
			}
			case 4:{ // width
				rect[2] = ((Float) value).floatValue();
				break;
			}
			case 5:{ // height
				rect[3] = ((Float) value).floatValue();
				break;
			}
		}
	}

	// SVG
	public final void writeSvg(PrintStream ps)
	{
		// Only the pixel offset is exported as a translate; the clip size and matrix are not
		// written.
		ps.print("\t\t<g");
		ps.print(" transform=\"" + "translate(" + Integer.toString(toPixel(rect[0], 0)) + ", " + Integer.toString(toPixel(rect[1], 1)) + ")\"");
		ps.println(">");
		for (int i = 0; i < childCount; ++i )
		{
			Element el = (Element) children.elementAt(i);
			el.writeSvg(ps);
		}
		ps.println("\t\t</g>");
	}

}
