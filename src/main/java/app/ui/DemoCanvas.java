/*
 * Draws a full-screen title screen with a two-line title and one page of menu boxes scattered at
 * random spots, optionally over an animation layer moved by a background thread. The constructor
 * measures fonts and fixes the title positions, onShow lays out the boxes and starts the animator
 * when ResourceManager.animate is set, and paint draws from those layouts. onHide clears running,
 * which ends the thread's loop. Keys move the selection with wraparound or report the selected
 * entry's id to the SelectionListener; while menuOpen is set, a digit key picks an entry directly.
 */
package app.ui;

import app.core.XorShiftRandom;
import app.text.BaseCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Title screen with the main menu, drawn over an optional background animation.
 */
public final class DemoCanvas extends BaseCanvas implements Runnable {

    private Font itemFont;
    private Font smallFont;
    private Font titleFont;
    private int width;
    private int height;

    private int headerHeight;
    /**
     * Title x and y are at [0] and [1]; subtitle x and y are at [2] and [3].
     */
    private int[] titlePositions = new int[4];
    private SelectionListener listener;
    private int pageIndex;
    /**
     * One row per entry: [0],[1] box x and y, [2],[3] box width and height, [4],[5] text x and y.
     * Filled by onShow.
     */
    private int[][] itemBounds;
    private int selection;
    /**
     * While set, the next key press is used only as a digit shortcut or '*', then the flag clears.
     */
    private boolean menuOpen;
    private AnimationLayer animation;
    /**
     * Both are volatile because the animator thread reads them while the UI thread changes them.
     */
    private volatile boolean running = false;
    private volatile Thread animator;
    private long frameDelay;
    private static XorShiftRandom random = new XorShiftRandom();

    /** Returns a random value in [0, upper); the lower bound is not used. */
    private static int randomInt(int lower, int upper) {
        if (upper == 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit so the remainder is never negative; for example,
        // upper 100 yields 0..99.
        return (random.next() >>> 1) % upper;
    }
    /**
     * Each row is a page; each value is both a LocaleStrings index for the label and the id passed
     * to onSelected.
     */
    private static int[][] MENU_ITEMS = {
        {0, 1, 15, 8, 2, 4}
    };

    public DemoCanvas() {
        setFullScreen(true);
        width = getScreenWidth();
        height = getScreenHeight();
        animation = new AnimationLayer(1, 1, width - 2, height - 2);
        frameDelay = animation.getInterval();
        itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Leaves room for the title plus two small-font lines; for example, title height 20 and
        // small height 12 give 44.
        headerHeight = titleFont.getHeight() + (smallFont.getHeight() << 1);
        titlePositions[0] = (width - titleFont.stringWidth("VIArt")) / 2;
        titlePositions[1] = 0;
        titlePositions[2] = (width - smallFont.stringWidth("The Art of Vector Animation")) / 2;
        titlePositions[3] = titleFont.getHeight();
        int page = 0;
        if (page < MENU_ITEMS.length) {
            pageIndex = page;
            itemBounds = new int[MENU_ITEMS[pageIndex].length][6];
            selection = 0;
        }
    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public final void onKeyPressed(int keyCode) {
        int item;
        // Clearing the flag first means exactly one key is taken as a shortcut.
        if (menuOpen) {
            menuOpen = false;
            if (keyCode == '*') {
                AppController.handleShortcut(this);
            } else {
                // Key '1' maps to index 0; for example, '3' gives item 2, which reports id 15.
                item = keyCode - '1';
                if (item >= 0 && item < MENU_ITEMS[pageIndex].length
                        && listener != null) {
                    listener.onSelected(MENU_ITEMS[pageIndex][item]);
                }
            }
        } else {
            int action = mapKey(keyCode);
            if (action == keyFire) {
                if (listener != null) {
                    listener.onSelected(MENU_ITEMS[pageIndex][selection]);
                }
            } else if (action == keyUp || action == keyLeft) {
                selection--;
                if (selection < 0) {
                    selection = MENU_ITEMS[pageIndex].length - 1;
                }
            } else if (action == keyDown || action == keyRight) {
                selection++;
                if (selection >= MENU_ITEMS[pageIndex].length) {
                    selection = 0;
                }
            } else if (action == '#') {
                menuOpen = !menuOpen;
            }
            // With animation on, the thread repaints each frame, so only the static screen needs
            // an explicit repaint.
            if (running && !ResourceManager.animate) {
                requestRepaint();
            }
        }
    }

    public final void onShow() {
        // Each entry gets an equal vertical band below the header; for example, (320 - 44) / 6
        // gives 46.
        int gap = (height - headerHeight) / MENU_ITEMS[pageIndex].length;
        int padding = itemFont.getHeight();
        for (int i = 0; i < MENU_ITEMS[pageIndex].length; i++) {
            int textWidth = itemFont.stringWidth(LocaleStrings.strings[MENU_ITEMS[pageIndex][i]]);
            // With textWidth 60 and padding 14, the box is 74 by 21, and the text sits 7 in and 3
            // down so it is centred.
            itemBounds[i][2] = textWidth + padding;
            itemBounds[i][3] = padding + padding / 2;
            itemBounds[i][0] = randomInt(0, width - itemBounds[i][2]);
            itemBounds[i][1] = headerHeight + gap * i + randomInt(0, gap - itemBounds[i][3]);
            itemBounds[i][4] = itemBounds[i][0] + (itemBounds[i][2] - textWidth) / 2;
            itemBounds[i][5] = itemBounds[i][1] + (itemBounds[i][3] - padding) / 2;
        }
        // Set before the thread starts so its loop condition holds on the first check.
        running = true;
        if (ResourceManager.animate) {
            (animator = new Thread(this)).start();
        }
    }

    public final void onHide() {
        running = false;
    }

    public final void paint(Graphics gfx) {
        gfx.setClip(0, 0, width, height);
        gfx.setColor(Palette.background);
        gfx.fillRect(0, 0, width, height);
        if (ResourceManager.animate) {
            gfx.setColor(Palette.border);
            animation.draw(gfx);
        }
        gfx.setFont(titleFont);
        // Each outline is drawn in the background colour under its text so the title stays
        // readable over the animation.
        if (ResourceManager.animate) {
            gfx.setColor(Palette.background);
            AnimationLayer.drawOutlinedText(gfx, "VIArt",
                    titlePositions[0], titlePositions[1]);
        }
        gfx.setColor(Palette.text);
        gfx.drawString("VIArt", titlePositions[0], titlePositions[1],
                Graphics.TOP | Graphics.LEFT);
        gfx.setFont(smallFont);
        if (ResourceManager.animate) {
            gfx.setColor(Palette.background);
            AnimationLayer.drawOutlinedText(gfx, "The Art of Vector Animation",
                    titlePositions[2], titlePositions[3]);
        }
        gfx.setColor(Palette.text);
        gfx.drawString("The Art of Vector Animation",
                titlePositions[2], titlePositions[3],
                Graphics.TOP | Graphics.LEFT);
        gfx.setFont(itemFont);
        for (int i = 0; i < MENU_ITEMS[pageIndex].length; i++) {
            if (i == selection) {
                gfx.setColor(Palette.selectedBackground);
                gfx.fillRect(itemBounds[i][0], itemBounds[i][1],
                        itemBounds[i][2], itemBounds[i][3]);
                gfx.setColor(Palette.selectedText);
                gfx.drawString(LocaleStrings.strings[MENU_ITEMS[pageIndex][i]],
                        itemBounds[i][4], itemBounds[i][5],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.setColor(Palette.background);
                gfx.fillRect(itemBounds[i][0], itemBounds[i][1],
                        itemBounds[i][2], itemBounds[i][3]);
                gfx.setColor(Palette.text);
                gfx.drawString(LocaleStrings.strings[MENU_ITEMS[pageIndex][i]],
                        itemBounds[i][4], itemBounds[i][5],
                        Graphics.TOP | Graphics.LEFT);
            }
            gfx.setColor(Palette.border);
            // The width and height are reduced by one so the outline falls on the filled area's
            // last pixels.
            gfx.drawRect(itemBounds[i][0], itemBounds[i][1],
                    itemBounds[i][2] - 1, itemBounds[i][3] - 1);
        }
    }

    public final void run() {
        try {
            // The identity check stops a thread from an earlier onShow once a newer one replaces
            // it. Each frame sleeps, advances the animation and then repaints.
            while (running && animator == Thread.currentThread()) {
                Thread.sleep(frameDelay);
                animation.update();
                requestRepaint();
            }
        } catch (InterruptedException ie) {
        }
    }

}
