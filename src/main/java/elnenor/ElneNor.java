package elnenor;

import app.ui.AppContext;
import app.ui.AppController;
import app.ui.ResourceManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ElneNor extends MIDlet implements AppContext {

  private AppController controller;

  /**
   * constructor
   */
  public ElneNor() {
    // Built once here, because startApp may run again after a pause.
    this.controller = new AppController(this);
  }

  // Lifecycle
  /**
   * Method startApp.
   */
  public void startApp() {
    this.controller.start();
  }

  /**
   * Method pauseApp.
   */
  public void pauseApp() {
    this.notifyPaused();
  }

  /**
   * Method destroyApp.
   * @param unconditional the value.
   */
  public void destroyApp(boolean unconditional) {
    // Released first, since the MIDlet must finish cleanup before notifyDestroyed.
    ResourceManager.release();
    this.notifyDestroyed();
  }

  /**
   * Method getDisplay.
   * See: AppContext.getDisplay()
   * @return Display
   */
  public final Display getDisplay() {
    return Display.getDisplay(this);
  }
}
