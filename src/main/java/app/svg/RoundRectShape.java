/*
 * Draws a series of count rounded rectangles whose position, size, corner arcs and color vary from
 * one rectangle to the next. Seven ShapeParams describe those ranges; prepare expands them through
 * ImageMath into per-rectangle arrays, refresh converts the geometry to pixels, and paint draws
 * each rectangle filled or outlined. Properties are addressed by a code plus an index that picks
 * the ShapeParams (0 color, 1 x, 2 y, 3 width, 4 height, 5 arc width, 6 arc height), a scheme
 * shared by the getter, setter and applyKeyframes.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundRectShape extends Element
{
    /**
     * Per-rectangle values from prepare: rows 0 to 5 are x, y, width, height, arc width and arc
     * height, each with count entries.
     */
    private float[][] coordArrays;
    /**
     * Pixel versions of coordArrays in the same row order, filled by refresh.
     */
    private int[][] scaledCoords;
    /**
     * One color per rectangle, expanded from colorParams.
     */
    private int[] colors;
    /**
     * Arrays are sized from this in prepare, so a new count needs prepare before refresh or paint.
     */
    private int count;
    private ShapeParams colorParams;
    private ShapeParams xParams;
    private ShapeParams yParams;
    private ShapeParams widthParams;
    private ShapeParams heightParams;
    private ShapeParams arcWidthParams;
    private ShapeParams arcHeightParams;
    
    public RoundRectShape() {
    	this.coordArrays = new float[6][];
    	this.colorParams = new ShapeParams();
    	this.xParams = new ShapeParams();
    	this.yParams = new ShapeParams();
    	this.widthParams = new ShapeParams();
    	this.heightParams = new ShapeParams();
    	this.arcWidthParams = new ShapeParams();
    	this.arcHeightParams = new ShapeParams();
        this.count = 2;
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        // The record has no single color field; rectangle colors come only from colorParams.
        this.setFlags(dataInputStream.readUnsignedByte());
        // Unsigned short, so 0 to 65535 rectangles.
        this.count = dataInputStream.readUnsignedShort();
        this.colorParams = new ShapeParams(dataInputStream);
        this.xParams = new ShapeParams(dataInputStream);
        this.yParams = new ShapeParams(dataInputStream);
        this.widthParams = new ShapeParams(dataInputStream);
        this.heightParams = new ShapeParams(dataInputStream);
        this.arcWidthParams = new ShapeParams(dataInputStream);
        this.arcHeightParams = new ShapeParams(dataInputStream);
        this.readExtras(dataInputStream);
    }
    
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeByte(this.getFlags());
        dataOutputStream.writeShort(this.count);
        this.colorParams.save(dataOutputStream);
        this.xParams.save(dataOutputStream);
        this.yParams.save(dataOutputStream);
        this.widthParams.save(dataOutputStream);
        this.heightParams.save(dataOutputStream);
        this.arcWidthParams.save(dataOutputStream);
        this.arcHeightParams.save(dataOutputStream);
        this.writeExtras(dataOutputStream);
    }
    
    /**
     * Each ShapeParams is expanded into count values, so rectangle i gets its own color and
     * geometry.
     */
    public final void prepare() {
        this.colors = ImageMath.gradientColors(this.colorParams, this.count);
        this.coordArrays[0] = ImageMath.gradientValues(this.xParams, this.count);
        this.coordArrays[1] = ImageMath.gradientValues(this.yParams, this.count);
        this.coordArrays[2] = ImageMath.gradientValues(this.widthParams, this.count);
        this.coordArrays[3] = ImageMath.gradientValues(this.heightParams, this.count);
        this.coordArrays[4] = ImageMath.gradientValues(this.arcWidthParams, this.count);
        this.coordArrays[5] = ImageMath.gradientValues(this.arcHeightParams, this.count);
        this.scaledCoords = new int[6][this.count];
    }
    
    /**
     * Arc width and height reuse the width and height axes (2 and 3), so corner arcs scale like
     * the rectangle's size.
     */
    public final void refresh() {
        for (int i = 0; i < this.count; ++i) {
            this.scaledCoords[0][i] = this.toPixel(this.coordArrays[0][i], 0);
            this.scaledCoords[1][i] = this.toPixel(this.coordArrays[1][i], 1);
            this.scaledCoords[2][i] = this.toPixel(this.coordArrays[2][i], 2);
            this.scaledCoords[3][i] = this.toPixel(this.coordArrays[3][i], 3);
            this.scaledCoords[4][i] = this.toPixel(this.coordArrays[4][i], 2);
            this.scaledCoords[5][i] = this.toPixel(this.coordArrays[5][i], 3);
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // With the background hidden, every rectangle is drawn in the color already set on the
        // graphics context instead of its own color.
        graphics.setStrokeStyle(this.strokeStyle);
        if (this.parent.document.backgroundVisible) {
            if (this.filled) {
                for (int i = 0; i < this.count; ++i) {
                    graphics.setColor(this.colors[i]);
                    graphics.fillRoundRect(this.scaledCoords[0][i], this.scaledCoords[1][i], this.scaledCoords[2][i], this.scaledCoords[3][i], this.scaledCoords[4][i], this.scaledCoords[5][i]);
                }
            }
            else {
                for (int j = 0; j < this.count; ++j) {
                    graphics.setColor(this.colors[j]);
                    graphics.drawRoundRect(this.scaledCoords[0][j], this.scaledCoords[1][j], this.scaledCoords[2][j], this.scaledCoords[3][j], this.scaledCoords[4][j], this.scaledCoords[5][j]);
                }
            }
        }
        else if (this.filled) {
            for (int k = 0; k < this.count; ++k) {
                graphics.fillRoundRect(this.scaledCoords[0][k], this.scaledCoords[1][k], this.scaledCoords[2][k], this.scaledCoords[3][k], this.scaledCoords[4][k], this.scaledCoords[5][k]);
            }
        }
        else {
            for (int l = 0; l < this.count; ++l) {
                graphics.drawRoundRect(this.scaledCoords[0][l], this.scaledCoords[1][l], this.scaledCoords[2][l], this.scaledCoords[3][l], this.scaledCoords[4][l], this.scaledCoords[5][l]);
            }
        }
    }
    
    /**
     * Property 0 sets opacity whatever the index. Index 0 accepts only codes 23 and 24, read with
     * colorAt so colorParams' integer arguments act as colors; indices 1 to 6 take codes 17 to 24
     * on the chosen ShapeParams, with 23 and 24 read as plain integers. Unknown indices or codes
     * are skipped.
     */
    public final void applyKeyframes(final boolean update, boolean changed) {
        for (int i = 0; i < this.animatorCount; ++i) {
            final Animator animator = (Animator) this.animators.elementAt(i);
            animator.advance(this.parent.document.frame);
            if (!animator.isActive()) {
                continue;
            }
            final int property = animator.getProperty();
            if (property == 0) {
                this.setOpacity(ImageMath.valueAt(animator.getTarget(), animator.progress()));
            }
            else {
                final int index = animator.getIndex();
                ShapeParams shapeParams;
                if (index == 0) {
                    if (property == 23) {
                        this.colorParams.intArg1 = ImageMath.colorAt(animator.getTarget(), animator.progress());
                        changed = true;
                        continue;
                    }
                    if (property == 24) {
                        this.colorParams.intArg2 = ImageMath.colorAt(animator.getTarget(), animator.progress());
                        changed = true;
                        continue;
                    }
                    // Any other code on the color parameters, such as a coordinate, has no effect.
                    continue;
                }
                else if (index == 1) {
                    shapeParams = this.xParams;
                }
                else if (index == 2) {
                    shapeParams = this.yParams;
                }
                else if (index == 3) {
                    shapeParams = this.widthParams;
                }
                else if (index == 4) {
                    shapeParams = this.heightParams;
                }
                else if (index == 5) {
                    shapeParams = this.arcWidthParams;
                }
                else {
                    // Indices above 6 or below 0 name no parameter set, so the animator is
                    // skipped.
                    if (index != 6) {
                        continue;
                    }
                    shapeParams = this.arcHeightParams;
                }
                switch (property) {
                    case 17: {
                        shapeParams.x1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 18: {
                        shapeParams.y1 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 19: {
                        shapeParams.x2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 20: {
                        shapeParams.y2 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 21: {
                        shapeParams.x3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 22: {
                        shapeParams.y3 = ImageMath.valueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 23: {
                        shapeParams.intArg1 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                    case 24: {
                        shapeParams.intArg2 = ImageMath.intValueAt(animator.getTarget(), animator.progress());
                        changed = true;
                        break;
                    }
                }
            }
        }
        // Reruns prepare so the per-rectangle values are recomputed, then refresh to rescale them.
        if (update && changed) {
            this.prepare();
            this.refresh();
        }
    }
    
    /**
     * Code 27 returns count and ignores index. Otherwise index picks the ShapeParams and codes 17
     * to 25 read its coordinates, integer arguments or kind; an index outside 0 to 6 or an unknown
     * code gives null.
     */
    public final Object getProperty(final int property, final int index) {
        if (property == 27) {
            return new Integer(this.count);
        }
        ShapeParams shapeParams;
        if (index == 0) {
            shapeParams = this.colorParams;
        }
        else if (index == 1) {
            shapeParams = this.xParams;
        }
        else if (index == 2) {
            shapeParams = this.yParams;
        }
        else if (index == 3) {
            shapeParams = this.widthParams;
        }
        else if (index == 4) {
            shapeParams = this.heightParams;
        }
        else if (index == 5) {
            shapeParams = this.arcWidthParams;
        }
        else {
            if (index != 6) {
                return null;
            }
            shapeParams = this.arcHeightParams;
        }
        switch (property) {
            case 17: {
                return new Float(shapeParams.x1);
            }
            case 18: {
                return new Float(shapeParams.y1);
            }
            case 19: {
                return new Float(shapeParams.x2);
            }
            case 20: {
                return new Float(shapeParams.y2);
            }
            case 21: {
                return new Float(shapeParams.x3);
            }
            case 22: {
                return new Float(shapeParams.y3);
            }
            case 23: {
                return new Integer(shapeParams.intArg1);
            }
            case 24: {
                return new Integer(shapeParams.intArg2);
            }
            case 25: {
                return new Integer(shapeParams.kind);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Mirrors getProperty: value must be a Float for 17 to 22 and an Integer for 23 to 25 and 27.
     * Nothing is recomputed here, so prepare and refresh must run before the change is drawn.
     */
    public final void setProperty(final Object value, final int property, final int index) {
        if (property == 27) {
            this.count = ((Integer) value).intValue();
            return;
        }
        ShapeParams shapeParams;
        if (index == 0) {
            shapeParams = this.colorParams;
        }
        else if (index == 1) {
            shapeParams = this.xParams;
        }
        else if (index == 2) {
            shapeParams = this.yParams;
        }
        else if (index == 3) {
            shapeParams = this.widthParams;
        }
        else if (index == 4) {
            shapeParams = this.heightParams;
        }
        else if (index == 5) {
            shapeParams = this.arcWidthParams;
        }
        else {
            if (index != 6) {
                return;
            }
            shapeParams = this.arcHeightParams;
        }
        switch (property) {
            case 17: {
                shapeParams.x1 = ((Float) value).floatValue();
                break;
            }
            case 18: {
                shapeParams.y1 = ((Float) value).floatValue();
                break;
            }
            case 19: {
                shapeParams.x2 = ((Float) value).floatValue();
                break;
            }
            case 20: {
                shapeParams.y2 = ((Float) value).floatValue();
                break;
            }
            case 21: {
                shapeParams.x3 = ((Float) value).floatValue();
                break;
            }
            case 22: {
                shapeParams.y3 = ((Float) value).floatValue();
                break;
            }
            case 23: {
                shapeParams.intArg1 = ((Integer) value).intValue();
                break;
            }
            case 24: {
                shapeParams.intArg2 = ((Integer) value).intValue();
                break;
            }
            // kind can be set here but not animated, since applyKeyframes has no case for 25.
            case 25: {
                shapeParams.kind = ((Integer) value).intValue();
                break;
            }
        }
    }
}
