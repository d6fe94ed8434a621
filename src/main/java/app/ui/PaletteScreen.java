package app.ui;

import app.core.KeyValue;
import app.core.SplineResampler;
import app.core.render.Renderer;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.text.BaseCanvas;

/**
 * A screen on which the user picks a color from a palette grid. The palette
 * size and colors are read from /config/palette.ini.
 */
public final class PaletteScreen extends BaseCanvas {

    /** The colors from which to choose. */
    private static int[] palette;
    
    /** 256 indexed colors read from /config/unipalette.ini. */
    public static int[] uniPalette = new int[256];

    /** The number of palette columns. */
    private static int cols = 8;

    /** The number of palette rows. */
    private static int rows = 6;

    /** The selected color's index. */
    private int selected;

    /** The normal-sized font. */
    private Font normalFont;

    /** The small font. */
    private Font smallFont;

    /** The screen width in pixels. */
    private int width;

    /** The screen height in pixels. */
    private int height;

    /** The normal font height in pixels. */
    private int fontHeight;

    /** The small font height in pixels. */
    private int smallFontHeight;

    /** The title's left edge in pixels. */
    private int textX;

    /** The title's top edge in pixels. */
    private int textY;

    /** The right end of the title separator line in pixels. */
    private int titleWidth;

    /**
     * The Y coordinate in pixels of the title region&#8217;s bottom edge.
     */
    private int separatorY;

    /** An array that determines X coordinates in pixels for various columns. */
    private int[] columnX;

    /** An array that determines Y coordinates in pixels for various rows. */
    private int[] rowY;

    /** The height of most cells in pixels. */
    private int cellHeight;

    /** The width of most cells in pixels. */
    private int cellWidth;

    /** The height of the cell that displays the color's hex code in pixels. */
    private int hexRowHeight;

    /** The selected color's hex representation. */
    private String hexText;

    /** The horizontal position of the hex text in pixels. */
    private int hexX;

    /** The vertical position of the hex text in pixels. */
    private int hexY;

    /** The pane of soft keys. */
    private SoftKeyBar softKeys;

    /**
     * Creates the palette screen and lays out its grid.
     */
    public PaletteScreen() {
        // Every layout value below depends on the static cols and rows, so loadPalette must run
        // before this constructor.
        setFullScreen(true);
        // Get display properties
        this.width = getScreenWidth();
        this.height = getScreenHeight();
        normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = normalFont.getHeight();
        smallFontHeight = smallFont.getHeight();
        // The separator runs one normal font height past the end of the title text.
        titleWidth = normalFont.stringWidth(LocaleStrings.strings[99])
                + fontHeight;

        // Organize screen components
        separatorY = fontHeight * 3 / 2;
        textX = fontHeight / 2;
        // This centers the title in the region above the separator. For example, with fontHeight
        // 16: separatorY is 24, textX is 8 and textY is 4.
        textY = (separatorY - fontHeight) / 2;

        softKeys = new SoftKeyBar(
                getDisplayable(), null, this.width, this.height, Font.SIZE_SMALL,
                true, true, false, false);
        // At least one and a half small-font lines, and raised below to at least cellHeight.
        hexRowHeight = smallFontHeight * 3 / 2;

        // Calculate the width and height of cells.
        cellWidth = ((width - smallFontHeight) / cols) + 1;
        // The height left after the title, the soft key bar, two normal font lines and the hex row
        // is split among the rows. The +1 accounts for the shared border pixel.
        cellHeight = ((height - separatorY - softKeys.getBarHeight() - (fontHeight << 1) - hexRowHeight) / rows) + 1;
        // Cells are never taller than they are wide.
        if (cellHeight > cellWidth) {
            cellHeight = cellWidth;
        }
        if (hexRowHeight < cellHeight) {
            hexRowHeight = cellHeight;
        }
        // Adjacent cells overlap by one pixel so that they share borders.
        columnX = new int[cols];
        // This centers the grid horizontally. For example, with width 240, smallFontHeight 14 and
        // 8 columns: cellWidth is 226/8+1 = 29, the column step is 28, and columnX[0] is
        // (240-224)/2 = 8.
        columnX[0] = (width - ((cellWidth - 1) * cols)) / 2;
        for (int column = 1; column < columnX.length; column++) {
            columnX[column] = columnX[column - 1] + cellWidth - 1;
        }
        // There is one more entry than there are rows; rowY[rows] is the top of the hex row.
        rowY = new int[rows + 1];
        // The grid and the hex row are centered vertically between the separator and the soft key
        // bar.
        rowY[0] = separatorY + ((height - separatorY - softKeys.getBarHeight() - hexRowHeight - ((cellHeight - 1) * rows)) / 2);
        for (int row = 1; row < rowY.length; row++) {
            rowY[row] = rowY[row - 1] + cellHeight - 1;
        }

        hexText = "";
        hexX = columnX[0] + (smallFontHeight / 2);
        // The hex text is centered vertically in the hex row and inset half a small font height
        // from the grid's left edge.
        hexY = rowY[rows] + ((hexRowHeight - smallFontHeight) / 2);
        addCommand(new Command(LocaleStrings.strings[7], Command.OK, 1));
        addCommand(new Command(LocaleStrings.strings[17], Command.ITEM, 2));
        addCommand(new Command(LocaleStrings.strings[9], Command.CANCEL, 3));
    }

    /**
     * Selects the palette color closest to the given color and tells whether
     * it matches exactly.
     *
     * @param color a value to test.
     * @return true if the palette contains that color; false otherwise.
     */
    public final boolean containsColor(int color) {
        // Requires that loadPalette has allocated palette. Otherwise palette is null on first use.
        selected = Renderer.nearestIndex(color, palette);
        if (palette[selected] == color) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Obtains the selected color in integer format.
     *
     * @return the selected color in RGB888 format.
     */
    public final int getSelectedColor() {
        // The index always stays inside the grid, because key navigation wraps around.
        return palette[selected];
    }

    /**
     * Paints the color palette, a title, and the selected color's hex value.
     *
     * @param graphics the graphics context to paint on.
     */
    public final void paint(Graphics graphics) {
        // Clear the background
        graphics.setColor(Palette.background);
        graphics.fillRect(0, 0, width, height);

        graphics.setColor(Palette.text);
        graphics.setFont(normalFont);
        graphics.drawString(LocaleStrings.strings[99], textX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(Palette.border);
        // The separator line ends a little past the title text.
        graphics.drawLine(0, separatorY, titleWidth, separatorY);

        // Draw palette
        int cellIndex;
        for (int column = 0; column < cols; column++) {
            for (int row = 0; row < rows; row++) {
                // Cells are stored column by column. For example, with 6 rows, column 2 row 3 is
                // index 15.
                cellIndex = row + (column * rows);
                graphics.setColor(palette[cellIndex]);
                graphics.fillRect(columnX[column], rowY[row], cellWidth, cellHeight);

                // A border demarcates each color.
                graphics.setColor(Palette.border);
                // The width and height minus one make the outline cover exactly cellWidth by
                // cellHeight pixels.
                graphics.drawRect(columnX[column], rowY[row], cellWidth - 1, cellHeight - 1);

                if (cellIndex == selected) {
                    // A contrasting color for the selection mark.
                    graphics.setColor(palette[cellIndex] ^ 0x00c0c0c0);

                    // An inner rectangle marks the selected color.
                    graphics.drawRect(columnX[column] + 2, rowY[row] + 2, cellWidth - 5, cellHeight - 5);
                }
            }
        }

        // Draw the selected color's hex value.
        hexText = Integer.toHexString(getSelectedColor()).toUpperCase();
        graphics.setColor(palette[selected]);
        // Spans the full grid width: the column step times cols, plus the last border pixel. For
        // example, 28*8+1 = 225.
        graphics.fillRect(columnX[0], rowY[rows], ((cellWidth - 1) * cols) + 1, hexRowHeight);
        graphics.setColor(palette[selected] ^ 0x00c0c0c0);
        graphics.setFont(smallFont);
        graphics.drawString(hexText, hexX, hexY, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(Palette.border);
        graphics.drawRect(columnX[0], rowY[rows], (cellWidth - 1) * cols, hexRowHeight - 1);
        softKeys.paint(graphics);
    }

    // Event handlers

    public final void onKeyPressed(int key) {
        // The soft key bar handles a key first, and a key it consumes does not move the selection.
        if (softKeys.handleKeyPressed(key)) {
            requestRepaint();
            return;
        }
        
        key = mapKey(key);
        // This decodes the column-by-column index back into a column and a row.
        int currentColumn = selected / rows;
        int currentRow = selected % rows;
        if (key == keyUp) {
            currentRow--;
            if (currentRow < 0) {
                currentRow = rows - 1;
            }
        } else if (key == keyDown) {
            currentRow++;
            if (currentRow >= rows) {
                currentRow = 0;
            }
        } else if (key == keyLeft) {
            currentColumn--;
            if (currentColumn < 0) {
                currentColumn = cols - 1;
            }
        } else if (key == keyRight) {
            currentColumn++;
            if (currentColumn >= cols) {
                currentColumn = 0;
            }
        }
        // Keys other than the four directions leave the selection unchanged but still cause a
        // repaint.
        selected = currentRow + (currentColumn * rows);
        requestRepaint();
    }

    public final void onKeyReleased(int keyCode) {
        if (softKeys.handleKeyReleased(keyCode)) {
            requestRepaint();
            return;
        }
    }

    /**
     * Appends a command to the soft key bar.
     *
     * @param command the new command.
     */
    private void addCommand(Command command) {
        softKeys.addCommand(command);
    }

    /**
     * Enables this palette to respond to user pointer and command events.
     *
     * @param listener the new listener, or null to remove it.
     */
    public final void setActionListener(CommandListener listener) {
        softKeys.setCommandListener(listener);
    }

    /**
     * Loads the palette size (COLS, then ROWS) and its index/color pairs from
     * /config/palette.ini.
     */
    public static void loadPalette() throws IOException {
        SplineResampler reader = new SplineResampler("/config/palette.ini");
        KeyValue keyPair;
        // Status 1 waits for COLS, status 2 waits for ROWS, and status 0 reads color entries.
        // Other keys are ignored until ROWS has allocated the palette, so color entries must
        // follow ROWS.
        int readStatus = 1;
        while ((keyPair = reader.readEntry()) != null) {
            try {
                if (readStatus == 0) {
                    // The hex value is parsed as a long and narrowed, so values with the top bit
                    // set, such as FFFFFFFF, still fit in an int.
                    palette[Integer.parseInt(keyPair.key)] = (int) Long.parseLong(keyPair.value, 16);
                } else if (readStatus == 1) {
                    if (keyPair.key.equalsIgnoreCase("COLS")) {
                        // A malformed COLS value throws before the status changes, so a later COLS
                        // entry can still be read.
                        cols = Integer.parseInt(keyPair.value);
                        readStatus = 2;
                    }
                } else if (readStatus == 2) {
                    if (keyPair.key.equalsIgnoreCase("ROWS")) {
                        rows = Integer.parseInt(keyPair.value);
                        // If ROWS never appears, palette keeps its previous value, which is null
                        // on the first load.
                        palette = new int[cols * rows];
                        readStatus = 0;
                    }
                }
            } catch (Exception ex) {
                // Skip malformed entries.
            }
        }
        reader.close();
    }
    
    /** Loads index/color pairs from /config/unipalette.ini. */
    public static void loadUniPalette() throws IOException {
        SplineResampler reader = new SplineResampler("/config/unipalette.ini");
        KeyValue keyPair;
        while ((keyPair = reader.readEntry()) != null) {
            try {
                // Keys outside 0..255 throw and are skipped, like other malformed entries.
                uniPalette[Integer.parseInt(keyPair.key)] = (int) Long.parseLong(keyPair.value, 16);
            } catch (Exception ex) {
                // Skip malformed entries.
            }
        }
        reader.close();
    }
}
