/*
 * Base class for screens shown through one shared static SceneCanvas; subclasses override the
 * empty key, visibility and paint hooks. setCurrent must be called before any request or
 * screen-size method, since each dereferences the static canvas.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public class Scene {
	private static SceneCanvas current;
	
	public static void setCurrent(final SceneCanvas canvas) {
		current = canvas;
	}
	
	public static SceneCanvas getCurrent() {
		return current;
	}
	
	/**
	 * Forwarded to the canvas, which acts only if this scene is the one it displays.
	 */
	public final void requestRepaint() {
		current.repaintIfCurrent(this);
	}
	
	public final void requestService() {
		current.serviceIfCurrent(this);
	}
	
	public final void setFullScreen(final boolean fullScreen) {
		current.updateFullScreen(this, fullScreen);
	}
	
	public static int getScreenWidth() {
		return current.getWidth();
	}
	
	public static int getScreenHeight() {
		return current.getHeight();
	}

	protected void onKeyPressed(final int keyCode) {}
	protected void onKeyReleased(final int keyCode) {}
	protected void onKeyRepeated(final int keyCode) {}
	protected void onShow() {}
	protected void onHide() {}
	protected void paint (final Graphics g) {}
}
