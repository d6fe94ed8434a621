/*
 * Tests Movie and its elements inside the emulator. It covers save/load round trips of all 32
 * element types with animators and filters, and loads from one-byte-at-a-time, pipe and
 * oversized-length streams. It also checks painted pixels for shapes, animation and each filter
 * kind, the SVG export structure via XPath, and curve spacing. setUp saves Element.defaultDocument
 * and installs a fresh movie with a blue background, and tearDown restores it. Each newMovie call
 * replaces the document, so every section works on its own movie.
 */
package app.svg;

import static org.junit.Assert.*;

import app.Emulator;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.*;

public class MovieTest {

    /**
     * The layer background and the usual shape colour, as 24-bit RGB values for comparing with
     * masked pixels.
     */
    private static final int BG = 0x0000FF, RED = 0xFF0000;
    // counts and kinds first, so that the points and fields they make exist when the rest is set
    private static final int[] PROPS = {26, 27, 28, 25, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 29};
    // the fields of a ShapeParams track that its kind (property 25: 0..3) stores
    private static final String[] STORED = {" 17 18", " 23 24", " 17 18 19 20 23 24", " 17 18 19 20 21 22"};

    /**
     * saved is the global document from before the test and is restored in tearDown.
     */
    private Movie saved, movie;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        saved = Element.defaultDocument;
        newMovie();
    }

    @After
    public void tearDown() {
        Element.defaultDocument = saved;
    }

    private void newMovie() {
        movie = new Movie();
        Element.defaultDocument = movie;
        movie.setBackgroundColor(BG);
    }

    private Group layer() {
        Group g = new Group();
        movie.addLayer(g);
        return g;
    }

    /** A new element as the editor adds it: create, prepare, addChild. */
    private static Element child(Group g, int type) {
        // prepare runs before addChild, in the same order the editor uses.
        Element e = Element.create(type);
        e.prepare();
        g.addChild(e);
        return e;
    }

    /** A filled shape with x, y, w, h (properties 2..5). */
    private static Element add(Group g, int type, int color, float x, float y, float w, float h) {
        Element e = child(g, type);
        e.setColor(color);
        e.setFilled(true);
        float[] v = {x, y, w, h};
        // Properties 2 to 5 are element-level, so they are set with index -1.
        for (int p = 2; p <= 5; p++) e.setProperty(new Float(v[p - 2]), p, -1);
        return e;
    }

    /** One element of each type 0..31, every Float/Integer property (1..29, indices -1..3) changed. */
    private Group allTypes() {
        // For each type, every property in PROPS, which lists 1..29 once each, is read at indices
        // -1..3 first and then set to a changed value of the same class. Nulls and other classes
        // are skipped. A Float gains 0.01p + 0.001i + 0.0001t; for p 2, index 1 and type 3 that is
        // 0.0213. Property 1 becomes an opaque colour, kind 25 cycles (i + 1) & 3 to give 0, 1, 2,
        // 3, 0, and any other Integer gains 1.
        Group g = layer();
        for (int t = 0; t < 32; t++) {
            Element e = child(g, t);
            e.setColor(0xFF000000 | (t * 0x070503));
            for (int k = 0; k < PROPS.length; k++) {
                int p = PROPS[k];
                Object[] before = new Object[5];
                // All indices are read before any is set, so a change at one index cannot alter
                // the base value used for the next.
                for (int i = -1; i <= 3; i++) before[i + 1] = e.getProperty(p, i);
                for (int i = -1; i <= 3; i++) {
                    Object v = before[i + 1];
                    if (v instanceof Float) {
                        e.setProperty(new Float(((Float) v).floatValue() + 0.01f * p + 0.001f * i + 0.0001f * t), p, i);
                    } else if (v instanceof Integer) {
                        int n = p == 1 ? 0xFF000000 | (t * 0x050301 + i) : p == 25 ? (i + 1) & 3 : ((Integer) v).intValue() + 1;
                        e.setProperty(new Integer(n), p, i);
                    }
                }
            }
            e.prepare(); // as RecordForm does after a change
        }
        return g;
    }

    /**
     * Collects every Float or Integer property as "p/i" -> value. Properties 17..24 are kept only
     * when the kind at that index lists them; for example, kind 1 keeps "23/2" and "24/2" but
     * drops "17/2".
     */
    private static Map properties(Element e) {
        Map m = new HashMap();
        for (int p = 1; p <= 29; p++) {
            for (int i = -1; i <= 3; i++) {
                Object v = e.getProperty(p, i);
                Object kind = e.getProperty(25, i);
                // When an element has no Integer kind, every value is compared.
                boolean stored = p < 17 || p > 24 || !(kind instanceof Integer)
                    || STORED[((Integer) kind).intValue() & 3].indexOf(" " + p) >= 0;
                if (stored && (v instanceof Float || v instanceof Integer)) {
                    m.put(p + "/" + i, v);
                }
            }
        }
        return m;
    }

    /**
     * The picture is always 100 x 100 at the origin; the movie's own size is set by each test.
     */
    private Image paint() {
        Image image = Image.createImage(100, 100);
        movie.paint(image.getGraphics(), 0, 0);
        return image;
    }

    /** Checks triples x, y, RGB. */
    private static void assertPixels(Image image, int[] xyc) {
        int[] rgb = new int[1];
        for (int i = 0; i < xyc.length; i += 3) {
            image.getRGB(rgb, 0, 1, xyc[i], xyc[i + 1], 1, 1);
            assertEquals("pixel " + xyc[i] + "," + xyc[i + 1], Integer.toHexString(xyc[i + 2]),
                Integer.toHexString(rgb[0] & 0xFFFFFF));
        }
    }

    @Test
    public void saveAndLoadKeepTypesNamesColoursAndProperties() throws Exception {
        Group first = allTypes();
        Group second = layer();
        Element rect = add(second, 3, 0xFF112233, 0.1f, 0.2f, 0.3f, 0.4f);
        rect.addAnimator(new Animator(new ShapeParams(0.1f, 0.5f), 2, -1, 0, 0, 0), true);
        // Filter kinds 0..5 are added in order, and the same order is checked after loading.
        for (int f = 0; f < 6; f++) second.addFilter(Filter.create(f));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        movie.save(new DataOutputStream(bytes));
        Movie read = new Movie(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Enumeration layers = read.getLayers();
        Group first2 = (Group) layers.nextElement(), second2 = (Group) layers.nextElement();
        assertFalse(layers.hasMoreElements());
        assertEquals(first.getName(), first2.getName());
        Enumeration a = first.getChildren(), b = first2.getChildren();
        for (int t = 0; t < 32; t++) {
            Element e = (Element) a.nextElement(), e2 = (Element) b.nextElement();
            assertEquals(t, Element.typeCode(e2));
            assertEquals(e.getName(), e2.getName());
            if (t > 0 && t < 23) { // ClipRect, gradients and sets keep their colours in properties
                assertEquals("colour of type " + t, e.getColor(), e2.getColor());
            }
            assertEquals("properties of type " + t, properties(e), properties(e2));
        }
        assertFalse(b.hasMoreElements());
        Element rect2 = (Element) second2.getChildren().nextElement();
        assertEquals(properties(rect), properties(rect2));
        assertEquals(0xFF112233, rect2.getColor());
        assertTrue(rect2.isFilled());
        Animator anim = (Animator) rect2.getAnimators().nextElement();
        assertEquals(2, anim.getProperty());
        // The animator's target y1, 0.5, must survive the round trip.
        assertEquals(0.5f, anim.getTarget().y1, 0f);
        Enumeration filters = second2.getFilters();
        for (int f = 0; f < 6; f++) assertEquals(f, Filter.typeOf((Filter) filters.nextElement()));

        // the raw data block (size at 52, after empty title and description) from a stream that reads one byte at a time
        newMovie();
        // Empty title and description put the data block size at a fixed offset.
        movie.setTitle("");
        movie.setDescription("");
        bytes.reset();
        movie.save(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        bytes.reset();
        DataOutputStream out = new DataOutputStream(bytes);
        // Keeps the first 52 bytes, writes a size of 3 with three data bytes, and appends
        // everything after the original four-byte size. Saving the loaded movie must reproduce
        // these bytes, so the block is kept as is.
        out.write(data, 0, 52);
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        out.write(data, 56, data.length - 56);
        // Returns at most one byte per bulk read, so the loader has to loop until the block is
        // full.
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        new Movie(new DataInputStream(slow)).save(new DataOutputStream(again));
        assertArrayEquals(bytes.toByteArray(), again.toByteArray());

        // a stored image file too large to allocate on load: the element falls back, the rest still loads
        byte[] texture = "MovieTest texture".getBytes("UTF-8");
        // The emulator's file system root "c" lives under the user's home folder.
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(c, "movietest.img"));
        file.write(texture);
        file.close();
        // Types 20 and 22 (the step is 2) each reference the file through property 30 and are
        // followed by a second rectangle.
        for (int type = 20; type <= 22; type += 2) { // MaskedRectNode, TriangleFill
            newMovie();
            Group g = layer();
            Element e = add(g, type, RED, 0.1f, 0.2f, 0.3f, 0.4f);
            e.setProperty("c/movietest.img", 30, -1);
            e.addAnimator(new Animator(new ShapeParams(0.1f, 0.5f), 2, -1, 0, 0, 0), true);
            add(g, 3, 0xFF112233, 0.1f, 0.2f, 0.3f, 0.4f);
            bytes.reset();
            movie.save(new DataOutputStream(bytes));
            data = bytes.toByteArray();
            // ISO-8859-1 maps each byte to one char, so the string index is the byte offset.
            int at = new String(data, "ISO-8859-1").indexOf(new String(texture, "ISO-8859-1"));
            // The four bytes before the file contents are its big-endian length, and 7F FF FF FF
            // makes it Integer.MAX_VALUE.
            data[at - 4] = 0x7F; // the stored length becomes Integer.MAX_VALUE, and so many bytes follow
            data[at - 3] = data[at - 2] = data[at - 1] = (byte) 0xFF;
            // The stream serves that many zero bytes through skip without storing them. Loading
            // must still keep the first element's animator and the second element's colour.
            read = new Movie(new DataInputStream(withGap(Arrays.copyOf(data, at), Integer.MAX_VALUE,
                Arrays.copyOfRange(data, at + texture.length, data.length))));
            Enumeration children = ((Group) read.getLayers().nextElement()).getChildren();
            Element e2 = (Element) children.nextElement();
            assertEquals("type " + type, 2, ((Animator) e2.getAnimators().nextElement()).getProperty());
            assertEquals("type " + type, 0xFF112233, ((Element) children.nextElement()).getColor());
        }
    }

    /** `head`, then `zeros` zero bytes that skip() passes at once, then `tail`. */
    private static InputStream withGap(final byte[] head, final long zeros, final byte[] tail) {
        return new InputStream() {
            long at;

            public int read() {
                long i = at - head.length - zeros;
                if (i >= tail.length) return -1;
                at++;
                // at has already been advanced here, so head[at - 1] is the byte for the position
                // just read.
                return i >= 0 ? tail[(int) i] & 0xFF : at <= head.length ? head[(int) at - 1] & 0xFF : 0;
            }

            public long skip(long n) {
                // Clamped to what remains and never negative, so one huge skip jumps straight to
                // the tail.
                n = Math.max(0, Math.min(n, head.length + zeros + tail.length - at));
                at += n;
                return n;
            }
        };
    }

    /** Image elements (18, 21) save the whole file, and load past an image they cannot allocate. */
    @Test
    public void imagesSaveAndLoadWholeRecords() throws Exception {
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) red.setRGB(i % 4, i / 4, RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        final byte[] data = png.toByteArray();
        final File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/image.png");
        file.getParentFile().mkdirs();
        file.delete();
        Group g = layer();
        for (int type = 18; type <= 21; type += 3) { // ImageNode, ImageFillShape
            Element e = child(g, type);
            e.setProperty("c/image.png", 30, -1);
            // prepare runs before the file exists; the file is written just after so that save
            // finds it.
            e.prepare(); // no file yet: a 16 x 16 block
            java.nio.file.Files.write(file.toPath(), data);
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            e.save(new DataOutputStream(whole));
            file.delete();
            // the same bytes from a pipe: a part available at first, as a card's stream may have
            assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
            Thread writer = new Thread() {
                public void run() {
                    try {
                        OutputStream out = new FileOutputStream(file);
                        out.write(data, 0, 8);
                        out.flush();
                        Thread.sleep(300);
                        out.write(data, 8, data.length - 8);
                        out.close();
                    } catch (Exception stoppedEarly) {
                    }
                }
            };
            // As a daemon, a writer still blocked on the pipe cannot keep the JVM alive; join
            // gives it 5 s.
            writer.setDaemon(true);
            writer.start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            e.save(new DataOutputStream(bytes));
            writer.join(5000);
            file.delete();
            assertArrayEquals(whole.toByteArray(), bytes.toByteArray());

            // the record with an image too large to allocate: 1 x (2^31 - 1) RGB pixels, then as many PNG bytes
            bytes.reset();
            e.save(new DataOutputStream(bytes)); // no file: the 16 x 16 pixels (1033 bytes), then no animators (2)
            byte[] record = bytes.toByteArray(), tail = {0, 0, 0, 0, 0x30, 0x39};
            for (int embedded = 0; embedded < 2; embedded++) {
                bytes.reset();
                DataOutputStream out = new DataOutputStream(bytes);
                // Drops the last 1035 bytes, the pixels and the animator count, and writes a
                // header claiming Integer.MAX_VALUE units of data. With embedded 0 the extra int 1
                // comes first.
                out.write(record, 0, record.length - 1035);
                out.writeBoolean(embedded == 1);
                if (embedded == 0) out.writeInt(1);
                out.writeInt(Integer.MAX_VALUE);
                // The gap is 4 x MAX_VALUE bytes for the pixels or 1 x MAX_VALUE for the embedded
                // bytes. The tail holds an animator count of 0 and then 0x3039, which is 12345, so
                // reading 12345 proves load consumed exactly the record.
                DataInputStream in = new DataInputStream(withGap(bytes.toByteArray(), Integer.MAX_VALUE * (4L - 3 * embedded), tail));
                Element.create(type).load(in);
                assertEquals("type " + type + ", embedded " + embedded, 12345, in.readInt());
            }
        }
    }

    @Test
    public void loadRefusesOtherData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        movie.save(new DataOutputStream(bytes));
        for (int i = 0; i < 2; i++) { // signature "MVI\0", then version 0x04xx
            byte[] data = bytes.toByteArray();
            data[i * 4] = 5;
            try {
                new Movie(new DataInputStream(new ByteArrayInputStream(data)));
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void paintDrawsShapesInTheirColours() throws Exception {
        Group g = layer();
        add(g, 3, RED, 0.1f, 0.1f, 0.3f, 0.3f);
        add(g, 2, 0x00FF00, 0.5f, 0.5f, 0.4f, 0.4f).setProperty(new Integer(360), 9, -1);
        add(g, 3, 0xFFFF00, 0.6f, 0.1f, 0.3f, 0.3f).setHidden(true); // hidden
        movie.setSize(100, 100);
        movie.seekFrame(0);
        // rect, ellipse, corner of the ellipse's box, background, hidden rect
        assertPixels(paint(), new int[] {25, 25, RED, 70, 70, 0x00FF00, 52, 52, BG, 5, 5, BG, 75, 25, BG});

        // an image-filled triangle (no image file: a block of its colour) at 0.5..0.9 in a layer moved 0.1 right
        newMovie();
        Group layer = layer();
        Element triangle = Element.create(21);
        triangle.setColor(0xFF000000 | RED);
        float[] v = {0.5f, 0.5f, 0.9f, 0.5f, 0.5f, 0.9f};
        // i % 2 picks x (2) or y (3), and i / 2 + 1 picks point 1, 2 or 3.
        for (int i = 0; i < 6; i++) triangle.setProperty(new Float(v[i]), 2 + i % 2, 1 + i / 2);
        triangle.prepare();
        layer.addChild(triangle);
        layer.matrix[0] = 0.1f;
        movie.setSize(100, 100);
        movie.seekFrame(0);
        // The layer shift moves the left edge from 50 to 60, so 62 is inside and 58 is outside.
        assertPixels(paint(), new int[] {62, 52, RED, 58, 52, BG});
        movie.backgroundVisible = false; // drawn in the colour set before, on the image's white
        assertPixels(paint(), new int[] {62, 52, 0, 58, 52, 0xFFFFFF, 5, 5, 0xFFFFFF});
        // a textured ring (type 22) of 4 sides around 0.7, 0.3 in the same layer: its left tip at 0.5 + 0.1
        movie.backgroundVisible = true;
        Element ring = Element.create(22);
        ring.setColor(0xFF000000 | RED);
        float[] r = {0.7f, 0.3f, 0.4f, 0.4f};
        for (int i = 0; i < 4; i++) ring.setProperty(new Float(r[i]), 2 + i, -1);
        ring.setProperty(new Integer(4), 26, -1);
        ring.prepare();
        layer.addChild(ring);
        movie.seekFrame(0);
        // The left tip at 0.7 - 0.2 + 0.1 = 0.6 is pixel 60, so 63,30 lies just inside.
        assertPixels(paint(), new int[] {63, 30, RED});
        movie.backgroundVisible = false;
        assertPixels(paint(), new int[] {63, 30, 0});
    }

    @Test
    public void animatorChangesTheDrawingBetweenFrames() throws Exception {
        Group g = layer();
        Element rect = add(g, 3, RED, 0.1f, 0.1f, 0.2f, 0.2f);
        Animator anim = new Animator(new ShapeParams(0.1f, 0.6f), 2, -1, 0, 4, 0); // x 0.1 -> 0.6 in frames 0..4
        rect.addAnimator(anim, true);
        Element line = child(g, 14); // Polyline2 at y 0.8, stroke width 0 -> 0.2
        line.setColor(RED);
        for (int i = 1; i <= 3; i++) {
            line.setProperty(new Float(0.1f + 0.4f * (i - 1)), 2, i);
            line.setProperty(new Float(0.8f), 3, i);
        }
        line.prepare();
        line.addAnimator(new Animator(new ShapeParams(0f, 0.2f), 12, -1, 0, 4, 0), true);
        movie.setLastFrame(4);
        movie.setSize(100, 100);
        movie.refresh();
        assertPixels(paint(), new int[] {15, 15, RED, 65, 15, BG, 50, 86, BG});
        movie.seekFrame(2);
        // Two steps reach frame 4, and the third returns false at the last frame.
        assertTrue(movie.nextFrame());
        assertTrue(movie.nextFrame());
        assertFalse(movie.nextFrame()); // last frame, no repeat
        assertPixels(paint(), new int[] {15, 15, BG, 65, 15, RED, 50, 86, RED});
        movie.seekFrame(2); // x = 0.35
        // At x 0.35 the square spans 35..55, so 30 is background and 40 is red.
        assertPixels(paint(), new int[] {30, 15, BG, 40, 15, RED});
        rect.addAnimator(new Animator(new ShapeParams(0.1f, 0.6f), 2, -1, 2, 2, 2), true); // a loop of no length
        // 0.475 = 0.1 + 3 x 0.125, the first animator's value at frame 3; the square spans
        // 47.5..67.5.
        movie.seekFrame(3); // x = 0.475
        assertPixels(paint(), new int[] {45, 15, BG, 50, 15, RED});

        // an arc drawn through its mask: the animated sweep redraws the mask
        Element arc = Element.create(19);
        arc.setColor(0xFFFF0000);
        arc.prepare(); // no image file: the mask is filled with the colour
        layer().addChild(arc);
        float[] box = {0.1f, 0.4f, 0.5f, 0.5f};
        for (int p = 2; p <= 5; p++) arc.setProperty(new Float(box[p - 2]), p, -1);
        anim = new Animator(new ShapeParams(90, 360), 9, -1, 0, 0, 0); // sweep 90 -> 360
        anim.setRange(0, 4);
        arc.addAnimator(anim, true);
        // Over frames 0..4 the sweep at frame 3 is 90 + 270 x 3 / 4 = 292.5, which does not yet
        // reach 340 degrees; frame 4 reaches the full 360.
        movie.seekFrame(3); // sweep 292
        int[] rgb = new int[1];
        paint().getRGB(rgb, 0, 1, 49, 70, 1, 1); // at 340 degrees
        assertTrue(Integer.toHexString(rgb[0]), (rgb[0] & 0xFFFFFF) != RED);
        assertTrue(movie.nextFrame());
        assertPixels(paint(), new int[] {20, 80, RED, 49, 70, RED});

        // gradient sets 25..31: tracks 1.. (x1 = y1, intArg1 = intArg2) cover 50,50; both colours black -> red
        float[][] tracks = {{.2f, .5f, .8f, .5f}, {.2f, .2f, .6f, .6f, 0, 360}, {.2f, .2f, .6f, .6f},
            {.2f, .2f, .6f, .6f}, {.5f, .5f}, {.1f, .1f, .9f, .1f, .5f, .9f}, {.5f, .5f, .6f, .6f}};
        for (int t = 25; t <= 31; t++) {
            newMovie();
            Element e = child(layer(), t);
            e.setFilled(true);
            for (int i = 0; i < tracks[t - 25].length; i++) {
                float v = tracks[t - 25][i];
                // p runs 17, 18, then jumps by 5 to 23, 24: Floats for 17 and 18, truncated
                // Integers for 23 and 24.
                for (int p = 17; p <= 24; p += p == 18 ? 5 : 1) {
                    e.setProperty(p < 23 ? (Object) new Float(v) : new Integer((int) v), p, i + 1);
                }
            }
            for (int p = 23; p <= 24; p++) {
                // Both colour tracks go from 0 to red over frames 0..1, so 50,50 is black at frame
                // 0 and red at frame 1.
                Animator colour = new Animator(new ShapeParams(0, RED), p, 0, 0, 0, 0);
                colour.setRange(0, 1);
                e.addAnimator(colour, true);
            }
            movie.setLastFrame(1);
            movie.setSize(100, 100);
            movie.seekFrame(0);
            assertPixels(paint(), new int[] {50, 50, 0});
            assertTrue(movie.nextFrame());
            assertPixels(paint(), new int[] {50, 50, RED});
        }
    }

    @Test
    public void exportSvgWritesAFrameGroupWithTheShapes() throws Exception {
        Group g = layer();
        add(g, 3, RED, 0.1f, 0.2f, 0.3f, 0.4f);
        add(g, 2, 0x00FF00, 0.5f, 0.5f, 0.4f, 0.2f);
        allTypes();
        movie.setLastFrame(2);
        movie.setSize(100, 100);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        movie.exportSvg(new PrintStream(bytes, true, "UTF-8"), "test", null);
        Object doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(bytes.toByteArray()));
        // exported at the design size 1000 x 1000
        String[] counts = {"/svg/g", "3", "/svg/g/set", "3", "/svg/g/g", "6", "/svg/g/g[1]/*", "6",
            "/svg/g/g[1]/*[1][name()='rect' and @x='100' and @height='400' and @fill='#ff0000']", "3",
            "/svg/g/g[1]/*[2][name()='ellipse' and @cx='700' and @ry='100']", "3"};
        for (int i = 0; i < counts.length; i += 2) {
            assertEquals(counts[i], counts[i + 1], XPathFactory.newInstance().newXPath()
                .evaluate("count(" + counts[i] + ")", doc));
        }
    }

    @Test
    public void curvePointsAreEvenlySpaced() {
        // The control points are evenly spaced on a line, so x equals the curve parameter: 0,
        // 0.25, 0.5, 0.75, 1.
        float[][] p = ImageMath.bezierCurve(new float[][] {{0, 0}, {0.5f, 0}, {1, 0}}, 5);
        for (int i = 0; i < 5; i++) assertEquals(i * 0.25f, p[i][0], 1e-6f);
    }

    /** Paints a layer with a red square at 20..59 (or two red bars at x 20 and 60) through the filter. */
    private Image filtered(Filter f, boolean bars) {
        // The square spans x 20..59; each bar is 2 pixels wide, at 20..21 and 60..61.
        newMovie();
        Group g = layer();
        if (bars) {
            add(g, 3, RED, 0.2f, 0f, 0.02f, 1f);
            add(g, 3, RED, 0.6f, 0f, 0.02f, 1f);
        } else {
            add(g, 3, RED, 0.2f, 0.2f, 0.4f, 0.4f);
        }
        g.addFilter(f);
        movie.setSize(100, 100);
        movie.seekFrame(0);
        return paint();
    }

    @Test
    public void filtersChangeTheLayerAsTheirKindSays() throws Exception {
        ColorSwap swap = (ColorSwap) Filter.create(Filter.COLOR_SWAP);
        swap.setFromColor(0xFFFF0000); swap.setToColor(0xFF00FF00);
        // Only red pixels change; the layer's black outside the square stays 0.
        assertPixels(filtered(swap, false), new int[] {30, 30, 0x00FF00, 10, 10, 0}); // 0: the layer's black

        FloodFill fill = (FloodFill) Filter.create(Filter.FLOOD_FILL);
        fill.setFillColor(0xFFFFFF00); fill.setFraction(0.1f, 0.1f);
        // Filling starts at pixel 10,10 in the black area, so it turns yellow while the square
        // stays red.
        assertPixels(filtered(fill, false), new int[] {90, 90, 0xFFFF00, 30, 30, RED});

        // each run of the key colour toggles filling the pixels after it with the key colour
        ColorKeyFilter key = (ColorKeyFilter) Filter.create(Filter.COLOR_KEY);
        key.setKeyColor(0xFFFF0000);
        assertPixels(filtered(key, true), new int[] {40, 50, RED, 10, 50, 0, 80, 50, 0});

        ColorTransform xform = (ColorTransform) Filter.create(Filter.COLOR_XFORM);
        // red -> blue, blue -> red, green + 0x40
        xform.setMatrixCell(1, 1, 0); xform.setMatrixCell(1, 3, 1);
        xform.setMatrixCell(3, 3, 0); xform.setMatrixCell(3, 1, 1); xform.setOffset(2, 0x40);
        // Red 0xFF0000 becomes 0x0040FF, and black becomes 0x004000.
        assertPixels(filtered(xform, false), new int[] {30, 30, 0x0040FF, 10, 10, 0x004000});

        ConvolutionFilter blur = (ConvolutionFilter) Filter.create(Filter.CONVOLUTION);
        blur.setSize(3); // 3 x 3 box
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < 9; i++) blur.setKernel(c, i, 1);
            blur.setDivisor(c, 9);
        }
        // 3 and 6 of 9 neighbours red at the edge
        assertPixels(filtered(blur, false), new int[] {30, 30, RED, 19, 30, 0x550000, 20, 30, 0xAA0000, 10, 10, 0});

        LogicOperation xor = (LogicOperation) Filter.create(Filter.LOGICAL);
        xor.setOperation(1); xor.setOperand(0x00FFFFFF);
        // XOR with 0xFFFFFF turns red into 0x00FFFF and black into white.
        assertPixels(filtered(xor, false), new int[] {30, 30, 0x00FFFF, 10, 10, 0xFFFFFF});
    }
}
