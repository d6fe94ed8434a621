package app.ui;

import app.core.Scene;
import app.core.SceneCanvas;
import app.svg.Movie;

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

/**
 * Form for editing shape properties: title, dimensions, transform,
 * background color/visibility, and other movie attributes.
 */
public final class PropertyForm extends Form implements CommandListener,
        ItemCommandListener, ItemStateListener {

    private Movie shape;
    
    private TextField nameField;
    private TextField textField;
    private TextField widthField;
    private TextField heightField;
    private TextField offsetXField;
    private TextField offsetYField;
    private TextField scaleXField;
    private TextField scaleYField;
    private TextField colorField;
    private ChoiceGroup flagsGroup;
    private TextField weightField;
    private TextField depthField;
    private TextField orderField;
    
    private Command editCommand = new Command(LocaleStrings.strings[99],
            Command.ITEM, 1);
    private TextField lastColorField;
    
    private boolean changed;

    public PropertyForm() {
        super(LocaleStrings.strings[52]);
        
        nameField = new TextField(LocaleStrings.strings[89],
                "", 256, TextField.ANY);
        textField = new TextField(LocaleStrings.strings[90],
                "", 4096, TextField.ANY);
        widthField = new TextField(LocaleStrings.strings[53],
                "", 20, TextField.NUMERIC);
        heightField = new TextField(LocaleStrings.strings[54],
                "", 20, TextField.NUMERIC);
        offsetXField = new TextField(LocaleStrings.strings[55],
                "", 20, TextField.DECIMAL);
        offsetYField = new TextField(LocaleStrings.strings[56],
                "", 20, TextField.DECIMAL);
        scaleXField = new TextField(LocaleStrings.strings[57],
                "", 20, TextField.DECIMAL);
        scaleYField = new TextField(LocaleStrings.strings[58],
                "", 20, TextField.DECIMAL);
        colorField = new TextField(LocaleStrings.strings[59],
                "", 20, TextField.NON_PREDICTIVE);
        colorField.setItemCommandListener(this);
        flagsGroup = new ChoiceGroup(LocaleStrings.strings[60],
                Choice.MULTIPLE);
        flagsGroup.append(LocaleStrings.strings[61], null);
        flagsGroup.append(LocaleStrings.strings[62], null);
        weightField = new TextField(LocaleStrings.strings[63],
                "", 20, TextField.DECIMAL);
        depthField = new TextField(LocaleStrings.strings[64],
                "", 20, TextField.NUMERIC);
        orderField = new TextField(LocaleStrings.strings[65],
                "", 20, TextField.NUMERIC);

        addCommand(new Command(LocaleStrings.strings[7],
                Command.BACK, 1));
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void loadShape(Movie movie) {
        shape = movie;
        nameField.setString(movie.getTitle());
        textField.setString(movie.getDescription());
        widthField.setString(Integer.toString(movie.getDesignWidth()));
        heightField.setString(Integer.toString(movie.getDesignHeight()));
        offsetXField.setString(Float.toString(movie.transform[0]));
        offsetYField.setString(Float.toString(movie.transform[1]));
        scaleXField.setString(Float.toString(movie.transform[4]));
        scaleYField.setString(Float.toString(movie.transform[5]));
        colorField.setString(Integer.toHexString(movie.getBackgroundColor()).toUpperCase());
        try {
            colorField.removeCommand(editCommand);
            removeCommand(editCommand);
        } catch (Exception ignored) {}
        colorField.addCommand(editCommand);
        flagsGroup.setSelectedIndex(0, movie.backgroundVisible);
        flagsGroup.setSelectedIndex(1, movie.isBackgroundFilled());
        weightField.setString(Float.toString(movie.getFps()));
        depthField.setString(Integer.toString(movie.getLastFrame()));
        orderField.setString(Integer.toString(movie.getRepeatCount()));
        append(nameField);
        append(textField);
        append(widthField);
        append(heightField);
        append(offsetXField);
        append(offsetYField);
        append(scaleXField);
        append(scaleYField);
        append(colorField);
        append(flagsGroup);
        append(weightField);
        append(depthField);
        append(orderField);
        changed = false;
    }

    public final void itemStateChanged(Item item) {
        try {
            if (item == nameField) {
                shape.setTitle(nameField.getString());
            } else if (item == textField) {
                shape.setDescription(textField.getString());
            } else if (item == widthField || item == heightField) {
                shape.setDesignSize(
                    Integer.parseInt(widthField.getString()),
                    Integer.parseInt(heightField.getString()));
                changed = true;
            } else if (item == offsetXField) {
                shape.transform[0] = Float.parseFloat(offsetXField.getString());
            } else if (item == offsetYField) {
                shape.transform[1] = Float.parseFloat(offsetYField.getString());
            } else if (item == scaleXField) {
                shape.transform[4] = Float.parseFloat(scaleXField.getString());
            } else if (item == scaleYField) {
                shape.transform[5] = Float.parseFloat(scaleYField.getString());
            } else if (item == colorField) {
                try {
                    shape.setBackgroundColor((int) Long.parseLong(colorField.getString(), 16));
                } catch (NumberFormatException nfe) {}
            } else if (item == flagsGroup) {
                shape.backgroundVisible = flagsGroup.isSelected(0);
                shape.setBackgroundFilled(flagsGroup.isSelected(1));
            } else if (item == weightField) {
                shape.setFps(Float.parseFloat(weightField.getString()));
            } else if (item == depthField) {
                shape.setLastFrame(Integer.parseInt(depthField.getString()));
            } else if (item == orderField) {
                shape.setRepeatCount(Integer.parseInt(orderField.getString()));
            }
        } catch (NumberFormatException nfe) {}
    }

    public final void commandAction(Command cmd, Item item) {
        if (cmd == editCommand) {
            if (item instanceof TextField) {
                try {
                    int val = (int) Long.parseLong(((TextField) item).getString(), 16);
                    AppController.openPalette(this, val, false);
                    lastColorField = (TextField) item;
                } catch (NumberFormatException nfe) {}
            }
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (disp instanceof SceneCanvas) {
            Scene scene = ((SceneCanvas) disp).getScene();
            if (scene instanceof PaletteScreen) {
                switch (cmd.getCommandType()) {
                case Command.OK:
                    lastColorField.setString(
                        Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
                    itemStateChanged(lastColorField);
                    break;
                case Command.ITEM:
                    AppController.openPalette(this, ((PaletteScreen) scene).getSelectedColor());
                    return;
                }
                AppController.closeEditor(null);
            } else if (scene instanceof ColorPicker) {
                switch (cmd.getCommandType()) {
                case Command.OK:
                    lastColorField.setString(
                        Integer.toHexString(((ColorPicker) scene).getColor()).toUpperCase());
                    itemStateChanged(lastColorField);
                    break;
                case Command.ITEM:
                    AppController.openPalette(this, ((ColorPicker) scene).getColor(), true);
                    return;
                }
                AppController.closeEditor(null);
            }
        } else if (disp == this) {
            AppController.refreshMain(!changed);
            AppController.showEditor(false);
        }
    }
}
