/*
 * Writes an image as a PNG: the signature, an IHDR for 8-bit RGB without interlacing, one IDAT
 * with every row Paeth-filtered and deflated at level 9, then an empty IEND. Each chunk is built
 * in baos starting with its four-byte type, and writeChunk adds the length and a CRC from the
 * static Crc32 shared by all calls. Progress, if given, advances once per row. Any failure leaves
 * encode through an unchecked rethrow.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.text.ExportProgress;
import app.zip.deflate.Crc32;
import app.zip.deflate.DeflaterLevel;
import app.zip.deflate.DeflaterStream;

// Simple PNG encoder subset for RGB images without alpha channel.
public final class PngEncoder {
	/** 全局CRC校验码实例 */
    private static Crc32 crc = new Crc32();

    public static void encode(
    	final Image image, final DataOutputStream dataOut,
    	final ExportProgress progress) {
		try {
		int width = image.getWidth(), height = image.getHeight();

		if (progress != null) {
			progress.resetProgress(0);
			progress.setMax(height);
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream chunkStream = new DataOutputStream(baos);

		dataOut.writeLong(0x89504E470D0A1A0AL);          // PNG Header

		// IHDR chunk
		chunkStream.writeInt(0x49484452);                // "IHDR"
        chunkStream.writeInt(width);
        chunkStream.writeInt(height);
        chunkStream.writeByte(8);                        // bit depth
        chunkStream.writeByte(2);                        // color type
        chunkStream.writeByte(0);                        // compression method
        chunkStream.writeByte(0);                        // filter method
        chunkStream.writeByte(0);                        // interlace method
        writeChunk(dataOut, baos.toByteArray());

        baos.reset();

        // IDAT chunk
		chunkStream.writeInt(0x49444154);                // "IDAT"
		DeflaterStream deflater = new DeflaterStream(baos, new DeflaterLevel(9, false));
		// Rows keep slot 0 for the filter-type byte, so pixel x fills slots 3x+1 to 3x+3;
		// previousRow starts as zeros, standing for the row above the first.
		int[] currentRow  = new int[3 * width + 1];
		int[] previousRow = new int[3 * width + 1];
		byte[] filtered    = new byte[3 * width + 1];
		int[] pixel        = new int[1];
		filtered[0] = 4; // paeth

		for (int y = 0; y < height; y++) {
			int offset = 0;
			for (int x = 0; x < width; x++) {
				image.getRGB(pixel, 0, 1, x, y, 1, 1);
				currentRow[++offset] = (pixel[0] >> 16) & 0xFF;
				currentRow[++offset] = (pixel[0] >> 8) & 0xFF;
				currentRow[++offset] = pixel[0] & 0xFF;
			}
			// The first pixel has no left or upper-left neighbour, so both are passed as 0.
			filtered[1] = (byte)(currentRow[1] - paeth(0, previousRow[1], 0));
			filtered[2] = (byte)(currentRow[2] - paeth(0, previousRow[2], 0));
			filtered[3] = (byte)(currentRow[3] - paeth(0, previousRow[3], 0));
			// From offset 4, a is the same channel one pixel left, b the byte above and c the byte
			// above-left; the byte cast keeps the difference modulo 256.
			for (offset = 4; offset < currentRow.length; offset++) {
				filtered[offset] = (byte)(currentRow[offset] - paeth(
					currentRow[offset-3], previousRow[offset], previousRow[offset-3]));
			}
			deflater.write(filtered);
			System.arraycopy(currentRow, 0, previousRow, 0, filtered.length);

			if (progress != null) progress.advance(1);
		}
		// finish must run before toByteArray so the last compressed bytes are in baos.
		deflater.finish(); // finish the compressed stream
		writeChunk(dataOut, baos.toByteArray());

		baos.reset();

		// IEND chunk
		chunkStream.writeInt(0x49454E44);                // "IEND"
		writeChunk(dataOut, baos.toByteArray());
		baos.close();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
    }

    /** 计算Paeth过滤器的结果 */
    private static int paeth(final int a, final int b, final int c) {
		// Picks the neighbour closest to a+b-c, preferring a, then b; for a=10, b=20, c=15, p is
		// 15, so c matches exactly and 15 is returned.
		final int p = a + b - c;
		final int dA = Math.abs(p - a);
		final int dB = Math.abs(p - b);
		final int dC = Math.abs(p - c);
		if (dA <= dB && dA <= dC) return a;
		else if (dB <= dC) return b;
		else return c;
    }
    
    /** 将数据块依次写入输出流中 */
    private static void writeChunk(final DataOutputStream output, final byte[] bytes)
    throws IOException {
    	// bytes starts with the 4-byte type, so the length excludes it while the CRC covers type
    	// and data.
    	output.writeInt(bytes.length-4);
    	output.write(bytes);
    	crc.reset();
    	crc.update(bytes);
    	output.writeInt((int)crc.getValue());
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    	// The cast to T is unchecked and erased, so checked exceptions pass out of encode without
    	// a throws clause.
    	throw (T) thrown;
    }
}
