package app.svg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TriangleFill extends Element {

	private boolean ready = false;

	private ShapeParams params;

	private int sideCount;		// read/written

	private String path;

	private int[] pixels;		// read/written
	private int[] tiles;
	private int width;
	private int height;
	private int stride;

	private float[][] points;
	private int[][] indices;
	private float[] origin;
	private int[] bounds;

	public TriangleFill () {
		origin = new float[ 4 ];
		bounds = new int[ 4 ];

		params = new ShapeParams();
		params.kind = 2;
		this.sideCount = 3;
	}

	public final void load ( DataInputStream dis ) {
		try {
			this.name = dis.readUTF();
			this.color = dis.readInt();
			setFlags(dis.readUnsignedByte());

			params = new ShapeParams( dis );

			sideCount = dis.readUnsignedShort();

			System.gc();

			boolean loaded = true;
			int unread = 0;
			try {
				if ( dis.readBoolean() ) {

					unread = dis.readInt();
					byte[] buf = new byte[ unread ];
					dis.readFully( buf );
					unread = 0;

					Image img = Image.createImage( buf, 0, buf.length );
					width = img.getWidth();
					height = img.getHeight();

					System.gc();

					// This will cause an OOM if the loaded image was big and unsupported on device.
					pixels = new int[ width * height ];
					img.getRGB( pixels, 0, width, 0, 0, width, height );
				}
				else {
					width = dis.readInt();
					height = dis.readInt();

					unread = width * height * 4;
					pixels = new int[ width * height ];
					unread = 0;
					for ( int i = 0; i < pixels.length; i ++ ) {
						pixels[ i ] = dis.readInt();
					}
				}
			}
			catch ( OutOfMemoryError e ) {
				loaded = false;
				// the extras follow the record's unread bytes
				dis.skipBytes( unread );
			}
			finally {
				if ( !loaded ) {
					width = 16;
					height = 16;

					pixels = new int[ width * height ];
					for ( int i = 0; i < pixels.length; i ++ ) {
						pixels[ i ] = this.color;
					}
				}
			}

			readExtras(dis);
		}
		catch ( IOException e ) {
			throw TriangleFill.<RuntimeException>rethrow( e );
		}
	}

	public final void save ( DataOutputStream dos ) {
		try {
			dos.writeUTF( this.name );
			dos.writeInt( this.color );
			dos.writeByte( getFlags() );

			params.save( dos );

			dos.writeShort( sideCount );

			boolean loaded = true;
			try {
				InputStream is = Connector.openInputStream( "file:///" + path );
				try {
					byte[] buffer = new byte[ 1 << 12 ];
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int cnt;
					while ( ( cnt = is.read( buffer ) ) > 0 ) {
						bytes.write( buffer, 0, cnt );
					}

					dos.writeBoolean( true );

					dos.writeInt( bytes.size() );
					dos.write( bytes.toByteArray() );
				}
				finally {
					is.close();
				}
			}
			catch ( Exception e ) {
				loaded = false;
			}
			finally {
				if ( !loaded ) {
					dos.writeBoolean( false );

					dos.writeInt( this.width );
					dos.writeInt( this.height );

					for ( int i = 0; i < pixels.length; i ++ ) {
						dos.writeInt( pixels[ i ] );
					}
				}
			}

			writeExtras( dos );
		}
		catch ( IOException e ) {
			throw TriangleFill.<RuntimeException>rethrow( e );
		}
	}

	public final void prepare ()
	{
		points = ImageMath.ringPoints( params.x1, params.y1, params.x2, params.y2, this.sideCount, params.intArg1, params.intArg2 );
		indices = new int[ points.length ][ 2 ];

		final float[] corners = ImageMath.rotatedRectCorners( params.x1, params.y1, params.x2, params.y2, params.intArg2 );

		origin[ 0 ] = Math.min( corners[ 0 ], Math.min( corners[ 2 ], Math.min( corners[ 4 ], corners[ 6 ] ) ) );
		origin[ 1 ] = Math.min( corners[ 1 ], Math.min( corners[ 3 ], Math.min( corners[ 5 ], corners[ 7 ] ) ) );
		origin[ 2 ] = Math.max( corners[ 0 ], Math.max( corners[ 2 ], Math.max( corners[ 4 ], corners[ 6 ] ) ) ) - origin[ 0 ];
		origin[ 3 ] = Math.max( corners[ 1 ], Math.max( corners[ 3 ], Math.max( corners[ 5 ], corners[ 7 ] ) ) ) - origin[ 1 ];

		if ( this.pixels == null ) {
			try {
				final InputStream is = Connector.openInputStream( "file:///" + path );
				final Image img;
				try {
					img = Image.createImage( is );
				}
				finally {
					is.close();
				}

				System.gc();

				this.width = img.getWidth();
				this.height = img.getHeight();

				this.pixels = new int[ this.width * this.height ];
				img.getRGB( this.pixels, 0, this.width, 0, 0, this.width, this.height );
			}
			catch ( Throwable e ) {
				this.width = 16;
				this.height = 16;

				this.pixels = new int[ this.width * this.height ];
				for ( int i = 0; i < this.pixels.length; i ++ ) {
					this.pixels[ i ] = this.color;
				}
			}
		}
	}

	public final void refresh ()
	{
//		tile the texture over the bounding box, then draw all triangles into a black/white mask
//		and clear every texel whose mask pixel stayed black.

		bounds[ 0 ] = toPixel( origin[ 0 ], 0 );
		bounds[ 1 ] = toPixel( origin[ 1 ], 1 );
		bounds[ 2 ] = toPixel( origin[ 2 ], 2 );
		bounds[ 3 ] = toPixel( origin[ 3 ], 3 );

		for ( int i = 0; i < points.length; i ++ ) {
			indices[ i ][ 0 ] = toPixel( points[ i ][ 0 ] - origin[ 0 ], 2 );
			indices[ i ][ 1 ] = toPixel( points[ i ][ 1 ] - origin[ 1 ], 3 );
		}

		ready = false;

		try {
			final int cols = ( bounds[ 2 ] + width - 1 ) / width;
			final int rows = ( bounds[ 3 ] + height - 1 ) / height;
			this.stride = width * cols;

			System.gc();

			tiles = new int[ stride * height * rows ];

			for ( int i = 0; i < cols; i ++ ) {
				for ( int j = 0; j < rows; j ++ ) {
					for ( int y = 0; y < height; y ++ ) {
						System.arraycopy( pixels, y * width, tiles, ( j * height + y ) * stride + i * width, width );
					}
				}
			}

			Image img = Image.createImage( bounds[ 2 ], bounds[ 3 ] );
			Graphics g = img.getGraphics();

			g.setColor( 0x000000 );
			g.fillRect( 0, 0, bounds[ 2 ], bounds[ 3 ] );

			g.setColor( 0xffffffff );
			for ( int i = 2; i < points.length; i ++ ) {
				g.fillTriangle( indices[ 0 ][ 0 ], indices[ 0 ][ 1 ],
								  indices[ i ][ 0 ], indices[ i ][ 1 ],
								  indices[ i - 1 ][ 0 ], indices[ i - 1 ][ 1 ] );
			}

			System.gc();

			int[] pixels = new int[ tiles.length ];
			img.getRGB( pixels, 0, stride, 0, 0, bounds[ 2 ], bounds[ 3 ] );

			for ( int i = 0; i < pixels.length; i ++ ) {
				if ( ( pixels[ i ] & 0xffffff ) == 0 ) {
					tiles[ i ] = 0;
				}
			}
			ready = true;
		}
		catch ( Throwable e )
		{
			for ( int i = 0; i < points.length; i ++ ) {
				indices[ i ][ 0 ] = toPixel( points[ i ][ 0 ], 0 );
				indices[ i ][ 1 ] = toPixel( points[ i ][ 1 ], 1 );
			}
		}

		System.gc();
	}

	// Drawing method
	public final void paint ( Graphics g ) {
		if (this.hidden) {
			return;
		}
		if ( ready && parent.document.backgroundVisible ) {
			g.drawRGB( tiles, 0, stride, bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ], true );
		}
		else
		{
			if ( parent.document.backgroundVisible ) {
				g.setColor( this.color );
			}
			if ( ready ) { // the indices are relative to the bounds
				g.translate( bounds[ 0 ], bounds[ 1 ] );
			}
			for ( int i = 2; i < points.length; i ++ ) {
				g.fillTriangle( indices[ 0 ][ 0 ], indices[ 0 ][ 1 ],
								  indices[ i ][ 0 ], indices[ i ][ 1 ],
								  indices[ i - 1 ][ 0 ], indices[ i - 1 ][ 1 ] );
			}
			if ( ready ) {
				g.translate( -bounds[ 0 ], -bounds[ 1 ] );
			}
		}
	}

	public final void applyKeyframes(boolean update, boolean changed) {
		Animator anim;
		for ( int i = 0; i < animatorCount; i ++ ) {
			anim = (Animator) animators.elementAt(i);
			anim.advance(parent.document.frame);
			if (anim.isActive()) {
				switch( anim.getProperty() )
				{
					case 0:
						setOpacity( ImageMath.valueAt( anim.getTarget(), anim.progress() ) );
						break;
					case 1:
						this.color = ImageMath.colorAt( anim.getTarget(), anim.progress() );
						break;
					case 2:
						params.x1 = ImageMath.valueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
					case 3:
						params.y1 = ImageMath.valueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
					case 4:
						params.x2 = ImageMath.valueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
					case 5:
						params.y2 = ImageMath.valueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
					case 10:
						params.intArg1 = ImageMath.intValueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
					case 11:
						params.intArg2 = ImageMath.intValueAt( anim.getTarget(), anim.progress() );
						changed = true;
						break;
				}
			}
		}
		if ( update && changed ) {
			prepare();
			refresh();
		}
	}

	public final Object getProperty ( int property, int index ) {
		switch( property )
		{
			case 2:
				return new Float( this.params.x1 );
			case 3:
				return new Float( this.params.y1 );
			case 4:
				return new Float( this.params.x2 );
			case 5:
				return new Float( this.params.y2 );
			case 10:
				return new Integer( this.params.intArg1 );
			case 11:
				return new Integer( this.params.intArg2 );
			case 26:
				return new Integer( this.sideCount );
			case 30:
				return this.path;
			default:
				return null;
		}
	}

	public final void setProperty ( Object value, int property, int index ) {
		switch( property )
		{
			case 2:
				params.x1 = ( (Float) value ).floatValue();
				break;
			case 3:
				params.y1 = ( (Float) value ).floatValue();
				break;
			case 4:
				params.x2 = ( (Float) value ).floatValue();
				break;
			case 5:
				params.y2 = ( (Float) value ).floatValue();
				break;
			case 10:
				params.intArg1 = ( (Integer) value ).intValue();
				break;
			case 11:
				params.intArg2 = ( (Integer) value ).intValue();
				break;
			case 26:
				this.sideCount = ( (Integer) value ).intValue();
				break;
			case 30:
				this.path = (String) value;
				pixels = null;
				break;
		}
	}

	// Lets a checked exception escape a method that does not declare it.
	private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
