/*
 * Edits global drawing settings that live in public static fields, so other code reads them
 * without an instance. refreshFields loads the current values into the fields and appends them to
 * the form, and itemStateChanged writes each edit back, parsing hex colours and clamping counts.
 * Both colour fields carry a palette command. When the palette or colour picker scene sends a
 * command back, the chosen colour is copied into the field that opened it and stored through
 * itemStateChanged.
 */
package app.ui;

import app.core.Scene;
import app.core.SceneCanvas;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener
{
    private TextField foregroundField;
    private TextField backgroundField;
    private ChoiceGroup optionGroup;
    private TextField nameField;
    private TextField sideCountField;
    private TextField lineWidthField;
    private TextField resolutionField;
    private TextField cursorColorField;
    private TextField dominantColorField;
    private TextField relativeXField;
    private TextField relativeYField;
    /**
     * Shown in the form as hex text: -1 appears as FFFFFFFF.
     */
    public static int foreground = -1;
    /**
     * Equal to 0xFF000000, shown as FF000000.
     */
    public static int background = 255 << 24;
    public static boolean filled = false;
    public static boolean dotted = false;
    /**
     * Static, so the entered name outlives any one form.
     */
    private static String nameText = "";
    public static int sideCount = 3;
    public static int lineWidth = 2;
    public static int resolution = 2;
    public static int cursorColor = 0;
    public static int dominantColor = 0;
    public static float relativeX = 0;
    public static float relativeY = 0;
    /**
     * Attached only to the two colour fields; commandAction(Command, Item) reacts to it.
     */
    private Command paletteCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);
    /**
     * The colour field whose palette was opened last; a picked colour is written back into it.
     */
    private TextField selectedField;

    /**
     * Items are created here but only appended by refreshFields; eight characters hold the eight
     * hex digits of an int.
     */
    public SettingsForm()
    {
        super(LocaleStrings.strings[84]);

        foregroundField = new TextField(LocaleStrings.strings[101], "", 8, TextField.NON_PREDICTIVE);
        backgroundField = new TextField(LocaleStrings.strings[102], "", 8, TextField.NON_PREDICTIVE);
        foregroundField.setItemCommandListener(this);
        backgroundField.setItemCommandListener(this);

        optionGroup = new ChoiceGroup(LocaleStrings.strings[25], Choice.MULTIPLE);

        optionGroup.append(LocaleStrings.strings[26], null);
        optionGroup.append(LocaleStrings.strings[27], null);

        nameField = new TextField(LocaleStrings.strings[48], "", 256, TextField.ANY);
        sideCountField = new TextField(LocaleStrings.strings[51], "", 20, TextField.NUMERIC);
        lineWidthField = new TextField(LocaleStrings.strings[32], "", 20, TextField.NUMERIC);
        resolutionField = new TextField(LocaleStrings.strings[33], "", 20, TextField.NUMERIC);
        cursorColorField = new TextField(LocaleStrings.strings[124], "", 8, TextField.NON_PREDICTIVE);
        dominantColorField = new TextField(LocaleStrings.strings[125], "", 8, TextField.NON_PREDICTIVE);
        relativeXField = new TextField(LocaleStrings.strings[126], "", 20, TextField.DECIMAL);
        relativeYField = new TextField(LocaleStrings.strings[127], "", 20, TextField.DECIMAL);

        addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));
        setCommandListener(this);
        setItemStateListener(this);
    }

    /**
     * It only appends, so it expects a form that does not hold these items yet.
     */
    public final void refreshFields()
    {
        foregroundField.setString(Integer.toHexString(foreground).toUpperCase());
        // Any exception from removing is swallowed, which leaves the command attached once to the
        // field after the add below.
        try
        {
            foregroundField.removeCommand(paletteCommand);
            removeCommand(paletteCommand);
        }
        catch (Exception e)
        {
            // mask
        }
        foregroundField.addCommand(paletteCommand);
        append(foregroundField);

        backgroundField.setString(Integer.toHexString(background).toUpperCase());
        try
        {
            backgroundField.removeCommand(paletteCommand);
            removeCommand(paletteCommand);
        }
        catch (Exception e)
        {
            // mask
        }
        backgroundField.addCommand(paletteCommand);
        append(backgroundField);

        // Index 0 of the option group mirrors filled and index 1 mirrors dotted.
        optionGroup.setSelectedIndex(0, filled);
        optionGroup.setSelectedIndex(1, dotted);
        append(optionGroup);

        nameField.setString(nameText);
        append(nameField);
        sideCountField.setString(Integer.toString(sideCount));
        append(sideCountField);
        lineWidthField.setString(Integer.toString(lineWidth));
        append(lineWidthField);
        resolutionField.setString(Integer.toString(resolution));
        append(resolutionField);
        cursorColorField.setString(Integer.toHexString(cursorColor).toUpperCase());
        append(cursorColorField);
        dominantColorField.setString(Integer.toHexString(dominantColor).toUpperCase());
        append(dominantColorField);
        relativeXField.setString(Float.toString(relativeX));
        append(relativeXField);
        relativeYField.setString(Float.toString(relativeY));
        append(relativeYField);
    }

    public final void itemStateChanged(Item item)
    {
        if (item == foregroundField)
        {
            try
            {
                // Parsing as a long accepts values such as FFFFFFFF, which exceed int; the cast
                // keeps the low 32 bits, so 4294967295 becomes -1. Text that is not hex leaves the
                // colour unchanged.
                foreground = (int)Long.parseLong(foregroundField.getString(), 16);
            }
            catch (NumberFormatException nfe)
            {
                // mask
            }
        }
        else if (item == backgroundField)
        {
            try
            {
                background = (int)Long.parseLong(backgroundField.getString(), 16);
            }
            catch (NumberFormatException nfe)
            {
                // mask
            }
        }
        else if (item == optionGroup)
        {
            filled = optionGroup.isSelected(0);
            dotted = optionGroup.isSelected(1);
        }
        else if (item == nameField)
        {
            nameText = nameField.getString();
        }
        else if (item == sideCountField)
        {
            try
            {
                // Text that does not parse keeps the old count. Values below 3 become 3 and are
                // written back, so typing 1 shows 3.
                sideCount = Integer.parseInt(sideCountField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (sideCount < 3)
                sideCount = 3;
            sideCountField.setString(Integer.toString(sideCount));
        }
        else if (item == lineWidthField)
        {
            try
            {
                // Same pattern as the side count, with a minimum of 2.
                lineWidth = Integer.parseInt(lineWidthField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (lineWidth < 2)
                lineWidth = 2;
            lineWidthField.setString(Integer.toString(lineWidth));
        }
        else if (item == resolutionField)
        {
            try
            {
                resolution = Integer.parseInt(resolutionField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (resolution < 2)
                resolution = 2;
            resolutionField.setString(Integer.toString(resolution));
        }
        else if (item == cursorColorField)
        {
            // The field is reset to the stored value, since nothing here assigns cursorColor; the
            // same holds for the three fields below.
            cursorColorField.setString(Integer.toHexString(cursorColor).toUpperCase());
        }
        else if (item == dominantColorField)
        {
            dominantColorField.setString(Integer.toHexString(dominantColor).toUpperCase());
        }
        else if (item == relativeXField)
        {
            relativeXField.setString(Float.toString(relativeX));
        }
        else if (item == relativeYField)
        {
            relativeYField.setString(Float.toString(relativeY));
        }
    }

    public final void commandAction(Command command, Item item)
    {
        if (command == paletteCommand && item instanceof TextField)
            try
            {
                // The field's current hex text is the palette's starting colour. If the text does
                // not parse, no palette opens and selectedField keeps its old value.
                AppController.openPalette(this, (int)Long.parseLong(((TextField)item).getString(), 16), false);
                selectedField = (TextField)item;
            }
            catch (NumberFormatException nfe)
            {
                // ignore
            }
    }

    /**
     * The palette and colour picker scenes route their commands here. The ITEM type switches
     * between the two, carrying the current colour, and OK stores the colour. Any other type, and
     * OK once stored, closes the scene.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (displayable instanceof SceneCanvas)
        {
            Scene scene = ((SceneCanvas)displayable).getScene();

            if (scene instanceof PaletteScreen)
            {
                switch (command.getCommandType())
                {
                    case Command.ITEM:
                        AppController.openColorPicker(this, ((PaletteScreen)scene).getSelectedColor());
                        return;

                    case Command.OK:
                        selectedField.setString(Integer.toHexString(((PaletteScreen)scene).getSelectedColor()).toUpperCase());
                        // A programmatic setString does not notify the item state listener, so the
                        // handler is called directly to store the colour.
                        itemStateChanged(selectedField);
                }

                AppController.closeEditor(null);
            }
            else if (scene instanceof ColorPicker)
            {
                switch (command.getCommandType())
                {
                    case Command.ITEM:
                        AppController.openPalette(this, ((ColorPicker)scene).getColor(), true);
                        return;

                    case Command.OK:
                        selectedField.setString(Integer.toHexString(((ColorPicker)scene).getColor()).toUpperCase());
                        itemStateChanged(selectedField);
                }

                AppController.closeEditor(null);
            }
        }
        else if (displayable == this)
            AppController.showEditor(false);
    }
}
