package app.ui;

import app.core.PngEncoder;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * A runnable task that encodes an image to PNG format and writes it to a
 * file.
 */
final class ImageWriteTask implements Runnable {

    /** The image to encode. */
    private final Image image;

    /** The stream to which to write the image. */
    private final DataOutputStream stream;

    /** The progress screen. */
    private final ProgressAlert progressScreen;

    /** The file to which the image is written. */
    private final FileConnection connection;

    ImageWriteTask(Image image, DataOutputStream stream, ProgressAlert progressScreen,
            FileConnection connection) {
        this.image = image;
        this.stream = stream;
        this.progressScreen = progressScreen;
        this.connection = connection;
    }

    /** Encodes the image and saves it to the stream. */
    public final void run() {
        // The stream is closed before its file connection.
        try {
            PngEncoder.encode(image, stream, progressScreen);
            stream.close();
            connection.close();
        } catch (IOException ioe) {
            AppController.showError(ioe);
            // The error has already been shown, so errors from closing are ignored.
            try {
                stream.close();
                connection.close();
            } catch (IOException e) {
            }
        }
        // Reached after both the success path and the error path.
        AppController.taskFinished();
    }

}
