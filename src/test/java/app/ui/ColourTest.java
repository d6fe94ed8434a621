/*
 * Drives the running application through the emulator to check colour choice and the two settings
 * forms end to end. Tests reach screens through AppController or by firing the commands a user
 * would. They find items and commands by their localized labels, and read private fields and
 * Displayable's hidden command list by reflection. editNewRect leaves the rectangle it builds in
 * the static rect for later colour checks. The two settings tests put shared statics back in a
 * finally block, and most tests end with AppController.goBack().
 */
package app.ui;

import static org.junit.Assert.*;

import app.Emulator;
import app.core.SceneCanvas;
import app.svg.Element;
import app.svg.Group;
import app.svg.Movie;
import app.text.BaseCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Colours and settings: palette, picker, SettingsForm, SettingsForm2. */
public class ColourTest {

    private static String s(int i) {
        // Reads the current strings array each call, so labels follow whichever language is
        // loaded; the language test swaps this array.
        return LocaleStrings.strings[i];
    }

    private static Displayable current() {
        return ((elnenor.ElneNor) MIDletBridge.getCurrentMIDlet()).getDisplay().getCurrent();
    }

    /** Waits until a displayable of that class is current (setCurrent may lag). */
    private static Displayable shown(Class c) throws Exception {
        Displayable d = null;
        // Polls up to 250 times at 20 ms, about five seconds; d starts null, so the loop always
        // sleeps and samples at least once.
        for (int i = 0; i < 250 && !c.isInstance(d); i++) {
            Thread.sleep(20);
            d = current();
        }
        assertTrue("shown: " + d, c.isInstance(d));
        return d;
    }

    /** A private field (a static one when o is a Class). */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared in that exact class, so any Item subclass
        // such as a TextField is searched as Item; for a Class the static field is read and the
        // argument to get is ignored.
        Class c = o instanceof Class ? (Class) o : o instanceof Item ? Item.class : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The owner's own command with that label: a Form's, an Item's or a SoftKeyBar's. */
    private static Command command(Object owner, String label) throws Exception {
        Vector v;
        if (owner instanceof Displayable) {
            // Displayable keeps its command list behind a non-public getCommands, so it is called
            // reflectively; Items and SoftKeyBars are read through their "commands" field instead.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            v = (Vector) m.invoke(owner);
        } else {
            v = (Vector) field(owner, "commands");
        }
        // The first command with an equal label wins; none found fails the test with the owner
        // named.
        for (int i = 0; i < v.size(); i++) {
            if (label.equals(((Command) v.elementAt(i)).getLabel())) {
                return (Command) v.elementAt(i);
            }
        }
        throw new AssertionError("no command " + label + " in " + owner);
    }

    /** Fires a command of the scene shown, as its soft key bar does. */
    private static void fire(String bar, String label) throws Exception {
        // bar names a SoftKeyBar field of the current scene, "softKeys" or "menu" in these tests.
        SoftKeyBar keys = (SoftKeyBar) field(Emulator.scene(), bar);
        keys.dispatchCommand(command(keys, label), Emulator.canvas());
    }

    private static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(codes[i]);
        }
    }

    /** Holds a key down for ms, then pauses as a person does. */
    private static void hold(int key, long ms) throws InterruptedException {
        // Calls the canvas handlers directly, so the sleep alone sets how long the key is down: 80
        // ms counts as a tap and 700 ms as a hold in the picker test.
        Emulator.canvas().keyPressed(key);
        Thread.sleep(ms);
        Emulator.canvas().keyReleased(key);
        Thread.sleep(80);
    }

    /** Opens the palette from the RecordForm's colour field. */
    private static PaletteScreen openPalette(RecordForm form) throws Exception {
        // s(29) labels the hex colour field and s(99) is its command that opens the palette, sent
        // through the form as LCDUI would.
        TextField hex = (TextField) item(form, s(29));
        form.commandAction(command(hex, s(99)), hex);
        return (PaletteScreen) Emulator.waitFor(PaletteScreen.class, null);
    }

    /**
     * Replaced by every editNewRect call; tests read it after the palette or picker closes to see
     * what colour was written back.
     */
    private static Element rect;

    /** RecordForm on a new rectangle of the current movie. */
    private static RecordForm editNewRect(int argb) throws Exception {
        Emulator.start();
        AppController.showEditor(false);
        Group layer = new Group();
        ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getAnimation().addLayer(layer);
        // Type code 3, the same code the settings test expects for a rectangle chosen at list
        // index 3.
        rect = Element.create(3);
        layer.addChild(rect);
        rect.setColor(argb);
        AppController.editElement(rect);
        return (RecordForm) shown(RecordForm.class);
    }

    @Test
    public void paletteOpensOnElementColourAndOkSetsTheMovedColour() throws Exception {
        RecordForm form = editNewRect(0xFF7E0102);
        PaletteScreen palette = openPalette(form);
        // 0xFF7E0102 is not a palette cell, so the palette opens on 0xFF7F0000; down, right and
        // fire then move to 0xFFAA5500.
        assertEquals(0xFF7F0000, palette.getSelectedColor());   // nearest cell
        keys(BaseCanvas.keyDown, BaseCanvas.keyRight, BaseCanvas.keyFire);
        assertEquals(0xFFAA5500, rect.getColor());
        // The field shows the colour as eight upper-case hex digits, alpha first.
        assertEquals("FFAA5500", ((TextField) item(form, s(29))).getString());
        assertSame(form, shown(RecordForm.class));
        AppController.goBack();
    }

    @Test
    public void pickerKeysChangeChannelsAndOkReturnsThatColour() throws Exception {
        RecordForm form = editNewRect(0xFFAA5500);
        openPalette(form);
        fire("softKeys", s(17));
        ColorPicker picker = (ColorPicker) Emulator.waitFor(ColorPicker.class, null);
        assertEquals(0xFFAA5500, picker.getColor());
        // Four taps move four channels by one each: alpha FF to FE, red AA to AB, green 55 to 54,
        // blue 00 to 01.
        hold('3', 80);                                           // taps: released before repeating
        hold('4', 80);
        hold('9', 80);
        hold('*', 80);
        assertEquals(0xFEAB5401, picker.getColor());
        // Press plus one device repeat steps green twice, 0x54 to 0x52.
        Emulator.canvas().keyPressed('4');                      // the device repeats it, menu closed
        Emulator.canvas().keyRepeated('4');
        Emulator.canvas().keyReleased('4');
        Thread.sleep(80);
        assertEquals(0xFEAB5201, picker.getColor());
        hold('6', 700);                                          // held: KeyRepeater repeats
        int argb = picker.getColor();
        // The mask checks that alpha, red and blue stay put while the hold raised green past 0x60,
        // more than fourteen steps from 0x52.
        assertEquals(0xFEAB0001, argb & 0xFFFF00FF);
        assertTrue((argb >> 8 & 0xFF) > 0x60);
        // hexText is the string the picker draws, so it must match the colour it holds.
        assertEquals(Integer.toHexString(argb).toUpperCase(), field(picker, "hexText"));   // drawn
        keys(BaseCanvas.keySoftLeft);
        assertEquals(argb, rect.getColor());
        assertSame(form, shown(RecordForm.class));
        AppController.goBack();
    }

    @Test
    public void cancelOnPaletteOrPickerKeepsTheColour() throws Exception {
        RecordForm form = editNewRect(0xFF123456);
        openPalette(form);
        // Down moves the palette cursor, then clear cancels; neither the element nor the form
        // changes.
        keys(BaseCanvas.keyDown, BaseCanvas.keyClear);
        assertEquals(0xFF123456, rect.getColor());
        assertSame(form, shown(RecordForm.class));
        openPalette(form);
        fire("softKeys", s(17));
        Emulator.waitFor(ColorPicker.class, null);
        // Channel changes in the picker, then the menu's s(9) command cancels them.
        keys('1', '5');
        fire("menu", s(9));
        assertEquals(0xFF123456, rect.getColor());
        assertSame(form, shown(RecordForm.class));
        AppController.goBack();
    }

    @Test
    public void settingsCommandStoresColourUnderCursorAndNewShapeTakesDefault() throws Exception {
        Emulator.start();
        // Leaves the screen Emulator.start() opened, so the '#', '1' keys act on the main screen.
        AppController.goBack();
        keys('#', '1');                                          // New
        EditorCanvas editor = (EditorCanvas) Emulator.waitFor(EditorCanvas.class, null);
        Movie movie = editor.getAnimation();
        movie.setBackgroundColor(0xFF336699);
        AppController.refreshMain(false);
        Image shot = Image.createImage(Emulator.canvas().getWidth(), Emulator.canvas().getHeight());
        int[] px = new int[1];
        // Repaints for up to 200 rounds of 20 ms, about four seconds, until the centre pixel shows
        // the background in three frames running; any other colour resets the count.
        for (int i = 0, drawn = 0; i < 200 && drawn < 3; i++) {   // drawn in 3 frames running, cursor sampled
            if (drawn == 0 && i % 25 == 24) {
                AppController.refreshMain(false);                // a view made while a frame is drawn can stay blank
            }
            Thread.sleep(20);
            editor.notifyRepaint();
            editor.paint(shot.getGraphics());
            shot.getRGB(px, 0, 1, shot.getWidth() / 2, shot.getHeight() / 2, 1, 1);
            // Alpha is masked off because only the RGB of the screenshot pixel is compared.
            drawn = (px[0] & 0xFFFFFF) == 0x336699 ? drawn + 1 : 0;
        }
        // s(84) on the toolbar opens SettingsForm, which captures both the colour under the cursor
        // and the dominant colour as the background just drawn.
        editor.commandAction(command(field(editor, "toolbar"), s(84)), Emulator.canvas());
        SettingsForm form = (SettingsForm) shown(SettingsForm.class);
        assertEquals(0x336699, SettingsForm.cursorColor & 0xFFFFFF);
        assertEquals(0x336699, SettingsForm.dominantColor & 0xFFFFFF);
        assertEquals(Integer.toHexString(SettingsForm.cursorColor).toUpperCase(),
                ((TextField) item(form, s(124))).getString());
        TextField fg = (TextField) item(form, s(101));
        fg.setString("FF00FF00");
        // itemStateChanged applies the typed foreground, which a new shape takes later in this
        // test.
        form.itemStateChanged(fg);
        TextField points = (TextField) item(form, s(51));
        String grid = points.getString();
        points.setString("");                                    // cleared: the old value holds
        form.itemStateChanged(points);
        // The grid count keeps the value it had before the field was cleared.
        assertEquals(grid, Integer.toString(SettingsForm.sideCount));
        try {
            form.commandAction(command(form, s(7)), form);          // back to the editor
            assertSame(editor, Emulator.scene());
            // s(11) opens the shape type list; index 3 is the rectangle.
            editor.commandAction(command(field(editor, "toolbar"), s(11)), Emulator.canvas());
            PagedListView types = (PagedListView) Emulator.waitFor(PagedListView.class, null);
            types.setSelectedIndex(3);
            keys(BaseCanvas.keyFire);                                // choose the rectangle
            assertSame(editor, Emulator.scene());
            keys(BaseCanvas.keyFire);                                // first point
            Group layer = (Group) movie.getLayers().nextElement();      // made by the editor
            Element shape = (Element) layer.getChildren().nextElement();
            assertEquals(3, Element.typeCode(shape));
            // The shape takes the foreground set in SettingsForm, not the movie's colour.
            assertEquals(0xFF00FF00, shape.getColor());
            editor.commandAction(command(field(editor, "toolbar"), s(7)), Emulator.canvas());  // stop
        } finally {
            // -1 is put back so later tests do not inherit the green foreground.
            SettingsForm.foreground = -1;
            AppController.goBack();
        }
    }

    @Test
    public void settings2KeepsChoicesAndClampsCount() throws Exception {
        Emulator.start();
        SettingsForm2 form = new SettingsForm2();
        assertEquals("English", ((ChoiceGroup) item(form, s(78))).getString(0));   // lang.ini
        ((ChoiceGroup) item(form, s(80))).setSelectedIndex(1, true);   // Motorola keys
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {false, true, true});
        ((TextField) item(form, s(95))).setString("250");
        TextField count = (TextField) item(form, s(96));
        // Count is clamped to 0..100: -5 becomes 0 and 150 becomes 100.
        count.setString("-5");
        form.itemStateChanged(count);
        assertEquals("0", count.getString());
        count.setString("150");
        form.itemStateChanged(count);
        assertEquals("100", count.getString());
        ((ChoiceGroup) item(form, s(128))).setSelectedFlags(new boolean[] {false, true});
        try {
            // s(7) saves every choice at once; the asserts below read them back from
            // ResourceManager and the screens.
            form.commandAction(command(form, s(7)), form);
            assertEquals(1, ResourceManager.keyMapIndex);
            assertEquals(-20, BaseCanvas.keyFire);                  // the layout is in force
            assertFalse(ResourceManager.animate);
            assertTrue(ResourceManager.pixelGrid && ResourceManager.flatColorBars);
            assertEquals(250, ResourceManager.delay);
            assertEquals(100, ResourceManager.count);
            assertFalse(ResourceManager.ownPalette);
            assertTrue(ResourceManager.changesOnly);
            // The editor and picker held by AppController take the new grid and colour bar choices
            // without being rebuilt.
            assertEquals(Boolean.TRUE, field(field(AppController.class, "editor"), "gridOn"));
            assertEquals(Boolean.FALSE, field(field(AppController.class, "colorPicker"), "showBars"));
            // A fresh form shows the stored count, not the default.
            assertEquals("100", ((TextField) item(new SettingsForm2(), s(96))).getString());
            SettingsForm2 again = new SettingsForm2();              // both fields cleared: old values, the rest saved
            AppController.navigator.show(again);
            shown(SettingsForm2.class);
            ((TextField) item(again, s(95))).setString("");
            count = (TextField) item(again, s(96));
            count.setString("");
            again.itemStateChanged(count);
            ((ChoiceGroup) item(again, s(128))).setSelectedFlags(new boolean[] {true, true});
            again.commandAction(command(again, s(7)), again);
            assertEquals(250, ResourceManager.delay);
            assertEquals(100, ResourceManager.count);
            assertTrue(ResourceManager.ownPalette);
            // After saving, the canvas comes back with a DemoCanvas scene.
            assertSame(Emulator.canvas(), shown(SceneCanvas.class));
            assertTrue(Emulator.scene() instanceof DemoCanvas);
        } finally {
            // selectKeyMap(0) puts back the first layout and returns its index; applySettings then
            // pushes the restored flags to the live screens.
            ResourceManager.keyMapIndex = BaseCanvas.selectKeyMap(0);
            ResourceManager.animate = ResourceManager.ownPalette = true;
            ResourceManager.pixelGrid = ResourceManager.flatColorBars = ResourceManager.changesOnly = false;
            AppController.applySettings();
        }
    }

    @Test
    public void languageChangeReloadsStringsAndShowsTimedAlert() throws Exception {
        Emulator.start();
        SettingsForm2 form = new SettingsForm2();
        AppController.navigator.show(form);
        String[] before = LocaleStrings.strings;
        // Marks the old array so a real reload is visible: a new array carries the loaded
        // "Settings" at index 2.
        before[2] = "stale";
        ChoiceGroup languages = (ChoiceGroup) item(form, s(78));
        languages.setSelectedIndex(0, true);
        form.itemStateChanged(languages);
        assertNotSame(before, LocaleStrings.strings);
        assertEquals("Settings", LocaleStrings.strings[2]);
        // The change shows a timed ProgressAlert on the canvas, then a new SettingsForm2 replaces
        // this one, so its labels are rebuilt from the new strings.
        assertTrue(Emulator.scene() instanceof ProgressAlert);
        assertSame(Emulator.canvas(), shown(SceneCanvas.class));
        assertNotSame(form, shown(SettingsForm2.class));
        AppController.goBack();
    }
}
