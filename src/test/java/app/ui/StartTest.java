/*
 * Starts the app in MicroEmulator and checks the main menu, the texts loaded from resources and
 * the key map matched to the emulator. It also checks that the splash screen ignores keys until
 * loading ends, that a second `startApp` does not boot again, and how the menu moves its
 * selection.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.Emulator;
import app.core.Scene;
import app.text.BaseCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startShowsMainMenuWithLabelsFromResources() throws Exception {
        Emulator.start();
        AppController.goBack();
        Emulator.waitFor(DemoCanvas.class, null);
        assertEquals("New", LocaleStrings.strings[0]);
        assertEquals("Open", LocaleStrings.strings[1]);
        assertEquals("Save", LocaleStrings.strings[15]);
        assertEquals("Back", LocaleStrings.strings[8]);
        assertEquals("Settings", LocaleStrings.strings[2]);
        assertEquals("Exit", LocaleStrings.strings[4]);
        assertEquals("English", LocaleStrings.values[0]);
        // the key map that matches the emulator's keys is in force
        assertEquals(0, ResourceManager.keyMapIndex);
        // -5 and -6 are the emulator's codes for FIRE and the left soft key.
        assertEquals(-5, BaseCanvas.keyFire);
        assertEquals(-6, BaseCanvas.keySoftLeft);
        AppController.showEditor(false);
        Scene editor = Emulator.waitFor(EditorCanvas.class, null);
        // The key before `advance` leaves the editor on screen; only after the bar is passed does
        // the key lead to the main menu.
        SplashCanvas splash = new SplashCanvas();               // a bar of 2 steps, at its end
        splash.setMax(2);
        splash.reset(2);
        splash.onKeyPressed(Canvas.KEY_NUM5);                   // still loading: the key waits
        assertSame(editor, Emulator.scene());
        splash.advance();                                       // past the bar: loaded
        splash.onKeyPressed(Canvas.KEY_NUM5);
        Emulator.waitFor(DemoCanvas.class, null);
    }

    @Test
    public void startAfterPauseDoesNotBootAgain() throws Exception {
        Emulator.start();
        AppController.goBack();
        Scene menu = Emulator.waitFor(DemoCanvas.class, null);
        ((elnenor.ElneNor) MIDletBridge.getCurrentMIDlet()).startApp();
        Thread.sleep(200);
        assertSame(menu, Emulator.scene());
    }

    @Test
    public void menuKeysMovePreviousAndNext() throws Exception {
        Emulator.start();
        DemoCanvas menu = new DemoCanvas();
        final Vector chosen = new Vector();
        menu.setListener(new SelectionListener() {
            public void onSelected(int id) {
                chosen.addElement(new Integer(id));
            }
        });
        int down = BaseCanvas.keyDown, up = BaseCanvas.keyUp, fire = BaseCanvas.keyFire;
        // From item 0, down, down, up selects 1; up, up goes to 0 and wraps to 4; KEY_NUM8 moves
        // down and wraps 4 back to 0, giving [1, 4, 0].
        int[] keys = {down, down, up, fire, up, up, fire, Canvas.KEY_NUM8, fire};
        for (int i = 0; i < keys.length; i++) {
            menu.onKeyPressed(keys[i]);
        }
        assertEquals("[1, 4, 0]", chosen.toString());
    }
}
