/*
 * Reads single bytes and two-byte big-endian chars from a seekable stream, closing it on request.
 */
package app.text;

import app.core.SeekableInputStream;

import java.io.IOException;

public final
class ByteSource
{
	
	public
	ByteSource(SeekableInputStream source)
	{
		this.source = source;
	}
	
	public
	final
	int available()
	{
		// A failing available() is reported as zero bytes instead of throwing.
		try {
			return source.available();
		} catch(IOException e) {
			return 0;
		}
	}
	
	public
	final
	int read()
	throws IOException
	{
		return source.read();
	}
	
	// big-endian, as UTF-16BE
	public
	final
	char readChar()
	throws IOException
	{
		int b1 = source.read();
		int b2 = source.read();
		return (char)((b1 << 8) | b2);
	}
	
	public
	final
	void close()
	throws IOException
	{
		source.close();
	}
	
	private SeekableInputStream source;
	
}
