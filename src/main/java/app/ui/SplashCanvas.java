/*
 * Shows a full-screen loading scene: a picture drawn from a bundled movie resource, centred on its
 * background colour, with a rounded progress bar along the bottom. setMax, reset and advance drive
 * the bar. Once progress leaves the range 0 to maxProgress, the bar gives way to a centred
 * message, and a key press then exits the app or goes back.
 */
package app.ui;

import app.core.Scene;
import app.svg.Movie;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Scene
{
    private Image splashImage;
    private int screenWidth;
    private int screenHeight;
    private int progress;
    private int maxProgress;
    private Font font;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int backgroundColor;
    private int barColor;
    private int imageX;
    private int imageY;
    private int fontHeight;
    private String message;
    private int messageX;
    private int messageY;
    private int cornerRadius;
    private boolean autoMessage;
    private static Class classCache;

    public SplashCanvas()
    {
        setFullScreen(true);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        // The bar is inset half a font height at each side. On a 240x320 screen with a 16-pixel
        // font, it is 224 wide and 8 tall, at x 8 and y 304, with corner radius 4.
        barWidth = screenWidth - fontHeight;
        barHeight = fontHeight / 2;
        barX = (screenWidth - barWidth) / 2;
        barY = screenHeight - fontHeight;
        cornerRadius = Math.min(barWidth, barHeight) / 2;
        progress = 0;
        maxProgress = 1;
        // This must follow the layout fields above, because setMessage positions the text from
        // them.
        setMessage("");

        try
        {
            // The resource is read through the Class object for java.io.InputStream, which is
            // cached in classCache after the first lookup.
            DataInputStream in = new DataInputStream((classCache == null ? (classCache = loadClass("java.io.InputStream")) : classCache).getResourceAsStream("/img/splash.mvi"));
            Movie scene = new Movie(in);
            in.close();
            // Leaves a margin of one font height on each side of the picture.
            scene.fitSize(screenWidth - 2 * fontHeight, screenHeight - 2 * fontHeight);
            backgroundColor = scene.getBackgroundColor();
            // XOR flips every RGB bit, so the bar always contrasts with the background.
            barColor = backgroundColor ^ 0xFFFFFF;
            splashImage = Image.createImage(scene.width, scene.height);
            scene.paint(splashImage.getGraphics(), 0, 0);
            imageX = (screenWidth - splashImage.getWidth()) / 2;
            imageY = (screenHeight - splashImage.getHeight()) / 2;
        }
        catch (Throwable t)
        {
            backgroundColor = 0x000000;
            // Any failure to load or draw the picture leaves splashImage null and falls back to
            // these fixed colours.
            barColor = 0xFFFFFFFF;
        }
    }

    public final void setMax(int max)
    {
        maxProgress = max;
        requestRepaint();
    }

    public final void reset(int progress)
    {
        this.progress = progress;
        requestRepaint();
    }

    public final void advance()
    {
        ++progress;
        requestRepaint();
    }

    public final void setMessage(String message)
    {
        if (message != null)
        {
            this.message = message;
            autoMessage = false;
        }
        else
        {
            // A null message builds an automatic one from the current progress, for example "-5-"
            // at progress 5.
            this.message = new StringBuffer().append("-").append(Integer.toString(progress)).append("-").toString();
            autoMessage = true;
        }

        messageX = (screenWidth - font.stringWidth(this.message)) / 2;
        messageY = barY - (fontHeight - barHeight) / 2;
        requestRepaint();
    }

    public final void onKeyPressed(int keyCode)
    {
        // Keys act only once progress is out of range. An automatic message closes the app, and
        // any other message goes back.
        if (progress < 0 || progress > maxProgress)
        {
            if (autoMessage)
                AppController.midlet.destroyApp(true);
            else
                AppController.goBack();
        }
    }

    public final void onKeyRepeated(int keyCode)
    {
        // A repeated # key turns ResourceManager off.
        if (keyCode == Canvas.KEY_POUND) // '#'
            ResourceManager.enabled = false;
    }

    public final void paint(Graphics g)
    {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (splashImage != null)
            g.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);

        g.setColor(barColor);

        if (progress >= 0 && progress <= maxProgress)
        {
            // The filled width scales with progress; 3 of 4 on a 224-wide bar fills 168 pixels.
            g.fillRoundRect(barX, barY, barWidth * progress / maxProgress, barHeight, cornerRadius, cornerRadius);
            return;
        }

        g.setFont(font);
        g.drawString(message, messageX, messageY, Graphics.TOP | Graphics.LEFT);
    }

    private static Class loadClass(String name)
    {

        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            // The checked exception is rethrown as an error, so the static lookup needs no throws
            // clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
