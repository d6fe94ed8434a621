/*
 * Fills pixel spans bounded by the key color with that color, in place on the flat pixel buffer.
 * read and write handle the name, the hidden flag and the key color in the same order.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorKeyFilter extends Filter {
  private int keyColor;
  public final void read(DataInputStream stream) throws IOException {
    name = stream.readUTF();
    hidden = stream.readBoolean();
    keyColor = stream.readInt();
  }
  public final void write(DataOutputStream stream) throws IOException {
    stream.writeUTF(name);
    stream.writeBoolean(hidden);
    stream.writeInt(keyColor);
  }
  public final void apply(int[] pixels, int[] unused, int width, int height) {
    if(hidden) return;
    // each run of key-colored pixels toggles filling of the pixels after it
    boolean fillMode = false, first = true;
    for(int n=0; n!=pixels.length; n++) {
      if(pixels[n] == keyColor) {
        // Only the first key pixel of a run flips the mode. For K,K,A,K,B, A becomes K and B stays
        // unchanged.
        if(first) {
          first = false;
          fillMode = !fillMode;
        }
      } else {
        if(fillMode) pixels[n] = keyColor;
        first = true;
      }
    }
  }
  public final void setKeyColor(int value) {
    keyColor = value;
  }
  public final int getKeyColor() {
    return keyColor;
  }
}
