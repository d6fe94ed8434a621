/*
 * Shows an animation board in a full-screen view with a cross cursor, and lets the user step
 * through frames, scroll, switch between fit and 1:1 display, and create or reshape shapes one
 * step at a time. Key handlers change the cursor, the offsets and the edit step, then call
 * notifyRepaint. A separate drawing thread in run waits on lock, redraws the cached board image
 * when the frame or a shape changed, and composes board, border, cursor, magnifier grid, status
 * texts and toolbar into a back buffer that paint copies to the screen. Editing is a step machine
 * per shape type: applyToolStep turns the cursor's board position into shape properties, while
 * advanceTool and retreatTool move between steps and put the cursor on the value each step edits.
 * Shape updates and board drawing synchronize on board, and buffer drawing and screen copies
 * synchronize on buffer; edited shapes are collected in history so the commit command can spread
 * their changes over the frames since the last commit.
 */
package app.ui;

import app.text.BaseCanvas;
import app.text.TextMetrics;
import app.core.Scene;
import app.core.SceneCanvas;
import app.svg.Movie;
import app.svg.ImageMath;
import app.svg.Element;
import app.svg.Group;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas on which the animation is drawn and edited.
 * The user moves a cursor over the board, creates shapes and
 * changes their points, sizes and angles.
 *
 * @see AppController
 */
public final class EditorCanvas extends BaseCanvas
		implements ValueListener, Runnable, CommandListener {

	/**
	 * hints displayed in the status area while editing a shape.
	 */
	private static String[] hintLabels = new String[] {
		"XY", "WH", "ST", "LE", "AS", "RO", "AN", "TH"
	};

	/**
	 * the animation displayed.
	 */
	private Movie board;

	/**
	 * width of the viewing area in pixels.
	 */
	private int     viewWidth;

	/**
	 * height of the viewing area in pixels.
	 */
	private int     viewHeight;

	/**
	 * current displayed width of the board.
	 */
	private int     boardWidth;

	/**
	 * current displayed height of the board.
	 */
	private int     boardHeight;

	/**
	 * pixel x coordinate of the top left corner of the board in the view.
	 */
	private int     offsetX;

	/**
	 * pixel y coordinate of the top left corner of the board in the view.
	 */
	private int     offsetY;

	/**
	 * pixel x coordinate of the cursor (the cross sign) in the view.
	 */
	private int     cursorX;

	/**
	 * pixel y coordinate of the cursor (the cross sign) in the view.
	 */
	private int     cursorY;

	/**
	 * size of the cursor cross, in pixels.
	 */
	private int     cursorSize;

	/**
	 * distance in pixels that the cursor keeps from the view edges;
	 * when it is reached, the board scrolls instead.
	 */
	private int     margin;

	/**
	 * when true the board is fitted to the view,
	 * else it is shown at 1:1 size.
	 */
	private boolean fitToView;

	/**
	 * frame of the board drawn last in the board image.
	 */
	private int     lastDrawnFrame;

	/**
	 * size in pixels of the magnified grid in the top right corner.
	 */
	private int     gridPixels;

	/**
	 * number of sampled pixels by row and by column of the grid (odd).
	 */
	private int     gridBlock;

	/**
	 * half of gridBlock, the distance from the cursor to the sample border.
	 */
	private int     gridHalf;

	/**
	 * size in pixels of each square of the grid.
	 */
	private int     gridCellSize;

	/**
	 * x coordinate of the grid (in the view area).
	 */
	private int     gridX;

	/**
	 * y coordinate of the grid (in the view area).
	 */
	private int     gridY;
    
    /**
     * colors of the pixels around the cursor (gridBlock x gridBlock)
     */
    private int gridColors[];

	/**
	 * whether the grid has to be drawn.
	 */
	private boolean gridOn;

	/**
	 * x coordinate of the cursor on the board while dragging.
	 */
	private int     dragX;

	/**
	 * y coordinate of the cursor on the board while dragging.
	 */
	private int     dragY;

	/**
	 * x coordinate of the anchor of the edited shape.
	 */
	private int     anchorX;

	/**
	 * y coordinate of the anchor of the edited shape.
	 */
	private int     anchorY;

	/**
	 * start angle of the shape, in degrees.
	 */
	private int     angleBase;

	/**
	 * number of points of a shape with a variable point count.
	 */
	private int     pointCount;

	/**
	 * current shape group.
	 */
	private Group selection;

	/**
	 * shape being edited.
	 */
	private Element shape;

	/**
	 * true while a shape is edited or created.
	 */
	private boolean editing;

	/**
	 * true when new shapes are created, false when an existing one is edited.
	 */
	private boolean creating;

	/**
	 * type of the shape being edited or created.
	 */
	private int     shapeType;

	/**
	 * edit step of the shape; 0 means that nothing is edited yet.
	 */
	private int     step;

	/**
	 * how many of the following points follow the edited point.
	 */
	private int     movedPoints;

	/**
	 * edited shapes, kept to update their points when frames are committed.
	 */
	private Vector  history;

	/**
	 * frame at the last commit.
	 */
	private int     lastCommitFrame;

	/**
	 * font of the status area
	 */
	private Font    font;

	/**
	 * measures the width of the status texts.
	 */
	private TextMetrics measurer;

	/**
	 * texts of the status area
	 * statusText[0] = cursor position
	 * statusText[1] = current frame
	 * statusText[2] = shape name
	 * statusText[3] = hint
	 */
	private String  statusText[];

	/**
	 * x and y positions of the status texts, two per text.
	 */
	private int     statusPos[];

	/**
	 * toolbar drawn over the view.
	 */
	private SoftKeyBar toolbar;

	/**
	 * back buffer holding the complete view.
	 */
	private Image   buffer;

	/**
	 * graphics object of buffer
	 * @see buffer
	 */
	private Graphics bufferGraphics;

	/**
	 * colors of the 3 x 3 pixels under the cursor.
	 */
	private int     pixelSample[] = new int[3 * 3];

	/**
	 * image of the board.
	 */
	private Image   boardImage;

	/**
	 * graphics object of boardImage
	 * @see boardImage
	 */
	private Graphics boardGraphics;

	/**
	 * drawing thread
	 */
	private Thread  worker;

	/**
	 * lock on which the drawing thread waits for repaint requests.
	 */
	private Object  lock;

	/**
	 * set when a repaint is requested, until the drawing thread takes it.
	 * @see lock
	 * @see run()
	 */
	private boolean repaintRequested;

	/**
	 * when true, the drawn view is pushed to the screen.
	 * @see run()
	 */
	private boolean shown;

	/**
	 * forces the board image to be redrawn
	 */
	private boolean dirty;

	/**
	 * follows the pressed keys.
	 */
	private RepaintThread keyRepeater;

	/**
	 * plays the frames; started and stopped with the '*' key.
	 * @see PlaybackThread
	 */
	private PlaybackThread player;

	/**
	 * Shown in the toolbar while no shape is edited, and swapped with doneCommand by setEditing.
	 * It opens the type chooser, passing the current shapeType.
	 */
	private Command newShapeCommand;

	/**
	 * Added to the toolbar only while editing, in place of newShapeCommand. It ends editing
	 * through setEditing(false, false) and leaves the shape's properties as they are.
	 */
	private Command doneCommand;

	/**
	 * stores the sampled colors and the cursor position in the settings.
	 */
	private Command defaultsCommand;

	/**
	 * Handled by calling AppController.showLayers with the argument 1.
	 */
	private Command layersCommand;

	/**
	 * commits the edits made since the last commit.
	 */
	private Command commitCommand;

	/**
	 * goes to the first frame.
	 */
	private Command homeCommand;

	/**
	 * goes to the last frame.
	 */
	private Command endCommand;

	/**
	 * Hands the whole board to AppController.editMovie.
	 */
	private Command propertiesCommand;

	/**
	 * The only BACK command, with the largest priority number, 8; it calls AppController.goBack.
	 */
	private Command exitCommand;

	/**
	 * Builds the view state from the screen size, lays out the status area, registers the toolbar
	 * commands and starts the drawing thread. setAnimation must be called before the first repaint
	 * request, because run synchronizes on board and reads its frame and size.
	 */
	public EditorCanvas() {
		// Full-screen mode is set before the screen size is read. The back buffer allocated from
		// that size is assigned only here, so the view size stays fixed for the life of the
		// canvas.
		setFullScreen(true);
		viewWidth = getScreenWidth();
		viewHeight = getScreenHeight(); 
		// The back buffer is shared by run, which draws into it, and paint, which copies it; both
		// lock on the buffer object itself.
		buffer = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();
		// One small system font is used for all four status texts, and measurer gives their widths
		// so run can right-align texts 0 and 1.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		measurer = TextMetrics.forFont(font);
		// The four texts start empty so run can measure and draw them before anything is edited or
		// any frame is shown.
		statusText = new String[4];
		statusText[0] = "";
		statusText[1] = "";
		statusText[2] = "";
		statusText[3] = "";
		// statusPos holds pairs: statusPos[2i] is the x and statusPos[2i+1] the y of
		// statusText[i]. The x values of texts 0 and 1 are recomputed in run on every redraw
		// because their widths change; the other six values are fixed here.
		statusPos = new int[2 * statusText.length];
		// A quarter of the font height serves as padding everywhere: the y of the first row, the x
		// of texts 2 and 3, and the gap around the grid. With a 12-pixel font the padding is 3,
		// and the second row's y is 12 + 6 = 18.
		statusPos[1] = font.getHeight()/4;
		statusPos[3] = font.getHeight() + (statusPos[1] << 1);
		// Text 2 sits top left on the first row and text 3 below it on the second row, while texts
		// 0 and 1 take the same two rows on the right.
		statusPos[4] = statusPos[1];
		statusPos[5] = statusPos[1];
		statusPos[6] = statusPos[1];
		statusPos[7] = statusPos[3];
		// The margin is 1/25 of the larger screen side, e.g. 320 / 25 = 12 on a 240 x 320 screen.
		// The cursor arm length and its start position reuse this value.
		margin = Math.max(viewWidth, viewHeight) / 25;
		cursorSize = margin;
		cursorX = margin;
		cursorY = margin;
		// history holds one ColorEntryList per shape edited since the last commit.
		history = new Vector();
		toolbar = new SoftKeyBar(getDisplayable(), this, viewWidth, viewHeight, Font.SIZE_SMALL,
			true, false, true, true);
		// Labels come from LocaleStrings by index. The two ITEM commands share priority 1, and
		// setEditing keeps only one of them in the toolbar at a time; the OK commands get
		// priorities 2 to 7 in the order they are added.
		newShapeCommand = new Command(LocaleStrings.strings[11], Command.ITEM, 1);
		doneCommand = new Command(LocaleStrings.strings[7], Command.ITEM, 1);
		defaultsCommand = new Command(LocaleStrings.strings[84], Command.OK, 2);
		layersCommand = new Command(LocaleStrings.strings[12], Command.OK, 3);
		commitCommand = new Command(LocaleStrings.strings[13], Command.OK, 4);
		homeCommand = new Command(LocaleStrings.strings[85], Command.OK, 5);
		endCommand = new Command(LocaleStrings.strings[86], Command.OK, 6);
		propertiesCommand = new Command(LocaleStrings.strings[52], Command.OK, 7);
		exitCommand = new Command(LocaleStrings.strings[14], Command.BACK, 8);
		// doneCommand is not added here; setEditing adds it when editing starts.
		addToolbarCommand(newShapeCommand);
		addToolbarCommand(defaultsCommand);
		addToolbarCommand(layersCommand);
		addToolbarCommand(commitCommand);
		addToolbarCommand(homeCommand);
		addToolbarCommand(endCommand);
		addToolbarCommand(propertiesCommand);
		addToolbarCommand(exitCommand);

		// The toolbar delivers the commands back to commandAction of this canvas.
		toolbar.setCommandListener(this);

		// Starts in 1:1 mode; setAnimation switches to fit mode for each animation it sets.
		fitToView = false;
		lock = new Object();
		// The drawing thread starts before keyRepeater and player exist. It blocks in run until
		// the first notifyRepaint, so it reads no other state before then.
		worker = new Thread(this);
		worker.start();

		// Both helper threads receive this canvas; onHide stops them.
		keyRepeater = new RepaintThread(this);
		player = new PlaybackThread(this);
	}

	//-- Setters and Getters ---------

	/**
	 * shows or hides the magnified grid of the pixels around the cursor.
	 */
	public final void setGridVisible(boolean gridState) {
		gridOn = gridState;
		if (gridOn) {
			// The grid aims at two font heights and samples a square of cursorSize pixels per
			// side, made odd below so the cursor pixel is exactly its center.
			gridPixels = font.getHeight() * 2;
            gridBlock = cursorSize;
			// the sample needs an odd size to be centered on the cursor
			if ((gridBlock & 1) == 0)
				gridBlock += 1;
			// The cell size is rounded up, then gridPixels snaps to a whole number of cells.
			// Example: font height 12 and cursorSize 12 give a 24-pixel target and a 13-pixel
			// block, so cells are (24 + 12) / 13 = 2 pixels, the grid is 26 pixels wide and
			// gridHalf is 6.
			gridCellSize = (gridPixels + gridBlock - 1) / gridBlock;
			gridPixels = gridCellSize * gridBlock;
			gridHalf = (gridBlock - 1) / 2;
			// The grid sits in the top right corner, one padding from both edges. With a 240-pixel
			// view, a 26-pixel grid and 3-pixel padding it starts at x = 240 - 26 - 3 = 211.
			gridX = viewWidth - gridCellSize * gridBlock - statusPos[1];
			gridY = statusPos[1];
			// Sized to gridBlock squared, matching the scan length gridBlock that run passes to
			// getRGB.
			gridColors = new int[gridBlock * gridBlock];
		} else {
			// A negative width of one padding lets run's right-alignment formula, viewWidth -
			// gridPixels - textWidth - 2 * padding, leave exactly one padding at the right edge
			// when the grid is hidden. gridColors is dropped because run reads it only while
			// gridOn is true.
			gridPixels = -statusPos[1];
			gridColors = null;
		}
	}

	private void addToolbarCommand(Command command) {
		toolbar.addCommand(command);
	}

	private void removeToolbarCommand(Command command) {
		toolbar.removeCommand(command);
	}

	/**
	 * sets the animation to edit, or a new one when m is null.
	 */
	public final void setAnimation(Movie m) {
		// A null argument starts an empty Movie. The offsets and cursor go back to the top left
		// margin, and the commit frame goes to 0, before the fit is computed.
		if (m != null) {
			board = m;
		} else {
			board = new Movie();
		}
		// The board's current size is recorded first because setFitToView divides the cursor
		// position by the old boardWidth and boardHeight.
		boardWidth = board.width;
		boardHeight = board.height;
		offsetX = 0;
		offsetY = 0;
		cursorX = margin;
		cursorY = margin;
		lastCommitFrame = 0;
		// The order matters: setFitToView needs board set, setEditing(false, false) resets the
		// toolbar and clears the shape texts, and setSelection(null) picks the last layer of the
		// new board.
		setFitToView(true);
		setEditing(false, false);
		setSelection(null);
	}

	/**
	 * return the current animation
	 */
	public final Movie getAnimation() {
		return board;
	}

	/**
	 * return the image of the board
	 */
	public final Image getBoardImage() {
		return boardImage;
	}

	/**
	 * @param fit true: the board is fitted to the view,
	 * false: the board is displayed at real size
	 */
	public final void setFitToView(boolean fit) {
		// Switches between fit and 1:1 display while keeping the cursor over the same board point,
		// then allocates a new board image at the new size.
		fitToView = fit;
		if (fitToView)  {
			// Fit mode leaves one margin on each side. For example, a 240 x 320 view with margin
			// 12 fits the board into 216 x 296.
			board.fitSize(viewWidth - (margin << 1),
				viewHeight - (margin << 1));
		} else {
			board.setSize(-1, -1);
		}

		// keep the cursor on the same point of the board
		float scaleX = (float)(cursorX - offsetX) / (float)boardWidth;
		float scaleY = (float)(cursorY - offsetY) / (float)boardHeight;
		boardWidth = board.width;
		boardHeight = board.height;
		if (fitToView) {
			// Fit mode centers the board and places the cursor at the same relative point. It then
			// clamps the cursor into margin .. view size - margin - 1, the same range the arrow
			// keys keep.
			offsetX = (viewWidth - boardWidth) / 2;
			offsetY = (viewHeight - boardHeight) / 2;
			cursorX = offsetX + (int)(scaleX * (float)(boardWidth));
			cursorY = offsetY + (int)(scaleY * (float)(boardHeight));
			if (cursorX <= margin) {
				cursorX = margin;
			} else if (cursorX >= (viewWidth - margin)) {
				cursorX = viewWidth - margin - 1;
			}
			if (cursorY <= margin) {
				cursorY = margin;
			} else if (cursorY >= (viewHeight - margin)) {
				cursorY = viewHeight - margin - 1;
			}

		} else  {
			// 1:1 mode centers the cursor on screen and moves the board under it instead.
			// Continuing the example with a 240-pixel view and a new width of 400: cursorX = 120
			// and offsetX = 120 - 200 = -80.
			cursorX = viewWidth / 2;
			cursorY = viewHeight / 2;
			offsetX = cursorX - (int)(scaleX * (float)(boardWidth));
			offsetY = cursorY - (int)(scaleY * (float)(boardHeight));
		}

		// A collection is requested before the board-sized image is allocated. If the allocation
		// fails, boardImage and boardGraphics are null and run paints the board straight into the
		// back buffer on each cycle.
		System.gc();
		try {
			boardImage = Image.createImage(boardWidth, boardHeight);
			boardGraphics = boardImage.getGraphics();
			// dirty makes run refresh the board and redraw the new image even though the frame has
			// not changed.
			dirty = true;
		} catch (OutOfMemoryError e) {
			boardImage = null;
			boardGraphics = null;
		}

		// In the middle of a shape, step is raised by one and retreatTool steps back to it. This
		// puts the cursor on the step's current value at the new scale and offset.
		if (editing && (step != 0)) {
			step += 1;
			retreatTool();
		}

		notifyRepaint();
	}

	/**
	 * true: editing a shape,
	 * false: not editing a shape
	 */
	private void setEditing(boolean state, boolean create) {
		// Swaps newShapeCommand and doneCommand in the toolbar. Editing an existing shape records
		// it in history right away; create mode only shows the first hint, because no shape exists
		// yet.
		editing = state;
		creating = create;
		if (editing) {
			removeToolbarCommand(newShapeCommand);
			addToolbarCommand(doneCommand);
			if (creating) {
				updateHint();
			} else {
				// recordStep reads shape, shapeType and pointCount, so callers must set those
				// before entering edit mode.
				recordStep();
			}
		} else {
			removeToolbarCommand(doneCommand);
			addToolbarCommand(newShapeCommand);
			// Leaving edit mode clears the shape name and hint from the status area.
			statusText[2] = "";
			statusText[3] = "";
		}
	}

	/**
	 * sets the current shape group; when null, the last group
	 * of the animation is taken
	 */
	public final void setSelection(Group current) {
		if (current != null) {
			selection = current;
		} else {
			selection = null;
			// With null, the loop keeps the last element of board.getLayers(), so an animation
			// without layers leaves selection null. advanceTool then creates a group when the
			// first new shape is made.
			for (Enumeration e = board.getLayers();
				e.hasMoreElements(); ) {

				selection = (Group)e.nextElement();
			}
		}
	}

	/**
	 * starts editing the given shape, or stops editing when null
	 */
	public final void editShape(Element element) {
		if (element != null) {
			shape = element;
			// Sets up editing of an existing shape. The type comes from the shape, and for the
			// variable-point types 7, 10, 14 and 17 the point count comes from property 27.
			shapeType = Element.typeCode(shape);
			if ((shapeType == 7)
					|| (shapeType == 10) || (shapeType == 14) || (shapeType == 17)) {
				pointCount = ((Integer)shape.getProperty(27, -1)).intValue();
			}
			// setEditing runs after shape, shapeType and pointCount are set, because it calls
			// recordStep, which reads all three.
			setEditing(true, false);
			// Editing starts at step 0, where nothing is changed yet. Fire then ends editing, key
			// 1 jumps to the last step, and key 3 goes to step 1, each putting the cursor on that
			// step's value. movedPoints 1 makes cursor moves affect only the edited point.
			step = 0;
			movedPoints = 1;
			statusText[2] = shape.getName();
			statusText[3] = "";
		} else {
			setEditing(false, false);
		}
		notifyRepaint();
	}

	//-- Actions ---------------------

	/**
	 * starts pushing the drawn view to the screen
	 */
	public final void onShow() {
		// dirty forces a full board refresh and redraw on the first cycle after the canvas becomes
		// visible.
		shown = true;
		dirty = true;
		notifyRepaint();
	}

	/**
	 * called when the canvas is removed from the current screen
	 */
	public final void onHide() {
		// The drawing thread keeps running but stops pushing the view to the screen. Key
		// auto-repeat and playback are stopped here.
		shown = false;
		keyRepeater.stopRepeat();
		player.stop();
	}

	public final void onValue(int keyCode) {
		// '*' key
		if (keyCode == Canvas.KEY_STAR) {
			// Value callback: the '*' key is forwarded to AppController.handleShortcut;
			// onKeyPressed also handles '*' as a playback toggle.
			AppController.handleShortcut(this);
		}
	}

	/**
	 * called when a key is pressed
	 */
	public final void onKeyPressed(int keyCode) {
		// The toolbar sees each key first. A key it consumes only triggers a repaint and never
		// reaches the editor.
		if (toolbar.handleKeyPressed(keyCode)) {
			notifyRepaint();
		} else {
			// The result of mapKey is compared below against BaseCanvas's keyFire, keyUp, keyDown,
			// keyLeft and keyRight, and against Canvas digit codes.
			final int action = mapKey(keyCode);
			if (action == keyFire) {
				// Fire advances the edit step and does nothing outside edit mode; either way no
				// repaint is requested here.
				if (editing) {
					advanceTool(true);
				}
				return;
			} else if (action == Canvas.KEY_NUM1) {
				// key 1
				if (editing) {
					// While editing, key 1 steps back through the shape; otherwise it moves one
					// frame back and starts auto-repeat with the same action.
					retreatTool();
					return;
				}
				board.previousFrame();
				keyRepeater.startRepeat(action);
			} else if (action == Canvas.KEY_NUM3) {
				// key 3
				if (editing) {
					// Key 3 while editing moves forward without finishing the shape or adding
					// points (advanceTool with forward false); otherwise it moves one frame on.
					advanceTool(false);
					return;
				}
				board.nextFrame();
				keyRepeater.startRepeat(action);
			} else if (action == Canvas.KEY_NUM7) {
				// key 7
				if (editing) {
					// While editing, keys 7 and 9 switch to the previous or next child of
					// selection; a null neighbour ends editing through editShape(null). Outside
					// edit mode they jump ten frames.
					editShape(
						selection.previousChild(shape));
					return;
				}
				board.seekFrame(
					board.frame - 10);
				keyRepeater.startRepeat(action);
			} else if (action == Canvas.KEY_NUM9) {
				// key 9
				if (editing) {
					editShape(
						selection.nextChild(shape));
					return;
				}
				board.seekFrame(
					board.frame + 10);
				keyRepeater.startRepeat(action);
			} else if (action == Canvas.KEY_NUM0) {
				// key 0
				setFitToView(!fitToView);
				return;
			} else if (action == Canvas.KEY_STAR) {
				// '*' key
				if (player.isRunning()) {
					player.stop();
				} else {
					player.start(board);
				}
				return;
			// move the cursor, or scroll the board at the margins
			} else if (action == keyUp) {
				// Arrow keys move the cursor one pixel while it is inside the margins. At a margin
				// the offset changes instead, scrolling the board one pixel under a fixed cursor.
				// Example: with cursorY at the margin, up adds 1 to offsetY, so the cursor now
				// points one board pixel higher.
				if (cursorY > margin) {
					cursorY -= 1;
				} else {
					offsetY += 1;
				}
				keyRepeater.startRepeat(action);
				if (editing)	{
					// While editing, applyToolStep writes the new position into the shape and
					// requests the repaint itself, so the method returns early.
					applyToolStep();
					return;
				}
			} else if (action == keyDown) {
				// The lower bound of the range is viewHeight - margin - 1, the same limit
				// setFitToView and moveCursorTo use.
				if (cursorY < (viewHeight - margin - 1)) {
					cursorY += 1;
				} else {
					offsetY -= 1;
				}
				keyRepeater.startRepeat(action);
				if (editing) {
					applyToolStep();
					return;
				}
			} else if (action == keyLeft) {
				if (cursorX > margin) {
					cursorX -= 1;
				} else {
					offsetX += 1;
				}
				keyRepeater.startRepeat(action);
				if (editing) {
					applyToolStep();
					return;
				}
			} else if (action == keyRight) {
				if (cursorX < (viewWidth - margin - 1)) {
					cursorX += 1;
				} else {
					offsetX -= 1;
				}
				keyRepeater.startRepeat(action);
				if (editing) {
					applyToolStep();
					return;
				}
			} else {
				// Any other key is ignored without a repaint.
				return;
			}
			notifyRepaint();
		}
	}

	/**
	 * called when a key is released
	 */
	public final void onKeyReleased(int keyCode) {
		// Repeat stops on any release, before the toolbar gets the key.
		keyRepeater.stopRepeat();
		if (toolbar.handleKeyReleased(keyCode)) {
			notifyRepaint();
		}
	}

	public final void onKeyRepeated(int keyCode) {
		// Platform key repeats act as presses only while the toolbar is idle.
		if (toolbar.isIdle()) {
			onKeyPressed(keyCode);
		}
	}

	/**
	 * asks the drawing thread to redraw the view.
	 */
	public final void notifyRepaint() {
		// Requests collapse: any number of calls before run wakes produce a single redraw, while a
		// call made during drawing causes one more cycle.
		synchronized (lock) {
			repaintRequested = true; // a request made while drawing is kept
			lock.notifyAll();
		}
	}

	/**
	 * paints the back buffer at 0,0
	 */
	public final void paint(Graphics g) {
		// Copying under the buffer lock means the screen never receives a view that run is halfway
		// through drawing.
		synchronized (buffer) {
			g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * drawing thread: draws the view into the back buffer on every request
	 */
	public final void run() {
		// Each cycle waits for a request, redraws the board image if needed, rebuilds the whole
		// back buffer and, while shown, pushes it to the screen.
		try {
			while (true) {

				synchronized (lock) {
					// Wakes any thread waiting on lock once per finished cycle, before this thread
					// waits again.
					lock.notifyAll();
					// The wait loop ends only when a request is pending. The flag is cleared
					// before drawing, so a request made during drawing is not lost.
					while (!repaintRequested)
						lock.wait();
					repaintRequested = false;
				}

				// Holding board keeps applyToolStep's prepare and refresh from running while the
				// board is refreshed or painted into the image.
				synchronized (board) {
					if (dirty) {
						board.refresh();
					}

					// redraw the board image when the frame changed
					if ((boardGraphics != null)
						&& ((board.frame != lastDrawnFrame) || dirty)) {

						board.paint(boardGraphics, 0, 0);
						lastDrawnFrame = board.frame;
						dirty = false;
					}
				}

				// update the backbuffer
				synchronized (buffer) {
					// The clip is reset and the whole view cleared on each cycle, so nothing from
					// the previous view survives.
					bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
					// clear the view
					bufferGraphics.setColor(Palette.background);
					bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);

					if (boardGraphics != null) {
						// The cached image is drawn at the scroll offset; a negative offset shows
						// a board scrolled left or up.
						bufferGraphics.drawImage(boardImage,
							offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
					// or directly draw the board
					} else {
						// Fallback after a failed image allocation: the board is painted straight
						// into the buffer on each cycle, with the inverted background as the
						// current color.
						bufferGraphics.setColor(Palette.background ^ 0x00FFFFFF);
						synchronized (board)
						{
							board.paint(bufferGraphics,
								offsetX, offsetY);
						}
					}

					// draw the border of the board
					final int border;
					// The border uses the inverse of the board's own background when it is visible
					// and filled, otherwise the inverse of the view background. XOR with 0xFFFFFF
					// inverts all three channels, e.g. 0x202020 becomes 0xDFDFDF.
					if (board.backgroundVisible
						&& board.isBackgroundFilled())
					{
						border = board.getBackgroundColor()
							^ 0x00FFFFFF;
					} else {
						border = Palette.background
							^ 0x00FFFFFF;
					}
					bufferGraphics.setColor(border);
					// drawRect covers width + 1 pixels, so this frame runs from offsetX - 1 to
					// offsetX + boardWidth and leaves every board pixel uncovered.
					bufferGraphics.drawRect(offsetX - 1, offsetY - 1,
						boardWidth + 1, boardHeight + 1);

					// sample the pixels under the cursor
					try {
						// The samples are taken before the cursor is drawn, so they hold only
						// board and border colors. pixelSample is the 3 x 3 block centered on the
						// cursor; gridColors is the gridBlock square, stored row by row with scan
						// length gridBlock.
						buffer.getRGB(pixelSample, 0, 3,
							cursorX - 1, cursorY - 1, 3, 3);
						if (gridOn) {
							buffer.getRGB(gridColors, 0, gridBlock,
								cursorX - gridHalf, cursorY - gridHalf,
								gridBlock, gridBlock);
						}
					} catch (Exception e) {
					}
					// draw the cursor
					bufferGraphics.setColor(ImageMath.averageRgb(pixelSample)
						^ 0xFFFFFF);
					// Each arm stops two pixels from the center, leaving the 3 x 3 block free for
					// the marked sample drawn next.
					bufferGraphics.drawLine(cursorX, cursorY - cursorSize,
						cursorX, cursorY - 2);
					bufferGraphics.drawLine(cursorX, cursorY + 2,
						cursorX, cursorY + cursorSize);
					bufferGraphics.drawLine(cursorX - cursorSize, cursorY,
						cursorX - 2, cursorY);
					bufferGraphics.drawLine(cursorX + 2, cursorY,
						cursorX + cursorSize, cursorY);
					// The sample is XORed with 0xC0C0C0 and drawn back over the 3 x 3 center,
					// marking the exact pixel. pixelSample keeps the XORed values until the next
					// cycle, and defaultsCommand XORs them again to get the original colors back.
					for (int i = 0; i < pixelSample.length; i++) {
						pixelSample[i] ^= 0x00C0C0C0;
					}
					bufferGraphics.drawRGB(pixelSample, 0, 3,
						cursorX - 1, cursorY - 1,
						3, 3, false);

					// grid sample
					if (gridOn) {
						// Cell (column j, row i) takes gridColors[j + i * w], matching the
						// row-major layout from getRGB. With gridBlock 13 and 2-pixel cells, the
						// cursor pixel is index 6 + 6 * 13 = 84, drawn at gridX + 12, gridY + 12.
						Graphics g = bufferGraphics;
						int cols[] = gridColors;
						int x = gridX;
						int y = gridY; 
						int w = gridBlock;
						int h = gridBlock;
						int s = gridCellSize;
						for (int j = 0; j < w; j++) {
							for (int i = 0; i < h; i++) {
								g.setColor(cols[j + i * w]);
								g.fillRect(
									x + j * s, y + i * s, s, s);
							}
						}
						// The frame uses the board border color; with width gridPixels - 1 it lies
						// over the outer pixels of the edge cells.
						bufferGraphics.setColor(border);
						bufferGraphics.drawRect(gridX, gridY,
							gridPixels - 1, gridPixels - 1);
					}

					// cursor position on the board
					statusText[0] =
						Integer.toString(cursorX - offsetX)
						+ ", "
						+ Integer.toString(cursorY - offsetY);
					// Texts 0 and 1 are right-aligned against the grid with one padding. Example:
					// view 240, grid 26, padding 3 and text width 30 give x = 240 - 26 - 30 - 6 =
					// 178, so the text ends at 208, three pixels left of the grid at 211.
					statusPos[0] = viewWidth - gridPixels
						- measurer.stringWidth(statusText[0])
						- (statusPos[1] << 1);
					statusText[1] = Integer.toString(board.frame);
					statusPos[2] = viewWidth - gridPixels
						- measurer.stringWidth(statusText[1])
						- (statusPos[1] << 1);
					bufferGraphics.setFont(font);
					// Each text is drawn twice: first an outline in the inverted text color, then
					// the text itself on top, so it stays readable over board colors.
					for (int i = 0; i < statusText.length; i++) {
						bufferGraphics.setColor(Palette.text ^ 0x00FFFFFF);
						AnimationLayer.drawOutlinedText(bufferGraphics,
							statusText[i], statusPos[i << 1], statusPos[(i << 1) + 1]);
						bufferGraphics.setColor(Palette.text);
						bufferGraphics.drawString(statusText[i],
							statusPos[i << 1], statusPos[(i << 1) + 1],
							Graphics.TOP|Graphics.LEFT);
					}

					// draw the toolbar
					toolbar.paint(bufferGraphics);
				}

				// While hidden, the buffer is still rebuilt but not pushed to the screen; onShow
				// sets shown and requests a fresh cycle.
				if (shown)
					repaintNow();

			}
		} catch (InterruptedException ie) {
			// An interrupt during the wait ends the thread.
			return;
		}
	}

	/**
	 * handles the commands of this canvas and of the shape type list.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// Commands arrive together with a SceneCanvas whose scene tells the sender apart. This
		// canvas's toolbar commands come with scene == this, and the type chooser's commands come
		// with a PagedListView.
		if (displayable instanceof SceneCanvas) {
			final Scene scene = ((SceneCanvas)displayable).getScene();
			if (scene == this) {
				if (command == newShapeCommand) {
					AppController.showTypeChooser(this,
						true, false, false,
						shapeType);
				} else if (command == doneCommand) {
					setEditing(false, false);
				} else if (command == defaultsCommand) {
					// restore the sampled colors
					for (int i = 0; i < pixelSample.length; i++) {
						pixelSample[i] ^= 0x00C0C0C0;
					}
					SettingsForm.cursorColor =
						pixelSample[pixelSample.length / 2];
					SettingsForm.dominantColor =
						ImageMath.averageArgb(pixelSample);
					// The cursor's relative position on the board, between 0 and 1 while the
					// cursor is over it; e.g. 60 pixels into a 240-pixel board gives 0.25.
					SettingsForm.relativeX =
						(float)(cursorX - offsetX) / (float)boardWidth;
					SettingsForm.relativeY =
						(float)(cursorY - offsetY) / (float)boardHeight;
					AppController.showSettings(true);
				} else if (command == layersCommand) {
					AppController.showLayers(1);
				} else if (command == commitCommand) {
					// A commit spreads changes only when the frame moved since the last commit.
					// Each recorded shape's list gets changeRange(lastCommitFrame, frame), then
					// the board moves on one frame, which becomes the new commit point. Example:
					// commit point 0 and frame 5 call changeRange(0, 5), then nextFrame.
					if (board.frame != lastCommitFrame) {
						for (int i = 0; i < history.size(); i++) {
							((ColorEntryList)history.elementAt(i))
								.changeRange(lastCommitFrame, board.frame);
						}
						board.nextFrame();
						lastCommitFrame = board.frame;
					}
					// History is emptied in both cases. A shape still being edited is recorded
					// again, so its later changes count for the next commit.
					history.removeAllElements();
					if (editing
						&& !creating) {
						recordStep();
					}
				} else if (command == homeCommand) {
					// Home and end only seek; the commit point is not changed.
					board.seekFrame(0);
					notifyRepaint();
				} else if (command == endCommand) {
					board.seekFrame(board.getLastFrame());
					notifyRepaint();
				} else if (command == propertiesCommand) {
					AppController.editMovie(board);
				} else if (command == exitCommand) {
					AppController.goBack();
				}

			} else if (scene instanceof PagedListView) {
				// The editor is shown again after either command. Only an OK command takes the
				// chosen index as the shape type and enters create mode at step 0, so the next
				// fire creates the shape at the cursor.
				AppController.showEditor(false);
				if (command.getCommandType() == Command.OK) {
					shapeType =
						((PagedListView)scene).getSelectedIndex();
					step = 0;
					setEditing(true, true);
					notifyRepaint();
				}
			}

		}
	}

	//-- Tools Methods ---------------

	/**
	 * moves the cursor to the given board position,
	 * scrolling the board when the position is beyond the margins.
	 */
	private void moveCursorTo(int boardX, int boardY) {
		// Moves the cursor onto a board point. When the point falls on or beyond a margin, the
		// offset changes so the cursor lands exactly on the margin line. Example: margin 12,
		// offsetX 0 and boardX 5 give offsetX 7 and cursorX 12; boardX 300 in a 240-pixel view
		// gives offsetX -73 and cursorX 227.
		final int x = boardX + offsetX;
		final int y = boardY + offsetY;
		if (x <= margin) {
			offsetX = margin - boardX;
		} else if (x >= (viewWidth - margin)) {
			offsetX = viewWidth - margin - boardX - 1;
		}
		if (y <= margin) {
			offsetY = margin - boardY;
		} else if (y >= (viewHeight - margin)) {
			offsetY = viewHeight - margin - boardY - 1;
		}

		// The cursor is recomputed from the new offsets, so it sits on the requested board point
		// in every case. Nothing in the shape changes here.
		cursorX = boardX + offsetX;
		cursorY = boardY + offsetY;

		notifyRepaint();
	}

	/**
	 * resets the status texts to the first step of the shape type.
	 */
	private void updateHint() {
		// Status text 2 gets the id the board reports for the chosen type, while no shape of it
		// exists yet.
		statusText[2] = board.peekPrefixedId(shapeType);
		// Types whose first step edits a numbered point get the hint XY1; all others get plain XY.
		if ((shapeType == 1)
			|| (shapeType == 6)
			|| (shapeType == 7)
			|| (shapeType == 10)
			|| (shapeType == 11)
			|| (shapeType == 13)
			|| (shapeType == 14)
			|| (shapeType == 17) ) {

			statusText[3] = hintLabels[0] + "1";
		} else {
			statusText[3] = hintLabels[0];
		}
	}

	/**
	 * applies the cursor position to the current step of the shape.
	 */
	private void applyToolStep() {
		// Step 0 has no shape property to change, so only a repaint is requested.
		if (step == 0) {
			notifyRepaint();
			return;
		}
		Float xAttr, yAttr, wAttr, hAttr;
		Integer angle;

		// Board positions are the cursor minus the offset. fromPixel's second argument follows one
		// pattern in every branch: 0 with x values, 1 with y, 2 with widths, 3 with heights and 4
		// with property 12. setProperty gets the value, the property number and an index of -1 for
		// single values or a point number for points.
		if (shapeType == 0) {
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.min(dragX, anchorX), 0));
				yAttr = new Float(shape.fromPixel(Math.min(dragY, anchorY), 1));
				wAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX), 2));
				hAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY), 3));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
				shape.setProperty(wAttr, 4, -1);
				shape.setProperty(hAttr, 5, -1);
			}
		} else if (shapeType == 1) {
			// Point 1 is set at step 1 and point 2 at step 2. While movedPoints is 2 (a new
			// shape), step 1 also moves point 2, so both points start together.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			if (step == 1) {
				shape.setProperty(xAttr, 2, 1);
				shape.setProperty(yAttr, 3, 1);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
				}
			} else if (step == 2) {
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
			}
		} else if (shapeType == 2) {
			// Steps 1 and 2 work as for type 0, with the anchor at the top left corner.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.min(dragX, anchorX), 0));
				yAttr = new Float(shape.fromPixel(Math.min(dragY, anchorY), 1));
				wAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX), 2));
				hAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY), 3));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
				shape.setProperty(wAttr, 4, -1);
				shape.setProperty(hAttr, 5, -1);
			} else if (step == 3) {
				// Step 3 sets property 9 as an angle relative to angleBase, normalized, and step 4
				// sets property 8 as an absolute angle. The y difference is anchorY - dragY so
				// that upward on screen counts positive, matching advanceTool, which subtracts the
				// sine term when placing the cursor.
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				// angle relative to the start angle
				angle = new Integer(ImageMath.normalizeAngle(
					ImageMath.toDegrees(
						ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX)))
					- angleBase));
				shape.setProperty(angle, 9, -1);
			} else if (step == 4) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 8, -1);
			}
		} else if (shapeType == 3) {
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.min(dragX, anchorX), 0));
				yAttr = new Float(shape.fromPixel(Math.min(dragY, anchorY), 1));
				wAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX), 2));
				hAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY), 3));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
				shape.setProperty(wAttr, 4, -1);
				shape.setProperty(hAttr, 5, -1);
			}
		} else if (shapeType == 4) {
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.min(dragX, anchorX), 0));
				yAttr = new Float(shape.fromPixel(Math.min(dragY, anchorY), 1));
				wAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX), 2));
				hAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY), 3));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
				shape.setProperty(wAttr, 4, -1);
				shape.setProperty(hAttr, 5, -1);
			} else if (step == 3) {
				// Step 3 sets properties 6 and 7 from the cursor's offset right of and below the
				// anchor, the top left corner set in advanceTool. A cursor left of or above the
				// anchor gives 0 rather than a negative value.
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				if (dragX > anchorX) {
					wAttr = new Float(shape.fromPixel(dragX - anchorX, 2));
				} else {
					wAttr = new Float(0.0F);
				}
				if (dragY > anchorY) {
					hAttr = new Float(shape.fromPixel(dragY - anchorY, 3));
				} else {
					hAttr = new Float(0.0F);
				}
				shape.setProperty(wAttr, 6, -1);
				shape.setProperty(hAttr, 7, -1);
			}
		} else if (shapeType == 5) {
			// A single position, edited only at step 1.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			if (step == 1) {
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			}
		} else if (shapeType == 6) {
			// Three numbered points; movedPoints decides how many points after the current one
			// follow the cursor. For a new shape, step 1 moves all three (movedPoints 3), step 2
			// moves points 2 and 3, and step 3 moves point 3 alone.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			if (step == 1) {
				shape.setProperty(xAttr, 2, 1);
				shape.setProperty(yAttr, 3, 1);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				} else if (movedPoints == 3) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else if (step == 2) {
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else if (step == 3) {
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			}
		} else if (shapeType == 7) {
			// The point numbered by step follows the cursor. movedPoints only exceeds 1 during the
			// first two steps of a new shape, when points 2 and 3 are also set so the first three
			// points start together.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			shape.setProperty(xAttr, 2, step);
			shape.setProperty(yAttr, 3, step);
			if (movedPoints == 2) {
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			} else if (movedPoints == 3) {
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			}
		} else if (shapeType == 8) {
			// The anchor is the center here: step 2 sets the size to twice the cursor's distance
			// from it, e.g. 15 pixels across gives a width of 30. Steps 3 and 4 set properties 10
			// and 11 as absolute angles.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX) * 2, 2));
				yAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY) * 2, 3));
				shape.setProperty(xAttr, 4, -1);
				shape.setProperty(yAttr, 5, -1);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 10, -1);
			} else if (step == 4) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 11, -1);
			}
		} else if (shapeType == 10) {
			// Same point handling as type 7.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			shape.setProperty(xAttr, 2, step);
			shape.setProperty(yAttr, 3, step);
			if (movedPoints == 2) {
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			} else if (movedPoints == 3) {
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			}
		} else if (shapeType == 11) {
			// Two points as for type 1. Step 3 sets property 12 to twice the ImageMath.hypot
			// distance from point 2, the anchor set in advanceTool; offsets 3 and 4 give 10.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, 1);
				shape.setProperty(yAttr, 3, 1);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
				}
			} else if (step == 2) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				// radius from the distance to the anchor
				xAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(xAttr, 12, -1);
			}
		} else if (shapeType == 12) {
			// Rectangle steps as for type 0; step 3 sets property 12 from the top left corner.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.min(dragX, anchorX), 0));
				yAttr = new Float(shape.fromPixel(Math.min(dragY, anchorY), 1));
				wAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX), 2));
				hAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY), 3));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
				shape.setProperty(wAttr, 4, -1);
				shape.setProperty(hAttr, 5, -1);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(xAttr, 12, -1);
			}
		} else if (shapeType == 13) {
			// Points as for type 6; step 4 sets property 12 from point 3, the anchor chosen in
			// advanceTool.
			xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
			yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
			if (step == 1) {
				shape.setProperty(xAttr, 2, 1);
				shape.setProperty(yAttr, 3, 1);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				} else if (movedPoints == 3) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else if (step == 2) {
				shape.setProperty(xAttr, 2, 2);
				shape.setProperty(yAttr, 3, 2);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else if (step == 3) {
				shape.setProperty(xAttr, 2, 3);
				shape.setProperty(yAttr, 3, 3);
			} else if (step == 4) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				wAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(wAttr, 12, -1);
			}
		} else if (shapeType == 14) {
			// Steps 1 to pointCount edit points; the step after them sets property 12 from the
			// last point.
			if (step <= pointCount) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, step);
				shape.setProperty(yAttr, 3, step);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				} else if (movedPoints == 3) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(xAttr, 12, -1);
			}
		} else if (shapeType == 15) {
			// Steps 1 to 4 as for type 8, plus property 12 from the center at step 5.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX) * 2, 2));
				yAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY) * 2, 3));
				shape.setProperty(xAttr, 4, -1);
				shape.setProperty(yAttr, 5, -1);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 10, -1);
			} else if (step == 4) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 11, -1);
			} else if (step == 5) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(xAttr, 12, -1);
			}
		} else if (shapeType == 17) {
			// Same handling as type 14.
			if (step <= pointCount) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, step);
				shape.setProperty(yAttr, 3, step);
				if (movedPoints == 2) {
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				} else if (movedPoints == 3) {
					shape.setProperty(xAttr, 2, 2);
					shape.setProperty(yAttr, 3, 2);
					shape.setProperty(xAttr, 2, 3);
					shape.setProperty(yAttr, 3, 3);
				}
			} else {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(ImageMath.hypot(dragX - anchorX, dragY - anchorY) * 2, 4));
				shape.setProperty(xAttr, 12, -1);
			}
		} else if (shapeType == 23) {
			// Center, size as twice the distance, then property 11 as an absolute angle at step 3;
			// type 24 below works the same way.
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX) * 2, 2));
				yAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY) * 2, 3));
				shape.setProperty(xAttr, 4, -1);
				shape.setProperty(yAttr, 5, -1);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 11, -1);
			}
		} else if (shapeType == 24) {
			if (step == 1) {
				xAttr = new Float(shape.fromPixel(cursorX - offsetX, 0));
				yAttr = new Float(shape.fromPixel(cursorY - offsetY, 1));
				shape.setProperty(xAttr, 2, -1);
				shape.setProperty(yAttr, 3, -1);
			} else if (step == 2) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				xAttr = new Float(shape.fromPixel(Math.abs(dragX - anchorX) * 2, 2));
				yAttr = new Float(shape.fromPixel(Math.abs(dragY - anchorY) * 2, 3));
				shape.setProperty(xAttr, 4, -1);
				shape.setProperty(yAttr, 5, -1);
			} else if (step == 3) {
				dragX = cursorX - offsetX;
				dragY = cursorY - offsetY;
				angle = new Integer(ImageMath.toDegrees(
					ImageMath.atan2((float)(anchorY - dragY), (float)(dragX - anchorX))));
				shape.setProperty(angle, 11, -1);
			}
		}

		// keep the drawing thread from reading the shape while it changes
		synchronized (board) {
			// The lock is the same object run holds while refreshing and painting. After the
			// update, dirty makes run call board.refresh and repaint the cached image even though
			// the frame did not change.
			shape.prepare();
			shape.refresh();
		}
		dirty = true;
		notifyRepaint();
	}

	/**
	 * goes to the next step of the shape; when forward is true and the
	 * last step is passed, the shape is finished.
	 */
	private void advanceTool(boolean forward) {
		// At step 0, forward (fire) makes a new shape in create mode and otherwise ends editing.
		// Backward (key 3) sets step 2 and lets retreatTool step down to step 1, putting the
		// cursor on the first value.
		if (step == 0) {
			if (forward) {
				if (creating) {
					// create a new shape at the cursor position
					if (selection == null) {
						// With no layer at all, a new group is made and added to the board before
						// the shape is placed in it.
						selection = new Group();
						board.addLayer(selection);
					}
					// The shape is prepared and added to the current group before its properties
					// are set.
					shape = Element.create(shapeType);
					shape.prepare();
					selection.addChild(shape);
					step = 1;
					// movedPoints starts at 2 for the two-point types 1 and 11 and at 3 for types
					// 6, 7, 10, 13, 14 and 17, so the later points follow the first one.
					// Variable-point types start with three points.
					if ((shapeType == 1)
						|| (shapeType == 11)) {
						movedPoints = 2;
					} else if ((shapeType == 6)
						|| (shapeType == 7)
						|| (shapeType == 10)
						|| (shapeType == 13)
						|| (shapeType == 14)
						|| (shapeType == 17)) {
						movedPoints = 3;
					} else {
						movedPoints = 1;
					}
					if ((shapeType == 7)
						|| (shapeType == 10)
						|| (shapeType == 14)
						|| (shapeType == 17)) {
						pointCount = 3;
					}
					// Type 2 starts with property 9 at 360; step 3 of applyToolStep replaces it
					// with a relative angle.
					if (shapeType == 2) {
						shape.setProperty(new Integer(360),
							9, -1);
					}
					if ((shapeType == 8)
						|| (shapeType == 15)) {
						// Initial values come from SettingsForm: the side count for types 8 and
						// 15, and the resolution for types 10, 17, 23 and 24.
						shape.setProperty(new Integer(SettingsForm.sideCount),
							26, -1);
					}
					if ((shapeType == 10)
						|| (shapeType == 17)
						|| (shapeType == 23)
						|| (shapeType == 24)) {
						shape.setProperty(new Integer(SettingsForm.resolution),
							28, -1);
					}
					// Colors are stored three ways: property 1 at indices 0 and 1 for types 23 and
					// 24, properties 23 and 24 for types 25 to 31, and setColor for all others.
					if ((shapeType == 23)
						|| (shapeType == 24)) {
						shape.setProperty(new Integer(SettingsForm.foreground),
							1, 0);
						shape.setProperty(new Integer(SettingsForm.background),
							1, 1);
					} else if ((shapeType >= 25) && (shapeType <= 31)) {
						shape.setProperty(new Integer(SettingsForm.foreground),
							23, 0);
						shape.setProperty(new Integer(SettingsForm.background),
							24, 0);
					} else {
						shape.setColor(SettingsForm.foreground);
					}
					// Style bits: 1 for filled and 2 for dotted, so a filled dotted shape gets 3.
					shape.setStyle((SettingsForm.filled ? 1 : 0) | (SettingsForm.dotted ? 2 : 0));
					shape.setThickness(SettingsForm.lineWidth);

					// applyToolStep at step 1 puts the first value at the cursor, and the
					// recursive call advances to step 2 at once. A type with no branch below, such
					// as 5, falls through to the end and is finished by the same fire.
					applyToolStep();
					advanceTool(true);
					return;
				}

				// Fire at step 0 on an existing shape ends editing.
				setEditing(false, false);
				notifyRepaint();
				return;
			} else {
				step = 2;
				retreatTool();
				return;
			}
		}
		// Each type's branch moves to the next step, updates the hint, sets the anchor that
		// applyToolStep measures from, and puts the cursor on the value the new step edits.
		// moveCursorTo does not touch the shape, so values change only when a cursor key is
		// pressed.
		if (shapeType == 0) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				// The anchor is the top left corner, and the cursor goes to the opposite corner at
				// anchor plus size.
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			}
		} else if (shapeType == 1) {
			if (step == 1) {
				step = 2;
				// From step 2 on, only point 2 follows the cursor.
				movedPoints = 1;
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 2) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 3;
				statusText[3] = hintLabels[3];
				// aw and ah are half the width and height in pixels (integer division, so 81
				// becomes 40), and the anchor becomes the center. angleBase stores property 8 so
				// step 3 can measure relative to it, and the cursor goes onto the ellipse at angle
				// 8 + 9.
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0) + aw;
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1) + ah;
				angleBase = ((Integer)shape.getProperty(8, -1)).intValue();
				final int angle = angleBase + ((Integer)shape.getProperty(9, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 4;
				statusText[3] = hintLabels[2];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				// The anchor stays at the center set for step 3; the cursor goes to the angle in
				// property 8.
				final int angle = ((Integer)shape.getProperty(8, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			}
		} else if (shapeType == 3) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			}
		} else if (shapeType == 4) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 3;
				statusText[3] = hintLabels[4];
				// Step 3 measures properties 6 and 7 from the top left corner, and the cursor is
				// placed at their current offset.
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(6, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(7, -1)).floatValue(), 3));
				return;
			}
		} else if (shapeType == 6) {
			if (step == 1) {
				// Leaving step 1 of a new shape, points 2 and 3 still move together; at step 3
				// point 3 moves alone.
				step = 2;
				if (movedPoints == 3) {
					movedPoints = 2;
				}
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 3;
				movedPoints = 1;
				statusText[3] = hintLabels[0] + "3";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 7) {
			// a new point is added while the last two points differ
			boolean updateStep = false;
			// Fire at the last point either adds a point or finishes the shape. Example with 3
			// points: fire at step 3 gives step 4 and compares points 3 and 2. If they are equal,
			// the count drops to 2 and the shape is finished; otherwise point 4 is created at
			// point 3's place and the cursor moves there.
			if (forward) {
				step += 1;
				if (step > pointCount) {
					if (shape.getProperty(2, step - 1).equals(
							shape.getProperty(2, step - 2))
						&& shape.getProperty(3, step - 1).equals(
							shape.getProperty(3, step - 2)))
					{
						// drop the repeated point
						shape.setProperty(new Integer(step - 2),
							27, -1);
						pointCount = step - 2;
					} else {
						shape.setProperty(new Integer(step),
							27, -1);
						pointCount = step;
						// copy last added point to the next step
						shape.setProperty(shape.getProperty(2, step - 1), 2, step);
						shape.setProperty(shape.getProperty(3, step - 1), 3, step);
						updateStep = true;
					}
				} else {
					updateStep = true;
				}
			} else {
				// Key 3 only moves to an existing later point and never adds one; at the last
				// point it does nothing.
				if (step < pointCount) {
					step += 1;
					updateStep = true;
				} else {
					return;
				}
			}
			if (updateStep) {
				// movedPoints steps down 3, 2, 1 as the new shape's first points are passed, so
				// each later point stops following the cursor.
				if (movedPoints == 3) {
					movedPoints = 2;
				} else if (movedPoints == 2)	 {
					movedPoints = 1;
				}
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 8) {
			if (step == 1) {
				// The anchor is the center: the cursor starts at anchor plus half the size, the
				// inverse of the doubling in applyToolStep.
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 3;
				statusText[3] = hintLabels[5];
				// Steps 3 and 4 put the cursor on the ellipse of half-width aw and half-height ah
				// at the angle held in property 10 or 11. The anchor set here stays in use for
				// step 4.
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				final int angle = ((Integer)shape.getProperty(10, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 4;
				statusText[3] = hintLabels[6]; 
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			}
		} else if (shapeType == 10) {
			// Same step logic as type 7.
			boolean updateStep = false;
			if (forward) {
				step += 1;
				if (step > pointCount) {
					if (shape.getProperty(2, step - 1).equals(
							shape.getProperty(2, step - 2))
						&& shape.getProperty(3, step - 1).equals(
							shape.getProperty(3, step - 2)))
					{
						// drop the repeated point
						shape.setProperty(new Integer(step - 2),
							27, -1);
						pointCount = step - 2;
					} else {
						shape.setProperty(new Integer(step),
							27, -1);
						pointCount = step;
						// copy last added point to the next step
						shape.setProperty(shape.getProperty(2, step - 1), 2, step);
						shape.setProperty(shape.getProperty(3, step - 1), 3, step);
						updateStep = true;
					}
				} else {
					updateStep = true;
				}
			} else {
				if (step < pointCount) {
					step += 1;
					updateStep = true;
				} else {
					return;
				}
			}
			if (updateStep) {
				if (movedPoints == 3) {
					movedPoints = 2;
				} else if (movedPoints == 2)	 {
					movedPoints = 1;
				}
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 11) {
			if (step == 1) {
				step = 2;
				movedPoints = 1;
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				// Step 3 anchors at point 2 and puts the cursor to its right by half of property
				// 12, undoing the doubling in applyToolStep.
				step = 3;
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			}
		} else if (shapeType == 12) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				// Step 3 anchors at the top left corner for property 12.
				step = 3;
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			}
		} else if (shapeType == 13) {
			if (step == 1) {
				step = 2;
				if (movedPoints == 3) {
					movedPoints = 2;
				}
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 3;
				movedPoints = 1;
				statusText[3] = hintLabels[0] + "3";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1));
				return;
			} else if (step == 3) {
				// Step 4 anchors at point 3 for property 12.
				step = 4;
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			}
		} else if (shapeType == 14) {
			// As for type 7, except that a dropped repeated point leads to the property 12 step,
			// pointCount + 1, anchored at the last point, instead of finishing. The fire at that
			// step falls through to the end, because step already exceeds pointCount.
			boolean updateStep = false;
			if (forward) {
				if (step <= pointCount) {
					step += 1;
					if (step > pointCount) {
						if (shape.getProperty(2, step - 1).equals(
								shape.getProperty(2, step - 2))
							&& shape.getProperty(3, step - 1).equals(
								shape.getProperty(3, step - 2)))
						{
							// drop the repeated point and go to the radius
							shape.setProperty(new Integer(step - 2),
								27, -1);
							pointCount = step - 2;
							step = pointCount + 1;
							statusText[3] = hintLabels[7];
							anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
							anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
							moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
								anchorY);
							return;
						} else {
							shape.setProperty(new Integer(step),
								27, -1);
							pointCount = step;
							// copy last added point to the next step
							shape.setProperty(shape.getProperty(2, step - 1), 2, step);
							shape.setProperty(shape.getProperty(3, step - 1), 3, step);
							updateStep = true;
						}
					} else {
						updateStep = true;
					}
				}
			} else {
				if (step < pointCount) {
					step += 1;
					updateStep = true;
				} else if (step == pointCount) {
					step = pointCount + 1;
					statusText[3] = hintLabels[7];
					anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
					anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
					moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
						anchorY);
					return;
				} else {
					return;
				}
			}
			if (updateStep) {
				if (movedPoints == 3) {
					movedPoints = 2;
				} else if (movedPoints == 2)	 {
					movedPoints = 1;
				}
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 15) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 3;
				statusText[3] = hintLabels[5];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				final int angle = ((Integer)shape.getProperty(10, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 4;
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 4) {
				// Step 5 keeps the center anchor from the earlier steps and puts the cursor right
				// of it by half of property 12.
				step = 5;
				statusText[3] = hintLabels[7];
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			}
		} else if (shapeType == 17) {
			// Same step logic as type 14.
			boolean updateStep = false;
			if (forward) {
				if (step <= pointCount) {
					step += 1;
					if (step > pointCount) {
						if (shape.getProperty(2, step - 1).equals(
								shape.getProperty(2, step - 2))
							&& shape.getProperty(3, step - 1).equals(
								shape.getProperty(3, step - 2)))
						{
							// drop the repeated point and go to the radius
							shape.setProperty(new Integer(step - 2),
								27, -1);
							pointCount = step - 2;
							step = pointCount + 1;
							statusText[3] = hintLabels[7];
							anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
							anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
							moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
								anchorY);
							return;
						} else {
							shape.setProperty(new Integer(step),
								27, -1);
							pointCount = step;
							// copy last added point to the next step
							shape.setProperty(shape.getProperty(2, step - 1), 2, step);
							shape.setProperty(shape.getProperty(3, step - 1), 3, step);
							updateStep = true;
						}
					} else {
						updateStep = true;
					}
				}
			} else {
				if (step < pointCount) {
					step += 1;
					updateStep = true;
				} else if (step == pointCount) {
					step = pointCount + 1;
					statusText[3] = hintLabels[7];
					anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
					anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
					moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
						anchorY);
					return;
				} else {
					return;
				}
			}
			if (updateStep) {
				if (movedPoints == 3) {
					movedPoints = 2;
				} else if (movedPoints == 2)	 {
					movedPoints = 1;
				}
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 23) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				// Step 3 keeps the center anchor from step 2 and puts the cursor on the ellipse at
				// the angle in property 11; type 24 below works the same way.
				step = 3;
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			}
		} else if (shapeType == 24) {
			if (step == 1) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 3;
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			}
		}

		// past the last step: the shape is finished
		if (forward) {
			if (creating) {
				step = 0;
				updateHint();
			} else {
				setEditing(false, false);
			}
			notifyRepaint();
		}
	}

	/**
	 * goes to the previous step of the shape; from step 0 it starts
	 * at the last step.
	 */
	private void retreatTool() {
		// At step 0 with no shape there is nothing to revisit. Otherwise the type is re-read from
		// shape, so the steps match the last shape created or edited rather than the type chosen
		// for creation.
		if (step == 0) {
			if (shape == null) {
				return;
			}
			shapeType = Element.typeCode(shape);
		}
		if (shapeType == 0) {
			// Each branch jumps from step 0, or from one past the last step, to the last step and
			// shows the shape name; from any other step it goes one step back. Anchors and cursor
			// are set the same way advanceTool sets them when entering that step.
			if ((step == 0)
				|| (step == 3)) {

				step = 2;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 1) {
			if ((step == 0)
				|| (step == 3)) {

				step = 2;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0] + "1";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 2) {
			if ((step == 0)
				|| (step == 5)) {

				step = 4;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[2];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0) + aw;
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1) + ah;
				final int angle = ((Integer)shape.getProperty(8, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 4) {
				step = 3;
				statusText[3] = hintLabels[3];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0) + aw;
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1) + ah;
				// This branch reloads angleBase, which step 3 of applyToolStep subtracts from the
				// measured angle.
				angleBase = ((Integer)shape.getProperty(8, -1)).intValue();
				final int angle = angleBase + ((Integer)shape.getProperty(9, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 3) {
			if ((step == 0)
				|| (step == 3)) {

				step = 2;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 4) {
			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[4];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(6, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(7, -1)).floatValue(), 3));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 5) {
			// Type 5 has only step 1.
			if ((step == 0)
				|| (step == 2)) {

				step = 1;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 6) {
			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[0] + "3";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0] + "1";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 7) {
			// The last step is pointCount; at step 1 there is no earlier step and nothing changes.
			if ((step == 0)
				|| (step == (pointCount + 1))) {

				step = pointCount;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			} else if (step > 1) {
				step -= 1;
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 8) {
			if ((step == 0)
				|| (step == 5)) {

				step = 4;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[6]; 
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 4) {
				// The anchor used here is the center set when step 4 was entered.
				step = 3;
				statusText[3] = hintLabels[5];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(10, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 10) {
			if ((step == 0)
				|| (step == (pointCount + 1))) {

				step = pointCount;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			} else if (step > 1) {
				step -= 1;
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 11) {
			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0] + "1";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 12) {
			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2),
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 13) {
			if ((step == 0)
				|| (step == 5)) {

				step = 4;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step == 4) {
				step = 3;
				statusText[3] = hintLabels[0] + "3";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 3)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 3)).floatValue(), 1));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[0] + "2";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 2)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 2)).floatValue(), 1));
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0] + "1";
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, 1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, 1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 14) {
			// The last step is pointCount + 1, the property 12 step anchored at the last point, so
			// one past it is pointCount + 2.
			if ((step == 0)
				|| (step == (pointCount + 2))) {

				step = pointCount + 1;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step > 1) {
				step -= 1;
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 15) {
			// Five steps; steps 4 and 5 reuse the center anchor.
			if ((step == 0)
				|| (step == 6)) {

				step = 5;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step == 5) {
				step = 4;
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 4) {
				step = 3;
				statusText[3] = hintLabels[5];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				final int angle = ((Integer)shape.getProperty(10, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 17) {
			if ((step == 0)
				|| (step == (pointCount + 2))) {

				step = pointCount + 1;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[7];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, pointCount)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, pointCount)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(12, -1)).floatValue(), 4) / 2,
					anchorY);
				return;
			} else if (step > 1) {
				step -= 1;
				statusText[3] = hintLabels[0] + Integer.toString(step);
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, step)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, step)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 23) {
			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
				return;
			}
		} else if (shapeType == 24) {

			if ((step == 0)
				|| (step == 4)) {

				step = 3;
				statusText[2] = shape.getName();
				statusText[3] = hintLabels[6];
				final int aw = shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2;
				final int ah = shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2;
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				final int angle = ((Integer)shape.getProperty(11, -1)).intValue();
				moveCursorTo(
					anchorX + (int)(ImageMath.cos(angle) * aw),
					anchorY - (int)(ImageMath.sin(angle) * ah));
				return;
			} else if (step == 3) {
				step = 2;
				statusText[3] = hintLabels[1];
				anchorX = shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0);
				anchorY = shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1);
				moveCursorTo(anchorX + shape.toPixel(((Float)shape.getProperty(4, -1)).floatValue(), 2) / 2,
					anchorY + shape.toPixel(((Float)shape.getProperty(5, -1)).floatValue(), 3) / 2);
				return;
			} else if (step == 2) {
				step = 1;
				statusText[3] = hintLabels[0];
				moveCursorTo(shape.toPixel(((Float)shape.getProperty(2, -1)).floatValue(), 0),
					shape.toPixel(((Float)shape.getProperty(3, -1)).floatValue(), 1));
			}
		}
	}

	/**
	 * adds the edited shape to the history, with the attributes
	 * that hold its points.
	 */
	private void recordStep() {
		// Adds the shape's list of edited properties to history at most once; a shape already
		// listed (the same object) is skipped.
		ColorEntryList colorEntryList;
		for (int i = 0; i < history.size(); i++) {
			colorEntryList =
				(ColorEntryList)history.elementAt(i);
			if (colorEntryList.getSource() == shape) {
				return;
			}
		}

		// Entries are (property, index) pairs chosen per type; at commit, changeRange is called on
		// the whole list.
		colorEntryList = new ColorEntryList(shape);

		if (shapeType == 1) {
			colorEntryList.addItem(2, 1);
			colorEntryList.addItem(3, 1);
			colorEntryList.addItem(2, 2);
			colorEntryList.addItem(3, 2);
		} else if (shapeType == 2) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(8, -1);
			colorEntryList.addItem(9, -1);
		} else if (shapeType == 3) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
		} else if (shapeType == 4) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(6, -1);
			colorEntryList.addItem(7, -1);
		} else if (shapeType == 5) {
			colorEntryList.addItem(2, 1);
			colorEntryList.addItem(3, 1);
		} else if (shapeType == 6) {
			colorEntryList.addItem(2, 1);
			colorEntryList.addItem(3, 1);
			colorEntryList.addItem(2, 2);
			colorEntryList.addItem(3, 2);
			colorEntryList.addItem(2, 3);
			colorEntryList.addItem(3, 3);
		} else if (shapeType == 7) {
			// Covers the points counted at recording time, e.g. 4 points add 8 entries.
			for (int i = 1; i <= pointCount; i++) {
				colorEntryList.addItem(2, i);
				colorEntryList.addItem(3, i);
			}
		} else if (shapeType == 8) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(10, -1);
			colorEntryList.addItem(11, -1);
		} else if (shapeType == 10) {
			for (int i = 1; i <= pointCount; i++) {
				colorEntryList.addItem(2, i);
				colorEntryList.addItem(3, i);
			}
		} else if (shapeType == 11) {
			colorEntryList.addItem(2, 1);
			colorEntryList.addItem(3, 1);
			colorEntryList.addItem(2, 2);
			colorEntryList.addItem(3, 2);
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 12) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 13) {
			colorEntryList.addItem(2, 1);
			colorEntryList.addItem(3, 1);
			colorEntryList.addItem(2, 2);
			colorEntryList.addItem(3, 2);
			colorEntryList.addItem(2, 3);
			colorEntryList.addItem(3, 3);
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 14) {
			for (int i = 1; i <= pointCount; i++) {
				colorEntryList.addItem(2, i);
				colorEntryList.addItem(3, i);
			}
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 15) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(10, -1);
			colorEntryList.addItem(11, -1);
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 17) {
			for (int i = 1; i <= pointCount; i++) {
				colorEntryList.addItem(2, i);
				colorEntryList.addItem(3, i);
			}
			colorEntryList.addItem(12, -1);
		} else if (shapeType == 23) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(11, -1);
		} else if (shapeType == 24) {
			colorEntryList.addItem(2, -1);
			colorEntryList.addItem(3, -1);
			colorEntryList.addItem(4, -1);
			colorEntryList.addItem(5, -1);
			colorEntryList.addItem(11, -1);
		}

		// The new list stays in history until the next commit empties it.
		history.addElement(colorEntryList);
	}
}
