/*
 * Edits a Movie in place. loadMovie copies its values into fields and a two-flag choice group and
 * appends them, and itemStateChanged writes each edited field straight back. Text that fails to
 * parse leaves the movie unchanged. The colour field carries a palette command. This form also
 * listens for the palette and colour picker scenes, writing the colour they return into the
 * remembered field. Back refreshes the main view, passing whether the design size stayed
 * untouched.
 */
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
 * Form for editing movie properties: title, dimensions, transform,
 * background color/visibility, and other movie attributes.
 */
public final class PropertyForm extends Form implements CommandListener,
        ItemCommandListener, ItemStateListener {

    private Movie movie;
    
    private TextField titleField;
    private TextField descriptionField;
    private TextField widthField;
    private TextField heightField;
    private TextField offsetXField;
    private TextField offsetYField;
    private TextField extentXField;
    private TextField extentYField;
    private TextField colorField;
    private ChoiceGroup flagsGroup;
    private TextField fpsField;
    private TextField lastFrameField;
    private TextField repeatCountField;
    
    private Command paletteCommand = new Command(LocaleStrings.strings[99],
            Command.ITEM, 1);
    /**
     * The field whose palette was opened; it receives the colour when the palette or picker
     * returns.
     */
    private TextField lastColorField;
    
    /**
     * Set only by width or height edits and reset by loadMovie; passed negated to refreshMain.
     */
    private boolean changed;

    public PropertyForm() {
        super(LocaleStrings.strings[52]);
        
        titleField = new TextField(LocaleStrings.strings[89],
                "", 256, TextField.ANY);
        descriptionField = new TextField(LocaleStrings.strings[90],
                "", 4096, TextField.ANY);
        widthField = new TextField(LocaleStrings.strings[53],
                "", 20, TextField.NUMERIC);
        heightField = new TextField(LocaleStrings.strings[54],
                "", 20, TextField.NUMERIC);
        offsetXField = new TextField(LocaleStrings.strings[55],
                "", 20, TextField.DECIMAL);
        offsetYField = new TextField(LocaleStrings.strings[56],
                "", 20, TextField.DECIMAL);
        extentXField = new TextField(LocaleStrings.strings[57],
                "", 20, TextField.DECIMAL);
        extentYField = new TextField(LocaleStrings.strings[58],
                "", 20, TextField.DECIMAL);
        colorField = new TextField(LocaleStrings.strings[59],
                "", 20, TextField.NON_PREDICTIVE);
        colorField.setItemCommandListener(this);
        flagsGroup = new ChoiceGroup(LocaleStrings.strings[60],
                Choice.MULTIPLE);
        flagsGroup.append(LocaleStrings.strings[61], null);
        flagsGroup.append(LocaleStrings.strings[62], null);
        fpsField = new TextField(LocaleStrings.strings[63],
                "", 20, TextField.DECIMAL);
        lastFrameField = new TextField(LocaleStrings.strings[64],
                "", 20, TextField.NUMERIC);
        repeatCountField = new TextField(LocaleStrings.strings[65],
                "", 20, TextField.NUMERIC);

        addCommand(new Command(LocaleStrings.strings[7],
                Command.BACK, 1));
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void loadMovie(Movie movie) {
        this.movie = movie;
        titleField.setString(movie.getTitle());
        descriptionField.setString(movie.getDescription());
        widthField.setString(Integer.toString(movie.getDesignWidth()));
        heightField.setString(Integer.toString(movie.getDesignHeight()));
        // The four decimal fields map to transform[0], [1], [4] and [5].
        offsetXField.setString(Float.toString(movie.transform[0]));
        offsetYField.setString(Float.toString(movie.transform[1]));
        extentXField.setString(Float.toString(movie.transform[4]));
        extentYField.setString(Float.toString(movie.transform[5]));
        // Shown as uppercase hex without prefix; for example, 0xFF8800 shows as "FF8800".
        colorField.setString(Integer.toHexString(movie.getBackgroundColor()).toUpperCase());
        // Removing first keeps one copy of the command on the field; an exception from removal is
        // ignored.
        try {
            colorField.removeCommand(paletteCommand);
            removeCommand(paletteCommand);
        } catch (Exception ignored) {}
        colorField.addCommand(paletteCommand);
        flagsGroup.setSelectedIndex(0, movie.backgroundVisible);
        flagsGroup.setSelectedIndex(1, movie.isBackgroundFilled());
        fpsField.setString(Float.toString(movie.getFps()));
        lastFrameField.setString(Integer.toString(movie.getLastFrame()));
        repeatCountField.setString(Integer.toString(movie.getRepeatCount()));
        append(titleField);
        append(descriptionField);
        append(widthField);
        append(heightField);
        append(offsetXField);
        append(offsetYField);
        append(extentXField);
        append(extentYField);
        append(colorField);
        append(flagsGroup);
        append(fpsField);
        append(lastFrameField);
        append(repeatCountField);
        changed = false;
    }

    public final void itemStateChanged(Item item) {
        try {
            if (item == titleField) {
                movie.setTitle(titleField.getString());
            } else if (item == descriptionField) {
                movie.setDescription(descriptionField.getString());
            } else if (item == widthField || item == heightField) {
                // Both fields are parsed together, so if either is not a number the size and the
                // changed flag stay as they were.
                movie.setDesignSize(
                    Integer.parseInt(widthField.getString()),
                    Integer.parseInt(heightField.getString()));
                changed = true;
            } else if (item == offsetXField) {
                movie.transform[0] = Float.parseFloat(offsetXField.getString());
            } else if (item == offsetYField) {
                movie.transform[1] = Float.parseFloat(offsetYField.getString());
            } else if (item == extentXField) {
                movie.transform[4] = Float.parseFloat(extentXField.getString());
            } else if (item == extentYField) {
                movie.transform[5] = Float.parseFloat(extentYField.getString());
            } else if (item == colorField) {
                try {
                    // Parsing as long accepts values above 0x7FFFFFFF; for example, "FF000000"
                    // gives 4278190080, which casts to 0xFF000000.
                    movie.setBackgroundColor((int) Long.parseLong(colorField.getString(), 16));
                } catch (NumberFormatException nfe) {}
            } else if (item == flagsGroup) {
                movie.backgroundVisible = flagsGroup.isSelected(0);
                movie.setBackgroundFilled(flagsGroup.isSelected(1));
            } else if (item == fpsField) {
                movie.setFps(Float.parseFloat(fpsField.getString()));
            } else if (item == lastFrameField) {
                movie.setLastFrame(Integer.parseInt(lastFrameField.getString()));
            } else if (item == repeatCountField) {
                movie.setRepeatCount(Integer.parseInt(repeatCountField.getString()));
            }
        } catch (NumberFormatException nfe) {}
    }

    public final void commandAction(Command cmd, Item item) {
        if (cmd == paletteCommand) {
            if (item instanceof TextField) {
                try {
                    // The palette opens only when the field holds valid hex, and lastColorField is
                    // set only then.
                    int val = (int) Long.parseLong(((TextField) item).getString(), 16);
                    AppController.openPalette(this, val, false);
                    lastColorField = (TextField) item;
                } catch (NumberFormatException nfe) {}
            }
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // For palette and picker scenes, OK writes the colour back and closes, ITEM switches to
        // the other chooser without closing, and any other command just closes.
        if (disp instanceof SceneCanvas) {
            Scene scene = ((SceneCanvas) disp).getScene();
            if (scene instanceof PaletteScreen) {
                switch (cmd.getCommandType()) {
                case Command.OK:
                    lastColorField.setString(
                        Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
                    // Called directly because setString does not raise an item-state event.
                    itemStateChanged(lastColorField);
                    break;
                case Command.ITEM:
                    AppController.openColorPicker(this, ((PaletteScreen) scene).getSelectedColor());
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
            // The form's own Back command ends editing.
            AppController.refreshMain(!changed);
            AppController.showEditor(false);
        }
    }
}
