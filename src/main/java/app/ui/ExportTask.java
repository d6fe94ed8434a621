package app.ui;

import app.core.render.Renderer;
import app.svg.Movie;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A runnable task that draws every frame of a movie and passes each one to an
 * encoder that writes to a file.
 */
final class ExportTask implements Runnable {

    /** The movie whose frames to export. */
    private final Movie movie;

    /** The encoder that receives each frame. */
    private final Renderer renderer;

    /** The image into which each frame is drawn. */
    private final Image frameBuffer;

    /** The stream to which the encoder writes. */
    private final OutputStream output;

    /** The progress screen. */
    private final ProgressAlert screen;

    /** The graphics context with which to draw the frames. */
    private final Graphics graphics;

    /** The file to which the frames are saved. */
    private final FileConnection connection;

    ExportTask(Movie movie, ProgressAlert screen, Graphics graphics,
            Renderer renderer, Image frameBuffer, OutputStream output,
            FileConnection connection) {
        this.movie = movie;
        this.renderer = renderer;
        this.frameBuffer = frameBuffer;
        this.output = output;
        this.screen = screen;
        this.graphics = graphics;
        this.connection = connection;
    }

    /** Encodes the frames and saves them to the stream. */
    public final void run() {
        // The current frame and repeat count are saved here and restored after the loop, so the
        // movie is left as it was whether the export succeeds or fails.
        int priorFrame = movie.frame;
        movie.seekFrame(0);
        int priorRepeat = movie.getRepeatCount();
        // Repeating is turned off for the export and put back afterward.
        movie.setRepeatCount(0);

        // Convert milliseconds to hundredths of a second, rounded.
        int frameDelay = ((int) movie.getFrameDuration() + 5) / 10;
        String lastFrame = Integer.toString(movie.getLastFrame());
        try {
            // A do-while, so frame 0 is always encoded, even for a one-frame movie.
            do {
                screen.setMessage(new StringBuffer(LocaleStrings.strings[107])
                        .append(' ')
                        .append(Integer.toString(movie.frame))
                        .append(" / ")
                        .append(lastFrame)
                        .toString());
                movie.paint(graphics, 0, 0);
                renderer.addFrame(frameBuffer, frameDelay,
                        ResourceManager.ownPalette, ResourceManager.changesOnly,
                        screen);
            } while (movie.nextFrame());
            // The encoder finishes before the stream is closed, and the stream is closed before
            // its file connection.
            renderer.finish();
            output.close();
            connection.close();
            
        } catch (IOException ioe) {
            AppController.showError(ioe);
            // The error has already been shown, so errors from closing are ignored.
            try {
                output.close();
                connection.close();
            } catch (IOException e) {
            }
        }
        movie.seekFrame(priorFrame);
        movie.setRepeatCount(priorRepeat);
        // Runs on both the success and the IOException path, after the movie state is restored.
        AppController.taskFinished();
    }

}
