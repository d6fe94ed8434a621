/*
 * Boots the application and then acts as the static switchboard that every screen calls. start
 * shows a splash and runs this object on a new thread, which loads the resources and builds each
 * screen while advancing the splash. After that, the static actions pass the shared Movie to the
 * editor and playlist views, refill the reused forms, and switch screens through navigator. Saving
 * and exporting open a file, show a ProgressAlert, and usually hand the work to a new thread;
 * afterTask records where taskFinished returns. All of this state is static, so the actions rely
 * on run having completed.
 */
package app.ui;

import app.core.Navigator;
import app.core.Scene;
import app.core.render.Renderer;
import app.svg.Animator;
import app.svg.Element;
import app.svg.Filter;
import app.svg.Group;
import app.svg.Movie;
import app.text.BaseCanvas;
import app.text.EncodingTables;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Starts the application and switches between its screens. The screens call
 * its static actions.
 */
public final class AppController implements SelectionListener, Runnable {

    /** The MIDlet, used to quit. */
    public static AppContext midlet;

    /** Switches the screens. */
    public static Navigator navigator;

    /** Key map names and rows: up, down, left, right, fire, soft left, soft right, clear, back, select. */
    private static final String[] KEY_MAP_NAMES = {"Nokia", "Motorola"};
    /**
     * Rows run in the same order as KEY_MAP_NAMES and columns in the key order given above; they
     * are handed to BaseCanvas in run.
     */
    private static final int[][] KEY_MAPS = {
        {-1, -2, -3, -4, -5, -6, -7, -8, -11, -5},
        {-1, -6, -2, -5, -20, -21, -22, -8, -11, -20}
    };

    /** File name endings of the save actions. */
    private static final String[] EXTENSIONS = {".mvi", ".svg", "", ".gif"};

    /**
     * The instance made by the constructor, used again as the main menu's listener in goBack.
     */
    private static AppController controller;
    private static SplashCanvas splash;
    /**
     * The document being edited; setMovie keeps it, Element.defaultDocument, the editor and the
     * playlist pointing at the same object.
     */
    private static Movie movie;
    private static DemoCanvas demo;
    private static EditorCanvas editor;
    private static PagedListView listView;
    private static PlaylistEditor playlistEditor;
    private static FileNavigator fileNavigator;
    private static FileBrowserForm fileBrowser;
    private static PaletteScreen paletteScreen;
    private static ColorPicker colorPicker;
    private static RecordForm recordForm;
    private static ColorEditForm colorEditForm;
    private static ItemEditorForm itemEditorForm;
    private static PropertyForm propertyForm;
    private static SettingsForm settingsForm;

    /** The form that opened a colour or file screen. */
    private static Displayable owner;

    /** The screen shown when a file task is finished. */
    private static Object afterTask;

    /**
     * Numbers the '*' screenshots. It is incremented before use, so the first file ends in 1, and
     * it restarts at 0 on every launch.
     */
    private static int shots;

    /**
     * Stores the context and this object in statics, so the last instance constructed is the one
     * the static actions use.
     */
    public AppController(AppContext context) {
        midlet = context;
        controller = this;
    }

    /** Boots once; after a pause the current screen stays. */
    public void start() {
        // A non-null navigator marks a completed boot, so a second call after a pause leaves the
        // current screen in place.
        if (navigator != null) {
            return;
        }
        navigator = new Navigator(midlet.getDisplay());
        splash = new SplashCanvas();
        navigator.show(splash);
        // 17 matches the number of splash.advance calls in run, so the bar reaches its end exactly
        // when loading finishes.
        splash.setMax(17);
        // Loading runs off the caller's thread so the splash can paint meanwhile.
        new Thread(this).start();
    }

    /** Loads the resources and builds the screens behind the splash. */
    public void run() {
        // The steps run in dependency order: the text tables and language strings come before any
        // screen, and the Movie comes before the editor and playlist that receive it.
        try {
            EncodingTables.load();
            splash.advance();
            // A failed language list is turned into an exception so it ends loading through the
            // same handler as any other failure.
            if (!LocaleStrings.loadLanguageList()) {
                throw new IOException();
            }
            splash.advance();
            // The language comes from the stored languageIndex, which defaults to the first entry.
            LocaleStrings.loadLanguage(LocaleStrings.keys[ResourceManager.languageIndex]);
            splash.advance();
            PaletteScreen.loadPalette();
            splash.advance();
            PaletteScreen.loadUniPalette();
            splash.advance();
            BaseCanvas.labels = KEY_MAP_NAMES;
            BaseCanvas.keyMaps = KEY_MAPS;
            // If the call with -1 gives a negative index, the map at index 0 is used.
            ResourceManager.keyMapIndex = BaseCanvas.selectKeyMap(-1);
            if (ResourceManager.keyMapIndex < 0) {
                ResourceManager.keyMapIndex = BaseCanvas.selectKeyMap(0);
            }
            splash.advance();
            movie = new Movie();
            Element.defaultDocument = movie;
            splash.advance();
            demo = new DemoCanvas();
            splash.advance();
            editor = new EditorCanvas();
            editor.setAnimation(movie);
            splash.advance();
            listView = new PagedListView();
            splash.advance();
            playlistEditor = new PlaylistEditor(listView);
            playlistEditor.setProject(movie);
            splash.advance();
            fileNavigator = new FileNavigator();
            fileBrowser = new FileBrowserForm(fileNavigator, listView);
            splash.advance();
            paletteScreen = new PaletteScreen();
            splash.advance();
            colorPicker = new ColorPicker();
            splash.advance();
            recordForm = new RecordForm();
            colorEditForm = new ColorEditForm();
            splash.advance();
            itemEditorForm = new ItemEditorForm();
            propertyForm = new PropertyForm();
            splash.advance();
            settingsForm = new SettingsForm();
            // Needs editor and colorPicker, so it must come after both are built.
            applySettings();
            splash.advance();
            // On success the splash gets the ready message from strings[3]; on failure it gets a
            // null message, so the splash can show which outcome happened.
            splash.reset(-1);
            splash.setMessage(LocaleStrings.strings[3]);
        } catch (Throwable t) {
            // Any Throwable stops loading at that step, and every screen after it stays null.
            t.printStackTrace();
            splash.setMessage(null);
            splash.reset(-1);
        }
    }

    /** The main menu: the ids are the string indices of its items. */
    public void onSelected(int id) {
        // Unknown ids do nothing. 0 starts a new movie, 8 returns to the current one, and 1 and 15
        // open the file browser in modes 1 and 2 on the shared list view.
        switch (id) {
            case 0:
                setMovie(new Movie());
                showEditor(false);
                break;
            case 1:
                fileBrowser.setup(null, 1);
                navigator.show(listView);
                break;
            case 15:
                fileBrowser.setup(null, 2);
                navigator.show(listView);
                break;
            case 8:
                showEditor(false);
                break;
            case 2:
                // A new settings form is built on each selection rather than reused.
                navigator.show(new SettingsForm2());
                break;
            case 4:
                midlet.destroyApp(true);
                break;
        }
    }

    /**
     * The four references change together, so the editor, the playlist and newly created elements
     * all refer to the same document.
     */
    private static void setMovie(Movie m) {
        movie = m;
        Element.defaultDocument = m;
        editor.setAnimation(m);
        playlistEditor.setProject(m);
    }

    /** Back to the main menu. */
    public static void goBack() {
        // Restores this controller as the menu's listener before the menu is shown again.
        demo.setListener(controller);
        navigator.show(demo);
    }

    public static void showEditor(boolean flag) {
        navigator.show(editor);
    }

    /** The tree of the movie at a level (0 keeps the level). */
    public static void showLayers(int level) {
        playlistEditor.showLevel(level);
        navigator.show(listView);
    }

    /** Back to the form that opened a colour or file screen. */
    public static void closeEditor(Displayable d) {
        // A null argument returns to the form remembered by the last palette, picker or browse
        // call.
        navigator.show(d != null ? d : owner);
    }

    /** The palette grid, on the colour nearest to argb. */
    public static void openPalette(Displayable form, int argb, boolean fromPicker) {
        // The form must also be a CommandListener, or the cast throws; it is remembered as the
        // place closeEditor returns to.
        owner = form;
        paletteScreen.setActionListener((CommandListener) form);
        paletteScreen.containsColor(argb);
        navigator.show(paletteScreen);
    }

    /** The fine RGBA picker. */
    public static void openColorPicker(Displayable form, int argb) {
        owner = form;
        colorPicker.setListener((CommandListener) form);
        colorPicker.setColor(argb);
        navigator.show(colorPicker);
    }

    /**
     * The editing forms are single shared instances, so each is emptied before it loads the new
     * object; without that, fields from the previous edit would remain.
     */
    public static void editElement(Element element) {
        recordForm.deleteAll();
        recordForm.loadElement(element);
        navigator.show(recordForm);
    }

    public static void editAnimator(Animator animator, Movie m) {
        colorEditForm.deleteAll();
        colorEditForm.load(animator, m);
        navigator.show(colorEditForm);
    }

    public static void editFilter(Filter filter) {
        itemEditorForm.deleteAll();
        itemEditorForm.loadFilter(filter);
        navigator.show(itemEditorForm);
    }

    public static void editMovie(Movie m) {
        propertyForm.deleteAll();
        propertyForm.loadMovie(m);
        navigator.show(propertyForm);
    }

    public static void showSettings(boolean flag) {
        settingsForm.deleteAll();
        settingsForm.refreshFields();
        navigator.show(settingsForm);
    }

    public static void setActiveGroup(Group group) {
        editor.setSelection(group);
    }

    public static void setActiveElement(Element element) {
        editor.editShape(element);
    }

    /** Redraws the board; false re-reads the movie's size. */
    public static void refreshMain(boolean keepView) {
        // true only refreshes and repaints the current movie; false hands the movie to the editor
        // again, which reads its size anew.
        if (keepView) {
            movie.refresh();
            editor.notifyRepaint();
        } else {
            editor.setAnimation(movie);
        }
    }

    /** Lists element types, animated properties and filter types in the shared list. */
    public static void showTypeChooser(CommandListener listener, boolean elements,
            boolean animators, boolean filters, int selected) {
        // With all flags on, the combined list shows element types at 0..31, properties at 32..56
        // and filters at 57..62. The selected value and the index the listener reads both refer to
        // this combined list.
        listView.clearItems();
        listView.setTitle(LocaleStrings.strings[18]);
        for (int i = 0; elements && i < 32; i++) {
            listView.addItem(Element.typeName(i));
        }
        for (int i = 0; animators && i < 25; i++) {
            listView.addItem(Element.propertyLabel(i, -1));
        }
        for (int i = 0; filters && i < 6; i++) {
            listView.addItem(Element.layerTypeName(i));
        }
        // The list view is shared with the browser and playlist, so its old commands are removed
        // first.
        listView.clearCommands();
        listView.addCommand(new Command(LocaleStrings.strings[7], Command.OK, 1));
        listView.addCommand(new Command(LocaleStrings.strings[9], Command.CANCEL, 2));
        listView.setCommandListener(listener);
        // The item listener is cleared, so only the OK and Cancel commands reach the caller's
        // listener.
        listView.setListener(null);
        listView.setSelectedIndex(selected);
        navigator.show(listView);
    }

    /** Opens an MVI document into the editor. */
    public static void openFile(String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            DataInputStream in = null;
            Movie m;
            try {
                in = fc.openDataInputStream();
                // If parsing throws, the finally block still closes the stream and the connection,
                // and the current movie stays as it was.
                m = new Movie(in);
            } finally {
                if (in != null) {
                    in.close();
                }
                fc.close();
            }
            // Only a fully read movie replaces the current one.
            setMovie(m);
            showEditor(false);
        } catch (Exception e) {
            showError(e);
        }
    }

    /** Saves (0) or exports as SVG (1), PNG frames (2) or an animated GIF (3). */
    public static void saveFile(String path, int action) {
        // Only a dot after the last '/' counts as an extension. For example, "c/a.b/film.mvi" with
        // action 1 becomes "c/a.b/film.svg", and "c/a.b/film" stays whole and becomes
        // "c/a.b/film.svg".
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            path = path.substring(0, dot);
        }
        // Action 2 appends nothing, so the frames task receives a bare base path.
        path = path + EXTENSIONS[action];
        try {
            // Set before any failure can happen, so both the tasks and the error path return to
            // the editor.
            afterTask = editor;
            ProgressAlert alert = showProgress(path);
            // Frame export opens no file here; the task gets the path and the drawing surface.
            if (action == 2) {
                Image image = Image.createImage(movie.width, movie.height);
                start(new ImageSaveTask(movie, alert, image.getGraphics(), path, image));
                return;
            }
            FileConnection fc = openForWriting(path);
            // A native save runs on the calling thread and closes its stream and connection before
            // returning to the editor.
            if (action == 0) {
                DataOutputStream dos = fc.openDataOutputStream();
                try {
                    movie.save(dos);
                } finally {
                    dos.close();
                    fc.close();
                }
                taskFinished();
            } else if (action == 1) {
                // The SVG task receives the open connection with the stream.
                start(new ReportWriteTask(movie, new PrintStream(fc.openOutputStream()),
                        movie.getTitle(), alert, fc));
            } else {
                OutputStream out = fc.openOutputStream();
                Image image = Image.createImage(movie.width, movie.height);
                start(new ExportTask(movie, alert, image.getGraphics(), new Renderer(out),
                        image, out, fc));
            }
        } catch (Exception e) {
            // Leaves the progress screen first, so the error alert appears over the screen in
            // afterTask.
            taskFinished();
            showError(e);
        }
    }

    /** The browser picks a path for the sink (image elements). */
    public static void browseForPath(TextSink sink) {
        // The sink must be a Displayable; it becomes the screen closeEditor returns to.
        owner = (Displayable) sink;
        fileBrowser.setup(sink, 0);
        navigator.show(listView);
    }

    /** Puts the settings of ResourceManager in force. */
    public static void applySettings() {
        editor.setGridVisible(ResourceManager.pixelGrid);
        colorPicker.setShowBars(!ResourceManager.flatColorBars);
    }

    /** The '*' shortcut: saves the screen as a PNG into the browser's folder. */
    public static void handleShortcut(Scene scene) {
        // The editor supplies its board image; any other scene is painted into a screen-sized
        // image.
        Image image;
        if (scene instanceof EditorCanvas) {
            image = ((EditorCanvas) scene).getBoardImage();
        } else {
            image = Image.createImage(Scene.getScreenWidth(), Scene.getScreenHeight());
            navigator.getCanvas().paint(image.getGraphics());
        }
        String dir = fileNavigator.getPath();
        // Without a browser folder, the first file system root is used, or an empty prefix when
        // there are none.
        if (dir == null) {
            Enumeration roots = FileSystemRegistry.listRoots();
            dir = roots.hasMoreElements() ? (String) roots.nextElement() : "";
        }
        // For example, the first shot is named with the folder, the default element name and then
        // "1.png".
        String path = dir + Element.defaultName() + Integer.toString(++shots) + ".png";
        try {
            afterTask = scene;
            ProgressAlert alert = showProgress(path);
            FileConnection fc = openForWriting(path);
            try {
                start(new ImageWriteTask(image, fc.openDataOutputStream(), alert, fc));
            } catch (IOException ioe) {
                fc.close();
                throw ioe;
            }
        } catch (Exception e) {
            taskFinished();
            showError(e);
        }
    }

    /** Leaves the progress screen of a finished task. */
    public static void taskFinished() {
        navigator.show(afterTask);
    }

    /**
     * Shows the target path in an info alert with a progress indicator, and returns it so the task
     * can report progress.
     */
    private static ProgressAlert showProgress(String path) {
        ProgressAlert alert = new ProgressAlert(LocaleStrings.strings[15], path, null, AlertType.INFO);
        alert.setShowProgress(true);
        alert.enableRedraw();
        navigator.show(alert);
        return alert;
    }

    /**
     * Opens in the default read-write mode.
     */
    private static FileConnection openForWriting(String path) throws IOException {
        FileConnection fc = (FileConnection) Connector.open("file:///" + path);
        // An existing file is cut to zero length, so a shorter new file cannot keep old bytes at
        // its end.
        if (fc.exists()) {
            fc.truncate(0);
        } else {
            fc.create();
        }
        return fc;
    }

    /**
     * Each task gets its own thread, which is never joined; the task itself calls taskFinished.
     */
    private static void start(Runnable task) {
        new Thread(task).start();
    }

    /**
     * Falls back to toString when the exception has no message, so the alert always has text.
     */
    static void showError(Exception e) {
        e.printStackTrace();
        Alert alert = new Alert(null, e.getMessage() != null ? e.getMessage() : e.toString(), null, AlertType.ERROR);
        // The alert is shown over the current displayable, so dismissing it returns there.
        midlet.getDisplay().setCurrent(alert, midlet.getDisplay().getCurrent());
    }
}
