/*
 * Holds one shared set of key codes that scenes compare incoming keys against, filled from the
 * rows of keyMaps. selectKeyMap fills it either by matching the codes the current canvas reports
 * for the five game actions, or by loading a row chosen by index. mapKey lets the numeric keypad
 * stand in for the directions and fire key. keyMaps must be set before selectKeyMap runs.
 */
package app.text;

import app.core.Scene;
import app.core.SceneCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public abstract
class BaseCanvas
extends Scene
{

    public static int
	keyFire;
    
	public static int
	keyUp;
    
    public static int
	keyLeft;
    
	public static int
	keyRight;
    
	public static int
	keyDown;
	
	public static int
	keySoftLeft;
	
	public static int
	keySoftRight;
	
	public static int
	keyClear;
	
	public static int
	keyBack;
	
	public static int
	keySelect;
	
	public static String
	labels[];

	// Each row: up, down, left, right, fire, soft left, soft right, clear, back, select
	public static int
	keyMaps[][];
	
	/**
	 * A negative index detects the row: the five direction and fire fields take the canvas codes,
	 * and the first row whose first five entries equal them supplies the soft, clear, back and
	 * select codes; that row's index is returned. With no match it returns -1, keeping the
	 * detected five and the earlier values of the other five. An index from 0 to length-1 loads
	 * all ten fields of that row; a larger index returns -1 and changes nothing.
	 */
	public
	static
	int
	selectKeyMap(int index)
	{
		if(index < 0) {
			SceneCanvas canvas = getCurrent();
			keyUp = canvas.getKeyCode(Canvas.UP);
			keyDown = canvas.getKeyCode(Canvas.DOWN);
            keyLeft = canvas.getKeyCode(Canvas.LEFT);
			keyRight = canvas.getKeyCode(Canvas.RIGHT); 
			keyFire = canvas.getKeyCode(Canvas.FIRE);
			for(int map = 0; map < keyMaps.length; map++) {
				if(
					keyUp == keyMaps[map][0] &&
					keyDown == keyMaps[map][1] &&
					keyLeft == keyMaps[map][2] &&
					keyRight == keyMaps[map][3] &&
					keyFire == keyMaps[map][4]
				) {
					keySoftLeft = keyMaps[map][5];
					keySoftRight = keyMaps[map][6];
					keyClear = keyMaps[map][7];
					keyBack = keyMaps[map][8];
					keySelect = keyMaps[map][9];
					return map;
				}
			}
			return -1;
		} else
		if(index < keyMaps.length) {
			keyUp = keyMaps[index][0];
			keyDown = keyMaps[index][1];
			keyLeft = keyMaps[index][2];
			keyRight = keyMaps[index][3];
			keyFire = keyMaps[index][4];
			keySoftLeft = keyMaps[index][5];
			keySoftRight = keyMaps[index][6];
			keyClear = keyMaps[index][7];
			keyBack = keyMaps[index][8];
			keySelect = keyMaps[index][9];
			return index;
		}
		return -1;
	}

	/**
	 * Repeats are handled exactly like fresh presses.
	 */
	protected
    void
	onKeyRepeated(int keyCode)
	{
        onKeyPressed(keyCode);
    }
	
	// the Displayable that commands of this scene come from
	public
	final
	Displayable getDisplayable()
	{
		return getCurrent();
	}
	
	public
	final
	void repaintNow()
	{
		requestRepaint();
		requestService();
	}
	
	/**
	 * Digit keys 2, 8, 4, 6 and 5 return the current up, down, left, right and fire codes, so code
	 * comparing against those fields also accepts the keypad; any other code, such as KEY_NUM7,
	 * comes back unchanged.
	 */
	public
	static
	int
	mapKey(int keyCode)
	{
		switch(keyCode) {
			case Canvas.KEY_NUM2:
				return keyUp;
			case Canvas.KEY_NUM8:
				return keyDown;
			case Canvas.KEY_NUM5:
				return keyFire;
			case Canvas.KEY_NUM6:
				return keyRight;
			case Canvas.KEY_NUM4:
				return keyLeft;
			default:
				return keyCode;
		}
	}
	
}
