package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.svg.Element;
import app.svg.Group;
import app.svg.Movie;
import app.text.BaseCanvas;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Test;

/** The editor board through its keys and its soft-key commands ('#' + index). */
public class EditorTest {

    private EditorCanvas ed;
    private int UP, DOWN, LEFT, RIGHT, FIRE; // the key map in force

    @After
    public void backToMenu() {
        AppController.goBack();
    }

    /** Main menu, '#' '1': New. */
    private EditorCanvas openNew() throws Exception {
        Emulator.start();
        // Read after start(), because the key codes depend on the key map in force.
        UP = BaseCanvas.keyUp; DOWN = BaseCanvas.keyDown; LEFT = BaseCanvas.keyLeft;
        RIGHT = BaseCanvas.keyRight; FIRE = BaseCanvas.keyFire;
        AppController.goBack();
        // Waits for the main menu, so '#' reaches it and not the scene being left.
        Emulator.waitFor(DemoCanvas.class, null);
        keys('#', '1');
        return ed = (EditorCanvas) Emulator.waitFor(EditorCanvas.class, null);
    }

    private static void keys(int... codes) {
        for (int c : codes) {
            Emulator.press(c);
        }
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
    }

    /** Soft-key command n: 0 new shape / cancel, 3 commit, 4 first, 5 last frame, 7 exit. */
    private void command(int n) {
        // '0' + n is the digit key for the command.
        keys('#', '0' + n);
    }

    /** The new-shape command lists the types; the d-pad and FIRE choose one. */
    private void chooseType(int type) throws Exception {
        command(0);
        PagedListView list = (PagedListView) Emulator.waitFor(PagedListView.class, null);
        // All 32 types are listed, each at the index of its type code.
        assertEquals(32, list.getItemCount());
        assertEquals(Element.typeName(type), list.getItem(type));
        // The type must be in the list, or this loop never ends.
        while (list.getSelectedIndex() != type) {
            keys(DOWN);
        }
        keys(FIRE);
        assertSame(ed, Emulator.waitFor(EditorCanvas.class, null));
    }

    /** A shape from the cursor (returned) to 16 px right, 4 down, then FIRE through its other steps. */
    private int[] draw(int type, int fires) throws Exception {
        chooseType(type);
        int[] corner = cursor();
        keys(FIRE);
        press(RIGHT, 16);
        press(DOWN, 4);
        press(FIRE, fires);
        return corner;
    }

    private Object field(String name) throws Exception {
        Field f = EditorCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ed);
    }

    private int get(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /** The cursor's position on the board. */
    private int[] cursor() throws Exception {
        // The screen cursor less the scroll offset.
        return new int[] {get("cursorX") - get("offsetX"), get("cursorY") - get("offsetY")};
    }

    private static float prop(Element e, int p, int i) {
        return ((Float) e.getProperty(p, i)).floatValue();
    }

    /** Board pixels of properties p, p + 1 at index i (2: x, y; 4: width, height). */
    private static void assertPixels(int[] expected, Element e, int p, int i) {
        // A tolerance of 1 px covers rounding; the axis is p - 2, p - 1: 0 and 1 for x, y, 2 and 3
        // for width, height.
        assertEquals(expected[0], e.toPixel(prop(e, p, i), p - 2), 1);
        assertEquals(expected[1], e.toPixel(prop(e, p + 1, i), p - 1), 1);
    }

    /** The i-th shape of the board's layer. */
    private Element shape(int i) {
        Enumeration e = ((Group) ed.getAnimation().getLayers().nextElement()).getChildren();
        // Throws if the layer has i or fewer shapes.
        for (; i > 0; i--) {
            e.nextElement();
        }
        return (Element) e.nextElement();
    }

    @Test
    public void newOpensEmptyBoardDpadMovesAndScrollsZeroZooms() throws Exception {
        // The first board gets a layer, so the second New can be shown to start empty.
        openNew().getAnimation().addLayer(new Group());
        Movie old = ed.getAnimation();
        openNew();
        assertNotSame(old, ed.getAnimation());
        assertFalse(ed.getAnimation().getLayers().hasMoreElements());
        int x = get("cursorX"), y = get("cursorY"), ox = get("offsetX"), margin = get("margin");
        keys(RIGHT, DOWN);
        assertEquals(x + 1, get("cursorX"));
        assertEquals(y + 1, get("cursorY"));
        // The first x + 1 - margin presses bring the cursor to the margin; the last 3 scroll
        // offsetX by 3.
        press(LEFT, x + 1 - margin + 3); // at the margin the board scrolls instead
        assertEquals(margin, get("cursorX"));
        assertEquals(ox + 3, get("offsetX"));
        int fitted = ed.getAnimation().width;
        // '0' switches between a width of 1000 and the fitted width.
        keys('0');
        assertEquals(1000, ed.getAnimation().width);
        keys('0');
        assertEquals(fitted, ed.getAnimation().width);
    }

    @Test
    public void newShapesTakeThePointsOfTheCursor() throws Exception {
        openNew();
        press(DOWN, 30);
        int[] corner = draw(3, 1); // rectangle: corner, size
        command(0); // cancel leaves the new-shape mode
        press(DOWN, 20);
        int[] corner2 = draw(2, 3); // ellipse: corner, size, arc length, arc start
        command(0);
        chooseType(7); // thin polyline: one point per FIRE, FIRE on the same point ends
        int[][] points = new int[4][];
        for (int i = 0; i < 4; i++) {
            press(LEFT, 6);
            press(UP, 3 * i);
            points[i] = cursor();
            keys(FIRE);
        }
        // A second FIRE on the same point ends the polyline.
        keys(FIRE);
        assertEquals(3, Element.typeCode(shape(0)));
        assertPixels(corner, shape(0), 2, -1);
        assertPixels(new int[] {16, 4}, shape(0), 4, -1);
        assertEquals(2, Element.typeCode(shape(1)));
        assertPixels(corner2, shape(1), 2, -1);
        assertPixels(new int[] {16, 4}, shape(1), 4, -1);
        // The arc steps were passed with FIRE alone, so the arc stays at its full 360.
        assertEquals(new Integer(360), shape(1).getProperty(9, -1));
        assertEquals(7, Element.typeCode(shape(2)));
        assertEquals(new Integer(4), shape(2).getProperty(27, -1));
        for (int i = 0; i < 4; i++) {
            // The drawn points are checked at indices 1 to 4.
            assertPixels(points[i], shape(2), 2, i + 1);
        }
    }

    @Test
    public void sevenAndNineSelectAShapeWhosePointsFollowTheCursor() throws Exception {
        openNew();
        draw(3, 1);
        command(0);
        draw(2, 3);
        // Selecting with '9' must not move the ellipse; only an editing step follows the cursor.
        float ellipseX = prop(shape(1), 2, -1);
        keys('7');
        assertSame(shape(0), field("shape"));
        keys('3'); // first step: the corner, under the cursor
        int[] corner = cursor();
        assertPixels(corner, shape(0), 2, -1);
        press(RIGHT, 4);
        assertPixels(new int[] {corner[0] + 4, corner[1]}, shape(0), 2, -1);
        keys('9');
        assertSame(shape(1), field("shape"));
        assertEquals(ellipseX, prop(shape(1), 2, -1), 0f);
    }

    @Test
    public void framesCommitAndPlayMoveTheShape() throws Exception {
        Movie m = openNew().getAnimation();
        m.setLastFrame(10);
        m.setFps(25);
        keys('3', '3', '1');
        assertEquals(1, m.frame);
        command(5);
        assertEquals(10, m.frame);
        command(4);
        assertEquals(0, m.frame);
        draw(3, 1);
        command(0);
        draw(2, 3);
        Element rect = shape(0);
        float x0 = prop(rect, 2, -1);
        command(5);
        keys('7', '3'); // edit the rectangle's corner at the last frame
        press(RIGHT, 20);
        float x1 = prop(rect, 2, -1);
        command(3); // commit: animators from frame 0 to 10
        command(4);
        // Back at frame 0 the animated corner returns to where it started.
        assertEquals(x0, prop(rect, 2, -1), 1e-4f);
        keys('*');
        boolean between = false;
        for (int i = 0; i < 150 && m.frame < 10; i++) {
            synchronized (m) {
                float x = prop(rect, 2, -1);
                // Set once some frame after 0 shows x strictly between the two keyed positions.
                between |= m.frame > 0 && x > x0 && x < x1;
            }
            Thread.sleep(10);
        }
        keys('*');
        assertTrue(between);
        assertEquals(10, m.frame);
        assertEquals(x1, prop(rect, 2, -1), 1e-4f);
        command(4);
        PlaybackThread player = new PlaybackThread(ed);  // started before its thread waits
        player.start(m);
        for (int i = 0; i < 100 && m.frame == 0; i++) {
            Thread.sleep(10);
        }
        player.stop();
        assertTrue(m.frame > 0);
    }

    @Test
    public void exitToMainMenuAndBackToTheSameBoard() throws Exception {
        Movie m = openNew().getAnimation();
        command(7);
        Emulator.waitFor(DemoCanvas.class, null);
        keys('#', '4'); // Back
        // Back returns to the same editor and movie, not a new one.
        assertSame(ed, Emulator.waitFor(EditorCanvas.class, null));
        assertSame(m, ed.getAnimation());
    }

    @Test
    public void selectedShapeBringsItsOwnPointCount() throws Exception {
        openNew();
        chooseType(14); // thick polyline, 4 points
        for (int i = 0; i < 4; i++) {
            press(RIGHT, 8);
            press(DOWN, 4 * i);
            keys(FIRE);
        }
        keys(FIRE, FIRE); // same point: to the thickness, then done
        command(0);
        draw(7, 2); // 2 points
        keys('7', '1', '1'); // the polyline, from its thickness step back to its last point
        assertPixels(cursor(), shape(0), 2, 4);
    }

    @Test
    public void angleStepPutsTheCursorOnTheEllipse() throws Exception {
        openNew();
        int[] centre = draw(23, 1); // half width 16, half height 4
        press(UP, 16);
        keys(FIRE);
        assertEquals(new Integer(45), shape(0).getProperty(11, -1));
        keys('7', '3', FIRE, FIRE); // edit: centre, size, angle
        // At 45 degrees the cursor sits at the centre plus (16 cos 45, -4 sin 45), about (11, -2),
        // within 1 px.
        assertEquals(centre[0] + 11, cursor()[0], 1);
        assertEquals(centre[1] - 2, cursor()[1], 1);
    }

    @Test
    public void editAfterACancelledNewShapeMovesOnlyTheEditedPoint() throws Exception {
        openNew();
        draw(6, 2); // three points
        command(0);
        chooseType(6);
        keys(FIRE); // a new one, left on its second point
        keys('7', '3'); // for the first shape, its first point
        assertSame(shape(0), field("shape"));
        float x3 = prop(shape(0), 2, 3);
        press(RIGHT, 4);
        // The first shape's last point must not follow the cursor; only the point being edited
        // moves.
        assertEquals(x3, prop(shape(0), 2, 3), 0f);
    }

    @Test
    public void zoomDuringTheArcStepKeepsTheCursorOnTheEllipse() throws Exception {
        openNew();
        int[] corner = draw(2, 1); // corner, size; now the arc, at 360 degrees
        keys('0');
        Element e = shape(0);
        // On the arc step the cursor rests at corner x + width and corner y + height / 2, and
        // zooming keeps it there.
        assertPixels(new int[] {cursor()[0] - e.toPixel(prop(e, 4, -1), 2),
            cursor()[1] - e.toPixel(prop(e, 5, -1), 3) / 2}, e, 2, -1);
    }
}
