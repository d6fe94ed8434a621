package app.ui;

public final class RepaintThread implements Runnable {

  private EditorCanvas editor;
  private Thread runner;
  private Object mutex;
  private volatile boolean isPaused;
  private volatile boolean isRunning;
  private int code;

  /**
   * constructor
   * @param e the value.
   */
  public RepaintThread(EditorCanvas e) {
    this.editor = e;
    this.mutex = new Object();
    this.runner = new Thread(this);
    this.runner.start();
  }

  /**
   * Method requestRepaint.
   * @param c the value.
   */
  public final void requestRepaint(int c) {
    if(this.isPaused) {
      return;
    }

    this.code = c;
    this.isRunning = true;

    synchronized(this.mutex) {
      this.mutex.notifyAll();
    }
  }

  /**
   * Method stopRepaint.
   */
  public final void stopRepaint() {
    this.isRunning = false;
    this.runner.interrupt();
  }

  /**
   * Method run.
   * See: Runnable.run()
   */
  public final void run() {
    // repeatedly passes the last code to the editor until stopped
    for(;;) {
      try {
        synchronized(this.mutex) {
          this.isPaused = false;
          this.mutex.wait();
        }

        this.isPaused = true;
        // 450 is 0.45 seconds
        Thread.sleep(450);

        while(this.isRunning) {
          this.editor.onKeyPressed(this.code);
          Thread.yield();
        }

      } catch(InterruptedException e) {
        // interrupted: go back to waiting
      }
    }
  }
}
