/*
 * Runs one background worker that steps a Movie forward a frame at a time while playback is on.
 * Between steps it sleeps for the movie's frame duration and asks the EditorCanvas to repaint. The
 * worker starts in the constructor and never ends, parking on a private lock while idle. start
 * fills in the movie and wakes the worker; running reports whether the play loop is active.
 */
package app.ui;

import app.svg.Movie;

public final class PlaybackThread implements Runnable
{
    private EditorCanvas owner;
    private Thread thread;
    private Object lock;
    private volatile boolean running;
    private Movie currentProject;
    private boolean playing;
    private long delay;

    public PlaybackThread(EditorCanvas editor)
    {
        owner = editor;
        lock = new Object();
        thread = new Thread(this);
        thread.start();
    }

    public final void start(Movie source)
    {
        currentProject = source;
        delay = source.getFrameDuration();
        playing = true;

        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    public final void stop()
    {
        playing = false;
        // Clearing the flag ends the play loop after its current step, and the interrupt cuts the
        // sleep short; the catch below then sends the worker back to waiting.
        thread.interrupt();
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final void run()
    {
        do
        {
            try
            {
                synchronized (lock)
                {
                    running = false;
                    while (!playing)
                        lock.wait();
                }

                running = true;

                while (playing)
                {
                    synchronized (currentProject)
                    {
                        currentProject.nextFrame();
                    }

                    Thread.sleep(delay);
                    owner.notifyRepaint();
                }
            }
            catch (InterruptedException ex)
            {
                // mask
            }
        }
        while (true);
    }
}
