/*
 * Table-driven CRC over byte chunks; the table is built once per class load, reset() restarts at
 * zero, getValue() returns it unsigned.
 */
package app.zip.deflate;

// CRC-32 (polynomial 0xEDB88320) as used by PNG and zip, java.util.zip.CRC32 semantics.
public final class Crc32 {
	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			TABLE[n] = c;
		}
	}

	private int crc;

	public void reset() {
		crc = 0;
	}

	public void update(byte[] b) {
		update(b, 0, b.length);
	}

	public void update(byte[] b, int off, int len) {
		// The stored value is kept already inverted, so inverting on entry and exit lets chunked
		// calls chain to the one-call result.
		int c = ~crc;
		for (int i = off; i < off + len; i++) {
			c = TABLE[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
		}
		crc = ~c;
	}

	public long getValue() {
		return crc & 0xFFFFFFFFL;
	}
}
