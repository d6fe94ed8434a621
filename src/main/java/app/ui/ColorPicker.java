package app.ui;

import app.text.BaseCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Color picker canvas.
 *
 */
public final class ColorPicker extends BaseCanvas implements Runnable {

	private int cellSize;

	private Font titleFont;

	private Font smallFont;

	private int fontHeight;

	private int smallFontHeight;

	private int width;

	private int height;

	private int textPadX;

	private int textPadY;

	private int headerHeight;

	private int titleWidth;

	private Image background;

	private int sliderX;

	private int sliderWidth;

	private int rowHeight;

	/**
	 * Top y of the five rows in order: red, green, blue, alpha, preview.
	 */
	private int[] rowY;

	private int red;

	private int green;

	private int blue;

	private int alpha;

	private int[] redBar;

	private int[] greenBar;

	private int[] blueBar;

	private int[] alphaBar;

	private int[] previewBar;

	private boolean showBars;

	private String hexText;

	private int hexX;

	private int hexY;

	private SoftKeyBar menu;

	private Image buffer;

	private Graphics bufferGraphics;

	// Threading
	private Thread thread;

	private Object lock;

	private boolean waiting;

	/** A wake asked while the renderer is busy is kept, not lost. */
	private boolean pending;

	private boolean dirty;

	// Input
	private KeyRepeater keyHandler;

	/**
	 * Constructor.
	 */
	public ColorPicker() {
		// Initialize lists
		rowY = new int[5];

		// Calculate shared screen dimensions
		setFullScreen(true);
		width = getScreenWidth();
		height = getScreenHeight();

		// Initialize the back buffer
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();

		// Load fonts
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Calculate shared font dimensions
		fontHeight = titleFont.getHeight();
		smallFontHeight = smallFont.getHeight();

		// Initialize header metrics
		titleWidth = titleFont.stringWidth(LocaleStrings.strings[100]) + fontHeight * 1;
		headerHeight = fontHeight * 3 / 2;
		textPadX = fontHeight / 2;
		textPadY = (headerHeight - fontHeight) / 2;

		// Initialize the menu
		menu = new SoftKeyBar(getDisplayable(), null, width, height, Font.SIZE_SMALL, true, false, false, false);

		// Calculate the color bar heights
		rowHeight = (height - headerHeight - menu.getBarHeight() - (fontHeight << 1)) / 5;
		// rowHeight must be at least 4 here; a smaller value gives a cellSize of 0, and the modulo
		// below throws ArithmeticException.
		cellSize = rowHeight / 4; // checkerboard cell size
		// Example: a 48-pixel row gives 12-pixel cells and stays 48, then 50 with the one-pixel
		// border on each side.
		rowHeight -= rowHeight % cellSize; // make row height a multiple of cell size
		rowHeight += 2; // add room for border around gradients

		// Calculate the color bar width
		sliderWidth = width - smallFontHeight;
		sliderWidth -= sliderWidth % cellSize; // make width a multiple of cell size
		sliderWidth += 2;
		sliderX = (width - sliderWidth) / 2;

		// Calculate color bar offsets
		rowY[0] = headerHeight + (height - headerHeight - menu.getBarHeight() - (rowHeight - 1) * 5) / 2;
		rowY[1] = rowY[0] + rowHeight - 1;
		rowY[2] = rowY[1] + rowHeight - 1;
		rowY[3] = rowY[2] + rowHeight - 1;
		rowY[4] = rowY[3] + rowHeight - 1;

		// Calculate hex string position
		hexX = sliderX + smallFontHeight / 2;
		hexY = rowY[4] + (rowHeight - smallFontHeight) / 2;

		// Create the background pattern image
		background = createClearImage(sliderWidth, rowHeight, cellSize);

		// Allocate space for the color bar pixel arrays
		redBar = new int[sliderWidth];
		greenBar = new int[sliderWidth];
		blueBar = new int[sliderWidth];
		alphaBar = new int[sliderWidth];
		previewBar = new int[sliderWidth];

		// Initialize flags
		showBars = true;

		// Create menu commands
		addMenuCommand(new Command(LocaleStrings.strings[7], Command.OK, 1));
		addMenuCommand(new Command(LocaleStrings.strings[99], Command.ITEM, 2));
		addMenuCommand(new Command(LocaleStrings.strings[9], Command.CANCEL, 3));

		// Create and start painting thread
		lock = new Object();
		thread = new Thread(this);
		thread.start();

		// Initialize the key repeat handler
		keyHandler = new KeyRepeater(this);
	}

	/**
	 * Creates a white image covered with a black checkerboard pattern.
	 */
	private static Image createClearImage(int width, int height, int cellSize) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		boolean offset = false;
		int step = cellSize << 1;
		// Columns alternate between starting at 0 and at cellSize. Each steps by two cells, which
		// gives a checkerboard.
		for (int x = 0; x < width; x += cellSize) {
			int y;
			if (offset) {
				y = cellSize;
				offset = false;
			} else {
				y = 0;
				offset = true;
			}
			for (; y < height; y += step) {
				g.fillRect(x, y, cellSize, cellSize);
			}
		}
		return image;
	}

	/**
	 * Informs the picker to show or hide the color bars.
	 * 
	 * @param showBars
	 *            <code>true</code> to show the color bars, <code>false</code> to
	 *            hide them
	 */
	public final void setShowBars(boolean showBars) {
		this.showBars = showBars;

		// Reset bars if they are hidden
		if (!this.showBars) {
			// Plain ramps with zero alpha. The colour bars are then drawn without alpha
			// processing, so they show as opaque channel ramps.
			fillGradient(alphaBar, 0, 0, 0, 0, 255, 0, 0, 0);
			fillGradient(redBar, 0, 0, 0, 0, 0, 255, 0, 0);
			fillGradient(greenBar, 0, 0, 0, 0, 0, 0, 255, 0);
			fillGradient(blueBar, 0, 0, 0, 0, 0, 0, 0, 255);
		}
	}

	/**
	 * Sets the current ARGB color.
	 * 
	 * @param color
	 *            packed 32-bit ARGB color
	 */
	public final void setColor(int color) {
		// Unsigned shift keeps alpha within 0..255 for colours with the top bit set, e.g.
		// 0x80FF0000 gives 128 rather than -128.
		alpha = color >>> 24;
		red = color >> 16 & 255;
		green = color >> 8 & 255;
		blue = color & 255;
		wakeRenderer();
	}

	/**
	 * Returns the current ARGB color.
	 * 
	 * @return packed 32-bit ARGB color
	 */
	public final int getColor() {
		// Each channel stays within 0..255, so the OR never mixes bits. toHexString drops leading
		// zeros, e.g. alpha 0 gives "123456".
		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	/**
	 * Wakes the rendering thread.
	 */
	private void wakeRenderer() {
		synchronized (lock) {
			pending = true;
			lock.notifyAll();
		}
	}

	/**
	 * Marks the screen dirty.
	 */
	public final void onShow() {
		dirty = true;
		wakeRenderer();
	}

	/**
	 * Clears the dirty flag and stops the key repeating thread.
	 */
	public final void onHide() {
		// With dirty cleared the renderer still updates the buffer but stops requesting repaints.
		dirty = false;
		keyHandler.stop();
	}

	/**
	 * Copies the back buffer to the given graphics context.
	 */
	public final void paint(Graphics g) {
		// Locking on the buffer keeps paint from copying a frame the renderer is still drawing.
		synchronized (buffer) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Renders the picker into the back buffer whenever woken.
	 */
	public final void run() {

		try {
			while (true) {

				// Wait for something to paint...

				synchronized (lock) {
					// Pending is consumed before rendering, so colour changes made during this
					// pass wake another pass rather than being lost.
					waiting = false;
					lock.notifyAll();
					while (!pending) {
						lock.wait();
					}
					pending = false;
					waiting = true;
				}

				// Update the preview bar

				fillGradient(previewBar, alpha, red, green, blue, alpha, red, green, blue);

				// Update the gradient bars

				if (showBars) {
					// Each bar varies one channel from 0 to 255 and holds the other three at the
					// current colour.
					fillGradient(alphaBar, 0, red, green, blue, 255, red, green, blue);
					fillGradient(redBar, alpha, 0, green, blue, alpha, 255, green, blue);
					fillGradient(greenBar, alpha, red, 0, blue, alpha, red, 255, blue);
					fillGradient(blueBar, alpha, red, green, 0, alpha, red, green, 255);
				}

				// Update hex string
				hexText = Integer.toHexString(getColor()).toUpperCase();

				// Paint in the back buffer
				synchronized (buffer) {

					// Clear the back buffer
					bufferGraphics.setColor(Palette.background);
					bufferGraphics.fillRect(0, 0, width, height);

					// Paint the screen title
					bufferGraphics.setColor(Palette.text);
					bufferGraphics.setFont(titleFont);
					bufferGraphics.drawString(LocaleStrings.strings[100], textPadX, textPadY, Graphics.TOP | Graphics.LEFT);

					// Separate header with line
					bufferGraphics.setColor(Palette.border);
					bufferGraphics.drawLine(0, headerHeight, titleWidth, headerHeight);

					// Restrict painting to the color bar area
					bufferGraphics.setClip(sliderX, rowY[0], sliderWidth, (rowHeight - 1) * 5 + 1);

					// Draw background images for alpha blending
					bufferGraphics.drawImage(background, sliderX + 1, rowY[0] + 1, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(background, sliderX + 1, rowY[1] + 1, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(background, sliderX + 1, rowY[2] + 1, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(background, sliderX + 1, rowY[3] + 1, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(background, sliderX + 1, rowY[4] + 1, Graphics.TOP | Graphics.LEFT);

					// Paint the individual gradient bars
					for (int i = 0; i < rowHeight; i++) {
						bufferGraphics.drawRGB(redBar, 0, sliderWidth, sliderX, rowY[0] + i, sliderWidth, 1, showBars);
						bufferGraphics
								.drawRGB(greenBar, 0, sliderWidth, sliderX, rowY[1] + i, sliderWidth, 1, showBars);
						bufferGraphics.drawRGB(blueBar, 0, sliderWidth, sliderX, rowY[2] + i, sliderWidth, 1, showBars);
						// The alpha bar always blends over the checkerboard. The other bars honour
						// alpha only while the bars are shown.
						bufferGraphics.drawRGB(alphaBar, 0, sliderWidth, sliderX, rowY[3] + i, sliderWidth, 1, true);
						bufferGraphics.drawRGB(previewBar, 0, sliderWidth, sliderX, rowY[4] + i, sliderWidth, 1,
								showBars);
					}

					// Calculate the inverse and contrasting colors for the indicators
					int color = getColor();
					int gray = alpha << 16 | alpha << 8 | alpha;

					// Paint the red indicator
					bufferGraphics.setColor(color ^ 0xC0C0C0);
					// Maps 0..255 onto the bar width, e.g. width 202 and value 255 give sliderX +
					// 201, the last column.
					int xRed = sliderX + sliderWidth * red / 256;
					bufferGraphics.drawLine(xRed, rowY[0], xRed, rowY[0] + 3);
					bufferGraphics.drawLine(xRed - 1, rowY[0] + 2, xRed + 1, rowY[0] + 2);
					bufferGraphics.drawLine(xRed - 2, rowY[0] + 1, xRed + 2, rowY[0] + 1);
					bufferGraphics.drawLine(xRed, rowY[0] + rowHeight - 1, xRed, rowY[0] + rowHeight - 4);
					bufferGraphics.drawLine(xRed - 1, rowY[0] + rowHeight - 3, xRed + 1, rowY[0] + rowHeight - 3);
					bufferGraphics.drawLine(xRed - 2, rowY[0] + rowHeight - 2, xRed + 2, rowY[0] + rowHeight - 2);

					// Paint the green indicator
					bufferGraphics.setColor(color ^ 0xC0C0C0);
					int xGreen = sliderX + sliderWidth * green / 256;
					bufferGraphics.drawLine(xGreen, rowY[1], xGreen, rowY[1] + 3);
					bufferGraphics.drawLine(xGreen - 1, rowY[1] + 2, xGreen + 1, rowY[1] + 2);
					bufferGraphics.drawLine(xGreen - 2, rowY[1] + 1, xGreen + 2, rowY[1] + 1);
					bufferGraphics.drawLine(xGreen, rowY[1] + rowHeight - 1, xGreen, rowY[1] + rowHeight - 4);
					bufferGraphics.drawLine(xGreen - 1, rowY[1] + rowHeight - 3, xGreen + 1, rowY[1] + rowHeight - 3);
					bufferGraphics.drawLine(xGreen - 2, rowY[1] + rowHeight - 2, xGreen + 2, rowY[1] + rowHeight - 2);

					// Paint the blue indicator
					bufferGraphics.setColor(color ^ 0xC0C0C0);
					int xBlue = sliderX + sliderWidth * blue / 256;
					bufferGraphics.drawLine(xBlue, rowY[2], xBlue, rowY[2] + 3);
					bufferGraphics.drawLine(xBlue - 1, rowY[2] + 2, xBlue + 1, rowY[2] + 2);
					bufferGraphics.drawLine(xBlue - 2, rowY[2] + 1, xBlue + 2, rowY[2] + 1);
					bufferGraphics.drawLine(xBlue, rowY[2] + rowHeight - 1, xBlue, rowY[2] + rowHeight - 4);
					bufferGraphics.drawLine(xBlue - 1, rowY[2] + rowHeight - 3, xBlue + 1, rowY[2] + rowHeight - 3);
					bufferGraphics.drawLine(xBlue - 2, rowY[2] + rowHeight - 2, xBlue + 2, rowY[2] + rowHeight - 2);

					// Paint the alpha indicator
					bufferGraphics.setColor(color ^ gray);
					int xAlpha = sliderX + sliderWidth * alpha / 256;
					bufferGraphics.drawLine(xAlpha, rowY[3], xAlpha, rowY[3] + 3);
					bufferGraphics.drawLine(xAlpha - 1, rowY[3] + 2, xAlpha + 1, rowY[3] + 2);
					bufferGraphics.drawLine(xAlpha - 2, rowY[3] + 1, xAlpha + 2, rowY[3] + 1);
					bufferGraphics.drawLine(xAlpha, rowY[3] + rowHeight - 1, xAlpha, rowY[3] + rowHeight - 4);
					bufferGraphics.drawLine(xAlpha - 1, rowY[3] + rowHeight - 3, xAlpha + 1, rowY[3] + rowHeight - 3);
					bufferGraphics.drawLine(xAlpha - 2, rowY[3] + rowHeight - 2, xAlpha + 2, rowY[3] + rowHeight - 2);

					// Draw the hexadecimal string
					bufferGraphics.setFont(smallFont);
					if (showBars) {
						bufferGraphics.setColor(color);
						// A 7x7 block of offset copies in the colour itself forms a halo behind
						// the contrasting text drawn next.
						drawOutlineString(bufferGraphics, hexText, hexX, hexY, 3);
					}
					bufferGraphics.setColor(color ^ 0xC0C0C0);
					bufferGraphics.drawString(hexText, hexX, hexY, Graphics.TOP | Graphics.LEFT);

					// Add borders around gradient bars
					bufferGraphics.setColor(Palette.border);
					bufferGraphics.drawRect(sliderX, rowY[0], sliderWidth - 1, rowHeight - 1);
					bufferGraphics.drawRect(sliderX, rowY[1], sliderWidth - 1, rowHeight - 1);
					bufferGraphics.drawRect(sliderX, rowY[2], sliderWidth - 1, rowHeight - 1);
					bufferGraphics.drawRect(sliderX, rowY[3], sliderWidth - 1, rowHeight - 1);
					bufferGraphics.drawRect(sliderX, rowY[4], sliderWidth - 1, rowHeight - 1);

					// Clear the clip rect
					bufferGraphics.setClip(0, 0, width, height);

					// Paint the menu
					menu.paint(bufferGraphics);
				}

				// Schedule a repaint if the dirty flag is set
				if (dirty) {
					requestRepaint();
				}
			}
		} catch (InterruptedException e) {
			// Allow the thread to exit
		}
	}

	/**
	 * Draws the string repeatedly around the given position, filling a square
	 * of the given radius.
	 */
	private static void drawOutlineString(Graphics g, String text, int x, int y, int radius) {
		for (int px = x - radius; px <= x + radius; px++) {
			for (int py = y - radius; py <= y + radius; py++) {
				g.drawString(text, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Adds a command to the custom menu.
	 * 
	 * @param command
	 *            command to add
	 */
	private void addMenuCommand(Command command) {
		menu.addCommand(command);
	}

	/**
	 * Sets the command listener for user actions.
	 * 
	 * @param listener
	 *            listener that responds to user actions
	 */
	public final void setListener(CommandListener listener) {
		menu.setCommandListener(listener);
	}

	/**
	 * Handles a key press.
	 */
	public final void onKeyPressed(int keyCode) {
		// Handle keys for the menu
		if (menu.handleKeyPressed(keyCode)) {
			wakeRenderer();
			return;
		}
		// Handle the key press with the repeating key handler
		keyHandler.post(keyCode);
		// Adjust the color channels
		if (keyCode == Canvas.KEY_NUM1 && red > 0) {
			red--;
		} else if (keyCode == Canvas.KEY_NUM3 && red < 255) {
			red++;
		} else if (keyCode == Canvas.KEY_NUM4 && green > 0) {
			green--;
		} else if (keyCode == Canvas.KEY_NUM6 && green < 255) {
			green++;
		} else if (keyCode == Canvas.KEY_NUM7 && blue > 0) {
			blue--;
		} else if (keyCode == Canvas.KEY_NUM9 && blue < 255) {
			blue++;
		} else if (keyCode == Canvas.KEY_STAR && alpha > 0) {
			alpha--;
		} else if (keyCode == Canvas.KEY_POUND && alpha < 255) {
			alpha++;
		} else if (keyCode == Canvas.KEY_NUM2) {
			// XOR with 0xFF maps v to 255 - v, e.g. 64 becomes 191.
			red ^= 0xFF;
		} else if (keyCode == Canvas.KEY_NUM5) {
			green ^= 0xFF;
		} else if (keyCode == Canvas.KEY_NUM8) {
			blue ^= 0xFF;
		} else if (keyCode == Canvas.KEY_NUM0) {
			alpha ^= 0xFF;
		} else {
			return;
		}
		wakeRenderer();
	}

	/**
	 * Handles a key release.
	 */
	public final void onKeyReleased(int keyCode) {
		// Stop the key repeat handler
		keyHandler.stop();
		// Handle keys for the menu
		if (menu.handleKeyReleased(keyCode)) {
			wakeRenderer();
			return;
		}
	}

	/**
	 * Handles a repeated key.
	 */
	public final void onKeyRepeated(int keyCode) {
		// Repeat the key press when the menu allows it
		if (menu.isIdle()) {
			onKeyPressed(keyCode);
		}
	}

	/**
	 * Fills the given array with an ARGB gradient spanning from the start color to
	 * the end color.
	 * 
	 * @param bar
	 *            array to fill
	 * @param sa
	 *            alpha channel of start color
	 * @param sr
	 *            red channel of start color
	 * @param sg
	 *            green channel of start color
	 * @param sb
	 *            blue channel of start color
	 * @param ea
	 *            alpha channel of end color
	 * @param er
	 *            red channel of end color
	 * @param eg
	 *            green channel of end color
	 * @param eb
	 *            blue channel of end color
	 */
	private static void fillGradient(int[] bar, int sa, int sr, int sg, int sb, int ea, int er, int eg, int eb) {
		// The end colours are set directly. The bar needs at least 2 entries, or the end colour
		// overwrites the start.
		bar[0] = sa << 24 | sr << 16 | sg << 8 | sb;
		bar[bar.length - 1] = ea << 24 | er << 16 | eg << 8 | eb;
		int rem, len; // for middle colors
		len = bar.length - 2;
		for (int i = 1; i <= len; i++) {
			// Division binds tighter than the shift. The last inner entry (i = len) already equals
			// the end colour, e.g. with length 4, bar[1] is the midpoint and bar[2] and bar[3]
			// both hold the end colour.
			rem = len - i;
			bar[i] = (sa * rem + ea * i) / len << 24 | (sr * rem + er * i) / len << 16
					| (sg * rem + eg * i) / len << 8 | (sb * rem + eb * i) / len;
		}
	}
}
