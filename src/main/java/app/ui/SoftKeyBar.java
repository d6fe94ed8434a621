package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.BaseCanvas;
import app.text.TextMetrics;

/**
 * Two-label soft key bar that draws over the bottom of a canvas. Command 0 is always the left
 * label. With exactly two commands the second is the right label. With more, the right key opens a
 * popup listing commands 1..n-1, so menu row i is command i + 1.
 */
public final class SoftKeyBar
{
    /** Referencia ligera al Displayable para pasar a CommandListener. */
    private javax.microedition.lcdui.Displayable displayable;

    private Font font;
    private TextMetrics metrics;
    private int barHeight;
    private int barY;
    private int width;
    private int height;
    private int halfWidth;

    private int leftLabelX;
    private int rightLabelX;
    private int textY;
    private String leftLabel;
    private String rightLabel;
    private boolean leftHighlighted;
    private boolean rightHighlighted;

    private boolean leftPressed;
    private boolean rightPressed;

    private Vector commands;

    private ValueListener keyHandler;

    private CommandListener listener;

    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int itemHeight;
    private boolean menuOpen;
    private int selectedIndex;
    private int leftCommandIndex;
    private int rightCommandIndex;
    
    private boolean commandKeyPending;
    
    private boolean keyConsumed;
    
    private Image background;
    
    private boolean centerMenu = false;
    
    private final boolean mapCommandTypes;
    
    private final boolean numberedCommands;
    
    private final boolean hasBackground;

    /**
     * Constructor de la barra de soft keys.
     *
     * @param displayable referencia ligera al Displayable (solo se usa para CommandListener).
     * @param keyHandler recibe la tecla pulsada tras # cuando no corresponde a ningún comando.
     * @param w ancho de pantalla.
     * @param h alto de pantalla.
     * @param fontSize tamaño de letra soft keys.
     * @param centerMenu centra el menu en pantalla o fuerza a que aparezca abajo.
     * @param mapCommandTypes soporta mapeo de tipos de comandos a teclas físicas.
     * @param numberedCommands tras pulsar # la siguiente tecla numérica lanza el comando con ese índice.
     * @param hasBackground la barra sólo se muestra al pulsar una soft key, sobre un fondo que cubre la pantalla.
     */
    public SoftKeyBar(javax.microedition.lcdui.Displayable displayable, ValueListener keyHandler, int w, int h, int fontSize, boolean centerMenu, boolean mapCommandTypes, boolean numberedCommands, boolean hasBackground)
    {
        this.displayable = displayable;
        this.keyHandler = keyHandler;
        width = w;
        height = h;
        
        this.centerMenu = centerMenu;
        
        this.mapCommandTypes = mapCommandTypes;
        
        this.numberedCommands = numberedCommands;
        
        this.hasBackground = hasBackground;
        
        if (hasBackground)
        {
            // One ARGB int per screen pixel, filled with the overlay colour and built once here. A
            // 240x320 screen needs 76800 ints, so this costs memory only when hasBackground is
            // set.
            int argb[] = new int[width * height];
            for (int i = 0; i < argb.length; i++) argb[i] = Palette.overlay;
            background = Image.createRGBImage(argb, width, height, true);
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        metrics = TextMetrics.forFont(font);

        // The bar is one line of text plus a third of it for padding. A font height of 18 gives 18
        // + 6 = 24 pixels.
        barHeight = font.getHeight() + font.getHeight() / 3;
        barY = h - barHeight;

        halfWidth = w / 2;

        leftLabel = "";
        rightLabel = "";
        leftHighlighted = false;
        rightHighlighted = false;

        // Padding vertical proporcional.
        textY = barY + (barHeight - font.getHeight()) / 2;

        // Centrar label izquierda dentro de su mitad.
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;

        // Centrar label derecha dentro de su mitad (lado derecho).
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
        
        keyConsumed = false;

        commands = new Vector();
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        leftPressed = false;
        rightPressed = false;
        
        menuOpen = false;
        // Default popup geometry is the right half of the screen, directly above the bar.
        // addCommand and removeCommand recompute the height and Y once there are more than two
        // commands.
        menuWidth = halfWidth;
        menuHeight = 0;
        menuX = halfWidth;
        menuY = h - barHeight - menuHeight;
        itemHeight = barHeight;
        
        
    }

    /** Devuelve la altura de la barra (para dejar espacio en el canvas). */
    public int getBarHeight()
    {
        return barHeight;
    }

    /** Indica si el menú popup está abierto (para desviar input). */
    public boolean isMenuOpen()
    {
        return menuOpen;
    }

    /**
     * True only when no menu is open and the bar is not holding a key. With a background,
     * keyConsumed also means the bar is being shown.
     */
    public boolean isIdle()
    {
        return !menuOpen && !keyConsumed;
    }

    // --- Gestión de comandos ---

    /**
     * Agrega un comando a la barra.
     * El primero va a la soft key izquierda; con más de dos, el resto va al menú popup.
     */
    public void addCommand(Command c)
    {
        // Si el comando ya está en la colección, lo ignoramos.
        if (commands.contains(c)) {
            return;
        }
        // Intentar insertar según prioridad (menor número = mayor precedencia).
        boolean inserted = false;
        // Strict > keeps equal priorities in the order they were added, and places the new command
        // after all of them.
        for (int i = 0; i < commands.size(); i++)
        {
            Command existing = (Command)commands.elementAt(i);
            if (existing.getPriority() > c.getPriority())
            {
                commands.insertElementAt(c, i);
                inserted = true;
                break;
            }
        }
        
        // Si no se inserto, lo agrega al final.
        if (!inserted)
        {
            commands.addElement(c);
        }

        // Mapear comandos conocidos a teclas izquierda/derecha.
        leftCommandIndex = -1;
        rightCommandIndex = -1;

        // sólo si está soportado.
        if (mapCommandTypes)
        {
            for (int i = 0; i < commands.size(); i++)
            {
                Command cmd = (Command)commands.elementAt(i);

                 if ((leftCommandIndex < 0) && ((cmd.getCommandType() == Command.OK) || (cmd.getCommandType() == Command.ITEM)))
                 {
                     leftCommandIndex = i;
                 }
                 else if ((rightCommandIndex < 0) && ((cmd.getCommandType() == Command.CANCEL) || (cmd.getCommandType() == Command.BACK) || (cmd.getCommandType() == Command.EXIT)))
                 {
                     rightCommandIndex = i;
                 }
            }
        }

        // The vector is never empty here, because a command was just added or was already present.
        leftLabel = ((Command)commands.elementAt(0)).getLabel();
        if (commands.size() == 2)
        {
            rightLabel = ((Command)commands.elementAt(1)).getLabel();
        }
        else if (commands.size() > 2)
        {
            // With more than two commands the right key shows a generic menu label instead of a
            // command.
            rightLabel = LocaleStrings.strings[5];
            
            if (centerMenu)
            {
                menuWidth = 0;
                for (int i = 1; i < commands.size(); i++)
                {
                    // Row width is the label plus a third of the font height on each side. With
                    // font height 18 and a label of 60 px, that gives 60 + (6 << 1) = 72. The
                    // widest row sets the menu width.
                    int w = metrics.stringWidth(((Command)commands.elementAt(i)).getLabel()) + (font.getHeight() / 3 << 1);
                    if (w > menuWidth) menuWidth = w;
                }
                
                menuX = (width - menuWidth) / 2;
                menuHeight = (commands.size() - 1) * itemHeight;
                menuY = (height - menuHeight) / 2;
            }
            else
            {
                menuHeight = (commands.size() - 1) * itemHeight;
                // The +1 makes the popup's bottom row overlap the bar's top border, so the two
                // share one line.
                menuY = height - barHeight - menuHeight + 1;
            }
        }
        else
        {
            rightLabel = "";
        }

        // Centrar labels en sus mitades
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    /**
     * Same remapping and relayout as addCommand. An empty vector blanks both labels.
     */
    public void removeCommand(Command c)
    {
        // Si el comando no está en la colección, lo ignoramos.
        if (!commands.contains(c)) {
            return;
        }
        commands.removeElement(c);
        
        // Mapear comandos conocidos a teclas izquierda/derecha.
        leftCommandIndex = -1;
        rightCommandIndex = -1;

        // sólo si está soportado.
        if (mapCommandTypes)
        {
            for (int i = 0; i < commands.size(); i++)
            {
                Command cmd = (Command)commands.elementAt(i);

                 if ((leftCommandIndex < 0) && ((cmd.getCommandType() == Command.OK) || (cmd.getCommandType() == Command.ITEM)))
                 {
                     leftCommandIndex = i;
                 }
                 else if ((rightCommandIndex < 0) && ((cmd.getCommandType() == Command.CANCEL) || (cmd.getCommandType() == Command.BACK) || (cmd.getCommandType() == Command.EXIT)))
                 {
                     rightCommandIndex = i;
                 }
            }
        }

        if (commands.size() > 0)
        {
            leftLabel = ((Command)commands.elementAt(0)).getLabel();
            if (commands.size() == 2)
            {
                rightLabel = ((Command)commands.elementAt(1)).getLabel();
            }
            else if (commands.size() > 2)
            {
                rightLabel = LocaleStrings.strings[5];
                
                if (centerMenu)
                {
                    menuWidth = 0;
                    for (int i = 1; i < commands.size(); i++)
                    {
                        int w = metrics.stringWidth(((Command)commands.elementAt(i)).getLabel()) + (font.getHeight() / 3 << 1);
                        if (w > menuWidth) menuWidth = w;
                    }

                    menuX = (width - menuWidth) / 2;
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = (height - menuHeight) / 2;
                }
                else
                {
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = height - barHeight - menuHeight + 1;
                }
            }
            else
            {
                rightLabel = "";
            }
        }
        else
        {
            leftLabel = "";
            rightLabel = "";
        }
        
        // Centrar labels en sus mitades
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    /**
     * Elimina todos los comandos.
     */
    public void clearCommands()
    {
        commands.removeAllElements();
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        leftLabel = "";
        rightLabel = "";
        // Centrar labels en sus mitades
        leftLabelX = (halfWidth - metrics.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - metrics.stringWidth(rightLabel)) / 2;
    }

    /**
     * Devuelve la cantidad de comandos registrados.
     */
    public int getCommandCount()
    {
        return commands.size();
    }

    // --- CommandListener ---

    /**
     * Registra el listener que recibirá los comandos disparados.
     * El CommandListener recibe commandAction(comando, displayable).
     */
    public void setCommandListener(CommandListener cl)
    {
        listener = cl;
    }

    // Reenvía un comando al listener registrado, si existe.
    public void dispatchCommand(Command cmd, javax.microedition.lcdui.Displayable d)
    {
        if (listener != null)
        {
            listener.commandAction(cmd, d);
        }
    }

    /* KEY INPUT */

    /**
     * Maneja teclas presionadas. @return true si la tecla fue consumida por la barra.
     */
    public boolean handleKeyPressed(int keyCode)
    {
        // tras pulsar #, la tecla numérica siguiente lanza el comando de ese índice (0..x)
        if (numberedCommands && commandKeyPending)
        {
            commandKeyPending = false;
            // KEY_NUM0..KEY_NUM9 are consecutive codes, so digits give indices 0..9. Only the
            // first ten commands can be reached this way. A non-digit or out-of-range index goes
            // to keyHandler instead.
            int commandIndex = keyCode - Canvas.KEY_NUM0;
            if (commandIndex >= 0 && commandIndex < commands.size() && listener != null)
            {
                listener.commandAction((Command)commands.elementAt(commandIndex), displayable);
            }
            else if (keyHandler != null)
            {
                keyHandler.onValue(keyCode);
            }
            // The key after # is always consumed, whatever it was.
            return true;
        }
        
        // normalizar la tecla; 1 y 3 actúan como soft keys izquierda y derecha
        if (mapCommandTypes)
        {
            // Normalising happens before the menu check, so 1 and 3 also cancel and confirm inside
            // the menu.
            keyCode = BaseCanvas.mapKey(keyCode);
            if (keyCode == Canvas.KEY_NUM1)
            {
                keyCode = BaseCanvas.keySoftLeft;
            }
            else if (keyCode == Canvas.KEY_NUM3)
            {
                keyCode = BaseCanvas.keySoftRight;
            }
        }
        
        // Si el menú popup está abierto, gestionar navegación dentro del menú y consumir y bloquear para el resto de la aplicación hasta cerrarlo.
        if (menuOpen)
        {
            if ((keyCode == BaseCanvas.keySoftLeft) || (keyCode == BaseCanvas.keyLeft) || (keyCode == BaseCanvas.keyBack) || (keyCode == BaseCanvas.keyClear))
            {
                menuOpen = false; // cancelar menu
                keyConsumed = false;
            }
            else if ((keyCode == BaseCanvas.keySoftRight) || (keyCode == BaseCanvas.keyFire) || (keyCode == BaseCanvas.keyRight) || (keyCode == BaseCanvas.keySelect))
            {
                menuOpen = false; // confirmar comando
                keyConsumed = false;
                if (listener != null)
                {
                    // Menu row selectedIndex stands for command selectedIndex + 1, because command
                    // 0 lives on the left key.
                    listener.commandAction((Command)commands.elementAt(selectedIndex + 1), displayable);
                }
            }
            else if ((keyCode == BaseCanvas.keyUp))
            {
                // subir (comienzo con wrap)
                selectedIndex--;
                // The last row is index size - 2, since the menu lists size - 1 commands.
                if (selectedIndex < 0) selectedIndex = commands.size() - 2;
            }
            else if ((keyCode == BaseCanvas.keyDown))
            {
                // bajar (fin con wrap)
                selectedIndex++;
                if (selectedIndex > commands.size() - 2) selectedIndex = 0;
            }
            else
            {
                // no consumido (ignorado)
                return false;
            }
            
            return true;
        }
        
        // # espera la tecla numérica del comando.
        if (numberedCommands && (keyCode == Canvas.KEY_POUND))
        {
            commandKeyPending = true;
            return true;
        }
        
        if (mapCommandTypes)
        {
            // Fire is always consumed when mapping is on, even if no command is bound. The command
            // runs on release. A label is highlighted only if the bound command is visible on a
            // key: index 0 is the left label, and index 1 is the right label only when there are
            // exactly two commands.
            if (keyCode == BaseCanvas.keyFire)
            {
                leftPressed = true;
                if (leftCommandIndex == 0)
                {
                    leftHighlighted = true;
                    keyConsumed = true;
                }
                else if ((leftCommandIndex == 1) && (commands.size() == 2))
                {
                    rightHighlighted = true;
                    keyConsumed = true;
                }
                
                return true; // Consumido
            }
            else if ((keyCode == BaseCanvas.keyBack) || (keyCode == BaseCanvas.keyClear))
            {
                rightPressed = true;
                if (rightCommandIndex == 0)
                {
                    leftHighlighted = true;
                    keyConsumed = true;
                }
                else if ((rightCommandIndex == 1) && (commands.size() == 2))
                {
                    rightHighlighted = true;
                    keyConsumed = true;
                }
                
                return true; // Consumido
            }
        }

        // With a background and the bar hidden, a soft key press only reveals the bar. Nothing is
        // highlighted, so its release triggers no command. A second press and release is needed to
        // act.
        if ((!keyConsumed) && (hasBackground))
        {
            // con fondo y barra oculta, una soft key sólo muestra la barra.
            if ((keyCode != BaseCanvas.keySoftLeft) && (keyCode != BaseCanvas.keySoftRight))
            {
                return false;
            }
            keyConsumed = true;
            return true;
        }
        if (keyCode == BaseCanvas.keySoftLeft)
        {
            leftHighlighted = true;
        }
        else if (keyCode == BaseCanvas.keySoftRight)
        {
            rightHighlighted = true;
        }
        else
        {
            // sin fondo las demas pulsaciones no se consumen
            if (!hasBackground)
            {
                return false;
            }
            // con fondo, otra tecla oculta la barra
            keyConsumed = false;
        }
        return true;
    }

    /**
     * Maneja teclas liberadas. @return true si la tecla fue consumida por la barra.
     */
    public boolean handleKeyReleased(int keyCode)
    {
        // Consumir teclas mientras el menú está abierto (evitar navegación debajo).
        if (menuOpen)
        {
            // The release that opens the menu happens before menuOpen is set. Every later release
            // is swallowed until the menu closes.
            return true;
        }
        
        if (mapCommandTypes)
        {
            keyCode = BaseCanvas.mapKey(keyCode);
            if (keyCode == Canvas.KEY_NUM1)
            {
                keyCode = BaseCanvas.keySoftLeft;
            }
            else if (keyCode == Canvas.KEY_NUM3)
            {
                keyCode = BaseCanvas.keySoftRight;
            }
            
            if (keyCode == BaseCanvas.keyFire)
            {
                // leftPressed pairs this release with a fire press seen by the bar. A release
                // without that press falls through to the generic checks.
                if (leftPressed)
                {
                    leftPressed = false;
                    if (leftCommandIndex == 0)
                    {
                        leftHighlighted = false;
                        keyConsumed = false;
                    }
                    else if ((leftCommandIndex == 1) && (commands.size() == 2))
                    {
                        rightHighlighted = false;
                        keyConsumed = false;
                    }
                    
                    // The highlight and keyConsumed are reset before dispatch, so the listener
                    // sees the bar idle.
                    if (leftCommandIndex >= 0 && listener != null)
                    {
                        listener.commandAction((Command)commands.elementAt(leftCommandIndex), displayable);
                    }
                    return true;
                }
            }
            else if ((keyCode == BaseCanvas.keyBack) || (keyCode == BaseCanvas.keyClear))
            {
                if (rightPressed)
                {
                    rightPressed = false;
                    if (rightCommandIndex == 0)
                    {
                        leftHighlighted = false;
                        keyConsumed = false;
                    }
                    else if ((rightCommandIndex == 1) && (commands.size() == 2))
                    {
                        rightHighlighted = false;
                        keyConsumed = false;
                    }
                    if (rightCommandIndex >= 0 && listener != null)
                    {
                        listener.commandAction((Command)commands.elementAt(rightCommandIndex), displayable);
                    }
                    return true;
                }
            }
        }
        
        // Before the bar is revealed, releases are not consumed.
        if ((!keyConsumed) && (hasBackground))
        {
            // con fondo y barra oculta, no hay soft key que soltar.
            return false;
        }
        if (keyCode == BaseCanvas.keySoftLeft)
        {
            // Firing requires the matching press to have set the highlight. A release arriving
            // alone does nothing.
            if (leftHighlighted)
            {
                leftHighlighted = false;
                keyConsumed = false;
                if (commands.size() > 0 && listener != null)
                {
                    listener.commandAction((Command)commands.elementAt(0), displayable);
                }
                return true;
            }
        }
        else if (keyCode == BaseCanvas.keySoftRight)
        {
            if (rightHighlighted)
            {
                rightHighlighted = false;
                // keyConsumed stays true while the menu is open, so isIdle is false and the
                // overlay keeps being drawn. The previous selection is kept but clamped in case
                // commands were removed since.
                if (commands.size() > 2)
                {
                    menuOpen = true;
                    if (selectedIndex < 0) selectedIndex = 0;
                    else if (selectedIndex > commands.size() - 2) selectedIndex = commands.size() - 2;
                }
                else
                {
                    keyConsumed = false;
                    if (commands.size() == 2 && listener != null)
                    {
                        listener.commandAction((Command)commands.elementAt(1), displayable);
                    }
                }
                return true;
            }
        }
        
        return false;
    }

    /* PAINTING */

    /**
     * Dibuja la barra de soft keys con colores del tema.
     * Si hay > 2 comandos, la soft key derecha abre el menú popup con el resto.
     * El label izquierdo siempre es el primer comando.
     */
    public void paint(Graphics g)
    {
        g.setFont(font);

        // The overlay goes first so the bar and menu draw on top of it.
        if ((menuOpen || keyConsumed) && hasBackground)
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // dibuja barra (sin fondo, siempre; con fondo, sólo si está visible)
        if ((keyConsumed) || (!hasBackground))
        {
            // Label izquierda.
            if (leftHighlighted)
            {
                g.setColor(Palette.selectedBackground);
                g.fillRect(0, barY, halfWidth, barHeight);
                g.setColor(Palette.selectedText);
            }
            else
            {
                g.setColor(Palette.background);
                g.fillRect(0, barY, halfWidth, barHeight);
                g.setColor(Palette.text);
            }
            g.drawString(leftLabel, leftLabelX, textY, Graphics.TOP | Graphics.LEFT);

            // Label derecha.
            if (rightHighlighted)
            {
                g.setColor(Palette.selectedBackground);
                g.fillRect(halfWidth, barY, halfWidth, barHeight);
                g.setColor(Palette.selectedText);
            }
            else
            {
                g.setColor(Palette.background);
                g.fillRect(halfWidth, barY, halfWidth, barHeight);
                g.setColor(Palette.text);
            }
            g.drawString(rightLabel, rightLabelX, textY, Graphics.TOP | Graphics.LEFT);

            // Bordes de ambas mitades.
            g.setColor(Palette.border);
            // The left outline is halfWidth wide, so its right edge coincides with the right
            // outline's left edge. The two halves share one divider line.
            g.drawRect(0, barY, halfWidth, barHeight - 1);
            g.drawRect(halfWidth, barY, halfWidth - 1, barHeight - 1);
        }

        if (menuOpen)
        {
            // fondo y borde del menu
            g.setColor(Palette.background);
            g.fillRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(Palette.border);
            // Outline sizes are one less than the fill so the border stays inside the filled area.
            g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);

            // comandos (salteo el primero porque se muestra en la soft key izquierda).
            for (int i = 0; i < commands.size() - 1; i++)
            {
                String menuLabel = ((Command)commands.elementAt(i + 1)).getLabel();
                int labelX = menuX + (menuWidth - metrics.stringWidth(menuLabel)) / 2;
                // Each label is vertically centred in its row, the same way textY centres the bar
                // labels.
                int labelY = menuY + (i * itemHeight) + ((itemHeight - font.getHeight()) / 2);

                // The selected row is filled, redrawn in selected colours and outlined. Other rows
                // draw text only over the menu background.
                if (i == selectedIndex)
                {
                    g.setColor(Palette.selectedBackground);
                    g.fillRect(menuX, menuY + (i * itemHeight), menuWidth, itemHeight);
                    g.setColor(Palette.selectedText);
                    g.drawString(menuLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(Palette.border);
                    g.drawRect(menuX, menuY + (i * itemHeight), menuWidth - 1, itemHeight - 1);
                }
                else
                {
                    g.setColor(Palette.text);
                    g.drawString(menuLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
