package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.Emulator;
import app.svg.*;
import app.text.BaseCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The layer tree (PlaylistEditor over the shared PagedListView) and the forms it opens, on a new movie. */
public class TreeTest {

    /**
     * LocaleStrings.strings, set once the emulator has started; the tests name commands and form
     * labels by their index here.
     */
    private static String[] S;

    @After
    public void backToMenu() throws Exception {
        // Lets the events the test queued finish before leaving, so the next test starts from a
        // settled display.
        sync();
        AppController.goBack();
    }

    @Test
    public void layerTreeAddsRenamesMovesAndDeletesLayers() throws Exception {
        Movie m = newMovie();
        run(12);                                  // the editor's Layers command
        PagedListView list = (PagedListView) Emulator.scene();
        assertEquals(0, list.getItemCount());
        run(18);
        back(set(form(RecordForm.class), S[22], "Sky"));
        run(18);
        back(form(RecordForm.class));
        // The second layer was added with its form left as opened, so it gets the default name.
        // The model and the list must agree.
        assertEquals("[Sky, Layer 2][Sky, Layer 2]", names(m.getLayers()) + items(list));
        list.setSelectedIndex(1);
        run(17);
        back(set(form(RecordForm.class), S[22], "Sea"));
        // Moves row 1 up by one, so Sea ends above Sky in both the model and the list.
        move(list, 1);
        assertEquals("[Sea, Sky][Sea, Sky]", names(m.getLayers()) + items(list));
        list.setSelectedIndex(0);
        run(19);
        assertEquals("[Sky][Sky]", names(m.getLayers()) + items(list));
    }

    @Test
    public void layerListsElementsAnimatorsFiltersAndEditsThem() throws Exception {
        Group g = newLayer();
        PagedListView list = (PagedListView) Emulator.scene();
        choose(3, RecordForm.class);              // a rect, through the type chooser
        choose(32 + 2, ColorEditForm.class);      // an animator of X
        choose(57, ItemEditorForm.class);         // a colour swap
        choose(2, RecordForm.class);              // an arc
        // Rows are grouped as elements, then animators, then filters, whatever the order they were
        // added in. Arc 1 comes before X 1 even though it was added last.
        assertEquals("[Rect 1, Arc 1, X 1, Color swap 1]", items(list));
        list.setSelectedIndex(0);
        run(17);
        back(set(form(RecordForm.class), S[22], "Box"));
        move(list, 1);
        // getChildren holds only the elements, so the animator and the filter do not show here.
        assertEquals("[Arc 1, Box]", names(g.getChildren()));
        list.setSelectedIndex(1);                 // Box moved down stays among the elements
        // Box is the last element. Moving it down leaves both orders as they were, so an element
        // never passes into the animator rows.
        run(66); run(16); press(BaseCanvas.keyDown);
        assertEquals("[Arc 1, Box][Arc 1, Box, X 1, Color swap 1]", names(g.getChildren()) + items(list));
        run(7); run(8);
        list.setSelectedIndex(0);
        run(19);
        assertEquals("[Box][Box, X 1, Color swap 1]", names(g.getChildren()) + items(list));
        list.setSelectedIndex(1);                 // after the delete: still an animator row
        run(17);
        back(form(ColorEditForm.class));
        list.setSelectedIndex(2);                 // and a filter row
        run(17);
        back(form(ItemEditorForm.class));
        list.setSelectedIndex(0);
        // Opening an element lists that element's own animators in the same list.
        run(6);                                   // open Box: its animators (none)
        assertEquals(0, list.getItemCount());
        run(8);
        list.setSelectedIndex(0);
        run(16);                                  // view: back to the editor, on Box
        EditorCanvas editor = (EditorCanvas) Emulator.waitFor(EditorCanvas.class, null);
        assertSame(g.findChild("Box"), field(editor, "shape"));
    }

    @Test
    public void recordFormChangesNameFlagsColourAndPropertiesOnTheBoard() throws Exception {
        Group g = newLayer();
        choose(3, RecordForm.class);
        Element rect = (Element) g.getChildren().nextElement();
        run(17);
        Form f = form(RecordForm.class);
        assertEquals("Rect 1 FF000000 0.0", text(f, S[22]) + " " + text(f, S[29]) + " " + text(f, "Width"));
        set(f, S[22], "Box", S[29], "FF00FF00", S[25], 0, "X", "0.25", "Y", "0.25", "Width", "0.5", "Height", "0.5");
        set(f, "Height", "");                     // cleared while typing: the height stays 0.5
        back(f);
        assertEquals("Box ff00ff00 true 0.5", rect.getName() + " " + Integer.toHexString(rect.getColor()) + " "
                + rect.isFilled() + " " + rect.getProperty(5, -1));
        run(16);
        Image board = ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getBoardImage();
        int[] px = new int[1];
        // Polls up to 80 times, 25 ms apart (about 2 s), because the board may not be redrawn yet
        // when the editor comes up.
        for (int i = 0; i < 80 && px[0] != 0xFF00FF00; i++) {
            Thread.sleep(25);
            board.getRGB(px, 0, 1, board.getWidth() / 2, board.getHeight() / 2, 1, 1);
        }
        assertEquals(0xFF00FF00, px[0]);
    }

    @Test
    public void recordFormOfAType16ElementEditsItsFirstEntry() throws Exception {
        Group g = newLayer();
        Form f = choose(16, RecordForm.class, Element.propertyLabel(17, -1), "0.75");
        // its Value fields are decimal: typed in, not left read-only
        assertEquals(TextField.NUMERIC, ((TextField) item(f, Element.propertyLabel(23, -1))).getConstraints());
        back(f);
        assertEquals(new Float(0.75f), ((Element) g.getChildren().nextElement()).getProperty(17, 0));
    }

    @Test
    public void colorEditFormChangesStartEndEasingAndMode() throws Exception {
        Group g = newLayer();
        back(choose(32 + 2, ColorEditForm.class, S[68], "2", S[69], "10", S[70], "1", S[71], "3",
                S[72], 3, S[35], 2, S[68], ""));  // ping-pong, ease out; a cleared start stays 2
        Animator a = (Animator) g.getAnimators().nextElement();
        assertEquals("2 10 1 3 3 2", a.getStart() + " " + a.getEnd() + " " + a.getEaseIn() + " "
                + a.getEaseOutLength() + " " + a.getMode() + " " + a.getTarget().kind);
    }

    @Test
    public void itemEditorFormChangesEachFilterKind() throws Exception {
        Group g = newLayer();
        // name; hidden (Filter.hidden, which skips the filter); from and to colours
        back(choose(57, ItemEditorForm.class, S[22], "Swap", S[25], 0, S[49], "FF0000FF", S[50], "FFFF0000"));
        ColorSwap swap = (ColorSwap) g.findFilter("Swap");
        assertEquals("true ff0000ff ffff0000", swap.isHidden() + " " + Integer.toHexString(swap.getFromColor())
                + " " + Integer.toHexString(swap.getToColor()));
        back(choose(58, ItemEditorForm.class, S[29], "FF123456", "X", "0.5", "Y", ""));   // Y cleared: kept
        FloodFill fill = (FloodFill) g.findFilter("Flood fill 1");
        assertEquals("ff123456 0.5 0.0", Integer.toHexString(fill.getFillColor()) + " " + fill.getFractionX()
                + " " + fill.getFractionY());
        back(choose(59, ItemEditorForm.class, S[29], "FF654321"));
        assertEquals(0xFF654321, ((ColorKeyFilter) g.findFilter("Color key 1")).getKeyColor());
        // row 2, column 1: cell, divisor, offset
        back(choose(60, ItemEditorForm.class, 2, 2, 3, 1, 4, "5", 5, "3", 6, "7"));
        ColorTransform t = (ColorTransform) g.findFilter("Color transform 1");
        assertEquals("5 3 7", t.getMatrixCell(2, 1) + " " + t.getDivisor(1) + " " + t.getOffset(1));
        // size 5; channel 1: divisor, offset; kernel cell x 4, y 0
        back(choose(61, ItemEditorForm.class, 5, "5", 2, 1, 3, "4", 4, "2", 6, 4, 7, 0, 8, "9", 7, 4));
        ConvolutionFilter c = (ConvolutionFilter) g.findFilter("Convolution 1");
        assertEquals("5 4 2 9", c.getSize() + " " + c.getDivisor(1) + " " + c.getOffset(1) + " " + c.getKernel(1, 4));
        // a new 3 x 3 one after cell x 4, y 4 of the 5 x 5: it opens on its centre
        assertEquals("1", text(choose(61, ItemEditorForm.class), S[113]));
        back(choose(62, ItemEditorForm.class, S[35], 2, S[121], "FF00FF"));   // AND
        LogicOperation op = (LogicOperation) g.findFilter("Logic 1");
        assertEquals("2 ff00ff", op.getOperation() + " " + Integer.toHexString(op.getOperand()));
    }

    @Test
    public void propertyFormChangesTheMovie() throws Exception {
        Movie m = newMovie();
        run(52);                                  // the editor's movie properties command
        Form f = form(PropertyForm.class);
        int size = f.size();
        assertEquals("1000", text(f, S[53]));
        // size, view (offset X, extent X), background colour, not filled, fps, last frame, repeat count
        set(f, S[53], "800", S[54], "600", S[55], "0.1", S[57], "0.5", S[59], "FF112233", S[60], 1,
                S[63], "12.5", S[64], "20", S[65], "3", S[53], "");   // a cleared width stays 800
        back(f);
        Emulator.waitFor(EditorCanvas.class, null);
        assertEquals("800 600 0.1 0.5 ff112233 false 12.5 20 3", m.getDesignWidth() + " " + m.getDesignHeight()
                + " " + m.transform[0] + " " + m.transform[4] + " " + Integer.toHexString(m.getBackgroundColor())
                + " " + m.isBackgroundFilled() + " " + m.getFps() + " " + m.getLastFrame() + " " + m.getRepeatCount());
        // The delta of 800 allows the height to be off by one pixel. For example, 400 x 300 gives
        // 240000 on both sides.
        assertEquals(m.width * 600, m.height * 800, 800);   // the board took the new proportions
        run(52);                                  // shown again: the same items, not twice as many
        assertEquals(size, form(PropertyForm.class).size());
        back(form(PropertyForm.class));
    }

    // --- the program's own paths ---

    /** New on the main menu ('#', '1'): an empty movie in the editor. */
    private static Movie newMovie() throws Exception {
        Emulator.start();
        // Read after start, since the strings are loaded then.
        S = LocaleStrings.strings;
        sync();
        AppController.goBack();
        Emulator.waitFor(DemoCanvas.class, null);
        press('#');
        press('1');
        return ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getAnimation();
    }

    /** A new movie with one layer, opened in the tree. */
    private static Group newLayer() throws Exception {
        Movie m = newMovie();
        run(12);
        run(18);
        back(form(RecordForm.class));
        run(6);
        return (Group) m.getLayers().nextElement();
    }

    /** New in the open layer: this row of the type chooser, OK; then the form it opens, with these edits. */
    private static Form choose(int row, Class type, Object... edits) throws Exception {
        // The tree's New command opens the type chooser; row picks the type, and run(7) confirms
        // it.
        run(18);
        ((PagedListView) Emulator.scene()).setSelectedIndex(row);
        run(7);
        Form f = set(form(type), edits);
        // With no edits the form is closed at once and keeps its defaults. With edits it stays
        // open so the caller can check it and close it.
        if (edits.length == 0) {
            back(f);
        }
        return f;
    }

    /** Move: pick up the row, one row up, put it down, back. */
    private static void move(PagedListView list, int row) throws Exception {
        list.setSelectedIndex(row);
        run(66);
        run(16);
        press(BaseCanvas.keyUp);
        run(7);
        run(8);
    }

    /** Runs the command with this label on the current scene's soft-key bar: '#' and its number. */
    private static void run(int label) throws Exception {
        Object scene = Emulator.scene();
        // Only fields declared on the scene's own class are searched, so the bar must not be
        // inherited.
        for (Field fd : scene.getClass().getDeclaredFields()) {
            if (fd.getType() == SoftKeyBar.class) {
                Vector cmds = (Vector) field(field(scene, fd.getName()), "commands");
                for (int i = 0; i < cmds.size(); i++) {
                    if (((Command) cmds.elementAt(i)).getLabel().equals(S[label])) {
                        // '#' then a digit runs command i. Only indexes 0 to 9 map to a digit key.
                        press('#');
                        press('0' + i);
                        return;
                    }
                }
            }
        }
        fail("no command " + S[label] + " on " + scene);
    }

    /** A key, once MicroEmulator has shown the screen (it shows and hides screens on its own thread). */
    private static void press(int key) throws Exception {
        sync();
        Emulator.press(key);
    }

    /** Waits until the display's event thread has run the events queued so far and those they queue. */
    private static void sync() throws Exception {
        // The first round runs the events queued so far. The second runs the events those queued
        // in turn.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            ((elnenor.ElneNor) MIDletBridge.getCurrentMIDlet()).getDisplay().callSerially(done::countDown);
            // Fails instead of hanging if the event thread is stuck for 5 s.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private static Form form(Class type) throws Exception {
        Displayable d = null;
        // Polls for about 1 s (100 x 10 ms), since the display switches screens on its own thread.
        for (int i = 0; i < 100 && !type.isInstance(d); i++) {
            d = ((elnenor.ElneNor) MIDletBridge.getCurrentMIDlet()).getDisplay().getCurrent();
            Thread.sleep(10);
        }
        assertTrue("form " + type + " not shown: " + d, type.isInstance(d));
        // The form can be current before its own showing events have run.
        sync();
        return (Form) d;
    }

    /** The form's BACK command, through the form's listener. */
    private static void back(Form f) throws Exception {
        sync();
        // getCommands is not public on Displayable, so it is reached reflectively.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(f)) {
            if (((Command) c).getCommandType() == Command.BACK) {
                ((CommandListener) f).commandAction((Command) c, f);
                return;
            }
        }
        fail("no BACK command on " + f);
    }

    /** The item with this label, or at this index. */
    private static Item item(Form f, Object key) {
        for (int i = 0; i < f.size(); i++) {
            // An Integer key matches an index and a String key matches a label. A String never
            // equals an index.
            if (key.equals(i) || key.equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + key);
    }

    private static String text(Form f, String label) {
        return ((TextField) item(f, label)).getString();
    }

    /** Per (item, value), what the user does: new text, gauge value or toggled choice; the form hears it. */
    private static Form set(Form f, Object... edits) {
        // Edits come in (item, value) pairs. An odd count throws on the missing value.
        for (int e = 0; e < edits.length; e += 2) {
            Item it = item(f, edits[e]);
            if (it instanceof TextField) {
                ((TextField) it).setString((String) edits[e + 1]);
            } else if (it instanceof Gauge) {
                ((Gauge) it).setValue((Integer) edits[e + 1]);
            } else {
                int i = (Integer) edits[e + 1];
                ((ChoiceGroup) it).setSelectedIndex(i, !((ChoiceGroup) it).isSelected(i));
            }
            ((ItemStateListener) f).itemStateChanged(it);
        }
        return f;
    }

    /** The rows the list shows. */
    private static String items(PagedListView list) throws Exception {
        // The private Vector of row labels; its toString has the form "[a, b]".
        return field(list, "items").toString();
    }

    private static String names(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(((Element) e.nextElement()).getName());
        }
        return v.toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
