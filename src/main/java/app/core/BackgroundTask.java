package app.core;

import javax.microedition.lcdui.CommandListener;

/**
 * A BackgroundTask is a runnable object that is run in its own
 * thread while it is displayed.
 */
public interface BackgroundTask extends Runnable {
    /** 
     * Sets the listener that will be informed by the task.
     * @param listener
     */
    public void setListener(CommandListener listener);
        
    /**
     * Returns whether the task is ready to be run in its own thread.
     * @return
     */
    public boolean isReady();
}
