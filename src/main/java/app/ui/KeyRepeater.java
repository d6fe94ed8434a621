/*
 * Repeats a key for a ColorPicker on its own thread. post stores the key and wakes the thread;
 * after a 450 ms pause, the thread calls onKeyPressed with that key again and again until stop
 * clears running. busy is set during a repeat, so posts are ignored until the thread is waiting
 * again. stop's interrupt breaks the sleep or wait, and the outer loop returns to waiting.
 */
package app.ui;

/**
 * Handles key repeat on a separate thread for held keys.
 */
public final class KeyRepeater implements Runnable {

    private ColorPicker target;
    private Thread thread;
    private Object lock;
    private volatile boolean busy;
    private volatile boolean running;
    private int value;

    public KeyRepeater(ColorPicker picker) {
        target = picker;
        lock = new Object();
        thread = new Thread(this);
        thread.start();
    }

    public final void post(int keyValue) {
        if (busy) {
            return;
        }
        value = keyValue;
        running = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void stop() {
        running = false;
        thread.interrupt();
    }

    public final void run() {
        while (true) {
            try {
                synchronized (lock) {
                    busy = false;
                    while (!running) {
                        lock.wait(); // may wake without post (after an interrupt)
                    }
                }
                busy = true;
                // The first repeat waits this long, so a short press is not repeated.
                Thread.sleep(450);
                while (running) {
                    target.onKeyPressed(value);
                    // Yields between repeats so other threads get time.
                    Thread.yield();
                }
            } catch (InterruptedException e) {}
        }
    }
}
