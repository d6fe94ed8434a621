/*
 * Holds a named piece of text with its font, frame range, layer index and z-order, and writes it
 * to or reads it from a binary stream. The stream constructor reads the fields in exactly the
 * order save writes them: two UTF strings, three ints for the font, then four ints. I/O failures
 * in either direction surface as unchecked exceptions through sneakyThrow.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

public final class TextElement {

    private String name;
    private String content;
    private Font font;
    private int startFrame;
    private int endFrame;
    private int layerIndex;
    private int zIndex;

    public TextElement() {
        this.name = Element.defaultName();
        this.content = "";
        this.font = Font.getDefaultFont();
        this.startFrame = 0;
        this.endFrame = -1;
        this.layerIndex = -1;
        this.zIndex = -1;
    }

    public TextElement(DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.content = dataInputStream.readUTF();
            // Java evaluates arguments left to right, so the three ints become face, style and
            // size, the same order save writes them in.
            this.font = Font.getFont(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
            this.startFrame = dataInputStream.readInt();
            this.endFrame = dataInputStream.readInt();
            this.layerIndex = dataInputStream.readInt();
            this.zIndex = dataInputStream.readInt();
        } catch (Throwable thrown) {
            // Catches any Throwable, so errors and runtime exceptions are rethrown unchanged along
            // with checked ones.
            throw sneakyThrow(thrown);
        }
    }

    public final void save(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF(this.name);
            dataOutputStream.writeUTF(this.content);
            dataOutputStream.writeInt(this.font.getFace());
            dataOutputStream.writeInt(this.font.getStyle());
            dataOutputStream.writeInt(this.font.getSize());
            dataOutputStream.writeInt(this.startFrame);
            dataOutputStream.writeInt(this.endFrame);
            dataOutputStream.writeInt(this.layerIndex);
            dataOutputStream.writeInt(this.zIndex);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at runtime, so the original exception propagates as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
