package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EmptyStackException;

import app.core.IntStack;
import app.core.StackEmptyException;

/**
 * Fills a contiguous area with a specific color.
 * The contiguous area is the collection of pixels with a color identical
 * to the one at the user-defined relative location.
 * <p>
 * The pixels still to be examined are kept on a pair of coordinate stacks.
 * When the stacks raise a {@link StackEmptyException}, they are restarted
 * from the current pixel.
 */
public final class FloodFill extends Filter {
    private int fillColor;
    private float fractionX, fractionY;
    private IntStack xStack, yStack;

    /**
     * Constructs a blank flood fill operation.
     */
    public FloodFill() {
        xStack = new IntStack();
        yStack = new IntStack();
    }

    /**
     * Loads the properties of the flood fill operation from the input stream.
     *
     * @param src
     * @throws IOException
     */
    public final void read(DataInputStream src) throws IOException {
        // The field order here must match write.
        name = src.readUTF();
        hidden = src.readBoolean();
        fillColor = src.readInt();
        fractionX = src.readFloat();
        fractionY = src.readFloat();
    }

    /**
     * Save the flood fill operation to the output stream.
     * @param trg
     * @throws IOException
     */
    public final void write(DataOutputStream trg) throws IOException {
        trg.writeUTF(name);
        trg.writeBoolean(hidden);
        trg.writeInt(fillColor);
        trg.writeFloat(fractionX);
        trg.writeFloat(fractionY);
    }

    /**
     * Applies the flood fill filter.
     * @param source
     * @param unused
     * @param width
     * @param height
     */
    public final void apply(int[] source, int[] unused, int width, int height) {
        if (hidden) {
            return;
        }
        int targetY;
        // The start pixel is the fraction of the size, truncated. For example, 0.5 of width 200
        // gives column 100. A start outside the image leaves the pixels unchanged.
        int targetX = (int) (fractionX * width);
        if (targetX >= 0 && targetX < width) {
            targetY = (int) (fractionY * height);
            if (targetY >= 0 && targetY < height) {
                xStack.clear();
                yStack.clear();
                xStack.push(targetX);
                yStack.push(targetY);
                int offset = targetX + targetY * width;
                int targetColor = source[offset];
                // Nothing to change; refilling the same color would never terminate
                if (targetColor == fillColor) {
                    return;
                }
                // Each pixel is recolored as soon as it is pushed, so it no longer matches
                // targetColor. That test therefore also marks it visited, and no pixel is pushed
                // twice.
                source[offset] = fillColor;
                int x = targetX;
                int y = targetY;
                try {
                    // There is no other exit. The loop ends only when a pop throws
                    // EmptyStackException.
                    while (true) {
                        try {
                            // X and Y are always pushed and popped as a pair, which keeps the two
                            // stacks in step.
                            x = xStack.pop();
                            y = yStack.pop();
                            // Pixels are stored row by row: with width 200, pixel (3, 2) is at 3 +
                            // 2 * 200 = 403.
                            if (x - 1 >= 0 && source[x - 1 + y * width] == targetColor) {
                                xStack.push(x - 1);
                                yStack.push(y);
                                source[x - 1 + y * width] = fillColor;
                            }
                            if (x + 1 < width && source[x + 1 + y * width] == targetColor) {
                                xStack.push(x + 1);
                                yStack.push(y);
                                source[x + 1 + y * width] = fillColor;
                            }
                            if (y - 1 >= 0 && source[x + (y - 1) * width] == targetColor) {
                                xStack.push(x);
                                yStack.push(y - 1);
                                source[x + (y - 1) * width] = fillColor;
                            }
                            if (y + 1 < height && source[x + (y + 1) * width] == targetColor) {
                                xStack.push(x);
                                yStack.push(y + 1);
                                source[x + (y + 1) * width] = fillColor;
                            }
                        }
                        catch (StackEmptyException ex) {
                            // The stacks are reset to hold only the last popped pixel, so its
                            // neighbors are examined again.
                            xStack.clear();
                            yStack.clear();
                            xStack.push(x);
                            yStack.push(y);
                        }
                    }
                }
                catch (EmptyStackException ex) {
                    // all reachable pixels have been filled
                }
            }
        }
    }

    /**
     * Sets the fill color.
     * @param color 
     */
    public final void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * Sets the relative position of the starting pixel.
     * @param fractionX
     * @param fractionY
     */
    public final void setFraction(float fractionX, float fractionY) {
        this.fractionX = fractionX;
        this.fractionY = fractionY;
    }

    /**
     * Returns the fill color.
     * @return
     */
    public final int getFillColor() {
        return fillColor;
    }

    /**
     * Returns the relative X position of the starting pixel.
     * @return
     */
    public final float getFractionX() {
        return fractionX;
    }

    /**
     * Returns the relative Y position of the starting pixel.
     * @return
     */
    public final float getFractionY() {
        return fractionY;
    }
}
