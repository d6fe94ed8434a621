package app.ui;

import app.core.PngEncoder;
import app.svg.Movie;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A runnable task that saves each frame of a movie as a numbered PNG file.
 */
final class ImageSaveTask implements Runnable {

    /** The movie whose frames to export. */
    private final Movie movie;

    /** The path prefix of the frame files. */
    private final String directory;

    /** The image into which each frame is drawn. */
    private final Image image;

    /** The progress screen. */
    private final ProgressAlert progressScreen;

    /** The graphics context with which to draw the frames. */
    private final Graphics graphics;

    ImageSaveTask(Movie movie, ProgressAlert progressScreen, Graphics graphics, String directory, Image image) {
        this.movie = movie;
        this.progressScreen = progressScreen;
        this.graphics = graphics;
        this.directory = directory;
        this.image = image;
    }

    /** Encodes the frames and saves each one to its own file. */
    public final void run() {
        int priorFrame = movie.frame;
        movie.seekFrame(0);
        int priorRepeat = movie.getRepeatCount();
        movie.setRepeatCount(0);

        String lastFrame = Integer.toString(movie.getLastFrame());
        // The number of digits in the last frame number sets the padding width. For example, if
        // the last frame is 120, frame 7 is saved as 007.png and the names sort in frame order.
        int lastFrameLength = lastFrame.length();
        try {
            do {
                String frameCounter = Integer.toString(movie.frame);
                progressScreen.setMessage(new StringBuffer(LocaleStrings.strings[107])
                        .append(' ')
                        .append(frameCounter)
                        .append(" / ")
                        .append(lastFrame)
                        .toString());
                // Pad the frame number with leading zeros.
                while (frameCounter.length() < lastFrameLength) {
                    frameCounter = new StringBuffer().append('0').append(
                            frameCounter).toString();
                }

                movie.paint(graphics, 0, 0);
                FileConnection connection = (FileConnection) Connector.open(
                        new StringBuffer("file:///").append(directory).append(
                                frameCounter).append(".png").toString());
                // An existing file is truncated so that a shorter image leaves no stale trailing
                // bytes.
                if (connection.exists()) {
                    connection.truncate(0);
                } else {
                    connection.create();
                }
                DataOutputStream stream = connection.openDataOutputStream();
                // Each frame's stream and connection are closed even when encoding fails. The
                // IOException then ends the whole loop, so later frames are not written.
                try {
                    PngEncoder.encode(image, stream, progressScreen);
                } finally {
                    stream.close();
                    connection.close();
                }
            } while (movie.nextFrame());
        } catch (IOException ioe) {
            AppController.showError(ioe);
        }
        // The movie state is restored on both the success and the error path.
        movie.seekFrame(priorFrame);
        movie.setRepeatCount(priorRepeat);
        AppController.taskFinished();
    }
}
