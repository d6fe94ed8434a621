package app.zip.deflate;

// Deflate settings: level 0 (stored) .. 9 (best); nowrap = raw deflate without the zlib header and Adler-32 trailer.
public final class DeflaterLevel {
	private static final int[] CHAIN = {0, 4, 8, 16, 32, 64, 128, 256, 1024, 4096};
	private static final int[] NICE = {0, 8, 16, 32, 64, 128, 128, 258, 258, 258};

	final int level;
	final boolean nowrap;
	final int maxChain;
	final int niceLength;

	public DeflaterLevel(int level, boolean nowrap) {
		this.level = level;
		this.nowrap = nowrap;
		maxChain = CHAIN[level];
		niceLength = NICE[level];
	}
}
