/*
 * Edits global settings kept in ResourceManager's static fields and fills its controls from them.
 * OK copies everything except language back, applies the key map and calls
 * AppController.applySettings; OK and Cancel both then go back. A language change applies at once:
 * strings reload, falling back to index 0 on failure, and a new form is shown after an alert so
 * labels use the new language. The count is clamped to 0..100 while being edited.
 */
package app.ui;

import app.text.BaseCanvas;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Settings form with two selection lists, option flags, two numeric
 * fields and toggle flags.
 */
public final class SettingsForm2 extends Form implements CommandListener, ItemStateListener {

    private ChoiceGroup languageChoice;
    private ChoiceGroup keyMapChoice;
    private ChoiceGroup optionsGroup;
    private TextField delayField;
    private TextField countField;
    private ChoiceGroup gifOptionsGroup;

    public SettingsForm2() {
        super(LocaleStrings.strings[2]);
        languageChoice = new ChoiceGroup(LocaleStrings.strings[78],
                Choice.EXCLUSIVE);
        for (int i = 0; i < LocaleStrings.values.length; i++) {
            languageChoice.append(LocaleStrings.values[i], null);
        }
        // An out-of-range stored index keeps the group's default selection.
        if (ResourceManager.languageIndex >= 0 && ResourceManager.languageIndex < LocaleStrings.values.length) {
            languageChoice.setSelectedIndex(ResourceManager.languageIndex, true);
        }
        keyMapChoice = new ChoiceGroup(LocaleStrings.strings[80],
                Choice.EXCLUSIVE);
        for (int i = 0; i < BaseCanvas.labels.length; i++) {
            keyMapChoice.append(BaseCanvas.labels[i], null);
        }
        if (ResourceManager.keyMapIndex >= 0 && ResourceManager.keyMapIndex < BaseCanvas.labels.length) {
            keyMapChoice.setSelectedIndex(ResourceManager.keyMapIndex, true);
        }
        optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE);
        optionsGroup.append(LocaleStrings.strings[82], null);
        optionsGroup.setSelectedIndex(0, ResourceManager.animate);
        optionsGroup.append(LocaleStrings.strings[106], null);
        optionsGroup.setSelectedIndex(1, ResourceManager.pixelGrid);
        optionsGroup.append(LocaleStrings.strings[131], null);
        optionsGroup.setSelectedIndex(2, ResourceManager.flatColorBars);
        delayField = new TextField(LocaleStrings.strings[95],
                Long.toString(ResourceManager.delay), 20, TextField.NUMERIC);
        countField = new TextField(LocaleStrings.strings[96],
                Integer.toString(ResourceManager.count), 20, TextField.NUMERIC);
        gifOptionsGroup = new ChoiceGroup(LocaleStrings.strings[128],
                Choice.MULTIPLE);
        gifOptionsGroup.append(LocaleStrings.strings[129], null);
        gifOptionsGroup.setSelectedIndex(0, ResourceManager.ownPalette);
        gifOptionsGroup.append(LocaleStrings.strings[130], null);
        gifOptionsGroup.setSelectedIndex(1, ResourceManager.changesOnly);
        append(languageChoice);
        append(keyMapChoice);
        append(optionsGroup);
        append(delayField);
        append(countField);
        append(gifOptionsGroup);
        addCommand(new Command(LocaleStrings.strings[7],
                Command.OK, 1));
        addCommand(new Command(LocaleStrings.strings[9],
                Command.CANCEL, 2));
        setCommandListener(this);
        setItemStateListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd.getCommandType() == Command.OK) {
            ResourceManager.keyMapIndex = keyMapChoice.getSelectedIndex();
            BaseCanvas.selectKeyMap(ResourceManager.keyMapIndex);
            ResourceManager.animate = optionsGroup.isSelected(0);
            ResourceManager.pixelGrid = optionsGroup.isSelected(1);
            ResourceManager.flatColorBars = optionsGroup.isSelected(2);
            // Non-numeric text keeps the previous value; the same holds for count below.
            try {
                ResourceManager.delay = Long.parseLong(delayField.getString());
            } catch (NumberFormatException nfe) {
            }
            try {
                ResourceManager.count = Integer.parseInt(countField.getString());
            } catch (NumberFormatException nfe) {
            }
            ResourceManager.ownPalette = gifOptionsGroup.isSelected(0);
            ResourceManager.changesOnly = gifOptionsGroup.isSelected(1);
            AppController.applySettings();
        }
        AppController.goBack();
    }

    public final void itemStateChanged(Item item) {
        if (item == languageChoice) {
            ResourceManager.languageIndex = languageChoice.getSelectedIndex();
            try {
                LocaleStrings.loadLanguage(LocaleStrings.keys[ResourceManager.languageIndex]);
            } catch (Exception e) {
                // If the chosen language fails to load, the first entry is selected and loaded
                // instead.
                ResourceManager.languageIndex = 0;
                try {
                    LocaleStrings.loadLanguage(LocaleStrings.keys[0]);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            ProgressAlert alert = new ProgressAlert(LocaleStrings.strings[83],
                    LocaleStrings.strings[79],
                    null, AlertType.INFO);
            alert.setDismissDelay(3000);
            // A new form is built because every label is set in the constructor from the reloaded
            // strings.
            AppController.navigator.runTask(alert, new SettingsForm2());
        } else if (item == countField) {
            try {
                int val = Integer.parseInt(countField.getString());
                // Out-of-range values are written back clamped; for example, "250" becomes "100"
                // and "-3" becomes "0".
                if (val < 0) {
                    val = 0;
                } else if (val > 100) {
                    val = 100;
                }
                countField.setString(Integer.toString(val));
            } catch (NumberFormatException nfe) {
            }
        }
    }
}
