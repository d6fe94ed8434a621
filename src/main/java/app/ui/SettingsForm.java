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
    private TextField gridSizeField;
    private TextField lineWidthField;
    private TextField depthField;
    private TextField xField;
    private TextField yField;
    private TextField scaleXField;
    private TextField scaleYField;
    public static int foreground = -1;
    public static int background = 255 << 24;
    public static boolean optionA = false;
    public static boolean optionB = false;
    private static String nameText = "";
    public static int gridSize = 3;
    public static int lineWidth = 2;
    public static int depth = 2;
    public static int xValue = 0;
    public static int yValue = 0;
    public static float scaleXValue = 0;
    public static float scaleYValue = 0;
    private Command editCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);
    private TextField selectedField;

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

        nameField = new TextField(LocaleStrings.strings[48], "", 256, 0);
        gridSizeField = new TextField(LocaleStrings.strings[51], "", 20, TextField.NUMERIC);
        lineWidthField = new TextField(LocaleStrings.strings[32], "", 20, TextField.NUMERIC);
        depthField = new TextField(LocaleStrings.strings[33], "", 20, TextField.NUMERIC);
        xField = new TextField(LocaleStrings.strings[124], "", 8, TextField.NON_PREDICTIVE);
        yField = new TextField(LocaleStrings.strings[125], "", 8, TextField.NON_PREDICTIVE);
        scaleXField = new TextField(LocaleStrings.strings[126], "", 20, TextField.DECIMAL);
        scaleYField = new TextField(LocaleStrings.strings[127], "", 20, TextField.DECIMAL);

        addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void refreshFields()
    {
        foregroundField.setString(Integer.toHexString(foreground).toUpperCase());
        try
        {
            foregroundField.removeCommand(editCommand);
            removeCommand(editCommand);
        }
        catch (Exception e)
        {
            // mask
        }
        foregroundField.addCommand(editCommand);
        append(foregroundField);

        backgroundField.setString(Integer.toHexString(background).toUpperCase());
        try
        {
            backgroundField.removeCommand(editCommand);
            removeCommand(editCommand);
        }
        catch (Exception e)
        {
            // mask
        }
        backgroundField.addCommand(editCommand);
        append(backgroundField);

        optionGroup.setSelectedIndex(0, optionA);
        optionGroup.setSelectedIndex(1, optionB);
        append(optionGroup);

        nameField.setString(nameText);
        append(nameField);
        gridSizeField.setString(Integer.toString(gridSize));
        append(gridSizeField);
        lineWidthField.setString(Integer.toString(lineWidth));
        append(lineWidthField);
        depthField.setString(Integer.toString(depth));
        append(depthField);
        xField.setString(Integer.toHexString(xValue).toUpperCase());
        append(xField);
        yField.setString(Integer.toHexString(yValue).toUpperCase());
        append(yField);
        scaleXField.setString(Float.toString(scaleXValue));
        append(scaleXField);
        scaleYField.setString(Float.toString(scaleYValue));
        append(scaleYField);
    }

    public final void itemStateChanged(Item item)
    {
        if (item == foregroundField)
        {
            try
            {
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
            optionA = optionGroup.isSelected(0);
            optionB = optionGroup.isSelected(1);
        }
        else if (item == nameField)
        {
            nameText = nameField.getString();
        }
        else if (item == gridSizeField)
        {
            try
            {
                gridSize = Integer.parseInt(gridSizeField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (gridSize < 3)
                gridSize = 3;
            gridSizeField.setString(Integer.toString(gridSize));
        }
        else if (item == lineWidthField)
        {
            try
            {
                lineWidth = Integer.parseInt(lineWidthField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (lineWidth < 2)
                lineWidth = 2;
            lineWidthField.setString(Integer.toString(lineWidth));
        }
        else if (item == depthField)
        {
            try
            {
                depth = Integer.parseInt(depthField.getString());
            }
            catch (NumberFormatException nfe)
            {
            }
            if (depth < 2)
                depth = 2;
            depthField.setString(Integer.toString(depth));
        }
        else if (item == xField)
        {
            xField.setString(Integer.toHexString(xValue).toUpperCase());
        }
        else if (item == yField)
        {
            yField.setString(Integer.toHexString(yValue).toUpperCase());
        }
        else if (item == scaleXField)
        {
            scaleXField.setString(Float.toString(scaleXValue));
        }
        else if (item == scaleYField)
        {
            scaleYField.setString(Float.toString(scaleYValue));
        }
    }

    public final void commandAction(Command command, Item item)
    {
        if (command == editCommand && item instanceof TextField)
            try
            {
                AppController.openPalette(this, (int)Long.parseLong(((TextField)item).getString(), 16), false);
                selectedField = (TextField)item;
            }
            catch (NumberFormatException nfe)
            {
                // ignore
            }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (displayable instanceof SceneCanvas)
        {
            Scene client = ((SceneCanvas)displayable).getScene();

            if (client instanceof PaletteScreen)
            {
                switch (command.getCommandType())
                {
                    case Command.ITEM:
                        AppController.openPalette(this, ((PaletteScreen)client).getSelectedColor());
                        return;

                    case Command.OK:
                        selectedField.setString(Integer.toHexString(((PaletteScreen)client).getSelectedColor()).toUpperCase());
                        itemStateChanged(selectedField);
                }

                AppController.closeEditor(null);
            }
            else if (client instanceof ColorPicker)
            {
                switch (command.getCommandType())
                {
                    case Command.ITEM:
                        AppController.openPalette(this, ((ColorPicker)client).getColor(), true);
                        return;

                    case Command.OK:
                        selectedField.setString(Integer.toHexString(((ColorPicker)client).getColor()).toUpperCase());
                        itemStateChanged(selectedField);
                }

                AppController.closeEditor(null);
            }
        }
        else if (displayable == this)
            AppController.showEditor(false);
    }
}
