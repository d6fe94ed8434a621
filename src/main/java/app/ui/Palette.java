/*
 * Shared UI colours as mutable 0xRRGGBB statics; overlay also carries alpha 0x80.
 */
package app.ui;

public final class Palette {
    public static int background = 0x000000;
    public static int text = 0xFFFFFF;
    public static int border = 0x808080;
    public static int selectedBackground = 0x3060C0;
    public static int selectedText = 0xFFFFFF;
    public static int overlay = 0x80000000;
}
