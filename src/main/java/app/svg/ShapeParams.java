/*
 * Holds the numbers for one shape step, tagged by kind, and converts them to and from a binary
 * stream. The kind field decides which fields matter: 0 uses one point, 1 uses two ints, 2 uses
 * two points plus two ints, and 3 uses three points. The stream constructor and save walk the same
 * switch in the same field order, so a record written by save reads back through the constructor,
 * and a change to one switch must be mirrored in the other.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ShapeParams {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float x3;
    public float y3;
    public int intArg1;
    public int intArg2;
    /**
     * Tag that selects the layout; only 0 to 3 carry fields, and with any other value the
     * coordinates and ints are neither read nor written.
     */
    public int kind;

    /**
     * Leaves every field zero, which amounts to kind 0 at point (0, 0).
     */
    public ShapeParams() {
    }

    public ShapeParams(float x1, float y1) {
        this.x1 = x1;
        this.y1 = y1;
        this.kind = 0;
    }

    public ShapeParams(int intArg1, int intArg2) {
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.kind = 1;
    }

    /**
     * Kind 3 has no constructor here; it comes only from reading a stream or from setting the
     * public fields directly.
     */
    public ShapeParams(float x1, float y1, float x2, float y2, int intArg1, int intArg2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.kind = 2;
    }

    public ShapeParams(DataInputStream dataInputStream) throws IOException {
        // Yields 0 to 255; a kind 0 or 1 record is 9 bytes in all, and a kind 2 or 3 record is 25
        // (1 + 6 values × 4 bytes).
        this.kind = dataInputStream.readUnsignedByte();
        switch (this.kind) {
            case 0:
                this.x1 = dataInputStream.readFloat();
                this.y1 = dataInputStream.readFloat();
                return;
            case 1:
                this.intArg1 = dataInputStream.readInt();
                this.intArg2 = dataInputStream.readInt();
                return;
            case 2:
                this.x1 = dataInputStream.readFloat();
                this.y1 = dataInputStream.readFloat();
                this.x2 = dataInputStream.readFloat();
                this.y2 = dataInputStream.readFloat();
                this.intArg1 = dataInputStream.readInt();
                this.intArg2 = dataInputStream.readInt();
                return;
            case 3:
                this.x1 = dataInputStream.readFloat();
                this.y1 = dataInputStream.readFloat();
                this.x2 = dataInputStream.readFloat();
                this.y2 = dataInputStream.readFloat();
                this.x3 = dataInputStream.readFloat();
                this.y3 = dataInputStream.readFloat();
                return;
            // An unrecognised kind consumes only its tag byte, so the fields keep their zero
            // defaults.
            default:
                return;
        }
    }

    public final void save(DataOutputStream dataOutputStream) throws IOException {
        // writeByte keeps only the low 8 bits, so a kind outside 0 to 255 reads back as a
        // different value, for example 258 returns as 2.
        dataOutputStream.writeByte(this.kind);
        switch (this.kind) {
            case 0:
                dataOutputStream.writeFloat(this.x1);
                dataOutputStream.writeFloat(this.y1);
                return;
            case 1:
                dataOutputStream.writeInt(this.intArg1);
                dataOutputStream.writeInt(this.intArg2);
                return;
            case 2:
                dataOutputStream.writeFloat(this.x1);
                dataOutputStream.writeFloat(this.y1);
                dataOutputStream.writeFloat(this.x2);
                dataOutputStream.writeFloat(this.y2);
                dataOutputStream.writeInt(this.intArg1);
                dataOutputStream.writeInt(this.intArg2);
                return;
            case 3:
                dataOutputStream.writeFloat(this.x1);
                dataOutputStream.writeFloat(this.y1);
                dataOutputStream.writeFloat(this.x2);
                dataOutputStream.writeFloat(this.y2);
                dataOutputStream.writeFloat(this.x3);
                dataOutputStream.writeFloat(this.y3);
                return;
            // Unknown kinds write the tag alone, which matches how the stream constructor reads
            // them.
            default:
                return;
        }
    }
}
