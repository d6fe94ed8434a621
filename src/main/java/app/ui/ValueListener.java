/*
 * Callback that receives one int key code.
 */
package app.ui;

public interface ValueListener {
    void onValue(int keyCode);
}
