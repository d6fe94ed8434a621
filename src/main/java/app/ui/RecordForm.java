package app.ui;

import app.core.Scene;
import app.core.SceneCanvas;
import app.svg.Element;
import app.svg.Group;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Formulaire d'édition d'un enregistrement
 */
public final class RecordForm extends Form
        implements TextSink, CommandListener, ItemCommandListener, ItemStateListener {
    private Element target;
    private int recordType;

    private TextField nameField;
    private TextField idField;
    private ChoiceGroup flagGroup;

    private TextField[] valueFields;
    private TextField countField;
    private TextField sizeField;
    private Gauge gauge;
    private int slot;
    private ChoiceGroup typeChoice;
    private ChoiceGroup entryChoice;
    private ChoiceGroup boolChoice;
    private ChoiceGroup enumChoice;
    private TextField textField;
    private TextField firstHexField;
    private TextField secondHexField;

    private TextField widthField;
    private TextField scaleX, scaleY, offsetX, offsetY;

    private Command textCommand = new Command(LocaleStrings.strings[122], Command.ITEM, 1);
    private Command hexCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);

    private TextField pendingField;

    public RecordForm() {
        super(LocaleStrings.strings[21]);
        // champs invariables de l'enregistrement:
        nameField = new TextField(LocaleStrings.strings[22], "", 256, TextField.ANY);
        idField = new TextField(LocaleStrings.strings[29], "", 8, TextField.UNEDITABLE);
        idField.setItemCommandListener(this);
        flagGroup = new ChoiceGroup(LocaleStrings.strings[25], ChoiceGroup.MULTIPLE);
        flagGroup.append(LocaleStrings.strings[26], null);
        flagGroup.append(LocaleStrings.strings[27], null);
        flagGroup.append(LocaleStrings.strings[28], null);
        // sélecteurs de propriétés:
        countField = new TextField(LocaleStrings.strings[32], "", 20, TextField.NUMERIC);
        sizeField = new TextField(LocaleStrings.strings[33], "", 20, TextField.NUMERIC);
        gauge = new Gauge(LocaleStrings.strings[34], true, 1, 0);
        // champs de propriétés (propriété = index + 2):
        valueFields = new TextField[23];
        for (int p = 0; p < valueFields.length; p++) {
            // les propriétés 8 à 11 sont des entiers:
            if (p + 2 >= 8 && p + 2 <= 11) {
                valueFields[p] = new TextField("", "", 20, TextField.NUMERIC);

            } else if (p + 2 == 23 || p + 2 == 24) {
                valueFields[p] = new TextField("", "", 20, TextField.UNEDITABLE);
                valueFields[p].setItemCommandListener(this);

            } else {
                valueFields[p] = new TextField("", "", 20, TextField.DECIMAL);
            }
        }

        entryChoice = new ChoiceGroup(LocaleStrings.strings[23], ChoiceGroup.POPUP);
        typeChoice = new ChoiceGroup(LocaleStrings.strings[35], ChoiceGroup.POPUP);
        typeChoice.append(LocaleStrings.strings[36], null);
        typeChoice.append(LocaleStrings.strings[37], null);
        typeChoice.append(LocaleStrings.strings[38], null);
        typeChoice.append(LocaleStrings.strings[39], null);

        /**
         * Enregistrement d'un boolean
         */
        boolChoice = new ChoiceGroup(LocaleStrings.strings[40], ChoiceGroup.POPUP);
        boolChoice.append(LocaleStrings.strings[41], null);
        boolChoice.append(LocaleStrings.strings[42], null);

        /**
         * Enregistrement d'une enumeration
         */
        enumChoice = new ChoiceGroup(LocaleStrings.strings[43], ChoiceGroup.POPUP);
        enumChoice.append(LocaleStrings.strings[44], null);
        enumChoice.append(LocaleStrings.strings[45], null);
        enumChoice.append(LocaleStrings.strings[46], null);
        enumChoice.append(LocaleStrings.strings[47], null);
        enumChoice.append(LocaleStrings.strings[123], null);

        /**
         * enregistrements de chaines de caractères
         */
        textField = new TextField(LocaleStrings.strings[48], "", 256, TextField.ANY);
        textField.setItemCommandListener(this);

        /**
         * enregistrements de nombre hexadécimal
         */
        firstHexField = new TextField(LocaleStrings.strings[49], "", 8, TextField.UNEDITABLE);
        secondHexField = new TextField(LocaleStrings.strings[50], "", 8, TextField.UNEDITABLE);
        firstHexField.setItemCommandListener(this);
        secondHexField.setItemCommandListener(this);

        widthField = new TextField(LocaleStrings.strings[51], "", 20, TextField.NUMERIC);

        scaleX = new TextField(LocaleStrings.strings[55], "", 20, TextField.DECIMAL);
        scaleY = new TextField(LocaleStrings.strings[56], "", 20, TextField.DECIMAL);
        offsetX = new TextField(LocaleStrings.strings[57], "", 20, TextField.DECIMAL);
        offsetY = new TextField(LocaleStrings.strings[58], "", 20, TextField.DECIMAL);

        addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));

        setCommandListener(this);
        setItemStateListener(this);
    }

    /**
     * Affiche une propriété dans son champ, et l'ajoute au formulaire si demandé
     */
    private void showField(int property, int entry, boolean append) {
        if (property >= 8 && property <= 11) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, entry));
            valueFields[property - 2].setString(((Integer) target.getProperty(property, entry)).toString());

        } else if (property >= 17 && property <= 22) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, -1));
            valueFields[property - 2].setString(((Float) target.getProperty(property, entry)).toString());

        } else if (property == 23 || property == 24) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, -1));
            try {
                valueFields[property - 2].removeCommand(hexCommand);
                removeCommand(hexCommand);
            } catch (Exception e) {
            }

            // sélecteur hexadécimal:
            if (recordType != 9 && recordType != 16 && entry == 0) {
                valueFields[property - 2].setConstraints(TextField.UNEDITABLE);
                valueFields[property - 2].setString(Integer.toHexString((Integer) target.getProperty(property, entry)).toUpperCase());
                valueFields[property - 2].addCommand(hexCommand);
            } else {
                valueFields[property - 2].setConstraints(TextField.NUMERIC);
                valueFields[property - 2].setString(((Integer) target.getProperty(property, entry)).toString());
            }

        } else {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, entry));
            valueFields[property - 2].setString(((Float) target.getProperty(property, entry)).toString());
        }
        if (append) {
            append(valueFields[property - 2]);
        }
    }

    /**
     * Positionne les options de formulaire d'après l'enregistrement
     */
    public final void bindRecord(Element target) {
        this.target = target;
        nameField.setString(target.getName());
        append(nameField);
        idField.setString(Integer.toHexString(target.getColor()).toUpperCase());
        // sélecteur hexadécimal
        try {
            idField.removeCommand(hexCommand);
            removeCommand(hexCommand);
        } catch (Exception e) {
        }
        idField.addCommand(hexCommand);
        append(idField);
        flagGroup.setSelectedIndex(0, target.isFilled());
        flagGroup.setSelectedIndex(1, target.isDotted());
        flagGroup.setSelectedIndex(2, target.isHidden());
        append(flagGroup);

        slot = -1;

        if (target instanceof Group) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            scaleX.setString(Float.toString(((Group) target).matrix[0]));
            scaleY.setString(Float.toString(((Group) target).matrix[1]));
            offsetX.setString(Float.toString(((Group) target).matrix[4]));
            offsetY.setString(Float.toString(((Group) target).matrix[5]));
            append(scaleX);
            append(scaleY);
            append(offsetX);
            append(offsetY);
            return;
        }

        recordType = Element.typeCode(target);
        if (recordType == 0) {
            boolChoice.setSelectedIndex(((Boolean) target.getProperty(29, -1)).booleanValue() ? 0 : 1, true);
            append(boolChoice);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (recordType == 1) {
            gauge.setMaxValue(1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 2) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(8, slot, true);
            showField(9, slot, true);
        } else if (recordType == 3) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (recordType == 4) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(6, slot, true);
            showField(7, slot, true);
        } else if (recordType == 5) {
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 6) {
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 7) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            gauge.setMaxValue(((Integer) target.getProperty(27, -1)).intValue() - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 8) {
            widthField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(widthField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (recordType == 9) {
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 10) {
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            int count = ((Integer) target.getProperty(27, -1)).intValue();
            countField.setString(Integer.toString(count));
            append(countField);
            gauge.setMaxValue(count - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 11) {
            showField(12, -1, true);
            gauge.setMaxValue(1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 12) {
            showField(12, -1, true);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (recordType == 13) {
            showField(12, -1, true);
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 14) {
            showField(12, -1, true);
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            gauge.setMaxValue(((Integer) target.getProperty(27, -1)).intValue() - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 15) {
            showField(12, -1, true);
            widthField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(widthField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (recordType == 16) {
            showField(12, -1, true);
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 17) {
            showField(12, -1, true);
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            int count = ((Integer) target.getProperty(27, -1)).intValue();
            countField.setString(Integer.toString(count));
            append(countField);
            gauge.setMaxValue(count - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 18) {
            String text = (String) target.getProperty(30, -1);
            textField.setString(text != null ? text : "");
            try {
                textField.removeCommand(textCommand);
                removeCommand(textCommand);
            } catch (Exception e) {
            }
            textField.addCommand(textCommand);
            append(textField);
            target.setProperty(textField.getString(), 30, -1);
            enumChoice.setSelectedIndex(((Integer) target.getProperty(29, -1)).intValue(), true);
            append(enumChoice);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (recordType == 19) {
            String text = (String) target.getProperty(30, -1);
            textField.setString(text != null ? text : "");
            try {
                textField.removeCommand(textCommand);
                removeCommand(textCommand);
            } catch (Exception e) {
            }
            textField.addCommand(textCommand);
            append(textField);
            target.setProperty(textField.getString(), 30, -1);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(8, slot, true);
            showField(9, slot, true);
        } else if (recordType == 20) {
            String text = (String) target.getProperty(30, -1);
            textField.setString(text != null ? text : "");
            try {
                textField.removeCommand(textCommand);
                removeCommand(textCommand);
            } catch (Exception e) {
            }
            textField.addCommand(textCommand);
            append(textField);
            target.setProperty(textField.getString(), 30, -1);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(6, slot, true);
            showField(7, slot, true);
        } else if (recordType == 21) {
            String text = (String) target.getProperty(30, -1);
            textField.setString(text != null ? text : "");
            try {
                textField.removeCommand(textCommand);
                removeCommand(textCommand);
            } catch (Exception e) {
            }
            textField.addCommand(textCommand);
            append(textField);
            target.setProperty(textField.getString(), 30, -1);
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (recordType == 22) {
            String text = (String) target.getProperty(30, -1);
            textField.setString(text != null ? text : "");
            try {
                textField.removeCommand(textCommand);
                removeCommand(textCommand);
            } catch (Exception e) {
            }
            textField.addCommand(textCommand);
            append(textField);
            target.setProperty(textField.getString(), 30, -1);
            widthField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(widthField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (recordType == 23) {
            firstHexField.setString(Integer.toHexString(((Integer) target.getProperty(1, 0)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                firstHexField.removeCommand(hexCommand);
                removeCommand(hexCommand);
            } catch (Exception e) {
            }
            firstHexField.addCommand(hexCommand);
            append(firstHexField);
            secondHexField.setString(Integer.toHexString(((Integer) target.getProperty(1, 1)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                secondHexField.removeCommand(hexCommand);
                removeCommand(hexCommand);
            } catch (Exception e) {
            }
            secondHexField.addCommand(hexCommand);
            append(secondHexField);
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(11, slot, true);
        } else if (recordType == 24) {
            firstHexField.setString(Integer.toHexString(((Integer) target.getProperty(1, 0)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                firstHexField.removeCommand(hexCommand);
                removeCommand(hexCommand);
            } catch (Exception e) {
            }
            firstHexField.addCommand(hexCommand);
            append(firstHexField);
            secondHexField.setString(Integer.toHexString(((Integer) target.getProperty(1, 1)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                secondHexField.removeCommand(hexCommand);
                removeCommand(hexCommand);
            } catch (Exception e) {
            }
            secondHexField.addCommand(hexCommand);
            append(secondHexField);
            sizeField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(sizeField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(11, slot, true);
        } else if (recordType == 25) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, 1), null);
            entryChoice.append(Element.propertyLabel(3, 1), null);
            entryChoice.append(Element.propertyLabel(2, 2), null);
            entryChoice.append(Element.propertyLabel(3, 2), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 26) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.append(Element.propertyLabel(4, -1), null);
            entryChoice.append(Element.propertyLabel(5, -1), null);
            entryChoice.append(Element.propertyLabel(8, -1), null);
            entryChoice.append(Element.propertyLabel(9, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 27) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.append(Element.propertyLabel(4, -1), null);
            entryChoice.append(Element.propertyLabel(5, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 28) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.append(Element.propertyLabel(4, -1), null);
            entryChoice.append(Element.propertyLabel(5, -1), null);
            entryChoice.append(Element.propertyLabel(6, -1), null);
            entryChoice.append(Element.propertyLabel(7, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 29) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 30) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, 1), null);
            entryChoice.append(Element.propertyLabel(3, 1), null);
            entryChoice.append(Element.propertyLabel(2, 2), null);
            entryChoice.append(Element.propertyLabel(3, 2), null);
            entryChoice.append(Element.propertyLabel(2, 3), null);
            entryChoice.append(Element.propertyLabel(3, 3), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (recordType == 31) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            widthField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(widthField);
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(1, -1), null);
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.append(Element.propertyLabel(4, -1), null);
            entryChoice.append(Element.propertyLabel(5, -1), null);
            entryChoice.append(Element.propertyLabel(10, -1), null);
            entryChoice.append(Element.propertyLabel(11, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        }
    }

    /**
     * Répond aux actions de l'utiliteur dans le formulaire.
     */
    public final void itemStateChanged(Item item) {
        try {
            // mise à jour des données à chaque modification:
            if (item == countField) {
                int v = Integer.parseInt(countField.getString());
                if (recordType == 7 || recordType == 10 || recordType == 14 || recordType == 17) {
                    if (v < 3) {
                        v = 3;
                    }
                    gauge.setMaxValue(v - 1);
                    // rafraichit le slot d'après la jauge:
                    itemStateChanged(gauge);
                } else if (v < 2) {
                    v = 2;
                }
                countField.setString(Integer.toString(v));
                target.setProperty(new Integer(v), 27, -1);
                return;
            }
            if (item == widthField) {
                int v = Integer.parseInt(widthField.getString());
                if (v < 3) {
                    v = 3;
                }
                widthField.setString(Integer.toString(v));
                target.setProperty(Integer.valueOf(widthField.getString()), 26, -1);
                return;
            }
            // change le numero de slot
            if (item == gauge) {
                int gaugeValue = gauge.getValue() + 1;
                if (gaugeValue == slot) {
                    return;
                }
                slot = gaugeValue;
                // rafraichit les champs
                showField(2, slot, false);
                showField(3, slot, false);
                return;
            }
            if (item == sizeField) {
                int v = Integer.parseInt(sizeField.getString());
                if (v < 2) {
                    v = 2;
                }
                sizeField.setString(Integer.toString(v));
                target.setProperty(new Integer(v), 28, -1);
                return;
            }
            if (item == entryChoice) {
                int newSlot = entryChoice.getSelectedIndex();
                if (newSlot == slot) {
                    return;
                }
                slot = newSlot;
                typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
                // rafraichit les champs
                showField(17, slot, false);
                showField(18, slot, false);
                showField(19, slot, false);
                showField(20, slot, false);
                showField(21, slot, false);
                showField(22, slot, false);
                showField(23, slot, false);
                showField(24, slot, false);
                return;
            }
            if (item == typeChoice) {
                target.setProperty(new Integer(typeChoice.getSelectedIndex()), 25, slot);
                return;
            }
            if (item == nameField) {
                target.setName(nameField.getString());
                return;
            }
            if (item == idField) {
                try {
                    target.setColor((int) Long.parseLong(idField.getString(), 16));
                } catch (NumberFormatException e) {
                }
                return;
            }
            if (item == flagGroup) {
                target.setFilled(flagGroup.isSelected(0));
                target.setDotted(flagGroup.isSelected(1));
                target.setHidden(flagGroup.isSelected(2));
                return;
            }
            if (item == boolChoice) {
                target.setProperty(new Boolean(boolChoice.isSelected(0)), 29, -1);
                return;
            }
            if (item == enumChoice) {
                target.setProperty(new Integer(enumChoice.getSelectedIndex()), 29, -1);
                return;
            }
            if (item == textField) {
                target.setProperty(textField.getString(), 30, -1);
                return;
            }
            if (item == firstHexField) {
                try {
                    target.setProperty(new Integer((int) Long.parseLong(firstHexField.getString(), 16)), 1, 0);
                } catch (NumberFormatException e) {
                }
                return;
            }
            if (item == secondHexField) {
                try {
                    target.setProperty(new Integer((int) Long.parseLong(secondHexField.getString(), 16)), 1, 1);
                } catch (NumberFormatException e) {
                }
                return;
            }
            if (item == scaleX) {
                ((Group) target).matrix[0] = Float.parseFloat(scaleX.getString());
                return;
            }
            if (item == scaleY) {
                ((Group) target).matrix[1] = Float.parseFloat(scaleY.getString());
                return;
            }
            if (item == offsetX) {
                ((Group) target).matrix[4] = Float.parseFloat(offsetX.getString());
                return;
            }
            if (item == offsetY) {
                ((Group) target).matrix[5] = Float.parseFloat(offsetY.getString());
                return;
            }
            // recherche du champ modifié:
            for (int p = 0; p < valueFields.length; p++) {
                if (item != valueFields[p]) {
                    continue;
                }
                // met à jour la propriété
                int currentSlot = slot;
                int property = p + 2;

                if (property >= 8 && property <= 11) {
                    // Note: si l'opération échoue:
                    // la valeur reste inchangée
                    target.setProperty(Integer.valueOf(valueFields[property - 2].getString()), property, currentSlot);

                } else if (property == 23 || property == 24) {
                    try {
                        // saisie décimale, sauf pour l'entrée 0 en hexadécimal
                        if (recordType == 9 || recordType == 16 || currentSlot != 0) {
                            target.setProperty(Integer.valueOf(valueFields[property - 2].getString()), property, currentSlot);

                        } else {
                            target.setProperty(new Integer((int) Long.parseLong(valueFields[property - 2].getString(), 16)), property, currentSlot);
                        }
                    } catch (NumberFormatException e) {
                    }

                } else {
                    // Note: si l'opération échoue:
                    // la valeur reste inchangée
                    target.setProperty(Float.valueOf(valueFields[property - 2].getString()), property, currentSlot);
                }
                return;
            }
        } catch (NumberFormatException nfe) {
        }
    }

    public final void commandAction(Command c, Item item) {
        // appel du sélecteur hexadécimal
        if (c == hexCommand) {
            if (item instanceof TextField) {
                try {
                    AppController.openPalette(this, (int) Long.parseLong(((TextField) item).getString(), 16), false);
                    pendingField = (TextField) item;
                } catch (NumberFormatException e) {
                }
            }
        } else if (c == textCommand && item == textField) {
            AppController.openTextEditor(this);
        }
    }

    public final void commandAction(Command c, Displayable showed) {
        if (showed instanceof SceneCanvas) {
            Scene scene = ((SceneCanvas) showed).getScene();
            if (scene instanceof PaletteScreen) {
                switch (c.getCommandType()) {
                case Command.OK:
                    pendingField.setString(Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
                    itemStateChanged(pendingField);
                    break;
                case Command.ITEM:
                    AppController.openPalette(this, ((PaletteScreen) scene).getSelectedColor());
                    return;
                default:
                    break;
                }
            } else if (scene instanceof ColorPicker) {
                switch (c.getCommandType()) {
                case Command.OK:
                    pendingField.setString(Integer.toHexString(((ColorPicker) scene).getColor()).toUpperCase());
                    itemStateChanged(pendingField);
                    break;
                case Command.ITEM:
                    AppController.openPalette(this, ((ColorPicker) scene).getColor(), true);
                    return;
                default:
                    break;
                }
            } else {
                return;
            }

            AppController.closeEditor(null);
        } else if (showed == this) {
            target.prepare();
            target.refresh();

            if (target instanceof Group) {
                AppController.setActiveGroup((Group) target);
            } else {
                AppController.setActiveElement(target);
            }
            AppController.showScreen(0);
        }
    }

    public final void accept(String text) {
        AppController.closeEditor(null);
        if (text != null) {
            textField.setString(text);
            itemStateChanged(textField);
        }
    }
}
