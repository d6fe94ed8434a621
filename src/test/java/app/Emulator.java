/*
 * Boots the MIDlet once per JVM inside MicroEmulator's headless device with its file system
 * implementation. It waits for the splash or main menu, then for the strings to load, and presses
 * 5 until the splash is gone. The remaining helpers read the current scene, send key presses to
 * it, and poll until a given screen is shown.
 */
package app;

import app.core.Scene;
import app.core.SceneCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, as the phone would,
 * and presses its keys.
 */
public final class Emulator {

    /**
     * Guarded by the synchronized start, so tests that run concurrently still boot only one
     * device.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                    "--impl", "org.microemu.cldc.file.FileSystem", "elnenor.ElneNor"});
            started = true;
            // Either screen is accepted because the splash may already have closed.
            waitFor(app.ui.DemoCanvas.class, app.ui.SplashCanvas.class);
            Thread.sleep(300);
            waitForLoad();
        }
    }

    private static void waitForLoad() throws Exception {
        // Waits up to 100 x 50 ms for the strings and then presses 5 up to 100 times; neither loop
        // throws when it runs out.
        for (int i = 0; i < 100 && app.ui.LocaleStrings.strings == null; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 100 && scene() instanceof app.ui.SplashCanvas; i++) {
            press(Canvas.KEY_NUM5);
            Thread.sleep(50);
        }
    }

    public static SceneCanvas canvas() {
        return Scene.getCurrent();
    }

    public static Scene scene() {
        return canvas() == null ? null : canvas().getScene();
    }

    /** Presses and releases a key on the current scene. */
    public static void press(int keyCode) {
        // Needs a canvas on screen; the press and the release both go to the same current canvas.
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    /** Waits until the scene is one of the classes. */
    public static Scene waitFor(Class a, Class b) throws Exception {
        // Polls up to 200 x 25 ms, about 5 s, and then fails naming the first class and the screen
        // actually shown; b may be null.
        for (int i = 0; i < 200; i++) {
            Scene s = scene();
            if (s != null && (a.isInstance(s) || (b != null && b.isInstance(s)))) {
                return s;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("screen " + a.getName() + " not shown, current: " + scene());
    }
}
