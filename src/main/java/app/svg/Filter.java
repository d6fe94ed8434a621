/*
 * Base type for pixel filters that carry a name and a hidden flag, serialize themselves through
 * read and write, and transform a packed pixel buffer in apply. The integer codes let a stream
 * record a filter's kind: typeOf turns an instance into its code, and create turns the code back
 * into a fresh instance whose read can then restore its settings.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Filter {

	public static final int COLOR_SWAP	= 0;
	public static final int FLOOD_FILL	= 1;
	public static final int COLOR_KEY	= 2;
	public static final int COLOR_XFORM	= 3;
	public static final int CONVOLUTION	= 4;
	public static final int LOGICAL		= 5;

	protected String name = Element.defaultName();

	protected boolean hidden = false;

	public abstract void read ( DataInputStream dis ) throws IOException;
	public abstract void write ( DataOutputStream dos ) throws IOException;
	public abstract void apply ( int[] output, int[] input, int width, int height );

	/**
	 * A null argument falls back to the element default name instead of being stored.
	 */
	public final void setName ( String name ) {
		if ( name != null ) {
			this.name = name;
		}
		else {
			this.name = Element.defaultName();
		}
	}

	public final String getName () {
		return this.name;
	}

	public final void setHidden ( boolean hidden ) {
		this.hidden = hidden;
	}

	public final boolean isHidden () {
		return this.hidden;
	}

	/**
	 * Unknown codes throw IllegalArgumentException rather than returning null.
	 */
	public static Filter create ( int which ) {
		Filter f = null;
		switch ( which ) {
			case COLOR_SWAP:
				f = new ColorSwap();
				break;
			case FLOOD_FILL:
				f = new FloodFill();
				break;
			case COLOR_KEY:
				f = new ColorKeyFilter();
				break;
			case COLOR_XFORM:
				f = new ColorTransform();
				break;
			case CONVOLUTION:
				f = new ConvolutionFilter();
				break;
			case LOGICAL:
				f = new LogicOperation();
				break;
			default:
				throw new IllegalArgumentException();
		}
		return f;
	}

	/**
	 * A null argument matches no branch and so also throws IllegalArgumentException.
	 */
	public static int typeOf ( Filter f ) {
		int which = -1;
		if ( f instanceof ColorSwap ) {
			which =  COLOR_SWAP;
		}
		else if ( f instanceof FloodFill ) {
			which =  FLOOD_FILL;
		}
		else if ( f instanceof ColorKeyFilter ) {
			which =  COLOR_KEY;
		}
		else if ( f instanceof ColorTransform ) {
			which =  COLOR_XFORM;
		}
		else if ( f instanceof ConvolutionFilter ) {
			which =  CONVOLUTION;
		}
		else if ( f instanceof LogicOperation ) {
			which =  LOGICAL;
		}
		else {
			throw new IllegalArgumentException();
		}
		return which;
	}
}
