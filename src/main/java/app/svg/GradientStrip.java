package app.svg;

/**
 * A strip of quadrilaterals like {@link PolygonStrip}, with an eased gradient
 * between the two colors of the {@link ShapeParams}.
 */
public final class GradientStrip extends PolygonStrip {

    int[] gradientColors(ShapeParams s, int size) {
        return ImageMath.easedGradientColors(s, size);
    }
}
