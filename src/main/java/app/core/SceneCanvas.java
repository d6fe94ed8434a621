/*
 * Canvas that forwards painting, key events and show or hide notifications to its current Scene,
 * beginning with an empty base Scene. Scenes affect repainting and full-screen mode only while
 * active. The shown flag mirrors platform visibility, so switching scenes fires the hide and show
 * hooks only while on screen.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SceneCanvas extends Canvas {
	private Scene scene;
	private boolean shown;
	
	public SceneCanvas() {
		setFullScreenMode(true);
		scene = new Scene();
		shown = false;
	}
	
	public final void setScene(final Scene scene) {
		// The outgoing scene hides first, and the incoming one gets onShow before it replaces the
		// field.
		if (shown) {
			this.scene.onHide();
			scene.onShow();
		}

		this.scene = scene;
		repaint();
		// Blocks until the queued repaint is done, so the new scene is drawn before this returns.
		serviceRepaints();
	}
	
	public final Scene getScene() {
		return scene;
	}
	
	public final void repaintIfCurrent(final Scene scene) {
		if (this.scene == scene) repaint();
	}
	
	public final void serviceIfCurrent(final Scene scene) {
		if (this.scene == scene) serviceRepaints();
	}
	
	public final void updateFullScreen(final Scene scene, final boolean fullScreen) {
		if (this.scene == scene) setFullScreenMode(fullScreen);
	}
	
	public final void paint(final Graphics g) {
		scene.paint(g);
	}

	public final void showNotify() {
		scene.onShow();
		shown = true;
	}

	public final void hideNotify() {
		scene.onHide();
		shown = false;
	}

	public final void keyPressed (final int keyCode) {
		scene.onKeyPressed (keyCode);
	}

	public final void keyRepeated (final int keyCode) {
		scene.onKeyRepeated (keyCode);
	}

	public final void keyReleased (final int keyCode) {
		scene.onKeyReleased (keyCode);
	}

	/**
	 * Pointer input is swallowed here and never reaches the scene.
	 */
	public final void pointerPressed  (final int x, final int y) {}
	public final void pointerDragged  (final int x, final int y) {}
	public final void pointerReleased (final int x, final int y) {} 
}
