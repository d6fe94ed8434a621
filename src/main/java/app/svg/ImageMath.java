/*
 * Scales and averages packed RGB images, samples colour and value gradients described by a
 * ShapeParams object, computes drawing geometry (thick lines, rotated rectangles, Bezier curves,
 * ellipse points) and provides whole-degree sine and cosine plus a float atan2. The only shared
 * state is the sine table, which the static initializer fills at class load, so sin and cos are
 * valid from the first call. Pixels are ints with red in bits 16–23, green 8–15 and blue 0–7; only
 * averageArgb keeps alpha, and every other pixel result leaves bits 24–31 at zero. gradientValues,
 * gradientInts, valueAt and intValueAt use the same three formulas selected by ShapeParams.kind,
 * so a change to one formula has to be repeated in its siblings.
 */
package app.svg;

import app.core.SplineResampler;

public final class ImageMath {

    /**
     * Holds sin(i°) at index i for whole degrees 0..359; cos reads the same table shifted by 90
     * entries, so there is no separate cosine table and the resolution is one degree.
     */
    private static float[] sinTable = new float[360];

    static {
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (float)Math.sin(Math.toRadians(i));
        }
    }

    /**
     * Negative angles are raised by repeated +360 until non-negative and then folded by % 360,
     * e.g. sin(-450) goes -90, 270 and reads table[270] = -1; the loop runs once per 360 degrees
     * of negative input.
     */
    public static float sin (int deg) {
        while (deg < 0) {
            deg += 360;
        }
        return sinTable[deg % 360];
    }

    /**
     * Uses cos(d) = sin(d + 90), e.g. cos(0) reads table[90] = 1 and cos(-90) becomes 270, then
     * (270 + 90) % 360 = 0, which reads table[0] = 0.
     */
    public static float cos (int deg) {
        while (deg < 0) {
            deg += 360;
        }
        return sinTable[(deg + 90) % 360];
    }

    /**
     * Multiplies base by itself exponent times, so an exponent of zero or less returns 1;
     * bezierCurve relies on this for its end terms, where 0 to the power 0 must count as 1.
     */
    private static float power (float base, int exponent) {
        float result = 1f;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Sums each channel separately and divides by the pixel count with integer division, so red
     * values 255 and 0 average to 127; alpha is read with >>> so it is not sign-extended. An empty
     * array throws ArithmeticException, and each sum stays within int only up to about 8.4 million
     * pixels.
     */
    public static int averageArgb(int[] pixel) {
        int a, r, g, b;
        a = r = g = b = 0;
        for (int i = 0; i < pixel.length; i++) {
            a += pixel[i] >>> 24;
            r += (pixel[i] >> 16) & 0xff;
            g += (pixel[i] >> 8) & 0xff;
            b += pixel[i] & 0xff;
        }
        return  (a / pixel.length) << 24 |
                (r / pixel.length) << 16 |
                (g / pixel.length) << 8 |
                b / pixel.length;
    }

    /**
     * Same averaging as averageArgb but without alpha, so the result always has alpha 0.
     */
    public static int averageRgb(int[] pixel) {
        int r, g, b;
        r = g = b = 0;
        for (int i = 0; i < pixel.length; i++) {
            r += (pixel[i] >> 16) & 0xff;
            g += (pixel[i] >> 8) & 0xff;
            b += pixel[i] & 0xff;
        }
        return  (r / pixel.length) << 16 |
                (g / pixel.length) << 8 |
                b / pixel.length;
    }

    /**
     * Box filter: each destination pixel averages an xrepeat by yrepeat block of source pixels
     * starting where it maps in the source. For example srcw = 10, dstw = 4 gives xinc = 163840
     * (2.5 in 16.16), so xrepeat = 2 and x = 3 maps to sx = 7, averaging columns 7 and 8. When the
     * destination is not smaller, each repeat count becomes 1 and this is nearest-neighbour
     * sampling.
     */
    public static void downscale(int[] src, int[] dest, int srcw, int srch, int dstw, int dsth) {

        // Coordinate increments in 16.16 fixed point.
        int xinc = (srcw << 16) / dstw;
        int yinc = (srch << 16) / dsth;

        int x, y, sx, sy;
        int pix;
        int sum_r, sum_g, sum_b;

        // Number of source pixels averaged per destination pixel in each direction.
        int xrepeat = xinc >>> 16;
        int yrepeat = yinc >>> 16;

        // If xrepeat = 0 or yrepeat = 0, then set a value of 1,
        // We need at least one pixel to start.
        if (xrepeat == 0) xrepeat = 1;
        if (yrepeat == 0) yrepeat = 1;

        // There will be an average value of n = xrepeat * yrepeat.
        int n = xrepeat * yrepeat;

        // An index past either array stops the whole pass without an error, and destination pixels
        // not yet written keep their previous values; because x is the outer loop, the output is
        // filled column by column.
        try {
            // Start the cycle.
            for (x = 0; x < dstw; x++) {
                for (y= 0; y < dsth; y++) {

                    // Coordinates in the source, converted from fixed point to int.
                    sx = (x * xinc) >>> 16;
                    sy = (y * yinc) >>> 16;

                    // Initialize the sum of the color values
                    sum_r = sum_g = sum_b = 0;

                    // Only the integer part of the step is averaged, so with a step of 2.5 some
                    // source columns are never read.
                    for (int xr = 0; xr < xrepeat; xr++) {
                        for (int yr = 0; yr < yrepeat; yr++) {

                            // Source pixel from the row-major array.
                            pix = src[(sx + xr) + (sy + yr) * srcw];

                            sum_r += (pix >> 16) & 0xff;
                            sum_g += (pix >> 8) & 0xff;
                            sum_b += pix & 0xff;
                        }
                    }

                    // Store the averaged color in the destination pixel.
                    dest[x + y * dstw]  = (sum_r / n) << 16 |
                            (sum_g / n) << 8 |
                            sum_b / n;
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }

    /**
     * First resamples each colour channel with SplineResampler on float planes indexed [y][x],
     * passing heights before widths to match that layout. If that runs out of memory, the catch
     * block interpolates bilinearly in 16.16 fixed point instead. Alpha is discarded in both
     * paths.
     */
    public static void resample
            (int[] src, int[] dst, int oldWidth, int oldHeight, int targetWidth, int targetHeight) {
        try {
            // These three planes of oldWidth by oldHeight floats, plus the resampler's outputs,
            // are the allocations that can raise the OutOfMemoryError handled below.
            float[][] r = new float[oldHeight][oldWidth];
            float[][] g = new float[oldHeight][oldWidth];
            float[][] b = new float[oldHeight][oldWidth];
            for (int y = 0; y < oldHeight; y++) {
                for (int x = 0; x < oldWidth; x++) {
                    r[y][x] = (src[x + y * oldWidth] >> 16) & 0xff;
                    g[y][x] = (src[x + y * oldWidth] >> 8) & 0xff;
                    b[y][x] = src[x + y * oldWidth] & 0xff;
                }
            }
            r = SplineResampler.resample(r, oldHeight, oldWidth, targetHeight, targetWidth);
            g = SplineResampler.resample(g, oldHeight, oldWidth, targetHeight, targetWidth);
            b = SplineResampler.resample(b, oldHeight, oldWidth, targetHeight, targetWidth);
            for (int y = 0; y < targetHeight; y++) {
                for (int x = 0; x < targetWidth; x++) {
                    // The spline can overshoot or undershoot the 0..255 range, so each value is
                    // truncated toward zero (-0.7 becomes 0) and then clamped before it is packed.
                    int r2 = (int) r[y][x];
                    int g2 = (int) g[y][x];
                    int b2 = (int) b[y][x];
                    if (r2 < 0) {
                        r2 = 0;
                    } else if (r2 > 255) {
                        r2 = 255;
                    }
                    if (g2 < 0) {
                        g2 = 0;
                    } else if (g2 > 255) {
                        g2 = 255;
                    }
                    if (b2 < 0) {
                        b2 = 0;
                    } else if (b2 > 255) {
                        b2 = 255;
                    }
                    dst[x + y * targetWidth] = r2 << 16 | g2 << 8 | b2;
                }
            }
        } catch (OutOfMemoryError ex) {
            // Not enough memory for the spline resampling: fall back to bilinear interpolation.
            int dstWidth = targetWidth;
            // The fixed-point math here needs no large buffers and reads src directly, so it can
            // run after the spline allocation has failed.
            int dstHeight = targetHeight;
            int x2, y2 ;
            int srcWidth = oldWidth;
            int srcHeight = oldHeight;
            try {
                for (int x=0; x<dstWidth; x++) {
                    for (int y=0; y<dstHeight; y++) {

                        // Source position in 16.16 fixed point.
                        x2 = (x << 16) / dstWidth * srcWidth;
                        y2 = (y << 16) / dstHeight * srcHeight;

                        // x2 and y2 divide before multiplying, which drops low bits: dstWidth = 3,
                        // srcWidth = 6, x = 1 gives 21845 * 6 = 131070, so xl = 1 and xh = 65534,
                        // just below source column 2.
                        int xl = x2 >>> 16;
                        int yl = y2 >>> 16;
                        int xh = x2 & 0xffff;
                        int yh = y2 & 0xffff;

                        int p00, p10, p01, p11;
                        int r00, r10, r01, r11, intera, interb;
                        int g00, g10, g01, g11;
                        int b00, b10, b01, b11;
                        // All four neighbours start at the top-left pixel; at the last column or
                        // row the right or lower neighbour stays there, so edge pixels repeat
                        // instead of reading into the next row or past the array.
                        p00 = p10 = p01 = p11 = xl + yl * srcWidth;
                        if (xl < srcWidth - 1) {
                            p10++;
                            p11++;
                        }
                        if (yl < srcHeight - 1) {
                            p01 += srcWidth;
                            p11 += srcWidth;
                        }
                        r00 = (src[p00] >> 16) & 0xff;
                        r10 = (src[p10] >> 16) & 0xff;
                        r01 = (src[p01] >> 16) & 0xff;
                        r11 = (src[p11] >> 16) & 0xff;
                        // The weights 0xffff - xh and xh sum to 0xffff, not 0x10000, so blending
                        // two 255 values yields (65535 * 255) >>> 16 = 254; each product stays
                        // below 2^24 and fits in an int.
                        intera = ((0xffff-xh)*r00 + xh*r10) >>> 16;
                        interb = ((0xffff-xh)*r01 + xh*r11) >>> 16;
                        int r_interp = ((0xffff-yh)*intera + yh*interb) >>> 16;
                        g00 = (src[p00] >> 8) & 0xff;
                        g10 = (src[p10] >> 8) & 0xff;
                        g01 = (src[p01] >> 8) & 0xff;
                        g11 = (src[p11] >> 8) & 0xff;
                        intera = ((0xffff-xh)*g00 + xh*g10) >>> 16;
                        interb = ((0xffff-xh)*g01 + xh*g11) >>> 16;
                        int g_interp = ((0xffff-yh)*intera + yh*interb) >>> 16;
                        b01 = src[p01] & 0xff;
                        b11 = src[p11] & 0xff;
                        b00 = src[p00] & 0xff;
                        b10 = src[p10] & 0xff;
                        intera = ((0xffff-xh)*b00 + xh*b10) >>> 16;
                        interb = ((0xffff-xh)*b01 + xh*b11) >>> 16;
                        int b_interp = ((0xffff-yh)*intera + yh*interb) >>> 16;

                        // The packed result has alpha 0, as in the spline path.
                        dst[x+y*dstWidth] = r_interp << 16 | g_interp << 8 | b_interp;

                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }


    /**
     * Interpolates linearly from intArg1 to intArg2 so that the first and last entries equal those
     * colours exactly; sizes below 2 return an empty array, which keeps the division by size - 1
     * away from zero.
     */
    public static int[] gradientColors(ShapeParams s, int size) {
        if (size < 2) {
            return new int[0];
        }
        // After the post-decrement, size is the last index, e.g. size 3 gives indices 0..2 and the
        // middle red is (r1 + r2) / 2.
        int[] result = new int[size--];
        int r1 = (s.intArg1 >> 16) & 0xff;
        int g1 = (s.intArg1 >> 8) & 0xff;
        int b1 = s.intArg1 & 0xff;
        int r2 = (s.intArg2 >> 16) & 0xff;
        int g2 = (s.intArg2 >> 8) & 0xff;
        int b2 = s.intArg2 & 0xff;
        for (int i = 0; i <= size; i++) {
            result[i] = ((r1 * (size - i) + r2 * i) / size) << 16 |
                    ((g1 * (size - i) + g2 * i) / size) << 8 |
                    (b1 * (size - i) + b2 * i) / size;
        }
        return result;
    }

    public static int[] easedGradientColors(ShapeParams s, int size) {
        // Size 0 gives an empty array; for size 1, rinc becomes infinite and 0 times infinity is
        // NaN, which casts to angle 0, so the single entry is the start colour.
        int[] result = new int[size--];
        int r1 = (s.intArg1 >> 16) & 0xff;
        int g1 = (s.intArg1 >> 8) & 0xff;
        int b1 = s.intArg1 & 0xff;
        int r2 = (s.intArg2 >> 16) & 0xff;
        int g2 = (s.intArg2 >> 8) & 0xff;
        int b2 = s.intArg2 & 0xff;
        // Weights are sin²(90 - a) = cos²(a) and sin²(a), which sum to 1, so the blend starts and
        // ends slowly; a is quantized to whole degrees, e.g. size 5 gives rinc 0.25 and i = 2
        // gives a = 45 with equal weights.
        float rinc = 1 / (float)size;
        for (int i = 0; i <= size; i++) {
            int _a = (int)(rinc * (float)i * 90);
            int _b = 90 - _a;
            result[i] =
                    (int)(
                            r1 * sin(_b) * sin(_b) +
                                    r2 * sin(_a) * sin(_a)
                    ) << 16 |
                            (int)(
                                    g1 * sin(_b) * sin(_b) +
                                            g2 * sin(_a) * sin(_a)
                            ) << 8 |
                                    (int)(
                                            b1 * sin(_b) * sin(_b) +
                                                    b2 * sin(_a) * sin(_a)
                                    );
        }
        return result;
    }

    /**
     * Samples the function described by a ShapeParams object at size evenly spaced points:
     * a sine wave (kind 2), a cubic (kind 3), or otherwise a linear interpolation from x1 to y1.
     */
    public static float[] gradientValues(ShapeParams s, int size) {
        // Post-decrement makes size the last index, so rinc = 1 / (count - 1) and x runs from
        // exactly 0 at the first entry to 1 at the last.
        float[] result = new float[size--];
        float rinc = 1 / (float)size;
        if (s.kind == 2) {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                // Kind 2: the sine angle in whole degrees runs from intArg1 to intArg1 + intArg2,
                // its amplitude goes linearly from x2 to y2, and the offset goes from x1 to y1.
                int in = s.intArg1 + (int)(s.intArg2 * x);
                result[i] = s.x1 * y + s.y1 * x + (s.x2 * y + s.y2 * x) * sin(in);
            }
        } else if (s.kind == 3) {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                // Kind 3: z goes linearly from x1 to y1 and feeds the cubic x2·z³ + y2·z² + x3·z +
                // y3, written in Horner form.
                float z = s.x1 * y + s.y1 * x;
                result[i] = ((s.x2 * z + s.y2) * z + s.x3) * z + s.y3;
            }
        } else {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                result[i] = s.x1 * y + s.y1 * x;
            }
        }
        return result;
    }

    /**
     * Same as {@link ImageMath#gradientValues} but truncated to ints; the linear case
     * interpolates between intArg1 and intArg2 of the ShapeParams object.
     * @see ImageMath#gradientValues
     */
    public static int[] gradientInts(ShapeParams s, int size) {
        // Each float result is cast to int, which truncates toward zero, e.g. -1.5 becomes -1.
        int[] result = new int[size--];
        float rinc = 1 / (float)size;
        if (s.kind == 2) {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                int in = s.intArg1 + (int)(s.intArg2 * x);
                result[i] = (int)(s.x1 * y + s.y1 * x + (s.x2 * y + s.y2 * x) * sin(in));
            }
        } else if (s.kind == 3) {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                float z = s.x1 * y + s.y1 * x;
                result[i] = (int)(((s.x2 * z + s.y2) * z + s.x3) * z + s.y3);
            }
        } else {
            for (int i = 0; i <= size; i++) {
                float x = rinc * i;
                float y = 1 - x;
                // The linear case reads intArg1 and intArg2 here, while the other two kinds still
                // read the float fields.
                result[i] = (int)(s.intArg1 * y + s.intArg2 * x);
            }
        }

        return result;
    }

    // Corners of a line of the given thickness, followed by its end points and half the thickness.
    public static float[] thickLineCorners(float x1, float y1, float x2, float y2, float thick, boolean draw) {
        // Each corner is an end point moved along the line's normal by half the thickness. A
        // horizontal line (0,0)-(10,0) with thick 4 gives _x = 0 and _y = 2, so the corners are
        // (0,2), (0,-2), (10,2), (10,-2).
        float[] corners = new float[14];
        float halfW = thick / 2;

        float _x, _y;
        // A zero-length line would divide by zero, so its offset is zero and all four corners sit
        // on the single point.
        if (x1 == x2 && y1 == y2) {
            _x = _y = 0;
        } else {
            _x = halfW * ((y2 - y1) / (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
            _y = halfW * ((x2 - x1) / (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
        }

        corners[0] = x1 - _x;
        corners[1] = y1 + _y;
        corners[2] = x1 + _x;
        corners[3] = y1 - _y;
        corners[4] = x2 - _x;
        corners[5] = y2 + _y;
        corners[6] = x2 + _x;
        corners[7] = y2 - _y;

        corners[8] = x1;
        corners[9] = y1;
        corners[10] = x2;
        corners[11] = y2;

        corners[12] = halfW;
        corners[13] = halfW;

        return corners;
    }

    // Four corners of a rectangle rotated by a certain number of degrees and having half the height and width
    // defined by halfW and halfH.
    public static float[] rotatedRectCorners(float x, float y, float width, float height, int rotation) {
        // With rotation 0, width 4 and height 2 at (0,0), rcos = 2, dcos = 1 and both sines are 0,
        // so the corners are (-2,-1), (-2,1), (2,-1), (2,1): left pair first, then right pair, not
        // in perimeter order.
        float[] corners = new float[8];
        float halfW = width / 2;
        float halfH = height / 2;
        float rcos = halfW * cos(rotation);
        float rsin = halfW * sin(rotation);
        float dcos = halfH * cos(rotation);
        float dsin = halfH * sin(rotation);
        corners[0] = x - rcos - dsin;
        corners[1] = y + rsin - dcos;
        corners[2] = x - rcos + dsin;
        corners[3] = y + rsin + dcos;
        corners[4] = x + rcos - dsin;
        corners[5] = y - rsin - dcos;
        corners[6] = x + rcos + dsin;
        corners[7] = y - rsin + dcos;
        return corners;
    }

    /**
     * x = 0 gives intArg1 and x = 1 gives intArg2; outside 0..1 a channel can leave 0..255 and,
     * once shifted, overlap the neighbouring channel's bits.
     */
    public static int colorAt(ShapeParams s, float x) {
        float y = 1 - x;
        int red = (int)((((s.intArg1 >> 16) & 0xff) * y) + (((s.intArg2 >> 16) & 0xff) * x));
        int green = (int)((((s.intArg1 >> 8) & 0xff) * y) + (((s.intArg2 >> 8) & 0xff) * x));
        int blue = (int)(((s.intArg1 & 0xff) * y) + ((s.intArg2 & 0xff) * x));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Single-point form of gradientValues: x is the position from 0 to 1 itself, not an index.
     */
    public static float valueAt(ShapeParams s, float x) {
        if (s.kind == 2) {
            float y = 1 - x;
            int in = s.intArg1 + (int)(s.intArg2 * x);
            return s.x1 * y + s.y1 * x + (s.x2 * y + s.y2 * x) * sin(in);
        } else if (s.kind == 3) {
            float y = 1 - x;
            float z = s.x1 * y + s.y1 * x;
            return ((s.x2 * z + s.y2) * z + s.x3) * z + s.y3;
        }
        float y = 1 - x;
        return s.x1 * y + s.y1 * x;
    }

    /**
     * Single-point form of gradientInts, with the same truncation and the same use of intArg1 and
     * intArg2 in the linear case.
     */
    public static int intValueAt(ShapeParams s, float x) {
        if (s.kind == 2) {
            float y = 1 - x;
            int in = s.intArg1 + (int)(s.intArg2 * x);
            return (int)(s.x1 * y + s.y1 * x + (s.x2 * y + s.y2 * x) * sin(in));
        } else if (s.kind == 3) {
            float y = 1 - x;
            float z = s.x1 * y + s.y1 * x;
            return (int)(((s.x2 * z + s.y2) * z + s.x3) * z + s.y3);
        }
        float y = 1 - x;
        return (int)(s.intArg1 * y + s.intArg2 * x);
    }

    /**
     * Calculates points on a Bezier curve. The larger n is, the more coordinates will be generated
     * on the path and so the smoother the curve will be. If there are fewer than two control points
     * or n is not positive, an empty array is returned.
     */
    public static float[][] bezierCurve(float[][] p, int n) {
        // The Bernstein form needs at least two control points, and n sets how many points are
        // produced.
        if (p.length < 2 || n <= 0) {
            return new float[0][2];
        }
        // Builds the binomial coefficients of degree deg by adding in place along Pascal's
        // triangle, e.g. three points go [1,0,0], [1,1,0], [1,2,1].
        float[] c = new float[p.length];
        c[0] = 1;
        for (int i = 1; i < c.length; i++) {
            for (int j = i; j > 0; j--) {
                c[j] += c[j - 1];
            }
        }
        // With n = 1, rinc is infinite but never used: the single entry is first set to the start
        // point and then overwritten with the last control point.
        float rinc = 1f / (float) (n - 1);
        int deg = p.length - 1;
        // After the post-decrement, n is the last index, so the loop below fills only the interior
        // points.
        float[][] result = new float[n--][2];
        result[0][0] = p[0][0];
        result[0][1] = p[0][1];
        result[result.length-1][0] = p[p.length - 1][0];
        result[result.length-1][1] = p[p.length - 1][1];
        // The end points are copied above rather than computed, so they match the first and last
        // control points without float error.
        for (int i = 1; i < n; i++) {
            result[i][0] = 0;
            result[i][1] = 0;
            float x = rinc * i;
            float y = 1 - x;
            for (int j = 0; j <= deg; j++) {
                float function = c[j] * power(x, j) * power(y, deg - j);
                result[i][0] += p[j][0] * function;
                result[i][1] += p[j][1] * function;
            }
        }
        return result;
    }

    /**
     * Calculates coordinates for a number of points to be spread along a given ellipse.
     * The points are spaced 360 / sides degrees apart, starting at the given angle.
     *
     * @param x      The position of the center point.
     * @param y      The position of the center point.
     * @param width  The width of the ellipse.
     * @param height The height of the ellipse.
     * @param sides  The number of points to generate uniformly.
     * @param angle  The angle of the first point, in degrees.
     * @param rot    The angle of rotation of the whole system.
     */
    public static float[][] ringPoints(float x, float y, float width, float height, 
        int sides, int angle, int rot) {
        // inc uses integer division, so when sides does not divide 360 the last gap is larger,
        // e.g. 7 sides step by 51 and leave 54 degrees between the last point and the first.
        if (sides <= 0) {
            return new float[0][2];
        }
        float[][] coords = new float[sides][2];
        int inc = 360 / sides;
        int a = angle;
        float semiW = width / 2;
        float semiH = height / 2;
        for (int i = 0; i < sides; i++) {
            float _x = x + semiW * cos(a);
            // y is subtracted, so a growing angle moves the point toward smaller y.
            float _y = y - semiH * sin(a);
            float[] result = new float[2];
            // Rotates the point about the centre by rot degrees with the same sign convention:
            // positive rot also moves points toward smaller y.
            result[0] = x + (_x - x) * cos(rot) + (_y - y) * sin(rot);
            result[1] = y - (_x - x) * sin(rot) + (_y - y) * cos(rot);
            coords[i] = result;
            a += inc;
        }
        return coords;
    }

    /**
     * The squares are summed in int, which stays exact only while x² + y² fits, e.g. both
     * components up to 32767; the root is truncated, so (1,1) gives 1.
     */
    public static int hypot(int x, int y) {
        return (int)Math.sqrt(x * x + y * y);
    }

    /**
     * Maps any angle into 1..360 rather than 0..359: 0 and 720 both become 360, and -90 becomes
     * 270.
     */
    public static int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        angle = angle % 360;
        if (angle == 0) {
            angle = 360;
        }
        return angle;
    }

    /**
     * Truncates toward zero, e.g. -0.5 radians is -28.65 degrees and returns -28.
     */
    public static int toDegrees(float radians) {
        return (int)(radians * 180 / pi);
    }

    /**
     * Works on |x| and restores the sign at the end. For |x| of at least 7/16 it reduces the
     * argument with atan(x) = atan(c) + atan((x - c) / (1 + c·x)) for c = 0.5, 1, 1.5 or infinity
     * (the last via -1/x), then adds the stored atan(c) as a high part and a low part. The reduced
     * value feeds an odd polynomial.
     */
    private static float atanApprox(float x) {

        boolean neg = false;
        if (x < 0) {
            x = -x;
            neg = true;
        }
        // Beyond this size the result is π/2 to float precision.
        if (x >= 73786976294838206464f) { // |x| >= 2^66
            if (neg) { return -pio2; }
            return pio2;
        }

        float x_hi, x_lo;
        int id = -1;

        // Written as !(x >= ...) so that NaN also takes this branch and then returns NaN unchanged
        // from the tiny-value test.
        if (!(x >= 0.4375)) {  /* |x| < 7/16 */
            if (!(x >= 0.00000000186264514923095703125)) {  /* |x| < 2^-29 */
                if (neg) {
                    return -x;
                }
                return x;
            }
            // These are unused when id stays -1, but Java requires them to be assigned on every
            // path before the code below.
            x_hi = 0;
            x_lo = 0;
        } else if (x < 1.1875) {  /* 7/16 <= |x| < 19/16 */
            if (x < 0.6875) { /* 7/16 <= |x| < 11/16 */
                id = 0;
                x = (2.0f * x - 1.0f) / (2.0f + x);
                x_hi = atanhi[id];
                x_lo = atanlo[id];
            } else { /* 11/16<=|x|<19/16 */
                id = 1;
                x = (x - 1.0f) / (x + 1.0f);
                x_hi = atanhi[id];
                x_lo = atanlo[id];
            }
        } else if (x < 2.4375) { /* 19/16<=|x|<39/16 */
            id = 2;
            x = (x - 1.5f) / (1.0f + 1.5f * x);
            x_hi = atanhi[id];
            x_lo = atanlo[id];
        } else {   /* 39/16<=|x|<2^66 */
            id = 3;
            x = -1.0f / x;
            x_hi = atanhi[id];
            x_lo = atanlo[id];
        }
        /* end of argument reduction */

        float z, w, s1, s2;

        // z = x² and w = x⁴ split the polynomial into two halves: s1 takes the even-indexed aT
        // entries times odd powers of z, and s2 takes the odd-indexed entries times even powers of
        // z.
        z = x * x;
        w = z * z;
        /* break sum from i=0 to 10 aT[i]z**(i+1) into odd and even poly */
        s1 = z * (aT[0] + w * (aT[2] + w * (aT[4] + w * (aT[6] + w
                * (aT[8] + w * aT[10])))));
        s2 = w * (aT[1] + w * (aT[3] + w * (aT[5] + w * (aT[7] + w * aT[9]))));
        // Without reduction, atan(x) ≈ x - x·(s1 + s2), and the negative case is that expression
        // negated.
        if (id < 0) {
            if (neg) {
                return x * (s1 + s2) - x;
            }
            return x - x * (s1 + s2);
        } else {
            // Adds the reduced arctangent to atan(c), folding in the low part x_lo before the high
            // part to keep precision.
            z = x_hi - ((s1 + s2) * x - x_lo - x);
            if (neg) {
                return -z;
            }
            return z;
        }
    }

    /**
     * Returns the angle of (x, y) in -π..π, handling infinities and signed zeros before the
     * general case.
     */
    public static float atan2(float y, float x) {
        // atan2(y, 1) equals atan(y), so no quadrant work is needed.
        if (x == 1.0f) {
            return atanApprox(y);
        }

        /* Make the result the quadrant = (atan(y/x) + n*PI) */
        if (x == Float.POSITIVE_INFINITY) {
            if (y == Float.POSITIVE_INFINITY) {
                return pio4;
            } else if (y == Float.NEGATIVE_INFINITY) {
                return -pio4;
            } else { // possible zero times infinity multiplication
                // y * 0.0f keeps the sign of a finite y, so the result is +0 or -0, and a NaN y
                // stays NaN.
                return y * 0.0f;
            }
        } else if (x == Float.NEGATIVE_INFINITY) {
            if (y == Float.POSITIVE_INFINITY) {
                return 3 * pio4;
            } else if (y == Float.NEGATIVE_INFINITY) {
                return -3 * pio4;
            } else {
                // The sign of the zero picks +π or -π: 1 / +0 is +infinity, so y of +0 or above
                // gives π.
                float zinf = y * 0.0f;
                if (1 / zinf == Float.POSITIVE_INFINITY) {
                    return pi;
                }
                return -pi;
            }
        }

        /* Determine the sign of y & x.  */
        if (y == 0.0f) { /* y = +- 0.0 */
            // x * 0.0f is +0 only for x that is positive or +0, so such x returns y itself and
            // keeps its signed zero; otherwise the result is ±π by the sign of y, e.g. atan2(-0,
            // -5) = -π.
            if (1 / (x * 0.0f) == Float.POSITIVE_INFINITY) {
                return y;
            } else if (1 / y == Float.POSITIVE_INFINITY) {
                return pi;
            } else {
                return -pi;
            }
        }

        // y is nonzero here, so an infinite y with finite x, or x = 0, points straight up or down.
        if ((y == Float.POSITIVE_INFINITY) || (y == Float.NEGATIVE_INFINITY) || (x == 0.0f)) {
            if (y < 0) {
                return -pio2;
            }
            return pio2;
        }

        /* Take the absolute value of y / x.  */
        float z = Math.abs(y / x);
        float y_hi;
        // Ratios above 2^60 are π/2 to float precision, and when x < 0 a ratio below 2^-60 is
        // treated as angle 0 before the shift by π.
        if (z > y_max) {
            /* |y / x| > 2^60 */
            y_hi = pio2;
        } else if (x < 0 && z < y_min) {
            /* Underflow.  */
            y_hi = 0.0f;
        } else {
            y_hi = atanApprox(z);
        }

        /* Put the result in the correct quadrant and add in extra precision.  */
        if (x > 0) {
            // For x > 0 the sign follows y; for x < 0 the angle is mirrored about π, e.g. atan2(1,
            // -1) gives π - π/4 ≈ 2.356.
            if (y > 0) {
                return y_hi;
            } else {
                return -y_hi;
            }
        } else {
            if (y > 0) {
                return pi - (y_hi - pi_lo);
            } else {
                return y_hi - pi_lo - pi;
            }
        }
    }

    /**
     * Float values of π/4, π/2 and π used for exact special-case results; pi_lo is a small
     * correction used only in the x < 0 results of atan2.
     */
    private static final float pio4 = 0.7853982f;
    private static final float pio2 = 1.5707964f;
    private static final float pi = 3.1415927f;
    private static final float pi_lo = 1.2246469e-16f;
    private static final float y_max = 1.152921504606846975168e+18f; // 2 ^ 60
    private static final float y_min = 8.67361737988403547205962e-19f; // 2 ^ -60

    /**
     * atan(0.5), atan(1), atan(1.5) and atan(∞) as high parts, indexed by the reduction case id in
     * atanApprox.
     */
    private static final float[] atanhi = new float[] {
        0.4636476f, /* arctan(0.5)hi */
        0.7853982f, /* arctan(1.0)hi */
        0.98279375f, /* arctan(1.5)hi */
        1.5707964f, /* arctan(inf)hi */
    };

    /**
     * Low parts added to atanhi in the reduced case of atanApprox, with the same indexing.
     */
    private static final float[] atanlo = new float[] {
        2.2698777e-17f, /* atan(0.5)lo */
        3.061617e-17f, /* atan(1.0)lo */
        1.3903311e-17f, /* atan(1.5)lo */
        6.123234e-17f, /* atan(inf)lo */
    };

    /**
     * Eleven polynomial coefficients for the reduced arctangent; their use is split between s1 and
     * s2 by index parity.
     */
    private static final float[] aT = new float[] {
            0.33333334f,
        -0.2f,
            0.14285715f,
        -0.111111104f,
            0.09090887f,
        -0.07691876f,
            0.06661073f,
        -0.058335703f,
            0.04976878f,
        -0.03653157f,
            0.01628582f,
    };
}
