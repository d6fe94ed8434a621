package app.ui;

import app.core.BackgroundTask;
import app.text.BaseCanvas;
import app.text.ExportProgress;
import app.text.TextMetrics;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that displays a title, a message, and optionally a progress bar.
 * It can dismiss itself after a timeout.
 */
public final class ProgressAlert extends BaseCanvas
        implements BackgroundTask, ExportProgress {

    // General

    /** The screen width in pixels. */
    private int width;

    /** The screen height in pixels. */
    private int height;

    /** The soft key bar height plus one pixel. */
    private int footerHeight;

    // Title

    /** The title string. */
    private String titleText;

    /** The title region height in pixels. */
    private int titleHeight;

    /** The title text's left edge in pixels. */
    private int textX;

    /** The title text's top edge in pixels. */
    private int textY;

    /** The right edge of the title separator line. */
    private int titleEndX;

    // Image

    /** The image to display. */
    private Image icon;

    /** The icon x coordinate in pixels. */
    private int iconX;

    /** The icon y coordinate in pixels. */
    private int iconY;

    // Message

    /** The alert text. */
    private String messageText;

    /**
     * The alert text in lines that do not exceed the prescribed width in
     * pixels.
     */
    private String[] messageLines;

    /** The horizontal position of each line. */
    private int[] lineX;

    /** The vertical position of the first message line. */
    private int lineStartY;

    /** The height of the message text in pixels. */
    private int messageHeight;

    /** The message region width in pixels. */
    private int messageWidth;

    /** The message region height in pixels. */
    private int messageAreaHeight;

    /** The alert type. */
    private AlertType alertType;

    // Progress bar completion

    /** The soft key bar. */
    private SoftKeyBar softKeys;

    /** The maximum value. */
    private int maxValue;

    /** The current value. */
    private int value;

    /** The alert's progress fraction as a percent. */
    private String percentText;

    /** The progress fraction's description's X coordinate in pixels. */
    private int percentX;

    /** The progress fraction's description's Y coordinate in pixels. */
    private int percentY;

    /** Whether to display a progress bar. */
    private boolean showProgress;

    // Progress bar layout

    /** The progress bar's leftmost X coordinate in pixels. */
    private int barX;

    /** The progress bar's topmost Y coordinate in pixels. */
    private int barY;

    /** The progress bar's full width in pixels. */
    private int barWidth;

    /** The progress bar's height in pixels. */
    private int barHeight;

    /**
     * The progress bar's filled region's width in pixels at the current
     * completion level.
     */
    private int filledWidth;

    // Typography

    /** The alert font. */
    private Font font;
    
    /** Measures and wraps text in the alert font. */
    private TextMetrics metrics;

    /** The line height in pixels. */
    private int fontHeight;

    /** Whether changes are painted immediately. */
    private boolean autoRedraw;
    
    /** Milliseconds before the alert dismisses itself, or -2 for never. */
    private int dismissDelay;

    /**
     * Creates the alert.
     *
     * @param title a title bar string.
     * @param message body text.
     * @param icon not used; no image is shown.
     * @param alertType the alert type.
     */
    public ProgressAlert(String title, String message, Image icon, AlertType alertType) {
        // Data
        this.autoRedraw = false;
        // autoRedraw is already false, so the refreshes made during construction only request a
        // repaint.
        setFullScreen(true);
        this.width = getScreenWidth();
        this.height = getScreenHeight();
        this.softKeys = new SoftKeyBar(getDisplayable(),
                null, this.width, this.height, Font.SIZE_MEDIUM,
                false, true, true, false);
        
        // Typography
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        metrics = TextMetrics.forFont(font);
        fontHeight = font.getHeight();

        // Title
        titleHeight = (fontHeight * 3 / 2) + 1;

        // Layout
        footerHeight = softKeys.getBarHeight() + 1;
        textX = fontHeight / 2;
        // This centers the title above its separator line at titleHeight - 1. For example, with
        // fontHeight 16: titleHeight is 25 and textY is (25-16-1)/2 = 4.
        textY = ((titleHeight - fontHeight) - 1) / 2;
        // The progress bar is slightly narrower than the display width.
        // The bar height is 1 1/2 the font height.
        barX = textX;
        // For example, with width 240 and fontHeight 16: barX is 8 and barWidth is 240-16-1 = 223.
        barWidth = width - (barX << 1) - 1;
        barHeight = fontHeight * 3 / 2;
        // Leaves one font height of space between the bar and the soft key bar.
        barY = height - softKeys.getBarHeight() - barHeight
                - fontHeight;
        // The percent text is centered vertically in the bar.
        percentY = barY + ((barHeight - fontHeight) / 2);
        
        // The message wraps to the bar's width and starts at the same left edge.
        messageWidth = barWidth;
        // setMax runs before resetProgress so that updateBar never divides by zero.
        setMax(1);
        resetProgress(0);
        // Must be set before setMessage, which may reset it again when the text overflows.
        dismissDelay = Alert.FOREVER;
        // This computes messageAreaHeight, which setMessage needs for centering.
        setShowProgress(false);

        // Textual content
        this.titleText = (title != null) ? title : "";
        this.titleEndX = metrics.stringWidth(titleText) + fontHeight;
        setMessage(message);

        // Image
        this.icon = null;
        if (this.icon != null) {
            iconX = this.width - this.icon.getWidth() - 4;
            iconY = 4;
        }

        // Interactions
        this.alertType = alertType;
    }

    /**
     * Enables this progress indicator to respond to user pointer and command
     * events.
     *
     * @param listener the new listener, or null to remove it.
     */
    public final void setListener(CommandListener listener) {
        softKeys.setCommandListener(listener);
    }

    /**
     * Sets whether the alert will show a progress bar.
     *
     * @param showProgress whether to show a progress bar.
     */
    public final void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        if (showProgress) {
            // Leaves one font height of margin above the message and one below, either above the
            // bar or above the footer.
            messageAreaHeight = barY - titleHeight - (fontHeight << 1);
        } else {
            messageAreaHeight = height - footerHeight - titleHeight
                    - (fontHeight << 1);
        }
        // The available area has changed, so the message layout is recomputed.
        setMessage(messageText);
    }

    /**
     * Changes the message text.
     *
     * @param message the new message text, or null to specify no text.
     */
    public final void setMessage(String message) {
        if (message != null) {
            messageText = message;
        } else {
            messageText = "";
        }
        
        // Layout
        messageLines = metrics.wrapText(messageText, messageWidth);
        messageHeight = fontHeight * messageLines.length;

        // Center each line horizontally.
        lineX = new int[messageLines.length];
        for (int line = 0; line < messageLines.length; line++) {
            lineX[line] = barX +
                    (messageWidth - metrics.stringWidth(messageLines[line]))
                             / 2;
        }

        // This centers the text in the message area. For example, with an area of 200 and three
        // 16-pixel lines, the offset is 76, and 117 once the title height of 25 and the top margin
        // of 16 are added.
        lineStartY = (messageAreaHeight - messageHeight) / 2;

        // Text that does not fit starts at the top, and the alert then does
        // not dismiss itself.
        if (lineStartY < 0) {
            lineStartY = 0;
            // Calling setDismissDelay after this re-enables a timeout.
            dismissDelay = Alert.FOREVER;
        }
        lineStartY += titleHeight + fontHeight;

        // Force redraw
        refresh();
    }

    /**
     * Timeout before the alert dismisses itself.
     *
     * @param delay milliseconds, or -2 for no timeout.
     */
    public final void setDismissDelay(int delay) {
        dismissDelay = delay;
    }

    /** Enables auto-redraws after handling progress events. */
    public final void enableRedraw() {
        autoRedraw = true;
    }

    /** Disables auto-redraws after handling progress events. */
    public final void disableRedraw() {
        autoRedraw = false;
    }

    /**
     * Changes the maximum value toward which the task progresses.
     *
     * @param max the new value; values below 1 are treated as 1.
     */
    public final void setMax(int max) {
        maxValue = max;
        // Clamping to at least 1 keeps the divisions in updateBar safe.
        if (maxValue <= 0) {
            maxValue = 1;
        }
        updateBar();
    }

    /**
     * Resets progress to zero.
     *
     * @param start not used.
     */
    public final void resetProgress(int start) {
        value = 0;
        if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        updateBar();
    }

    /**
     * Advances progress by the specified amount.
     *
     * @param advance the progress increment. May be negative.
     */
    public final void advance(int advance) {
        value += advance;
        // Progress is kept within 0..maxValue.
        if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        updateBar();
    }

    private void updateBar() {
        // For example, with barWidth 223, value 3 and maxValue 10, the filled width is 66 and the
        // text is "30%".
        filledWidth = barWidth * value / maxValue;
        percentText = new StringBuffer(Integer.toString(value * 100 /
                maxValue)).append('%').toString();
        percentX = barX + ((barWidth - metrics.stringWidth(percentText)
                ) / 2);

        // While the bar is hidden, progress changes cause no repaint.
        if (showProgress) {
            refresh();
        }
    }

    /**
     * Paints the alert and its content.
     *
     * @param g the graphics surface to paint on.
     */
    public final void paint(Graphics g) {
        // Background
        g.setColor(Palette.background);
        g.fillRect(0, 0, width, height);

        // Title
        g.setFont(font);
        g.setColor(Palette.text);
        g.drawString(titleText, textX, textY, Graphics.TOP
                | Graphics.LEFT);
        g.setColor(Palette.border);
        g.drawLine(0, titleHeight - 1, titleEndX, titleHeight
                - 1);

        // Image, if any
        if (icon != null) {
            g.drawImage(icon, iconX, iconY, Graphics.TOP
                    | Graphics.LEFT);
        }

        // Message, if any
        g.setClip(barX, titleHeight + fontHeight,
                messageWidth, messageAreaHeight);
        // Message lines that extend past the message area are clipped.
        g.setColor(Palette.text);
        for (int i = 0; i < messageLines.length; i++) {
            g.drawString(messageLines[i], lineX[i], lineStartY
                    + (i * fontHeight), Graphics.TOP | Graphics.LEFT);
        }

        // Frame and percent-done indicator, if shown
        if (showProgress) {
            // Filled and unfilled regions draw the percent text in different colors
            g.setClip(barX, barY, filledWidth, barHeight);
            // The percent text is drawn twice under two clips. The part over the filled region
            // uses the selected text color, and the rest uses the normal text color.
            g.setColor(Palette.selectedBackground);
            g.fillRect(barX, barY, filledWidth, barHeight);
            g.setColor(Palette.selectedText);
            g.drawString(percentText, percentX, percentY,
                    Graphics.TOP | Graphics.LEFT);

            // This clip covers the unfilled remainder of the bar.
            g.setClip(barX + filledWidth, barY, barWidth -
                    filledWidth, barHeight);
            g.setColor(Palette.text);
            g.drawString(percentText, percentX, percentY,
                    Graphics.TOP | Graphics.LEFT);

            g.setClip(barX, barY, barWidth, barHeight);
            g.setColor(Palette.border);
            g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        }

        // Restore the clip, and paint the soft key bar.
        g.setClip(0, 0, width, height);
        // The soft key bar is painted only after the clip has been reset to the full screen.
        softKeys.paint(g);
    }

    // Event handlers

    public final void onKeyPressed(int key) {
        if (softKeys.handleKeyPressed(key)) {
            refresh();
        }
    }

    public final void onKeyReleased(int keyCode) {
        if (softKeys.handleKeyReleased(keyCode)) {
            refresh();
        }
    }

    /**
     * Determines whether the alert dismisses itself: it has a timeout and
     * fewer than two commands.
     *
     * @return true if the alert dismisses itself; false otherwise.
     */
    public final boolean isReady() {
        // This needs a timeout other than Alert.FOREVER and fewer than two commands.
        return (dismissDelay != Alert.FOREVER && softKeys.getCommandCount() < 2);
    }

    /**
     * Requests a repaint, and paints at once if redraws are enabled.
     */
    private void refresh() {
        requestRepaint();
        if (autoRedraw) {
            // With auto-redraw on, the refresh also requests service so the repaint is not left
            // pending.
            requestService();
        }
    }

    /** Waits for the timeout, then dismisses the alert. */
    public final void run() {
        // The timeout sleeps on the calling thread and then sends Alert.DISMISS_COMMAND to the
        // listener. If the alert is not ready, this returns at once.
        if (isReady()) {
            try {
                Thread.sleep(dismissDelay);
                softKeys.dispatchCommand(
                        Alert.DISMISS_COMMAND, getDisplayable());
            } catch (InterruptedException ixe) {
                // Not dismissed if interrupted.
            }
        }
    }

}
