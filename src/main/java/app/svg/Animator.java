/*
 * Drives one keyframed property of an element from a frame number. advance turns the document
 * frame into an elapsed count relative to startTime, folding it for the repeating modes; isActive
 * and progress then read that count to decide whether to apply the value and how far to
 * interpolate along the target ShapeParams. The range setters derive duration, the eased span and
 * the ease boundaries together, so timing should change only through setRange or setRangeWithEase.
 * save and the stream constructor use the same field order, so a saved animator reads back with
 * identical timing.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Animator
{
	// visual parameter to animate
    private ShapeParams target;

    // vector value number
    private int property;

    // vector value index (or -1 if not applicable)
    private int index;

    // timeline
    private int startTime;
    private int endTime;

    // ease in/out ramps
    private int easeInLength;
    private int easeOutStart;

    // animation mode
    private int mode;

    // runtime values
    private int duration;
    /**
     * The span between the end of the ease-in and the start of the ease-out; progress divides by
     * it in modes 2 and 3.
     */
    private int rangeLength;
    /**
     * Frames since startTime as last folded by advance, negative before the start; isActive and
     * progress read it, so advance must run first each frame.
     */
    private int elapsed;

    // user-defined name
    private String label;

    public Animator(final ShapeParams target, final int n, final int startTime, final int endTime, final int n4) {
    	this.label = Element.defaultName();
        this.target = target;
        this.property = 0;
        this.index = -1;
        this.setRange(startTime, endTime);
        this.mode = 4;
    }

    public Animator(final ShapeParams target, final int property, final int index, final int startTime, final int endTime, final int mode) {
    	this.label = Element.defaultName();
        this.target = target;
        this.property = property;
        this.index = index;
        this.setRange(startTime, endTime);
        this.mode = mode;
    }

    public Animator(final ShapeParams target, final int property, final int index, final int startTime, final int endTime, final int easeIn, final int easeOut, final int mode) {
    	this.label = Element.defaultName();
        this.target = target;
        this.property = property;
        this.index = index;
        this.setRangeWithEase(startTime, endTime, easeIn, easeOut);
        this.mode = mode;
    }

    public Animator(final DataInputStream dataInputStream) throws IOException {
        this.label = dataInputStream.readUTF();
        this.target = new ShapeParams(dataInputStream);
        this.property = dataInputStream.readInt();
        this.index = dataInputStream.readInt();
        // Reads come in the order save wrote them: start, end, ease-in length, ease-out length;
        // Java evaluates arguments left to right.
        this.setRangeWithEase(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
        // Written as a single byte, so mode reads back as 0 to 255.
        this.mode = dataInputStream.readUnsignedByte();
    }

    public final int getProperty() {
        return this.property;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Example with startTime 10, duration 20 and frame 45: elapsed is 35, mode 2 wraps it to 15,
     * mode 3 sees pass 35 / 20 = 1 (odd) and counts down to 20 - 15 = 5. Negative elapsed and zero
     * duration are left unfolded, which also keeps the modulo away from zero.
     */
    public final void advance(final int frame) {
        this.elapsed = frame - this.startTime;
        if (this.mode == 2) {
            if (this.elapsed >= 0 && this.duration > 0) {
                this.elapsed %= this.duration;
            }
        }
        else if (this.mode == 3 && this.elapsed >= 0 && this.duration > 0) {
            if (this.elapsed / this.duration % 2 == 0) {
                this.elapsed %= this.duration;
            }
            else {
                this.elapsed = this.duration - this.elapsed % this.duration;
            }
        }
    }

    /**
     * Mode 1 is active at any frame; modes 2 and 3 only inside the eased span; mode 4 only at the
     * frame before startTime or at startTime itself; any other mode from startTime through
     * endTime.
     */
    public final boolean isActive() {
    	
        if (this.mode == 1) {
            return true;
        }
        
        if (this.mode == 2 || this.mode == 3) {
            return this.elapsed >= this.easeInLength && this.elapsed <= this.easeOutStart;
        }
        
        if (this.mode == 4) {
            return this.elapsed == -1 || this.elapsed == 0;
        }
        
        return this.elapsed >= 0 && this.elapsed <= this.duration;
    }

    /**
     * With start 0, end 100, ease-in 10 and ease-out 20, rangeLength is 70 and easeOutStart 80, so
     * in mode 2 an elapsed of 45 gives (45 - 10) / 70 = 0.5. Mode 1 is not clamped and can go
     * below 0 or above 1; mode 4 jumps from 0 to 1 at startTime.
     */
    public final float progress() {
    	
        if (this.mode == 1) {
            return this.elapsed / (float)this.duration;
        }
        if (this.mode == 2 || this.mode == 3) {
            if (this.elapsed < 0) {
                return 0.0f;
            }
            if (this.elapsed < this.easeInLength) {
                return 0.0f;
            }
            if (this.elapsed <= this.easeOutStart) {
                return (this.elapsed - this.easeInLength) / (float)this.rangeLength;
            }
            return 1.0f;
        }
        else {
            if (this.mode == 4) {
                if (this.elapsed < 0) {
                    return 0.0f;
                }
                return 1.0f;
            }
            else {
                if (this.elapsed < 0) {
                    return 0.0f;
                }
                if (this.elapsed <= this.duration) {
                    return this.elapsed / (float)this.duration;
                }
                return 1.0f;
            }
        }
    }

    public final ShapeParams getTarget() {
        return this.target;
    }

    public final int getStart() {
        return this.startTime;
    }

    public final int getEnd() {
        return this.endTime;
    }

    public final int getEaseIn() {
        return this.easeInLength;
    }

    /**
     * Recovers the ease-out length given to setRangeWithEase, since only its start offset is
     * stored.
     */
    public final int getEaseOutLength() {
        return this.duration - this.easeOutStart;
    }

    public final void setMode(final int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * A null label falls back to a new default name, so save always has a string for writeUTF.
     */
    public final void setLabel(final String label) {
        if (label != null) {
            this.label = label;
        }
        else {
            this.label = Element.defaultName();
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setProperty(final int property) {
        this.property = property;
    }

    public final void setIndex(final int index) {
        this.index = index;
    }

    public final void setRange(final int startTime, final int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        final int duration = this.endTime - this.startTime;
        this.rangeLength = duration;
        this.duration = duration;
        this.easeInLength = 0;
        this.easeOutStart = this.duration;
    }

    /**
     * easeIn and easeOut are frame lengths counted in from each end: start 5, end 65, easeIn 10
     * and easeOut 10 give duration 60, rangeLength 40 and easeOutStart 50.
     */
    public final void setRangeWithEase(final int startTime, final int endTime, final int easeIn, final int easeOut) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = this.endTime - this.startTime;
        this.rangeLength = this.duration - easeIn - easeOut;
        this.easeInLength = easeIn;
        this.easeOutStart = this.duration - easeOut;
    }

    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.label);
        this.target.save(dataOutputStream);
        dataOutputStream.writeInt(this.property);
        dataOutputStream.writeInt(this.index);
        dataOutputStream.writeInt(this.startTime);
        dataOutputStream.writeInt(this.endTime);
        dataOutputStream.writeInt(this.easeInLength);
        dataOutputStream.writeInt(this.getEaseOutLength());
        dataOutputStream.writeByte(this.mode);
    }
}
