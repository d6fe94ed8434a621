/*
 * Drives the running app in MicroEmulator to check what a movie becomes on disk: the `saveFile`
 * format index 0 writes an MVI document, 1 SVG, 2 one PNG per frame and 3 an animated GIF, each
 * read back with the JDK's own XML and ImageIO parsers. `newMovie` builds the same small movie for
 * each test, and `waitForTask` waits out the progress screen that every save shows. The file
 * browser is driven through its private commands, and it is checked for opening, refusing a bad
 * file, moving between folders and saving the screen with '*'. All files live under
 * MicroEmulator's c/ root, in its files/ and browse/ folders, which are shared by the tests.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Emulator;
import app.core.Scene;
import app.svg.Element;
import app.svg.Group;
import app.svg.Movie;
import app.text.BaseCanvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Files: open, save, SVG, PNG frames, animated GIF, the browser and the '*' shortcut. */
public class FilesTest {

    /** MicroEmulator's root "c/" (file:///c/). */
    private static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    /**
     * Runs once before the tests, so files left by an earlier run cannot satisfy the existence and
     * count checks; only plain files go, and folders such as browse/sub stay.
     */
    @BeforeClass
    public static void removeOldFiles() {
        for (String dir : new String[] {"files", "browse"}) {
            // `mkdirs` comes first because `listFiles` returns null for a missing folder, which
            // would break the loop on a first run.
            new File(C, dir).mkdirs();
            for (File old : new File(C, dir).listFiles(File::isFile)) old.delete();
        }
    }

    /**
     * After each test the app returns to the main menu, so the next test's `goBack` and wait for
     * `DemoCanvas` start from a known screen.
     */
    @After
    public void backToMenu() {
        AppController.goBack();
    }

    /** New from the main menu ('#' '1'), then a layer with a red rectangle and a blue disc, frames 0..last. */
    private static Movie newMovie(int lastFrame) throws Exception {
        Emulator.start();
        // `start` may find the app already on another screen from an earlier test, so the helper
        // goes back and waits for the menu before the '#' '1' keys.
        AppController.goBack();
        Emulator.waitFor(DemoCanvas.class, null);
        Emulator.press('#');
        Emulator.press('1');
        Movie m = ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getAnimation();
        Group layer = new Group();
        m.addLayer(layer);
        // Sizes are fractions of the movie: the red rectangle spans 0.1 to 0.4 on each axis and
        // the blue disc 0.5 to 0.9, so the pixel checks at 0.25 and 0.7 fall inside one shape each
        // and 0.05, 0.9 falls in neither.
        layer.addChild(shape(3, 0xFFFF0000, .1f, .1f, .3f, .3f));
        Element disc = shape(2, 0xFF0000FF, .5f, .5f, .4f, .4f);
        // Property 9, the arc length, set to 360 closes the ellipse into a full disc.
        disc.setProperty(new Integer(360), 9, -1);
        layer.addChild(disc);
        m.setLastFrame(lastFrame);
        m.setFps(10);
        // Seeking frame 0 makes the shapes' current values the ones the exports start from.
        m.seekFrame(0);
        return m;
    }

    private static Element shape(int type, int color, float x, float y, float w, float h) {
        Element e = Element.create(type);
        e.setColor(color);
        e.setFilled(true);
        float[] v = {x, y, w, h};
        // `p` runs 2 to 5 over x, y, width and height, reading `v[p - 2]`; index -1 is the shape's
        // own value rather than one of its points.
        for (int p = 2; p <= 5; p++) e.setProperty(new Float(v[p - 2]), p, -1);
        return e;
    }

    /** Waits until the task has left its progress screen. */
    private static Scene waitForTask() throws Exception {
        // Polls every 50 ms for at most 600 rounds, about 30 s, before failing.
        for (int i = 0; i < 600 && Emulator.scene() instanceof ProgressAlert; i++) Thread.sleep(50);
        assertFalse("task still running", Emulator.scene() instanceof ProgressAlert);
        return Emulator.scene();
    }

    /** Layers, then each shape's type, name, colour and properties 2..9. */
    private static String describe(Movie m) {
        StringBuffer s = new StringBuffer();
        for (Enumeration l = m.getLayers(); l.hasMoreElements();) {
            Group layer = (Group) l.nextElement();
            s.append(layer.getName()).append(':');
            for (Enumeration c = layer.getChildren(); c.hasMoreElements();) {
                Element e = (Element) c.nextElement();
                s.append(' ').append(Element.typeCode(e)).append(e.getName()).append(e.getColor());
                for (int p = 2; p <= 9; p++) s.append(',').append(e.getProperty(p, -1));
            }
        }
        return s.toString();
    }

    private static void assertPixel(int rgb, BufferedImage image, float fx, float fy) {
        // Fractions become pixels by truncation: on an image 240 wide, 0.25 gives column 60. The
        // mask drops the alpha byte so only RGB is compared.
        int x = (int) (fx * image.getWidth()), y = (int) (fy * image.getHeight());
        assertEquals("pixel " + x + "," + y, rgb, image.getRGB(x, y) & 0xFFFFFF);
    }

    /** Open from the main menu ('#' '2'), the browser up at the roots. */
    private static PagedListView openAtRoots() throws Exception {
        AppController.goBack();
        Emulator.waitFor(DemoCanvas.class, null);
        Emulator.press('#');
        Emulator.press('2');
        PagedListView list = (PagedListView) Emulator.waitFor(PagedListView.class, null);
        // The browser can reopen in the folder it last showed, so up to five Up commands climb
        // until the roots, with "c/", are listed.
        for (int i = 0; i < 5 && !items(list).contains("c/"); i++) command("upCommand");
        assertTrue(items(list), items(list).contains("c/"));
        return list;
    }

    @Test
    public void saveWritesMviThatOpenReadsBackAndOpenRefusesOtherFiles() throws Exception {
        Movie saved = newMovie(2);
        // Saved as doc.txt in format 0, the file lands as doc.mvi, which the next lines read.
        AppController.saveFile("c/files/doc.txt", 0);
        assertTrue(waitForTask() instanceof EditorCanvas);
        byte[] bytes = Files.readAllBytes(new File(C, "files/doc.mvi").toPath());
        assertEquals("MVI\0", new String(bytes, 0, 4, "US-ASCII"));

        // A second movie is made current, so the opened one can be told apart from both it and the
        // saved one.
        Movie other = newMovie(0);
        AppController.openFile("c/files/doc.mvi");
        Movie opened = ((EditorCanvas) Emulator.scene()).getAnimation();
        assertTrue(opened != saved && opened != other);
        assertEquals(2, opened.getLastFrame());
        assertEquals(describe(saved), describe(opened));

        bytes[0] = 'X'; // an MVI document but for its signature
        Files.write(new File(C, "files/bad.mvi").toPath(), bytes);
        PagedListView list = openAtRoots();
        list.selectItem("c/");
        command("openCommand");
        list.selectItem("files/");
        command("openCommand");
        list.selectItem("bad.mvi");
        command("selectCommand");
        // The alert's OK is pressed by fetching its listener through reflection on
        // `Displayable.getCommandListener` and calling it with `DISMISS_COMMAND`.
        Display display = AppController.midlet.getDisplay();
        Alert alert = (Alert) display.getCurrent();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert); // OK
        // Waits up to 2 s, in 20 ms steps, for the display to return to the emulator canvas.
        for (int i = 0; i < 100 && display.getCurrent() != Emulator.canvas(); i++) Thread.sleep(20);
        assertSame("alert not left", Emulator.canvas(), display.getCurrent());
        assertSame(list, Emulator.scene());
        // One step down from bad.mvi selects doc.mvi, the next entry in the list.
        Emulator.press(BaseCanvas.keyDown); // from bad.mvi to doc.mvi
        assertEquals("doc.mvi", list.getItem(list.getSelectedIndex()));
        command("selectCommand");
        opened = ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getAnimation();
        assertEquals(describe(saved), describe(opened));

        // The folder does not exist, so this save fails; the check is that the progress screen
        // still gives way to the editor.
        AppController.saveFile("c/nosuchdir/x.mvi", 0); // a failed save leaves the progress screen
        assertTrue(waitForTask() instanceof EditorCanvas);
    }

    @Test
    public void svgExportHasTheFramesAndShapes() throws Exception {
        newMovie(2);
        AppController.saveFile("c/files/anim", 1);
        assertTrue(waitForTask() instanceof EditorCanvas);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(C, "files/anim.svg"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Each frame, 0 to 2, is one top-level group holding a `set` element. The rectangle's x of
        // 100 is its 0.1 fraction of a movie 1000 wide.
        assertEquals("3", xpath.evaluate("count(/svg/g[set])", doc)); // frames 0..2
        assertEquals("3", xpath.evaluate("count(/svg/g/g/rect[@x='100'][@fill='#ff0000'])", doc));
        assertEquals("3", xpath.evaluate("count(/svg/g/g/ellipse)", doc));
    }

    @Test
    public void pngExportWritesOneFilePerFrameAndEndsOnALoopingMovie() throws Exception {
        Movie m = newMovie(2);
        // With an endless repeat count the export still stops after the last frame.
        m.setRepeatCount(-1); // loops forever: the export must still end
        AppController.saveFile("c/files/shot.mvi", 2);
        assertTrue(waitForTask() instanceof EditorCanvas);
        for (int f = 0; f <= 2; f++) {
            // The frame number replaces the extension: shot.mvi gives shot0.png, shot1.png and
            // shot2.png.
            BufferedImage image = ImageIO.read(new File(C, "files/shot" + f + ".png"));
            assertEquals(m.width, image.getWidth());
            assertEquals(m.height, image.getHeight());
            assertPixel(0xFF0000, image, .25f, .25f);
            assertPixel(0x0000FF, image, .7f, .7f);
            assertPixel(0x000000, image, .05f, .9f);
        }
        assertFalse(new File(C, "files/shot3.png").exists());
        // The export leaves the repeat count as it was and the movie back at frame 0.
        assertEquals(-1, m.getRepeatCount());
        assertEquals(0, m.frame);

        Display display = AppController.midlet.getDisplay();
        Displayable before = display.getCurrent();
        // If no frame can be written, an `Alert` must follow rather than the plain return to the
        // editor that ends a good export.
        AppController.saveFile("c/nosuchdir/shot", 2); // no frame can be written: an error, not the normal end
        assertTrue(waitForTask() instanceof EditorCanvas);
        for (int i = 0; i < 100 && display.getCurrent() == before; i++) Thread.sleep(20);
        assertTrue("no error shown", display.getCurrent() != before && display.getCurrent() instanceof Alert);
    }

    @Test
    public void animatedExportWritesAGifWithOneImagePerFrame() throws Exception {
        newMovie(3);
        AppController.saveFile("c/files/anim", 3);
        assertTrue(waitForTask() instanceof EditorCanvas);
        ImageInputStream in = ImageIO.createImageInputStream(new File(C, "files/anim.gif"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(in);
        // `getNumImages(true)` reads the whole stream to count every frame; there are four, for
        // frames 0 to 3.
        assertEquals(4, reader.getNumImages(true));
        BufferedImage first = reader.read(0);
        assertPixel(0xFF0000, first, .25f, .25f);
        assertPixel(0x0000FF, first, .7f, .7f);
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
        // GIF delays count hundredths of a second: 10 fps is 100 ms per frame, stored as 10.
        assertEquals("10", control.getAttribute("delayTime")); // 10 fps: 10/100 s
        in.close();
    }

    /** A private Command of the browser, which the shared list view shows. */
    private static void command(String name) throws Exception {
        // The browser is the static `fileBrowser` field; its commands are private fields, passed
        // to `commandAction` with the emulator canvas as source, since that canvas shows the list.
        Field f = AppController.class.getDeclaredField("fileBrowser"), c = FileBrowserForm.class.getDeclaredField(name);
        f.setAccessible(true);
        c.setAccessible(true);
        FileBrowserForm browser = (FileBrowserForm) f.get(null);
        browser.commandAction((Command) c.get(browser), Emulator.canvas());
    }

    private static String items(PagedListView list) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) s.append(list.getItem(i)).append(' ');
        return s.toString().trim();
    }

    /** The one PNG in the folder, which is then removed. */
    private static BufferedImage shot(File dir) throws Exception {
        // Exactly one PNG must be there; deleting it lets the next call find only the newer one.
        File[] shots = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, shots.length);
        BufferedImage image = ImageIO.read(shots[0]);
        shots[0].delete();
        return image;
    }

    @Test
    public void browserGoesIntoAndOutOfFoldersAndStarSavesTheScreen() throws Exception {
        Emulator.start();
        File dir = new File(C, "browse");
        // Two folders and two empty files, so the listing shows both kinds.
        new File(dir, "sub").mkdirs();
        new File(dir, "empty").mkdirs();
        new FileOutputStream(new File(dir, "Z.txt")).close();
        new FileOutputStream(new File(dir, "a.mvi")).close();
        PagedListView list = openAtRoots();
        list.selectItem("c/");
        command("openCommand");
        list.selectItem("browse/");
        command("openCommand");
        // Folders come first, and a.mvi is listed before Z.txt.
        assertEquals("empty/ sub/ a.mvi Z.txt", items(list));

        list.selectItem("empty/");
        command("openCommand");
        assertEquals(0, list.getItemCount());
        // Cancel leaves for the main menu; Open then shows the same list, still in the empty
        // folder.
        command("cancelCommand"); // to the main menu, then Open again in the empty folder
        Emulator.waitFor(DemoCanvas.class, null);
        Emulator.press('#');
        Emulator.press('2');
        assertSame(list, Emulator.waitFor(PagedListView.class, null));
        assertEquals(0, list.getItemCount());
        command("upCommand");
        // Going up selects the folder just left.
        assertEquals("empty/", list.getItem(list.getSelectedIndex()));

        Emulator.press('#');
        // '#' '*' writes a PNG of the whole screen into the folder the browser shows.
        Emulator.press('*'); // a PNG of the screen into c/browse/
        assertSame(list, waitForTask());
        BufferedImage shot = shot(dir);
        int w = shot.getWidth(), h = shot.getHeight();
        assertEquals(Scene.getScreenWidth() + "x" + Scene.getScreenHeight(), w + "x" + h);
        // More than two distinct colours shows that the screen was drawn rather than blank.
        assertTrue("blank", IntStream.of(shot.getRGB(0, 0, w, h, null, 0, w)).distinct().count() > 2);
        command("cancelCommand");
        Emulator.press('#');
        // The editor's own '*' saves its board, at the movie's size, into the same folder.
        Emulator.press('4'); // Back to the editor, whose '*' saves its board there too
        Movie board = ((EditorCanvas) Emulator.waitFor(EditorCanvas.class, null)).getAnimation();
        Emulator.press('#');
        Emulator.press('*');
        assertTrue(waitForTask() instanceof EditorCanvas);
        shot = shot(dir);
        assertEquals(board.width + "x" + board.height, shot.getWidth() + "x" + shot.getHeight());

        AppController.goBack();
        Emulator.press('#');
        Emulator.press('2');
        Emulator.waitFor(PagedListView.class, null);
        // Two Up commands climb from browse/ through c/ to the roots; one more leaves for the main
        // menu.
        command("upCommand");
        command("upCommand");
        assertTrue(items(list), items(list).contains("c/"));
        command("upCommand"); // up at the roots: the main menu
        Emulator.waitFor(DemoCanvas.class, null);
    }
}
