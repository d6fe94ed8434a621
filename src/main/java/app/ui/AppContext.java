package app.ui;

import javax.microedition.lcdui.Display;

/**
 * The subset of the MIDlet lifecycle methods that this application uses.
 * 
 * @see javax.microedition.midlet.MIDlet
 */
public interface AppContext {

    /**
     * Obtains the specified JAD property.
     * @param key the attribute's key name.
     * @return the attribute value, or null if the key name is invalid or the 
     * attribute is missing.
     */
    String getAppProperty(String key);

    /**
     * Disposes of the application and notifies the run time environment.
     *
     * @param unconditional whether the application must be destroyed.
     */
    void destroyApp(boolean unconditional);

    /**
     * Obtains the application's display.
     *
     * @return the display.
     */
    Display getDisplay();

}
