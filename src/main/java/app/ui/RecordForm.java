/*
 * Edits one scene element in a form, showing only the fields that fit its kind. loadElement stores
 * the target, fills the shared fields from its properties and appends them in order. The element
 * kind and the current slot are kept for the handlers that follow. itemStateChanged then writes
 * each user edit back into the target at once. The palette, colour picker and path browser hand
 * their result back through the two commandAction methods and accept, and the form's own command
 * ends editing. loadElement must run before any event, since every handler reads target.
 */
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
    /**
     * Element under edit. It is set by loadElement, and each handler reads or writes its
     * properties.
     */
    private Element target;
    /**
     * Kind code from Element.typeCode. It picks the fields loadElement appends, the count minimum
     * in itemStateChanged, and whether entry 0 of properties 23 and 24 is hex.
     */
    private int elementType;

    private TextField nameField;
    private TextField colorField;
    /**
     * Three check boxes, mapped in order to filled, dotted and hidden.
     */
    private ChoiceGroup flagGroup;

    /**
     * Shared property fields, indexed by property - 2, so the 23 fields cover properties 2 to 24.
     * They are relabelled and refilled on every load.
     */
    private TextField[] valueFields;
    private TextField countField;
    private TextField resolutionField;
    private Gauge gauge;
    /**
     * Entry passed as the second argument of getProperty and setProperty. It is -1 when the kind
     * has no selector, gauge value + 1 (1-based) when a gauge is shown, and the entryChoice index
     * (0-based) when a list is shown.
     */
    private int slot;
    /**
     * Its selected index, 0 to 3, is stored as property 25 of the current slot.
     */
    private ChoiceGroup typeChoice;
    /**
     * Rebuilt for each kind that uses it, and its selected index becomes the slot.
     */
    private ChoiceGroup entryChoice;
    private ChoiceGroup boolChoice;
    private ChoiceGroup enumChoice;
    private TextField pathField;
    private TextField firstColorField;
    private TextField secondColorField;

    private TextField sideCountField;
    private TextField offsetX, offsetY, extentX, extentY;

    /**
     * Attached only to pathField. The chosen path comes back through accept.
     */
    private Command browseCommand = new Command(LocaleStrings.strings[122], Command.ITEM, 1);
    /**
     * Attached to the hex colour fields. It opens the palette on the field's current value.
     */
    private Command paletteCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);

    /**
     * Hex field that opened the palette. It receives the colour when the palette or picker returns
     * with OK.
     */
    private TextField pendingField;

    /**
     * Builds every item once. loadElement later fills them and chooses which to append.
     */
    public RecordForm() {
        super(LocaleStrings.strings[21]);
        // champs invariables de l'enregistrement:
        nameField = new TextField(LocaleStrings.strings[22], "", 256, TextField.ANY);
        // Eight characters hold a 32-bit value in hex. The field cannot be typed into, so it
        // changes only through the palette command.
        colorField = new TextField(LocaleStrings.strings[29], "", 8, TextField.UNEDITABLE);
        // Routes its item commands to commandAction(Command, Item).
        colorField.setItemCommandListener(this);
        flagGroup = new ChoiceGroup(LocaleStrings.strings[25], ChoiceGroup.MULTIPLE);
        flagGroup.append(LocaleStrings.strings[26], null);
        flagGroup.append(LocaleStrings.strings[27], null);
        flagGroup.append(LocaleStrings.strings[28], null);
        // sélecteurs de propriétés:
        countField = new TextField(LocaleStrings.strings[32], "", 20, TextField.NUMERIC);
        resolutionField = new TextField(LocaleStrings.strings[33], "", 20, TextField.NUMERIC);
        // Interactive gauge. loadElement resets its maximum for each kind.
        gauge = new Gauge(LocaleStrings.strings[34], true, 1, 0);
        // champs de propriétés (propriété = index + 2):
        valueFields = new TextField[23];
        for (int p = 0; p < valueFields.length; p++) {
            // les propriétés 8 à 11 sont des entiers:
            if (p + 2 >= 8 && p + 2 <= 11) {
                valueFields[p] = new TextField("", "", 20, TextField.NUMERIC);

            } else if (p + 2 == 23 || p + 2 == 24) {
                // These start uneditable with an item command listener so the palette command can
                // hang on them. showField switches them to NUMERIC when the entry is decimal.
                valueFields[p] = new TextField("", "", 20, TextField.UNEDITABLE);
                valueFields[p].setItemCommandListener(this);

            } else {
                // All remaining properties are parsed as Float.
                valueFields[p] = new TextField("", "", 20, TextField.DECIMAL);
            }
        }

        // Created empty, and filled per kind in loadElement.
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
        // Index 0 stands for true and index 1 for false in property 29.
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
        // Five options, so property 29 must lie between 0 and 4 for kinds that show this list.
        enumChoice.append(LocaleStrings.strings[123], null);

        /**
         * enregistrements de chaines de caractères
         */
        pathField = new TextField(LocaleStrings.strings[48], "", 256, TextField.ANY);
        // Needed so the browse command reaches commandAction(Command, Item).
        pathField.setItemCommandListener(this);

        /**
         * enregistrements de nombre hexadécimal
         */
        firstColorField = new TextField(LocaleStrings.strings[49], "", 8, TextField.UNEDITABLE);
        secondColorField = new TextField(LocaleStrings.strings[50], "", 8, TextField.UNEDITABLE);
        firstColorField.setItemCommandListener(this);
        secondColorField.setItemCommandListener(this);

        // itemStateChanged keeps its value at 3 or more.
        sideCountField = new TextField(LocaleStrings.strings[51], "", 20, TextField.NUMERIC);

        // These four fields show Group matrix slots 0, 1, 4 and 5. They are appended only for a
        // Group.
        offsetX = new TextField(LocaleStrings.strings[55], "", 20, TextField.DECIMAL);
        offsetY = new TextField(LocaleStrings.strings[56], "", 20, TextField.DECIMAL);
        extentX = new TextField(LocaleStrings.strings[57], "", 20, TextField.DECIMAL);
        extentY = new TextField(LocaleStrings.strings[58], "", 20, TextField.DECIMAL);

        // The form-level command added here is BACK. commandAction(Command, Displayable) treats
        // any command on this form as the end of editing.
        addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));

        setCommandListener(this);
        // LCDUI calls itemStateChanged only for user changes, not for setString or
        // setSelectedIndex from code, so later code calls it explicitly after setting a field.
        setItemStateListener(this);
    }

    /**
     * Affiche une propriété dans son champ, et l'ajoute au formulaire si demandé
     */
    private void showField(int property, int entry, boolean append) {
        // Integer properties. For example, property 9 goes to valueFields[7] and shows the Integer
        // as decimal text. A value of another type would raise ClassCastException.
        if (property >= 8 && property <= 11) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, entry));
            valueFields[property - 2].setString(((Integer) target.getProperty(property, entry)).toString());

        } else if (property >= 17 && property <= 22) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, -1));
            valueFields[property - 2].setString(((Float) target.getProperty(property, entry)).toString());

        } else if (property == 23 || property == 24) {
            valueFields[property - 2].setLabel(Element.propertyLabel(property, -1));
            // The palette command is detached first so that a field switched to decimal does not
            // keep it. Any exception from removal is ignored.
            try {
                valueFields[property - 2].removeCommand(paletteCommand);
                removeCommand(paletteCommand);
            } catch (Exception e) {
            }

            // sélecteur hexadécimal:
            if (elementType != 9 && elementType != 16 && entry == 0) {
                valueFields[property - 2].setConstraints(TextField.UNEDITABLE);
                valueFields[property - 2].setString(Integer.toHexString(((Integer) target.getProperty(property, entry)).intValue()).toUpperCase());
                valueFields[property - 2].addCommand(paletteCommand);
            } else {
                // Other entries are typed as decimal, so the field becomes editable.
                valueFields[property - 2].setConstraints(TextField.NUMERIC);
                valueFields[property - 2].setString(((Integer) target.getProperty(property, entry)).toString());
            }

        } else {
            // All other properties are Floats, with a label that depends on the entry.
            valueFields[property - 2].setLabel(Element.propertyLabel(property, entry));
            valueFields[property - 2].setString(((Float) target.getProperty(property, entry)).toString());
        }
        // Refresh paths pass false because the field is already on the form.
        if (append) {
            append(valueFields[property - 2]);
        }
    }

    /**
     * Positionne les options de formulaire d'après l'enregistrement
     */
    public final void loadElement(Element target) {
        // Every handler after this call uses this target.
        this.target = target;
        nameField.setString(target.getName());
        append(nameField);
        // toHexString gives unsigned hex, so 0xFF00FF00 shows as "FF00FF00" after toUpperCase.
        colorField.setString(Integer.toHexString(target.getColor()).toUpperCase());
        // sélecteur hexadécimal
        try {
            // Detaching before attaching keeps a repeated load from starting with the command
            // already on. Removal errors are ignored.
            colorField.removeCommand(paletteCommand);
            removeCommand(paletteCommand);
        } catch (Exception e) {
        }
        colorField.addCommand(paletteCommand);
        append(colorField);
        flagGroup.setSelectedIndex(0, target.isFilled());
        flagGroup.setSelectedIndex(1, target.isDotted());
        flagGroup.setSelectedIndex(2, target.isHidden());
        append(flagGroup);

        // Default is no entry. Kinds with a gauge or list overwrite it before their first
        // showField.
        slot = -1;

        // A Group shows properties 2 to 5 and its matrix, then returns before the kind code is
        // read.
        if (target instanceof Group) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            offsetX.setString(Float.toString(((Group) target).matrix[0]));
            offsetY.setString(Float.toString(((Group) target).matrix[1]));
            extentX.setString(Float.toString(((Group) target).matrix[4]));
            extentY.setString(Float.toString(((Group) target).matrix[5]));
            append(offsetX);
            append(offsetY);
            append(extentX);
            append(extentY);
            return;
        }

        // Kinds not matched below get only the name, colour and flag items.
        elementType = Element.typeCode(target);
        if (elementType == 0) {
            // true selects index 0 and false selects index 1.
            boolChoice.setSelectedIndex(((Boolean) target.getProperty(29, -1)).booleanValue() ? 0 : 1, true);
            append(boolChoice);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (elementType == 1) {
            // A maximum of 1 gives gauge values 0 to 1, so slots 1 to 2. The first slot shown is
            // 1.
            gauge.setMaxValue(1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 2) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(8, slot, true);
            showField(9, slot, true);
        } else if (elementType == 3) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (elementType == 4) {
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(6, slot, true);
            showField(7, slot, true);
        } else if (elementType == 5) {
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 6) {
            // A maximum of 2 gives slots 1 to 3.
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 7) {
            // The entry count comes from property 27, and the gauge maximum is count - 1. A count
            // of 4 gives gauge 0 to 3 and slots 1 to 4. An interactive gauge needs a maximum of at
            // least 1, so the count must be 2 or more.
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            gauge.setMaxValue(((Integer) target.getProperty(27, -1)).intValue() - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 8) {
            sideCountField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(sideCountField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (elementType == 9) {
            // Property 28 is shown in resolutionField.
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
            // Two labels give slots 0 and 1. Property 25 of that slot must be 0 to 3 to select a
            // typeChoice option.
            entryChoice.deleteAll();
            entryChoice.append(Element.propertyLabel(2, -1), null);
            entryChoice.append(Element.propertyLabel(3, -1), null);
            entryChoice.setSelectedIndex(0, true);
            append(entryChoice);
            slot = entryChoice.getSelectedIndex();
            typeChoice.setSelectedIndex(((Integer) target.getProperty(25, slot)).intValue(), true);
            append(typeChoice);
            // Properties 17 to 24 are shown for the selected entry. For kind 9, properties 23 and
            // 24 stay decimal even at entry 0.
            showField(17, slot, true);
            showField(18, slot, true);
            showField(19, slot, true);
            showField(20, slot, true);
            showField(21, slot, true);
            showField(22, slot, true);
            showField(23, slot, true);
            showField(24, slot, true);
        } else if (elementType == 10) {
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
            // Read once into a local, then used for both the field and the gauge maximum, which is
            // count - 1.
            int count = ((Integer) target.getProperty(27, -1)).intValue();
            countField.setString(Integer.toString(count));
            append(countField);
            gauge.setMaxValue(count - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 11) {
            // Property 12 is read with entry -1, apart from the slot.
            showField(12, -1, true);
            gauge.setMaxValue(1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 12) {
            showField(12, -1, true);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (elementType == 13) {
            showField(12, -1, true);
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 14) {
            showField(12, -1, true);
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            gauge.setMaxValue(((Integer) target.getProperty(27, -1)).intValue() - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 15) {
            showField(12, -1, true);
            sideCountField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(sideCountField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (elementType == 16) {
            showField(12, -1, true);
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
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
        } else if (elementType == 17) {
            showField(12, -1, true);
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
            int count = ((Integer) target.getProperty(27, -1)).intValue();
            countField.setString(Integer.toString(count));
            append(countField);
            gauge.setMaxValue(count - 1);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 18) {
            // A null path is shown as an empty string.
            String text = (String) target.getProperty(30, -1);
            pathField.setString(text != null ? text : "");
            try {
                pathField.removeCommand(browseCommand);
                removeCommand(browseCommand);
            } catch (Exception e) {
            }
            pathField.addCommand(browseCommand);
            append(pathField);
            // Writing the field back means property 30 holds a string, possibly empty, after the
            // load.
            target.setProperty(pathField.getString(), 30, -1);
            // The stored index must lie between 0 and 4, the five enumChoice options.
            enumChoice.setSelectedIndex(((Integer) target.getProperty(29, -1)).intValue(), true);
            append(enumChoice);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
        } else if (elementType == 19) {
            String text = (String) target.getProperty(30, -1);
            pathField.setString(text != null ? text : "");
            try {
                pathField.removeCommand(browseCommand);
                removeCommand(browseCommand);
            } catch (Exception e) {
            }
            pathField.addCommand(browseCommand);
            append(pathField);
            target.setProperty(pathField.getString(), 30, -1);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(8, slot, true);
            showField(9, slot, true);
        } else if (elementType == 20) {
            String text = (String) target.getProperty(30, -1);
            pathField.setString(text != null ? text : "");
            try {
                pathField.removeCommand(browseCommand);
                removeCommand(browseCommand);
            } catch (Exception e) {
            }
            pathField.addCommand(browseCommand);
            append(pathField);
            target.setProperty(pathField.getString(), 30, -1);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(6, slot, true);
            showField(7, slot, true);
        } else if (elementType == 21) {
            String text = (String) target.getProperty(30, -1);
            pathField.setString(text != null ? text : "");
            try {
                pathField.removeCommand(browseCommand);
                removeCommand(browseCommand);
            } catch (Exception e) {
            }
            pathField.addCommand(browseCommand);
            append(pathField);
            target.setProperty(pathField.getString(), 30, -1);
            gauge.setMaxValue(2);
            gauge.setValue(0);
            append(gauge);
            slot = gauge.getValue() + 1;
            showField(2, slot, true);
            showField(3, slot, true);
        } else if (elementType == 22) {
            String text = (String) target.getProperty(30, -1);
            pathField.setString(text != null ? text : "");
            try {
                pathField.removeCommand(browseCommand);
                removeCommand(browseCommand);
            } catch (Exception e) {
            }
            pathField.addCommand(browseCommand);
            append(pathField);
            target.setProperty(pathField.getString(), 30, -1);
            sideCountField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(sideCountField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(10, slot, true);
            showField(11, slot, true);
        } else if (elementType == 23) {
            // Two colours come from property 1 at entries 0 and 1. Each is shown in hex with its
            // own palette command.
            firstColorField.setString(Integer.toHexString(((Integer) target.getProperty(1, 0)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                firstColorField.removeCommand(paletteCommand);
                removeCommand(paletteCommand);
            } catch (Exception e) {
            }
            firstColorField.addCommand(paletteCommand);
            append(firstColorField);
            secondColorField.setString(Integer.toHexString(((Integer) target.getProperty(1, 1)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                secondColorField.removeCommand(paletteCommand);
                removeCommand(paletteCommand);
            } catch (Exception e) {
            }
            secondColorField.addCommand(paletteCommand);
            append(secondColorField);
            // Property 28 is shown here with the same minimum of 2 applied on edit.
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(11, slot, true);
        } else if (elementType == 24) {
            firstColorField.setString(Integer.toHexString(((Integer) target.getProperty(1, 0)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                firstColorField.removeCommand(paletteCommand);
                removeCommand(paletteCommand);
            } catch (Exception e) {
            }
            firstColorField.addCommand(paletteCommand);
            append(firstColorField);
            secondColorField.setString(Integer.toHexString(((Integer) target.getProperty(1, 1)).intValue()).toUpperCase());
            // sélecteur hexadécimal
            try {
                secondColorField.removeCommand(paletteCommand);
                removeCommand(paletteCommand);
            } catch (Exception e) {
            }
            secondColorField.addCommand(paletteCommand);
            append(secondColorField);
            resolutionField.setString(((Integer) target.getProperty(28, -1)).toString());
            append(resolutionField);
            showField(2, slot, true);
            showField(3, slot, true);
            showField(4, slot, true);
            showField(5, slot, true);
            showField(11, slot, true);
        } else if (elementType == 25) {
            // The list mixes property 1 with properties 2 and 3 at entries 1 and 2. Slot is the
            // list position 0 to 4, not the entry number in the label.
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
        } else if (elementType == 26) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            // Seven labels give slots 0 to 6. Entry 0 of properties 23 and 24 shows in hex here
            // because the kind is not 9 or 16.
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
        } else if (elementType == 27) {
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
        } else if (elementType == 28) {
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
        } else if (elementType == 29) {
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
        } else if (elementType == 30) {
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            entryChoice.deleteAll();
            // Seven positions, so slots 0 to 6, each needing a property 25 between 0 and 3.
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
        } else if (elementType == 31) {
            // This kind shows both the count (property 27) and the side count (property 26) ahead
            // of its entry list.
            countField.setString(((Integer) target.getProperty(27, -1)).toString());
            append(countField);
            sideCountField.setString(((Integer) target.getProperty(26, -1)).toString());
            append(sideCountField);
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
        // Items are matched by identity, and each branch writes the target and returns. The outer
        // catch drops NumberFormatException, so text such as "", "-" or an out-of-range number
        // leaves the target unchanged.
        try {
            // mise à jour des données à chaque modification:
            if (item == countField) {
                // For kind 7, an input of 1 becomes 3, the gauge maximum becomes 2 (slots 1 to 3),
                // and property 27 is set to 3.
                int v = Integer.parseInt(countField.getString());
                if (elementType == 7 || elementType == 10 || elementType == 14 || elementType == 17) {
                    if (v < 3) {
                        v = 3;
                    }
                    // Gauge.setMaxValue lowers the value when it exceeds the new maximum. Calling
                    // the gauge branch re-reads it and refreshes the slot. For example, value 4
                    // with a new maximum of 2 becomes slot 3.
                    gauge.setMaxValue(v - 1);
                    // rafraichit le slot d'après la jauge:
                    itemStateChanged(gauge);
                } else if (v < 2) {
                    v = 2;
                }
                // The clamped value is put back so the field matches what is stored.
                countField.setString(Integer.toString(v));
                target.setProperty(new Integer(v), 27, -1);
                return;
            }
            if (item == sideCountField) {
                int v = Integer.parseInt(sideCountField.getString());
                if (v < 3) {
                    v = 3;
                }
                sideCountField.setString(Integer.toString(v));
                // Stores the clamped value by parsing the string just written.
                target.setProperty(Integer.valueOf(sideCountField.getString()), 26, -1);
                return;
            }
            // change le numero de slot
            if (item == gauge) {
                // Gauge value 2 means slot 3. The check below skips a refresh when the slot is
                // unchanged.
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
            if (item == resolutionField) {
                // For example, 0 or 1 becomes 2 before it is stored as property 28.
                int v = Integer.parseInt(resolutionField.getString());
                if (v < 2) {
                    v = 2;
                }
                resolutionField.setString(Integer.toString(v));
                target.setProperty(new Integer(v), 28, -1);
                return;
            }
            if (item == entryChoice) {
                int newSlot = entryChoice.getSelectedIndex();
                if (newSlot == slot) {
                    return;
                }
                slot = newSlot;
                // typeChoice shows property 25 of the new slot. All of properties 17 to 24 are
                // refreshed, and showField re-decides hex or decimal for 23 and 24, since that
                // depends on the slot being 0.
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
                // The type choice belongs to the current slot, so switching entries and then
                // choosing a type edits only that entry.
                target.setProperty(new Integer(typeChoice.getSelectedIndex()), 25, slot);
                return;
            }
            if (item == nameField) {
                target.setName(nameField.getString());
                return;
            }
            if (item == colorField) {
                try {
                    // Long is used so that all 8 hex digits fit: "FF000000" parses to 4278190080,
                    // and the cast gives -16777216. Bad text is ignored here.
                    target.setColor((int) Long.parseLong(colorField.getString(), 16));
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
                // Option 0 is stored as Boolean true.
                target.setProperty(new Boolean(boolChoice.isSelected(0)), 29, -1);
                return;
            }
            if (item == enumChoice) {
                target.setProperty(new Integer(enumChoice.getSelectedIndex()), 29, -1);
                return;
            }
            if (item == pathField) {
                target.setProperty(pathField.getString(), 30, -1);
                return;
            }
            if (item == firstColorField) {
                try {
                    // Same 32-bit hex parse as the main colour, stored in property 1 at entry 0.
                    target.setProperty(new Integer((int) Long.parseLong(firstColorField.getString(), 16)), 1, 0);
                } catch (NumberFormatException e) {
                }
                return;
            }
            if (item == secondColorField) {
                try {
                    // Stored in property 1 at entry 1.
                    target.setProperty(new Integer((int) Long.parseLong(secondColorField.getString(), 16)), 1, 1);
                } catch (NumberFormatException e) {
                }
                return;
            }
            if (item == offsetX) {
                ((Group) target).matrix[0] = Float.parseFloat(offsetX.getString());
                return;
            }
            if (item == offsetY) {
                ((Group) target).matrix[1] = Float.parseFloat(offsetY.getString());
                return;
            }
            if (item == extentX) {
                ((Group) target).matrix[4] = Float.parseFloat(extentX.getString());
                return;
            }
            if (item == extentY) {
                ((Group) target).matrix[5] = Float.parseFloat(extentY.getString());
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
                        if (elementType == 9 || elementType == 16 || currentSlot != 0) {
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

    /**
     * Handles commands attached to single fields: the palette on hex fields and browse on
     * pathField.
     */
    public final void commandAction(Command c, Item item) {
        // appel du sélecteur hexadécimal
        if (c == paletteCommand) {
            if (item instanceof TextField) {
                try {
                    // The current hex text seeds the palette. pendingField is recorded after the
                    // call, so a field whose text fails to parse opens nothing and leaves
                    // pendingField as it was.
                    AppController.openPalette(this, (int) Long.parseLong(((TextField) item).getString(), 16), false);
                    pendingField = (TextField) item;
                } catch (NumberFormatException e) {
                }
            }
        } else if (c == browseCommand && item == pathField) {
            // The chosen path returns through accept.
            AppController.browseForPath(this);
        }
    }

    /**
     * Receives commands from the palette and colour picker canvases as well as from this form.
     */
    public final void commandAction(Command c, Displayable displayable) {
        if (displayable instanceof SceneCanvas) {
            Scene scene = ((SceneCanvas) displayable).getScene();
            if (scene instanceof PaletteScreen) {
                switch (c.getCommandType()) {
                case Command.OK:
                    // OK writes the colour in hex to the field that opened the palette.
                    // itemStateChanged is called because setString raises no event, and it stores
                    // the colour.
                    pendingField.setString(Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
                    itemStateChanged(pendingField);
                    break;
                case Command.ITEM:
                    // ITEM switches to the colour picker on the same colour and returns without
                    // closing, so the chain stays open.
                    AppController.openColorPicker(this, ((PaletteScreen) scene).getSelectedColor());
                    return;
                // Other command types change nothing and fall through to closing the editor.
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
                    // ITEM from the picker goes back to the palette with the picked colour.
                    AppController.openPalette(this, ((ColorPicker) scene).getColor(), true);
                    return;
                default:
                    break;
                }
            } else {
                // Commands from any other scene are ignored.
                return;
            }

            // Reached after OK or any other command type from the palette or picker.
            AppController.closeEditor(null);
        } else if (displayable == this) {
            // Leaving the form prepares and refreshes the target, makes it the active group or
            // element, then shows layers with 0.
            target.prepare();
            target.refresh();

            if (target instanceof Group) {
                AppController.setActiveGroup((Group) target);
            } else {
                AppController.setActiveElement(target);
            }
            AppController.showLayers(0);
        }
    }

    /**
     * Receives the browse result. The editor is closed first, and a null text leaves the path
     * unchanged. Otherwise the field is set and itemStateChanged stores it as property 30, since
     * setString raises no event.
     */
    public final void accept(String text) {
        AppController.closeEditor(null);
        if (text != null) {
            pathField.setString(text);
            itemStateChanged(pathField);
        }
    }
}
