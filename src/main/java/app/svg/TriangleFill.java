/*
 * Draws a polygon as a fan of triangles, filled either with a repeated bitmap or with the element
 * colour, and stores its geometry and image in a binary record. prepare computes the polygon
 * points and bounding box and loads the pixels if none are held. refresh turns these into screen
 * coordinates and builds a tiled, masked copy of the image. paint draws that copy when it is ready
 * and otherwise fills plain triangles. Image failures fall back to a 16x16 block of the colour or
 * to plain triangles; prepare must run before refresh, and both before paint.
 */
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

	/**
	 * Set only after refresh finishes the masked tiled buffer; paint uses it to choose between
	 * that buffer and plain triangles.
	 */
	private boolean textureReady = false;

	private ShapeParams params;

	private int sideCount;		// read/written

	private String imagePath;

	/**
	 * Unpacked ARGB source image; null means prepare should load it from imagePath.
	 */
	private int[] pixels;		// read/written
	private int[] tiledPixels;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Row length of tiledPixels: imageWidth times the number of horizontal tiles.
	 */
	private int tileStride;

	private float[][] points;
	private int[][] screenPoints;
	/**
	 * Polygon bounding box as minimum x, minimum y, width and height in document units;
	 * screenBounds holds the same values after toPixel.
	 */
	private float[] bounds;
	private int[] screenBounds;

	public TriangleFill () {
		bounds = new float[ 4 ];
		screenBounds = new int[ 4 ];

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
			// Holds the count of image bytes still in the stream if an allocation fails, so the
			// catch can skip past them and readExtras stays aligned.
			int unread = 0;
			try {
				// The flag picks between an encoded image of the given byte length and raw width,
				// height and ARGB ints.
				if ( dis.readBoolean() ) {

					unread = dis.readInt();
					byte[] data = new byte[ unread ];
					dis.readFully( data );
					unread = 0;

					Image img = Image.createImage( data, 0, data.length );
					imageWidth = img.getWidth();
					imageHeight = img.getHeight();

					System.gc();

					// This will cause an OOM if the loaded image was big and unsupported on device.
					pixels = new int[ imageWidth * imageHeight ];
					img.getRGB( pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight );
				}
				else {
					imageWidth = dis.readInt();
					imageHeight = dis.readInt();

					// Set before allocating, so an OutOfMemoryError here skips all width * height
					// * 4 bytes; it is cleared once reading starts.
					unread = imageWidth * imageHeight * 4;
					pixels = new int[ imageWidth * imageHeight ];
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
					imageWidth = 16;
					imageHeight = 16;

					pixels = new int[ imageWidth * imageHeight ];
					for ( int i = 0; i < pixels.length; i ++ ) {
						pixels[ i ] = this.color;
					}
				}
			}

			readExtras(dis);
		}
		catch ( IOException e ) {
			// The IOException leaves as an unchecked exception through rethrow, since load
			// declares none.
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
				// Re-reads the image file so the encoded bytes are saved; any exception, including
				// a missing file, switches to raw pixels below.
				InputStream is = Connector.openInputStream( "file:///" + imagePath );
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
					// Raw layout: width, height, then one int per pixel, which is what load reads
					// when the flag is false.
					dos.writeBoolean( false );

					dos.writeInt( this.imageWidth );
					dos.writeInt( this.imageHeight );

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
		screenPoints = new int[ points.length ][ 2 ];

		final float[] corners = ImageMath.rotatedRectCorners( params.x1, params.y1, params.x2, params.y2, params.intArg2 );

		// Min and max over the four corner pairs (x at even, y at odd indices) give the box;
		// indices 2 and 3 store width and height, not the far corner.
		bounds[ 0 ] = Math.min( corners[ 0 ], Math.min( corners[ 2 ], Math.min( corners[ 4 ], corners[ 6 ] ) ) );
		bounds[ 1 ] = Math.min( corners[ 1 ], Math.min( corners[ 3 ], Math.min( corners[ 5 ], corners[ 7 ] ) ) );
		bounds[ 2 ] = Math.max( corners[ 0 ], Math.max( corners[ 2 ], Math.max( corners[ 4 ], corners[ 6 ] ) ) ) - bounds[ 0 ];
		bounds[ 3 ] = Math.max( corners[ 1 ], Math.max( corners[ 3 ], Math.max( corners[ 5 ], corners[ 7 ] ) ) ) - bounds[ 1 ];

		// A null buffer triggers a load from imagePath; existing pixels, including a 16x16
		// fallback, are kept.
		if ( this.pixels == null ) {
			try {
				final InputStream is = Connector.openInputStream( "file:///" + imagePath );
				final Image img;
				try {
					img = Image.createImage( is );
				}
				finally {
					is.close();
				}

				System.gc();

				this.imageWidth = img.getWidth();
				this.imageHeight = img.getHeight();

				this.pixels = new int[ this.imageWidth * this.imageHeight ];
				img.getRGB( this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight );
			}
			catch ( Throwable e ) {
				this.imageWidth = 16;
				this.imageHeight = 16;

				this.pixels = new int[ this.imageWidth * this.imageHeight ];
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

		screenBounds[ 0 ] = toPixel( bounds[ 0 ], 0 );
		screenBounds[ 1 ] = toPixel( bounds[ 1 ], 1 );
		screenBounds[ 2 ] = toPixel( bounds[ 2 ], 2 );
		screenBounds[ 3 ] = toPixel( bounds[ 3 ], 3 );

		// Points are made relative to the box origin so they can be drawn into an image the size
		// of the box.
		for ( int i = 0; i < points.length; i ++ ) {
			screenPoints[ i ][ 0 ] = toPixel( points[ i ][ 0 ] - bounds[ 0 ], 2 );
			screenPoints[ i ][ 1 ] = toPixel( points[ i ][ 1 ] - bounds[ 1 ], 3 );
		}

		textureReady = false;

		try {
			// Ceiling division: a 100-pixel box with a 16-pixel image needs (100 + 15) / 16 = 7
			// tiles, giving a stride of 112.
			final int tilesX = ( screenBounds[ 2 ] + imageWidth - 1 ) / imageWidth;
			final int tilesY = ( screenBounds[ 3 ] + imageHeight - 1 ) / imageHeight;
			this.tileStride = imageWidth * tilesX;

			System.gc();

			tiledPixels = new int[ tileStride * imageHeight * tilesY ];

			for ( int tileX = 0; tileX < tilesX; tileX ++ ) {
				for ( int tileY = 0; tileY < tilesY; tileY ++ ) {
					for ( int row = 0; row < imageHeight; row ++ ) {
						// Copies one image row into tile (tileX, tileY); rows are offset by
						// tileStride and columns by tileX * imageWidth.
						System.arraycopy( pixels, row * imageWidth, tiledPixels, ( tileY * imageHeight + row ) * tileStride + tileX * imageWidth, imageWidth );
					}
				}
			}

			Image img = Image.createImage( screenBounds[ 2 ], screenBounds[ 3 ] );
			Graphics g = img.getGraphics();

			g.setColor( 0x000000 );
			g.fillRect( 0, 0, screenBounds[ 2 ], screenBounds[ 3 ] );

			g.setColor( 0xffffffff );
			// A fan around point 0: n points give n - 2 triangles, each joining point 0 with
			// points i - 1 and i.
			for ( int i = 2; i < points.length; i ++ ) {
				g.fillTriangle( screenPoints[ 0 ][ 0 ], screenPoints[ 0 ][ 1 ],
								  screenPoints[ i ][ 0 ], screenPoints[ i ][ 1 ],
								  screenPoints[ i - 1 ][ 0 ], screenPoints[ i - 1 ][ 1 ] );
			}

			System.gc();

			int[] mask = new int[ tiledPixels.length ];
			// Reading with scan length tileStride puts each mask pixel at the same index as its
			// texel, so one loop can set texels outside the polygon to fully transparent.
			img.getRGB( mask, 0, tileStride, 0, 0, screenBounds[ 2 ], screenBounds[ 3 ] );

			for ( int i = 0; i < mask.length; i ++ ) {
				if ( ( mask[ i ] & 0xffffff ) == 0 ) {
					tiledPixels[ i ] = 0;
				}
			}
			textureReady = true;
		}
		catch ( Throwable e )
		{
			// On failure, for example a zero-sized image or box, textureReady stays false and the
			// points are recomputed in absolute coordinates for plain triangles.
			for ( int i = 0; i < points.length; i ++ ) {
				screenPoints[ i ][ 0 ] = toPixel( points[ i ][ 0 ], 0 );
				screenPoints[ i ][ 1 ] = toPixel( points[ i ][ 1 ], 1 );
			}
		}

		System.gc();
	}

	// Drawing method
	public final void paint ( Graphics g ) {
		if (this.hidden) {
			return;
		}
		// drawRGB with alpha processing lets the cleared texels show through, and the width and
		// height crop the extra tile area.
		if ( textureReady && parent.document.backgroundVisible ) {
			g.drawRGB( tiledPixels, 0, tileStride, screenBounds[ 0 ], screenBounds[ 1 ], screenBounds[ 2 ], screenBounds[ 3 ], true );
		}
		else
		{
			// When the background is hidden, the colour is left as the caller set it.
			if ( parent.document.backgroundVisible ) {
				g.setColor( this.color );
			}
			if ( textureReady ) { // the screen points are relative to the bounds
				g.translate( screenBounds[ 0 ], screenBounds[ 1 ] );
			}
			for ( int i = 2; i < points.length; i ++ ) {
				g.fillTriangle( screenPoints[ 0 ][ 0 ], screenPoints[ 0 ][ 1 ],
								  screenPoints[ i ][ 0 ], screenPoints[ i ][ 1 ],
								  screenPoints[ i - 1 ][ 0 ], screenPoints[ i - 1 ][ 1 ] );
			}
			if ( textureReady ) {
				g.translate( -screenBounds[ 0 ], -screenBounds[ 1 ] );
			}
		}
	}

	public final void applyKeyframes(boolean update, boolean changed) {
		Animator anim;
		// Each animator is advanced to the document frame; only geometry properties mark the shape
		// as changed, while opacity and colour need no rebuild.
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
		// Rebuilding runs prepare and then refresh, in that order, because refresh reads the
		// points and bounds that prepare computes.
		if ( update && changed ) {
			prepare();
			refresh();
		}
	}

	/**
	 * Uses the same property codes as applyKeyframes and setProperty; unknown codes return null.
	 */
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
				return this.imagePath;
			default:
				return null;
		}
	}

	/**
	 * Values are only stored; the points change after the next prepare and refresh. A value of the
	 * wrong boxed type throws ClassCastException.
	 */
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
				this.imagePath = (String) value;
				// Clearing pixels makes the next prepare load the image from the new path.
				pixels = null;
				break;
		}
	}

	// Lets a checked exception escape a method that does not declare it.
	private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T {
		// With T inferred as RuntimeException, the cast is unchecked after erasure, so the
		// original exception propagates unchanged; callers write throw only to end the method.
		throw (T) thrown;
	}
}
