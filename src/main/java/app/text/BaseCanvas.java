package app.text;

import app.core.Scene;
import app.core.SceneCanvas;

import javax.microedition.lcdui.Canvas;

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
	frameStart;
	
	public static int
	frameEnd;
	
	public static int
	animDelay;
	
	public static int
	animStep;
	
	public static int
	animIndex;
	
	public static String
	labels[];

	// Each row: up, down, left, right, fire, then five animation settings
	public static int
	keyMaps[][];
	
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
			for(int s = 0; s < keyMaps.length; s++) {
				if(
					keyUp == keyMaps[s][0] &&
					keyDown == keyMaps[s][1] &&
					keyLeft == keyMaps[s][2] &&
					keyRight == keyMaps[s][3] &&
					keyFire == keyMaps[s][4]
				) {
					frameStart = keyMaps[s][5];
					frameEnd = keyMaps[s][6];
					animDelay = keyMaps[s][7];
					animStep = keyMaps[s][8];
					animIndex = keyMaps[s][9];
					return s;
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
			frameStart = keyMaps[index][5];
			frameEnd = keyMaps[index][6];
			animDelay = keyMaps[index][7];
			animStep = keyMaps[index][8];
			animIndex = keyMaps[index][9];
			return index;
		}
		return -1;
	}

	protected
    void
	onKeyRepeated(int keyCode)
	{
        onKeyPressed(keyCode);
    }
	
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
