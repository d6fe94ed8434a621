/*
 * Input from write() piles up in a 64 KiB window; when it fills, all but the lookahead is
 * compressed and the upper half slides down, with the hash tables shifted to match. finish()
 * compresses the rest, closes the block, adds an empty final block, pads to a byte and appends the
 * Adler-32 trailer unless nowrap. Output is gathered in buf and handed to out every 4096 bytes and
 * at finish().
 */
package app.zip.deflate;

import java.io.IOException;
import java.io.OutputStream;

// Deflate compressor (RFC 1951) with optional zlib wrapper (RFC 1950): LZ77 with hash chains
// over a 32 KiB window and fixed Huffman codes, or stored blocks at level 0.
public class DeflaterStream extends OutputStream {
	/**
	 * MIN_LOOKAHEAD, 262 bytes, lets a full 258-byte match be checked before more input is needed;
	 * MAX_DIST is 32506.
	 */
	private static final int WSIZE = 32768, WMASK = WSIZE - 1, HMASK = 32767;
	private static final int MAX_MATCH = 258, MIN_LOOKAHEAD = MAX_MATCH + 4, MAX_DIST = WSIZE - MIN_LOOKAHEAD;
	private static final int[] LIT_CODE = new int[288], LIT_BITS = new int[288];
	private static final int[] LEN_BASE = new int[29], LEN_EXTRA = new int[29];
	private static final int[] DIST_BASE = new int[30], DIST_EXTRA = new int[30];

	static {
		// Fixed Huffman codes, reversed because deflate sends them most significant bit first
		// while putBits() packs from the low bit.
		for (int i = 0; i < 288; i++) {
			int code, bits;
			if (i < 144) { code = 0x30 + i; bits = 8; }
			else if (i < 256) { code = 0x190 + i - 144; bits = 9; }
			else if (i < 280) { code = i - 256; bits = 7; }
			else { code = 0xC0 + i - 280; bits = 8; }
			LIT_CODE[i] = reverse(code, bits);
			LIT_BITS[i] = bits;
		}
		// Example: entries 0 to 7 give lengths 3 to 10 with no extra bits; entry 8 gives 11 with
		// one.
		for (int i = 0, len = 3; i < 28; i++) {
			LEN_BASE[i] = len;
			LEN_EXTRA[i] = i < 8 ? 0 : (i - 4) >> 2;
			len += 1 << LEN_EXTRA[i];
		}
		// Symbol 285 means exactly 258 with no extra bits, so it is set outside the loop's
		// pattern.
		LEN_BASE[28] = MAX_MATCH;
		for (int i = 0, dist = 1; i < 30; i++) {
			DIST_BASE[i] = dist;
			DIST_EXTRA[i] = i < 4 ? 0 : (i - 2) >> 1;
			dist += 1 << DIST_EXTRA[i];
		}
	}

	private final OutputStream out;
	private final DeflaterLevel settings;
	/**
	 * The lower half holds history and the upper half new input.
	 */
	private final byte[] window = new byte[2 * WSIZE];
	/**
	 * head gives the newest position per hash, or -1; prev links each position, modulo WSIZE, to
	 * the older one sharing its hash.
	 */
	private final int[] head = new int[HMASK + 1], prev = new int[WSIZE];
	private final byte[] buf = new byte[4096], single = new byte[1];
	private int pos, end, bufLen, bitBuf, bitCount;
	private int adlerA = 1, adlerB;
	private boolean finished;

	public DeflaterStream(OutputStream out, DeflaterLevel level) {
		this.out = out;
		this.settings = level;
		for (int i = 0; i < head.length; i++) head[i] = -1;
		if (!level.nowrap) {
			// FLEVEL is 0 for levels 0-1, 1 for 2-5, 2 for 6 and 3 for 7-9. For level 6, flg 0x80
			// and 0x7880 % 31 = 3 give 0x80 + 28 = 0x9C, making 0x789C divisible by 31.
			int flg = (level.level < 2 ? 0 : level.level < 6 ? 1 : level.level == 6 ? 2 : 3) << 6;
			buf[bufLen++] = 0x78;
			buf[bufLen++] = (byte) (flg + 31 - (0x7800 + flg) % 31);
		}
		if (level.level > 0) {
			// Value 2 in three bits is BFINAL 0 then BTYPE 01; level 0 writes its own stored
			// headers.
			bitBuf = 2; // first block: not final, fixed Huffman codes
			bitCount = 3;
		}
	}

	public void write(int b) throws IOException {
		single[0] = (byte) b;
		write(single, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		updateAdler(b, off, len);
		while (len > 0) {
			// compress(false) always leaves pos past WSIZE, so the half being dropped is already
			// encoded.
			if (end == window.length) {
				compress(false);
				System.arraycopy(window, WSIZE, window, 0, WSIZE);
				pos -= WSIZE;
				end -= WSIZE;
				slide(head);
				slide(prev);
			}
			int n = Math.min(len, window.length - end);
			System.arraycopy(b, off, window, end, n);
			end += n;
			off += n;
			len -= n;
		}
	}

	/** Writes the remaining data, the final block and the Adler-32 trailer; does not close the stream. */
	public void finish() throws IOException {
		if (finished) return;
		finished = true;
		compress(true);
		if (settings.level > 0) {
			// End-of-block code 256 is seven zero bits; 3 in three bits opens a final fixed block,
			// ended at once.
			putBits(0, 7); // end of block
			putBits(3, 3); // empty final block with fixed Huffman codes
			putBits(0, 7);
		}
		if (bitCount > 0) putBits(0, 8 - bitCount);
		if (!settings.nowrap) {
			int adler = adlerB << 16 | adlerA;
			for (int s = 24; s >= 0; s -= 8) putBits(adler >>> s & 0xFF, 8);
		}
		out.write(buf, 0, bufLen);
		bufLen = 0;
	}

	/** Encodes window[pos..end), keeping MIN_LOOKAHEAD bytes back unless this is the last call. */
	private void compress(boolean last) throws IOException {
		if (settings.level == 0) {
			// Stored blocks hold at most 65535 bytes as LEN is 16 bits; a last call with no data
			// still writes an empty final block.
			do {
				int n = Math.min(end - pos, 65535);
				if (n > 0 || last) {
					putBits(last && pos + n == end ? 1 : 0, 3);
					if (bitCount > 0) putBits(0, 8 - bitCount);
					putBits(n & 0xFF, 8);
					putBits(n >> 8, 8);
					putBits(~n & 0xFF, 8);
					putBits(~n >> 8 & 0xFF, 8);
					for (int i = pos; i < pos + n; i++) putBits(window[i] & 0xFF, 8);
				}
				pos += n;
			} while (pos < end);
			return;
		}
		int limit = last ? end : end - MIN_LOOKAHEAD;
		while (pos < limit) {
			int best = 0, dist = 0;
			if (end - pos > 2) {
				int maxLen = Math.min(MAX_MATCH, end - pos), chain = settings.maxChain;
				// Walks candidates newest first, stopping at -1, beyond MAX_DIST or after maxChain
				// tries.
				for (int cur = insert(pos); cur >= 0 && pos - cur <= MAX_DIST && chain-- > 0; cur = prev[cur & WMASK]) {
					// A candidate can beat best only if it also matches at offset best.
					if (window[cur + best] != window[pos + best]) continue;
					int n = 0;
					while (n < maxLen && window[cur + n] == window[pos + n]) n++;
					if (n > best) {
						best = n;
						dist = pos - cur;
						if (n >= settings.niceLength || n == maxLen) break;
					}
				}
			}
			if (best >= 3) {
				// Example: best 12 stops at entry 8, base 11, giving symbol 265 and extra value 1.
				int c = 28;
				while (LEN_BASE[c] > best) c--;
				putBits(LIT_CODE[257 + c], LIT_BITS[257 + c]);
				putBits(best - LEN_BASE[c], LEN_EXTRA[c]);
				c = 29;
				while (DIST_BASE[c] > dist) c--;
				putBits(reverse(c, 5), 5);
				putBits(dist - DIST_BASE[c], DIST_EXTRA[c]);
				// Positions inside the match join their chains, except those lacking three bytes
				// before end.
				for (int i = pos + 1; i < pos + best; i++) {
					if (i + 2 < end) insert(i);
				}
				pos += best;
			} else {
				int lit = window[pos++] & 0xFF;
				putBits(LIT_CODE[lit], LIT_BITS[lit]);
			}
		}
	}

	/** Adds position p to its hash chain and returns the previous head of that chain. */
	private int insert(int p) {
		int h = ((window[p] & 0xFF) << 10 ^ (window[p + 1] & 0xFF) << 5 ^ (window[p + 2] & 0xFF)) & HMASK;
		int old = head[h];
		prev[p & WMASK] = old;
		head[h] = p;
		return old;
	}

	private static void slide(int[] table) {
		for (int i = 0; i < table.length; i++) {
			table[i] = table[i] >= WSIZE ? table[i] - WSIZE : -1;
		}
	}

	private void putBits(int value, int n) throws IOException {
		// Higher bits of value are not masked, so it must fit in n bits.
		bitBuf |= value << bitCount;
		bitCount += n;
		while (bitCount >= 8) {
			buf[bufLen++] = (byte) bitBuf;
			bitBuf >>>= 8;
			bitCount -= 8;
			if (bufLen == buf.length) {
				out.write(buf, 0, bufLen);
				bufLen = 0;
			}
		}
	}

	private void updateAdler(byte[] b, int off, int len) {
		while (len > 0) {
			// 3000-byte chunks keep adlerB below about 1.35e9, within int range, before each
			// modulo.
			int n = Math.min(len, 3000);
			for (int i = off; i < off + n; i++) {
				adlerA += b[i] & 0xFF;
				adlerB += adlerA;
			}
			adlerA %= 65521;
			adlerB %= 65521;
			off += n;
			len -= n;
		}
	}

	/**
	 * Example: reverse(6, 3) is 3, 110 becoming 011.
	 */
	private static int reverse(int code, int bits) {
		int r = 0;
		for (int i = 0; i < bits; i++) {
			r = r << 1 | code & 1;
			code >>= 1;
		}
		return r;
	}
}
