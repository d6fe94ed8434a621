/*
 * Applies a per-channel integer convolution to packed 32-bit pixels and stores its settings in a
 * binary stream. configure sizes a square kernel of odd width from a radius and resets it to
 * identity, so read must call it before reading weights. apply sums each channel's weighted
 * neighbourhood, divides, adds an offset and clamps the result to 0..255. Channel 0 is each
 * pixel's top byte and channel 3 its lowest.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConvolutionFilter extends Filter
{
	private int radius;
	private int size;

	/**
	 * One row per channel, each with size * size weights in row-major order.
	 */
	private int[][] kernel;
	private int[] accum;
	private int[] divisors;
	private int[] offsets;

	public ConvolutionFilter ()
	{
		this.divisors = new int[4];
		this.offsets = new int[4];
		this.accum = new int[4];

		configure( 1 );
	}

	public final void read ( DataInputStream dis ) throws IOException {
		this.name = dis.readUTF();
		this.hidden = dis.readBoolean();

		// The radius arrives as one unsigned byte, matching write, and configure then discards the
		// old weights, so all of them follow here, four channels per entry.
		configure( dis.readUnsignedByte() );
		for ( int i = 0, iMax = size * size; i < iMax; i ++ ) {
			kernel[ 0 ][ i ] = dis.readInt();
			kernel[ 1 ][ i ] = dis.readInt();
			kernel[ 2 ][ i ] = dis.readInt();
			kernel[ 3 ][ i ] = dis.readInt();
		}
		divisors[ 0 ] = dis.readInt();
		divisors[ 1 ] = dis.readInt();
		divisors[ 2 ] = dis.readInt();
		divisors[ 3 ] = dis.readInt();
		offsets[ 0 ] = dis.readInt();
		offsets[ 1 ] = dis.readInt();
		offsets[ 2 ] = dis.readInt();
		offsets[ 3 ] = dis.readInt();
	}

	public final void write ( DataOutputStream dos ) throws IOException
	{
		dos.writeUTF( this.name );
		dos.writeBoolean( this.hidden );

		dos.writeByte( this.radius );
		for ( int i = 0, iMax = size * size; i < iMax; i ++ ) {
			dos.writeInt( kernel[ 0 ][ i ] );
			dos.writeInt( kernel[ 1 ][ i ] );
			dos.writeInt( kernel[ 2 ][ i ] );
			dos.writeInt( kernel[ 3 ][ i ] );
		}
		dos.writeInt( divisors[ 0 ] );
		dos.writeInt( divisors[ 1 ] );
		dos.writeInt( divisors[ 2 ] );
		dos.writeInt( divisors[ 3 ] );
		dos.writeInt( offsets[ 0 ] );
		dos.writeInt( offsets[ 1 ] );
		dos.writeInt( offsets[ 2 ] );
		dos.writeInt( offsets[ 3 ] );
	}

	public final void apply ( int[] output, int[] input, int width, int height ) {
		if ( this.hidden ) {
			return;
		}

		// Output is copied into input, which then stays unchanged as the source while output is
		// overwritten, so every result uses the original neighbours.
		System.arraycopy( output, 0, input, 0, output.length );

		// Pixels within radius of an edge keep their values; with a 10x10 image and radius 1 only
		// x and y 1..8 are filtered.
		final int wBnd = width - radius;
		final int hBnd = height - radius;
		for ( int x = radius; x < wBnd; x ++ ) {
			for ( int y = radius; y < hBnd; y ++ ) {
				accum[ 0 ] = 0;
				accum[ 1 ] = 0;
				accum[ 2 ] = 0;
				accum[ 3 ] = 0;

				final int rx = x + radius;
				final int ry = y + radius;

				for ( int w = x - radius; w <= rx; w ++ ) {
					for ( int h = y - radius; h <= ry; h ++ ) {
						final int pixelIndex = w + h * width;
						// With radius 1 the top-left neighbour gives 0 + 0 * 3 = 0 and the centre
						// gives 1 + 1 * 3 = 4.
						final int offset = ( w - x + radius ) + ( h - y + radius ) * size;
						accum[ 0 ] += ( input[ pixelIndex ] >>> 24 ) * kernel[ 0 ][ offset ];
						accum[ 1 ] += ( input[ pixelIndex ] >> 16 & 0xff ) * kernel[ 1 ][ offset ];
						accum[ 2 ] += ( input[ pixelIndex ] >> 8 & 0xff ) * kernel[ 2 ][ offset ];
						accum[ 3 ] += ( input[ pixelIndex ] & 0xff ) * kernel[ 3 ][ offset ];
					}
				}

				// Integer division truncates, and a zero divisor throws ArithmeticException; a 3x3
				// box blur uses weights of 1 and divisor 9, so nine values of 90 give 810 / 9 =
				// 90.
				accum[ 0 ] /= divisors[ 0 ];
				accum[ 1 ] /= divisors[ 1 ];
				accum[ 2 ] /= divisors[ 2 ];
				accum[ 3 ] /= divisors[ 3 ];
				accum[ 0 ] += offsets[ 0 ];
				accum[ 1 ] += offsets[ 1 ];
				accum[ 2 ] += offsets[ 2 ];
				accum[ 3 ] += offsets[ 3 ];
				// Clamping keeps each channel within one byte, so the shifts below cannot spill
				// into a neighbouring channel.
				if ( accum[ 0 ] < 0 ) {
					accum[ 0 ] = 0;
				}
				else if ( accum[ 0 ] > 255 ) {
					accum[ 0 ] = 255;
				}
				if ( accum[ 1 ] < 0 ) {
					accum[ 1 ] = 0;
				}
				else if ( accum[ 1 ] > 255 ) {
					accum[ 1 ] = 255;
				}
				if ( accum[ 2 ] < 0 ) {
					accum[ 2 ] = 0;
				}
				else if ( accum[ 2 ] > 255 ) {
					accum[ 2 ] = 255;
				}
				if ( accum[ 3 ] < 0 ) {
					accum[ 3 ] = 0;
				}
				else if ( accum[ 3 ] > 255 ) {
					accum[ 3 ] = 255;
				}
				final int index = x + y * width;
				output[ index ] = accum[ 0 ] << 24 |
								  accum[ 1 ] << 16 |
								  accum[ 2 ] << 8 |
								  accum[ 3 ];
			}
		}
	}

	public final void setSize ( int size ) {
		// Width 5 gives radius 2, while an even 4 gives 1 and so size 3; existing weights are
		// discarded.
		configure( ( size - 1 ) / 2 );
	}

	public final int getSize () {
		return size;
	}

	private void configure ( int radius )
	{
		if ( radius > 1 ) {
			this.radius = radius;
		}
		else {
			this.radius = 1;
		}
		this.size = ( this.radius << 1 ) + 1;

		// A fresh array drops earlier weights; the single 1 at the centre, index 4 of 9 for radius
		// 1, passes pixels through unchanged.
		kernel = new int[ 4 ][ size * size ];

		int center = ( size * size ) / 2;
		kernel[ 0 ][ center ] = 1;
		kernel[ 1 ][ center ] = 1;
		kernel[ 2 ][ center ] = 1;
		kernel[ 3 ][ center ] = 1;

		divisors[ 0 ] = 1;
		divisors[ 1 ] = 1;
		divisors[ 2 ] = 1;
		divisors[ 3 ] = 1;

		offsets[ 0 ] = 0;
		offsets[ 1 ] = 0;
		offsets[ 2 ] = 0;
		offsets[ 3 ] = 0;
	}

	public final int getRadius () {
		return radius;
	}

	public final void setKernel ( int channel, int index, int value ) {
		kernel[ channel ][ index ] = value;
	}

	public final void setDivisor ( int channel, int value ) {
		divisors[ channel ] = value;
	}

	public final void setOffset ( int channel, int value ) {
		offsets[ channel ] = value;
	}

	public final int getKernel ( int channel, int index ) {
		return kernel[ channel ][ index ];
	}

	public final int getDivisor ( int channel ) {
		return divisors[ channel ];
	}

	public final int getOffset ( int channel ) {
		return offsets[ channel ];
	}
}
