/*
 * Serves a source stream through a byte buffer whose size is fixed by the source's available() at
 * construction. Bytes are copied from the source only when a read reaches them. position is the
 * read cursor, filled counts bytes copied so far, and markPos is where reset returns. So seek,
 * skip and reset can move the cursor anywhere in the buffer, and reads fill any gap first.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;

public final class MarkableByteStream extends SeekableInputStream {
	private InputStream source = null;
	private byte[] buffer = null;
	private int position, filled, markPos;
	
	public MarkableByteStream(final InputStream source) throws IOException {
		super();
		System.gc();

		this.source = source;

		// the buffer is sized from available() and filled lazily while reading
		this.buffer = new byte[source.available()];
		this.position = 0;
		this.filled = 0;
		this.markPos = 0;
	}
	
	protected MarkableByteStream() {
		super();
	}
	
	public final int available() {
		return buffer.length - position;
	}
	
	public final void close() throws IOException {
		if (source != null) {
			source.close();
			source = null;
		}
		buffer = null;
		System.gc();
	}
	
	public final void mark(final int readLimit) {
		markPos = position;
	}

	public final int read() throws IOException {
		if (position >= buffer.length) return -1;
		fillBuffer(position);
		return buffer[position++] & 0xFF;
	}

	public final int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public final int read(final byte[] b, final int offs, int len) throws IOException {
		// Clamps to the bytes left, so at the end this returns 0 rather than -1.
		if (len > available()) len = available();
		fillBuffer(position+len-1);
		System.arraycopy(buffer, position, b, offs, len);
		position += len;
		return len;
	}
	
	public final void reset() {
		this.position = markPos;
	}
	
	public final long skip(long n) {
		if (n > available()) n = available();
		position += n;
		return n;
	}
	
	public final void seek(final int pos) {
		if (pos == position) {
			return;
		} else if (pos < 0) {
			position = 0;
		} else if (pos > buffer.length) {
			position = buffer.length;
		} else {
			position = pos;
		}
	}
	
	public final int size() {
		return buffer.length;
	}
	
	private void fillBuffer(final int index)
	throws IOException {
		if (source == null) return;
		// Fills every slot up to and including index in order, so bytes jumped over by seek or
		// skip are fetched before later ones.
		while (filled <= index) {
			buffer[filled++] = (byte) source.read();
		}
	}
}
