/*
 * Recolors every pixel in place. Its alpha, red, green and blue channels go through a 4x4 integer
 * matrix, then each result is divided by a per-channel divisor, has an offset added and is clamped
 * to 0..255. The constructor sets an identity matrix with divisors of 1 and offsets of 0, so a
 * fresh instance changes nothing. read and write move the name, the hidden flag, the matrix row by
 * row, the divisors and the offsets in one fixed order that both must keep.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorTransform extends Filter {
  /**
   * The row is the input channel and the column is the output channel, both in the order alpha,
   * red, green, blue, so matrix[1][0] adds red into the new alpha.
   */
  private int[][] matrix;
  private int[] divisors, offsets;
  /**
   * Scratch buffer reused for every pixel instead of allocating one per pixel; it is instance
   * state shared by all calls.
   */
  private int[] outputs;
  public ColorTransform() {
    matrix = new int[4][4];
    divisors = new int[4];
    offsets = new int[4];
    outputs = new int[4];
    matrix[0][0] = 1;
    matrix[1][1] = 1;
    matrix[2][2] = 1;
    matrix[3][3] = 1;
    divisors[0] = 1;
    divisors[1] = 1;
    divisors[2] = 1;
    divisors[3] = 1;
  }
  public final void read(DataInputStream stream) throws IOException {
    name = stream.readUTF();
    hidden = stream.readBoolean();
    matrix[0][0] = stream.readInt();
    matrix[0][1] = stream.readInt();
    matrix[0][2] = stream.readInt();
    matrix[0][3] = stream.readInt();
    matrix[1][0] = stream.readInt();
    matrix[1][1] = stream.readInt();
    matrix[1][2] = stream.readInt();
    matrix[1][3] = stream.readInt();
    matrix[2][0] = stream.readInt();
    matrix[2][1] = stream.readInt();
    matrix[2][2] = stream.readInt();
    matrix[2][3] = stream.readInt();
    matrix[3][0] = stream.readInt();
    matrix[3][1] = stream.readInt();
    matrix[3][2] = stream.readInt();
    matrix[3][3] = stream.readInt();
    divisors[0] = stream.readInt();
    divisors[1] = stream.readInt();
    divisors[2] = stream.readInt();
    divisors[3] = stream.readInt();
    offsets[0] = stream.readInt();
    offsets[1] = stream.readInt();
    offsets[2] = stream.readInt();
    offsets[3] = stream.readInt();
  }
  public final void write(DataOutputStream stream) throws IOException {
    stream.writeUTF(name);
    stream.writeBoolean(hidden);
    stream.writeInt(matrix[0][0]);
    stream.writeInt(matrix[0][1]);
    stream.writeInt(matrix[0][2]);
    stream.writeInt(matrix[0][3]);
    stream.writeInt(matrix[1][0]);
    stream.writeInt(matrix[1][1]);
    stream.writeInt(matrix[1][2]);
    stream.writeInt(matrix[1][3]);
    stream.writeInt(matrix[2][0]);
    stream.writeInt(matrix[2][1]);
    stream.writeInt(matrix[2][2]);
    stream.writeInt(matrix[2][3]);
    stream.writeInt(matrix[3][0]);
    stream.writeInt(matrix[3][1]);
    stream.writeInt(matrix[3][2]);
    stream.writeInt(matrix[3][3]);
    stream.writeInt(divisors[0]);
    stream.writeInt(divisors[1]);
    stream.writeInt(divisors[2]);
    stream.writeInt(divisors[3]);
    stream.writeInt(offsets[0]);
    stream.writeInt(offsets[1]);
    stream.writeInt(offsets[2]);
    stream.writeInt(offsets[3]);
  }
  public final void apply(int[] pixels, int[] unused, int width, int height) {
    if(hidden) return;
    int alpha, red, green, blue;
    for(int i=0; i!=pixels.length; i++) {
      // The unsigned shift keeps alpha in 0..255 even when the top bit makes the int negative.
      alpha = pixels[i]>>>24;
      red = pixels[i]>>16 & 0xFF;
      green = pixels[i]>>8 & 0xFF;
      blue = pixels[i] & 0xFF;
      // Integer division truncates toward zero, and a divisor of 0 throws ArithmeticException.
      // With divisors[1] = 2, red 255 gives 127; with offsets[0] = 200, alpha 128 gives 328, which
      // the clamp below cuts to 255.
      outputs[0] = ((alpha * matrix[0][0]) + (red * matrix[1][0]) + (green * matrix[2][0]) + (blue * matrix[3][0]))/divisors[0] + offsets[0];
      outputs[1] = ((alpha * matrix[0][1]) + (red * matrix[1][1]) + (green * matrix[2][1]) + (blue * matrix[3][1]))/divisors[1] + offsets[1];
      outputs[2] = ((alpha * matrix[0][2]) + (red * matrix[1][2]) + (green * matrix[2][2]) + (blue * matrix[3][2]))/divisors[2] + offsets[2];
      outputs[3] = ((alpha * matrix[0][3]) + (red * matrix[1][3]) + (green * matrix[2][3]) + (blue * matrix[3][3]))/divisors[3] + offsets[3];
      alpha = outputs[0];
      red = outputs[1];
      green = outputs[2];
      blue = outputs[3];
      if(alpha < 0) alpha = 0; else if(alpha > 255) alpha = 255;
      if(red < 0) red = 0; else if(red > 255) red = 255;
      if(green < 0) green = 0; else if(green > 255) green = 255;
      if(blue < 0) blue = 0; else if(blue > 255) blue = 255;
      pixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
  }
  /**
   * Setters and getters index the arrays directly, so indices outside 0..3 throw
   * ArrayIndexOutOfBoundsException.
   */
  public final void setMatrixCell(int i, int j, int value) {
    matrix[i][j] = value;
  }
  public final void setDivisor(int index, int value) {
    divisors[index] = value;
  }
  public final void setOffset(int index, int value) {
    offsets[index] = value;
  }
  public final int getMatrixCell(int i, int j) {
    return matrix[i][j];
  }
  public final int getDivisor(int index) {
    return divisors[index];
  }
  public final int getOffset(int index) {
    return offsets[index];
  }
}
