package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The Navigator switches the Display between Screens and the editor
 * canvas. A Screen may be left pending while a background task runs;
 * it is shown once the task issues a command to this listener.
 */
public final class Navigator implements CommandListener {
    private Display display;
    private boolean showingCanvas;
    /**
     * Held as Object because it may be a Scene, which goes to the canvas, or a Displayable.
     */
    private Object pendingScreen;
    private SceneCanvas canvas;
    
    /**
     * The Navigator references the Display and instantiates the
     * editor canvas.
     * @param display
     */
    public Navigator(Display display) {
        this.display = display;
        canvas = new SceneCanvas();
        Scene.setCurrent(canvas);
        showingCanvas = false;
    }
    
    /**
     * Shows the pending Screen, if there is one.
     * @param cmd
     * @param dis
     */
    public final void commandAction(Command cmd, Displayable dis) {
        // Any command from any Displayable shows the pending Screen, and clearing it right after
        // means later commands do nothing until runTask sets a new one.
        if (pendingScreen != null) {
            show(pendingScreen);
            pendingScreen = null;
        }
    }
    
    /**
     * Returns the canvas of the Navigator.
     * @return
     */
    public final SceneCanvas getCanvas() {
        return canvas;
    }
    
    /**
     * Displays the target Screen. A Scene is handed to the canvas,
     * which is made current if it is not shown yet.
     * @param target
     */
    public final void show(Object target) {
        if (target instanceof Scene) {
            canvas.setScene((Scene) target);
            // The canvas is made current only once, so moving from one Scene to the next just
            // swaps the scene it paints.
            if (!showingCanvas) {
                display.setCurrent(canvas);
                showingCanvas = true;
            }
        } else {
            display.setCurrent((Displayable) target);
            showingCanvas = false;
        }
    }
    
    /**
     * Shows the task and, if it is ready, runs it in its own thread;
     * the next Screen is displayed when the task issues a command.
     * @param target
     * @param next
     */
    public final void runTask(final BackgroundTask target, Object next) {
        // The task must be a Scene or a Displayable, since show casts anything else to
        // Displayable.
        show(target);
        if (target.isReady()) {
            // The pending Screen and the listener are set before the thread starts, so a command
            // the task issues at once still finds them. A task that is not ready stays shown with
            // no thread and no pending Screen.
            pendingScreen = next;
            target.setListener(this);
            new Thread(target).start();
        }
    }
}
