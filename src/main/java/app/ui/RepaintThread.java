package app.ui;

public final class RepaintThread implements Runnable {

  private EditorCanvas editor;
  private Thread runner;
  private Object mutex;
  private volatile boolean busy;
  private volatile boolean isRunning;
  private int keyCode;

  /**
   * constructor
   * @param editor the value.
   */
  public RepaintThread(EditorCanvas editor) {
    this.editor = editor;
    this.mutex = new Object();
    this.runner = new Thread(this);
    this.runner.start();
  }

  /**
   * Method startRepeat.
   * @param keyCode the value.
   */
  public final void startRepeat(int keyCode) {
    // Ignored from wakeup until the next wait, so a new key cannot replace the code of a repeat in
    // progress.
    if(this.busy) {
      return;
    }

    this.keyCode = keyCode;
    this.isRunning = true;

    synchronized(this.mutex) {
      this.mutex.notifyAll();
    }
  }

  /**
   * Method stopRepeat.
   */
  public final void stopRepeat() {
    this.isRunning = false;
    // Interrupting ends the delay early; the cleared flag stops the loop, and the worker returns
    // to waiting.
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
          this.busy = false;
          this.mutex.wait();
        }

        // Repeats begin only after the 0.45 s delay.
        this.busy = true;
        // 450 is 0.45 seconds
        Thread.sleep(450);

        while(this.isRunning) {
          this.editor.onKeyPressed(this.keyCode);
          Thread.yield();
        }

      } catch(InterruptedException e) {
        // interrupted: go back to waiting
      }
    }
  }
}
