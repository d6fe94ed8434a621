package app.ui;

import app.core.Scene;

/**
 * The application settings, kept in memory while the MIDlet runs.
 */
public final class ResourceManager {

    /** Index of the language in LocaleStrings.keys. */
    public static int languageIndex = 0;

    /** Index of the key map in BaseCanvas.keyMaps. */
    public static int keyMapIndex = 0;

    /** Animated backgrounds. */
    public static boolean animate = true;

    /** Pixel grid in the editor. */
    public static boolean pixelGrid = false;

    /** Flat colour bars in the colour picker. */
    public static boolean flatColorBars = false;

    public static long delay = 0;

    public static int count = 0;

    /** Export option: a palette of the frame's own colours. */
    public static boolean ownPalette = true;

    /** Export option: only the changed part of each frame. */
    public static boolean changesOnly = false;

    /** Cleared by holding '#' on the splash screen. */
    public static boolean enabled = true;

    /** Stops the threads of the screen that is shown. */
    public static void release() {
        // Before any screen has been shown getCurrent() is null, and there is nothing to stop.
        if (Scene.getCurrent() != null) {
            // Calls the same callback the screen gets when it leaves the display, so its threads
            // stop as they do on hiding.
            Scene.getCurrent().hideNotify();
        }
    }
}
