/*
 * Full-screen list canvas that draws a title bar, a subtitle bar, a window of centred text rows
 * with one selected row, a horizontal scroll indicator and a soft key bar. The constructor
 * computes all geometry once from the screen size and font heights. Every list mutation keeps the
 * item count, the visible window (firstVisible, visibleCount), the selection and the scroll thumb
 * consistent, then reports a change code to the BrowserListener. Keys go to the soft key bar first
 * and move the selection only if the bar does not consume them. When ResourceManager.animate is
 * set, a background thread advances the AnimationLayer and repaints every frame; otherwise key
 * handlers request repaints themselves.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.text.BaseCanvas;
import app.text.ItemOffsets;
import app.text.TextMetrics;

/**
 * Geometry arrays: titleRect and subtitleRect hold x, y, width, height, text x, text y, maximum
 * text width and font height. scrollRect holds x, y, width, height, the y of the indicator line,
 * the thumb x and the thumb width.
 */
public final class PagedListView extends BaseCanvas implements ValueListener, Runnable {
    private Font titleFont;
    private Font bodyFont;
    private Font smallFont;
    private TextMetrics titleLayout;
    private TextMetrics bodyLayout;
    private TextMetrics smallLayout;
    private int width;
    private int height;
    private String titleText;
    private String subtitleText;
    private int[] titleRect;
    private int[] subtitleRect;
    private int[] scrollRect;
    private int itemsTop;
    private int bottomHeight;
    private Vector items;
    /**
     * Holds one x offset per item, kept index-aligned with items, which centres each label
     * horizontally.
     */
    private ItemOffsets itemOffsets;
    private int firstVisible;
    private int selectedIndex;
    private int visibleCount;
    private int itemCount;
    private int rowHeight;
    private SoftKeyBar commandBar;
    private BrowserListener listener;
    private AnimationLayer animation;
    private long frameDelay;
    private Thread thread;
    /**
     * Loop flag for the animation thread. onShow sets it and onHide clears it, and key handlers
     * also test it before requesting a repaint.
     */
    private boolean running;

    public PagedListView() {
        this.titleRect = new int[8];
        this.subtitleRect = new int[8];
        this.scrollRect = new int[7];
        setFullScreen(true);
        this.width = getScreenWidth();
        this.height = getScreenHeight();
        this.items = new Vector();
        this.itemOffsets = new ItemOffsets();
        this.itemCount = 0;

        this.animation = new AnimationLayer(1, 1, width - 2, height - 2);
        this.frameDelay = animation.getInterval();
        this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.titleLayout = TextMetrics.forFont(this.titleFont);
        this.bodyLayout = TextMetrics.forFont(this.bodyFont);
        this.smallLayout = TextMetrics.forFont(this.smallFont);
        this.titleRect[0] = 0;
        this.titleRect[1] = 0;
        this.titleRect[2] = this.width;
        // The bar is a quarter taller than its font, and the text is centred vertically. With a
        // 16-pixel font the bar is 20 high, text y is 2, and the text may be at most width minus
        // 16 wide.
        this.titleRect[3] = this.titleFont.getHeight() + (this.titleFont.getHeight() / 4);
        this.titleRect[4] = this.bodyFont.getHeight() / 2;
        this.titleRect[5] = this.titleRect[1]
                + (this.titleRect[3] - this.titleFont.getHeight()) / 2;
        this.titleRect[6] = this.titleRect[2] - this.titleFont.getHeight();
        this.titleRect[7] = this.titleFont.getHeight();
        this.subtitleRect[0] = 0;
        // The subtitle starts one pixel above the title's bottom edge, so the two borders share a
        // line.
        this.subtitleRect[1] = this.titleRect[1] + this.titleRect[3] - 1;
        this.subtitleRect[2] = this.width;
        this.subtitleRect[3] = this.bodyFont.getHeight() + (this.bodyFont.getHeight() / 4);
        this.subtitleRect[4] = this.bodyFont.getHeight() / 2;
        this.subtitleRect[5] = this.subtitleRect[1]
                + (this.subtitleRect[3] - this.bodyFont.getHeight()) / 2;
        this.subtitleRect[6] = this.subtitleRect[2] - this.bodyFont.getHeight();
        this.subtitleRect[7] = this.bodyFont.getHeight();

        this.commandBar = new SoftKeyBar(getDisplayable(), this, this.width, this.height, Font.SIZE_MEDIUM, false,
                true, true, false);

        // Scroll indicator strip just above the soft key bar
        this.scrollRect[2] = this.width;
        this.scrollRect[3] = 7;
        this.scrollRect[0] = 0;
        // The 7-pixel strip sits directly on top of the command bar. Its centre line (index 4) is
        // three pixels below its top.
        this.scrollRect[1] = this.height - this.commandBar.getBarHeight() - this.scrollRect[3]
                + 1;
        this.scrollRect[4] = this.scrollRect[1] + 3;
        this.scrollRect[5] = 0;
        this.scrollRect[6] = this.width;
        this.itemsTop = this.subtitleRect[1] + this.subtitleRect[3];
        this.bottomHeight = this.commandBar.getBarHeight() + this.scrollRect[3];
        this.rowHeight = this.smallFont.getHeight() + 2;
        // Whole rows that fit between the subtitle and the bottom area. For example, height 320,
        // top 40, bottom 30 and rowHeight 14 give 250 / 14 = 17 rows.
        this.visibleCount = (this.height - this.itemsTop - this.bottomHeight)
                / this.rowHeight;
        // Center the rows vertically in the remaining space
        this.itemsTop = this.itemsTop
                + ((this.height - this.itemsTop - this.bottomHeight - (this.rowHeight * this.visibleCount)) / 2);
        this.firstVisible = 0;
        this.selectedIndex = 0;
        // Passing null here sets titleText and subtitleText to empty strings, so paint never draws
        // null.
        setTitle(null);
        setSubtitle(null, false);
    }

    public final void addCommand(Command command) {
        this.commandBar.addCommand(command);
    }

    public final void removeCommand(Command command) {
        this.commandBar.removeCommand(command);
    }

    public final void clearCommands() {
        this.commandBar.clearCommands();
    }

    public final void setCommandListener(CommandListener listener) {
        this.commandBar.setCommandListener(listener);
    }

    public final void setListener(BrowserListener listener) {
        this.listener = listener;
    }

    public final void setTitle(String title) {
        if (title == null) {
            title = "";
        }

        int textWidth = this.titleLayout.stringWidth(title);
        int length;
        // When the title is too wide, one character is cut from the end per pass and "..." is
        // appended, until the result fits the width stored in titleRect[6].
        if (textWidth <= this.titleRect[6]) {
            this.titleText = title;
            return;
        } else {
            length = title.length();

            do {
                StringBuffer buffer = new StringBuffer();
                length--;
                this.titleText = buffer.append(title.substring(0, length).trim())
                        .append("...")
                        .toString();
            } while (this.titleLayout.stringWidth(this.titleText) > this.titleRect[6]);
        }
    }

    public final void setSubtitle(String subtitle, boolean keepEnd) {
        if (subtitle == null) {
            subtitle = "";
        }

        int textWidth = this.bodyLayout.stringWidth(subtitle);

        if (textWidth <= this.subtitleRect[6]) {
            this.subtitleText = subtitle;
        } else {
            int skip;
            int length;
            // keepEnd chooses where the cut happens: from the front, giving "...tail", or from the
            // back, giving "head...". Each pass removes one more character and measures again.
            if (keepEnd) {
                // Cut from the start so the end of the text stays visible
                skip = 0;

                do {
                    this.subtitleText = new StringBuffer().append("...")
                            .append(subtitle.substring(++skip).trim())
                            .toString();
                } while (this.bodyLayout.stringWidth(this.subtitleText) > this.subtitleRect[6]);
            } else {
                length = subtitle.length();

                do {
                    StringBuffer buffer = new StringBuffer();
                    length--;
                    this.subtitleText = buffer.append(subtitle.substring(0, length).trim())
                            .append("...")
                            .toString();
                } while (this.bodyLayout.stringWidth(this.subtitleText) > this.subtitleRect[6]);
            }
        }
    }

    public final void setItem(String item, int index) {
        this.items.setElementAt(item, index);
        // Only the label and its centring offset change. With width 240 and a 100-pixel label, the
        // offset is 70. The count is unchanged, so the scroll thumb is not recomputed. Listener
        // code 4 marks a replacement.
        this.itemOffsets.set(index, (this.width - this.smallLayout.stringWidth(item)) / 2);
        if (this.listener != null) {
            this.listener.updateCommands(this, 4);
        }
    }

    public final void addItem(String item) {
        this.items.addElement(item);
        this.itemOffsets
                .add((this.width - this.smallLayout.stringWidth(item)) / 2);
        this.itemCount = this.items.size();
        // No zero check is needed here, because the item just added makes itemCount at least 1.
        // The thumb starts at width * firstVisible / itemCount and is width * visibleCount /
        // itemCount wide. With 240 pixels, 40 items, 17 visible rows and firstVisible 10, that
        // gives x 60 and width 102.
        this.scrollRect[5] = this.width * this.firstVisible
                / this.itemCount;
        this.scrollRect[6] = this.width * this.visibleCount
                / this.itemCount;
        if (this.listener != null) {
            this.listener.updateCommands(this, 2);
        }
    }

    public final void addItems(Enumeration enumeration) {
        if (enumeration == null) {
            return;
        }

        while (enumeration.hasMoreElements()) {
            String item = (String) enumeration.nextElement();
            this.items.addElement(item);
            this.itemOffsets.add((this.width - this.smallLayout.stringWidth(item))
                    / 2);
        }

        // Counts and thumb are recomputed once after the whole batch instead of per item. An empty
        // list gets a full-width thumb.
        this.itemCount = this.items.size();
        if (this.itemCount > 0) {
            this.scrollRect[5] = this.width * this.firstVisible
                    / this.itemCount;
            this.scrollRect[6] = this.width * this.visibleCount
                    / this.itemCount;
        } else {
            this.scrollRect[5] = 0;
            this.scrollRect[6] = this.width;
        }

        if (this.listener != null) {
            this.listener.updateCommands(this, 2);
        }
    }

    public final void removeItem(int index) {
        this.items.removeElementAt(index);
        this.itemOffsets.removeRange(index, 1);
        this.itemCount = this.items.size();
        // Keeps the window start inside the shorter list, clamping at 0 when the list becomes
        // empty.
        if (this.firstVisible > this.itemCount - 1) {
            this.firstVisible = this.itemCount - 1;
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
        }

        // The selection moves to the new last item. If the list is now empty, this leaves -1.
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
        }

        if (this.itemCount > 0) {
            this.scrollRect[5] = this.width * this.firstVisible
                    / this.itemCount;
            this.scrollRect[6] = this.width * this.visibleCount
                    / this.itemCount;
        } else {
            this.scrollRect[5] = 0;
            this.scrollRect[6] = this.width;
        }

        if (this.listener != null) {
            this.listener.updateCommands(this, 3);
        }
    }

    public final void clearItems() {
        this.items.removeAllElements();
        this.itemOffsets
                .removeRange(0, this.itemOffsets.size());
        this.itemCount = 0;
        this.firstVisible = 0;
        this.selectedIndex = 0;
        this.scrollRect[5] = 0;
        this.scrollRect[6] = this.width;
        if (this.listener != null) {
            this.listener.updateCommands(this, 3);
        }
    }

    public final String getItem(int index) {
        return (String) this.items.elementAt(index);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored and nothing is reported. Otherwise the window scrolls
        // by the fewest rows that bring the selection into view.
        if (index >= 0 && index < this.itemCount) {
            this.selectedIndex = index;
            if (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                do {
                    this.firstVisible++;
                } while (this.selectedIndex >= this.firstVisible
                        + this.visibleCount);
            } else if (this.selectedIndex < this.firstVisible) {
                do {
                    this.firstVisible--;
                } while (this.selectedIndex < this.firstVisible);
            }

            if (this.itemCount > 0) {
                this.scrollRect[5] = this.width * this.firstVisible
                        / this.itemCount;
                this.scrollRect[6] = this.width * this.visibleCount
                        / this.itemCount;
            } else {
                this.scrollRect[5] = 0;
                this.scrollRect[6] = this.width;
            }

            if (this.listener != null) {
                this.listener.updateCommands(this, 1);
            }
        }
    }

    public final void selectItem(String item) {
        int found = -1;
        // Picks the first item equal to the given text. A null argument matches nothing, because
        // equals(null) is false.
        for (int i = 0; i < this.itemCount; i++) {
            if (((String) this.items.elementAt(i)).equals(item)) {
                found = i;
                break;
            }
        }

        if (found >= 0) {
            this.setSelectedIndex(found);
        }
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final void onShow() {
        // Any earlier animation thread is stopped first. Clearing running makes its loop exit
        // after its current sleep, and join waits for that, so two threads never animate at once.
        if (this.thread != null && this.thread.isAlive()) {
            this.running = false;
            try {
                this.thread.join();
            } catch (Exception exception) {
            }
        }

        // running is set even without animation, because the key handlers check it before
        // requesting repaints.
        this.running = true;
        if (ResourceManager.animate) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void onHide() {
        this.running = false;
    }

    public final void onValue(int keyCode) {
        // The star key, delivered through this callback, opens the application shortcut.
        if (keyCode == Canvas.KEY_STAR) {
            AppController.handleShortcut(this);
        }

    }

    public final void onKeyPressed(int keyCode) {
        if (this.commandBar.handleKeyPressed(keyCode)) {
            // While animation runs, the frame loop repaints anyway, so an explicit repaint is
            // needed only when it is off.
            if (this.running && !ResourceManager.animate) {
                this.requestRepaint();
            }
        } else {
            if (this.itemCount == 0) {
                return;
            }

            int action = mapKey(keyCode);
            // Down and up step one row and scroll the window by at most one row. Past either end,
            // the selection wraps, and the window jumps to the first page or to the last full
            // page.
            if (action == keyDown) {
                this.selectedIndex++;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                    this.firstVisible = 0;
                } else if (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                    this.firstVisible++;
                }
            } else if (action == keyUp) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                    this.firstVisible = this.itemCount - this.visibleCount;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                } else if (this.selectedIndex < this.firstVisible) {
                    this.firstVisible--;
                }
            } else if (action == keyRight) {
                // Right moves one page down and clamps at the last item, wrapping to the top only
                // when already on the last item. Example: 40 items, 17 visible rows, selection 30
                // gives 47, which is clamped to 39, and firstVisible is raised until 39 is
                // visible, reaching 23.
                if (this.selectedIndex == this.itemCount - 1) {
                    this.selectedIndex = 0;
                    this.firstVisible = 0;
                } else {
                    this.selectedIndex += this.visibleCount;
                    if (this.selectedIndex > this.itemCount - 1) {
                        this.selectedIndex = this.itemCount - 1;
                    }

                    while (this.selectedIndex >= this.firstVisible
                            + this.visibleCount) {
                        this.firstVisible++;
                    }
                }
            } else if (action == keyLeft) {
                // Left mirrors right: from the first item it wraps to the end, and otherwise it
                // moves one page up, clamps at 0 and scrolls back until the selection is visible.
                if (this.selectedIndex == 0) {
                    this.selectedIndex = this.itemCount - 1;
                    this.firstVisible = this.itemCount - this.visibleCount;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                } else {
                    this.selectedIndex -= this.visibleCount;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    while (this.selectedIndex < this.firstVisible) {
                        this.firstVisible--;
                    }
                }
            } else {
                // Unmapped keys leave the state untouched, and no listener call is made.
                return;
            }

            if (this.itemCount > 0) {
                this.scrollRect[5] = this.width * this.firstVisible
                        / this.itemCount;
                this.scrollRect[6] = this.width * this.visibleCount
                        / this.itemCount;
            } else {
                this.scrollRect[5] = 0;
                this.scrollRect[6] = this.width;
            }

            if (this.listener != null) {
                // Code 0 tells the listener the selection moved through the keypad.
                this.listener.updateCommands(this, 0);
            }

            if (this.running && !ResourceManager.animate) {
                this.requestRepaint();
            }

        }
    }

    public final void onKeyReleased(int keyCode) {
        // A release matters only to the soft key bar, so the list state never changes here.
        if (this.commandBar.handleKeyReleased(keyCode) && this.running
                && !ResourceManager.animate) {
            this.requestRepaint();
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(Palette.background);
        graphics.fillRect(0, 0, this.width, this.height);

        int currentX;
        // The animation is drawn before the bars, so the title, subtitle and scroll bars cover it
        // while the rows draw over it.
        if (ResourceManager.animate) {
            graphics.setColor(Palette.border);
            this.animation.draw(graphics);
        }

        graphics.setColor(Palette.background);
        graphics.fillRect(this.titleRect[0], this.titleRect[1], this.titleRect[2],
                this.titleRect[3]);
        graphics.setFont(this.titleFont);
        graphics.setColor(Palette.text);
        graphics.drawString(this.titleText, this.titleRect[4], this.titleRect[5],
                Graphics.TOP | Graphics.LEFT);
        graphics.setColor(Palette.border);
        graphics.drawRect(this.titleRect[0], this.titleRect[1], this.titleRect[2] - 1,
                this.titleRect[3] - 1);
        graphics.setColor(Palette.background);
        graphics.fillRect(this.subtitleRect[0], this.subtitleRect[1],
                this.subtitleRect[2], this.subtitleRect[3]);
        graphics.setFont(this.bodyFont);
        graphics.setColor(Palette.text);
        graphics.drawString(this.subtitleText, this.subtitleRect[4],
                this.subtitleRect[5], Graphics.TOP | Graphics.LEFT);
        graphics.setColor(Palette.border);
        graphics.drawRect(this.subtitleRect[0], this.subtitleRect[1],
                this.subtitleRect[2] - 1, this.subtitleRect[3] - 1);
        graphics.setColor(Palette.background);
        graphics.fillRect(this.scrollRect[0], this.scrollRect[1], this.scrollRect[2],
                this.scrollRect[3]);
        graphics.setColor(Palette.border);
        graphics.drawLine(this.scrollRect[0], this.scrollRect[4],
                this.scrollRect[0] + this.scrollRect[2], this.scrollRect[4]);
        graphics.setColor(Palette.text);
        // The thumb is three lines thick. The centre line spans its full width, and the lines
        // above and below are one pixel shorter at each end.
        graphics.drawLine(this.scrollRect[5], this.scrollRect[4],
                this.scrollRect[5] + this.scrollRect[6], this.scrollRect[4]);
        graphics.drawLine(this.scrollRect[5] + 1, this.scrollRect[4] - 1,
                this.scrollRect[5] + this.scrollRect[6] - 1,
                this.scrollRect[4] - 1);
        graphics.drawLine(this.scrollRect[5] + 1, this.scrollRect[4] + 1,
                this.scrollRect[5] + this.scrollRect[6] - 1,
                this.scrollRect[4] + 1);
        graphics.setColor(Palette.border);
        graphics.drawRect(this.scrollRect[0], this.scrollRect[1], this.scrollRect[2] - 1,
                this.scrollRect[3] - 1);
        graphics.setFont(this.smallFont);

        int slot = 0;
        // Only rows inside the window are drawn. slot counts the on-screen position, while row is
        // the item index.
        for (int row = firstVisible; row < itemCount
                && row < firstVisible + visibleCount; row++) {
            String label = (String) this.items.elementAt(row);
            currentX = this.itemOffsets.get(row);
            int currentY = this.itemsTop + slot * this.rowHeight;
            if (row == this.selectedIndex) {
                graphics.setColor(Palette.selectedBackground);
                // The highlight starts one pixel above the text and is a full row tall, which
                // matches the 2-pixel padding in rowHeight.
                graphics.fillRect(0, currentY - 1, this.width, this.rowHeight);
                graphics.setColor(Palette.selectedText);
                graphics.drawString(label, currentX, currentY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(Palette.border);
                graphics.drawRect(0, currentY - 1, this.width - 1,
                        this.rowHeight - 1);
            } else {
                if (ResourceManager.animate) {
                    graphics.setColor(Palette.background);
                    // Over the animation, an outline pass in the background colour is drawn first,
                    // so that the normal text drawn on top stays readable.
                    AnimationLayer.drawOutlinedText(graphics, label, currentX, currentY);
                }

                graphics.setColor(Palette.text);
                graphics.drawString(label, currentX, currentY, Graphics.TOP | Graphics.LEFT);
            }

            slot++;
        }

        // The command bar is painted last, so it stays on top of every row.
        this.commandBar.paint(graphics);
    }

    public final void run() {
        try {
            while (this.running) {
                // Each frame waits for the interval taken from the AnimationLayer, then advances
                // it and repaints. An interrupt ends the loop the same way that clearing running
                // does.
                Thread.sleep(this.frameDelay);
                this.animation.update();
                this.requestRepaint();
            }
        } catch (InterruptedException exception) {
        }

        // Clearing the reference lets onShow see that no animation thread remains.
        this.thread = null;
    }
}
