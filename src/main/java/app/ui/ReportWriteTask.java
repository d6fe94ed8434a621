package app.ui;

import app.svg.Movie;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.io.file.FileConnection;

/**
 * A runnable task that writes a movie as SVG to a file.
 */
final class ReportWriteTask implements Runnable {

    /** The stream to which to write. */
    private final PrintStream printStream;

    /** Text passed on to the export. */
    private final String text;

    /** The progress screen. */
    private final ProgressAlert progressScreen;

    /** The file to which the movie is written. */
    private final FileConnection connection;

    /** The movie to export. */
    private final Movie movie;
    
    ReportWriteTask(Movie movie, PrintStream printStream, String text,
            ProgressAlert progressScreen, FileConnection connection) {
        this.movie = movie;
        this.printStream = printStream;
        this.text = text;
        this.progressScreen = progressScreen;
        this.connection = connection;
    }

    /** Exports the movie and closes the file. */
    public final void run() {
        // PrintStream reports write errors through checkError rather than by throwing, so this
        // path has no IOException to catch.
        movie.exportSvg(printStream, text, progressScreen);
        // The print stream is closed before its file connection.
        printStream.close();
        try {
            connection.close();
        } catch (IOException ioe) {
            // A failure to close is only printed, not shown to the user, and the task is still
            // reported as finished.
            ioe.printStackTrace();
        }
        AppController.taskFinished();
    }

}
