/*
 * Input stream base adding seek and size, and always reporting mark support.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
	public abstract void seek(final int pos) throws IOException;
	public abstract int size();

	public final boolean markSupported() {
		return true;
	}
}
