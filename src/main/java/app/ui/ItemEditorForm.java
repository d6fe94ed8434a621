/*
 * Edits one effect filter's properties on a form and writes every change back into that filter at
 * once, so there is no separate save step. loadFilter records the filter and its type, appends the
 * name and hidden-flag items, and builds an editors array whose layout depends on the type.
 * itemStateChanged then uses type and the identity of the changed item to decide which filter
 * setter to call and which dependent fields to refresh. The color text fields carry a palette
 * command: commandAction(Command, Item) opens a palette, and the chosen color comes back through
 * commandAction(Command, Displayable) into activeField. loadFilter must run before any item event,
 * because itemStateChanged reads filter and editors.
 */
package app.ui;

import app.core.Scene;
import app.core.SceneCanvas;
import app.svg.ColorKeyFilter;
import app.svg.ColorSwap;
import app.svg.ColorTransform;
import app.svg.ConvolutionFilter;
import app.svg.Element;
import app.svg.Filter;
import app.svg.FloodFill;
import app.svg.LogicOperation;

import javax.microedition.lcdui.Choice;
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
 * editor form for the properties of an effect filter
 */
public final class ItemEditorForm extends Form implements CommandListener,
        ItemCommandListener, ItemStateListener {
    /**
     * The filter being edited; each setter call below changes it directly.
     */
    private Filter filter;
    /**
     * Result of Filter.typeOf; the branches cast filter to ColorSwap for 0, FloodFill for 1,
     * ColorKeyFilter for 2, ColorTransform for 3, ConvolutionFilter for 4 and LogicOperation for
     * 5, and any other value adds no type editors.
     */
    private int type;

    private TextField nameField;
    private ChoiceGroup flagGroup;
    /**
     * Slot positions are fixed per type, and itemStateChanged finds an item by comparing it with
     * these slots, so a change to the order in loadFilter must be matched there.
     */
    private Item[] editors; // could be textfield , choisegroup or gauge

    /**
     * Value 0..3 of the editors[0] gauge: the matrix row for type 3, and the first index of
     * divisor, offset and kernel for type 4. It is kept between events so a later text edit knows
     * which entry to write.
     */
    private int gaugeRowIndex;
    /**
     * Value 0..3 of the editors[1] gauge in type 3: the matrix column, which also picks the
     * divisor and offset.
     */
    private int gaugeColumnIndex;
    /**
     * Row-major index into the type 4 kernel, computed as column gauge + size * row gauge.
     */
    private int kernelCell;

    /**
     * Item command attached only to the hex color fields and handled by commandAction(Command,
     * Item).
     */
    private Command paletteCommand = new Command(LocaleStrings.strings[99],
            Command.ITEM, 1);

    /**
     * The color field that opened the palette; the confirmed color is written back into it.
     */
    private TextField activeField;

    /**
     * Builds the name and flag items without appending them; loadFilter appends them. The form is
     * its own listener for commands and item changes.
     */
    public ItemEditorForm() {
        super(LocaleStrings.strings[87]);
        nameField = new TextField(LocaleStrings.strings[22],
                "", 256,
                TextField.ANY);
        flagGroup = new ChoiceGroup(LocaleStrings.strings[25],
                ChoiceGroup.MULTIPLE);
        // The only entry, so index 0 is the hidden flag in both loadFilter and itemStateChanged.
        flagGroup.append(LocaleStrings.strings[28], null);

        // command
        addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));

        setCommandListener(this); // back command and the color picker screens
        // User edits trigger the listener, but setString calls made by the application do not,
        // which is why the color result path calls itemStateChanged itself.
        setItemStateListener(this);
    }

    /** fills the form with the editors for the given filter */
    public void loadFilter(Filter filter) {
        this.filter = filter;

        nameField.setString(filter.getName());
        append(nameField);
        flagGroup.setSelectedIndex(0, filter.isHidden());
        append(flagGroup);

        // Detaches the palette command from the previous filter's editors. Exceptions are
        // swallowed so that an editor without the command cannot abort the load. On the first load
        // editors is still null.
        if (editors != null) {
            for (int index = 0; index < editors.length; index++) {
                try {
                    editors[index].removeCommand(paletteCommand);

                    removeCommand(paletteCommand);
                } catch (Exception e) {
                }
            }
        }

        type = Filter.typeOf(filter);

        if (type == 0) {
            editors = new TextField[2];
            // toHexString of a negative int gives all eight digits, for example 0xFF00FF00 becomes
            // "FF00FF00", so a maximum size of 8 fits any color.
            editors[0] = new TextField(
                    LocaleStrings.strings[49],
                    Integer.toHexString(((ColorSwap) filter).getFromColor())
                            .toUpperCase(), 8, TextField.NON_PREDICTIVE);
            editors[1] = new TextField(LocaleStrings.strings[50],
                    Integer.toHexString(((ColorSwap) filter).getToColor())
                            .toUpperCase(), 8, TextField.NON_PREDICTIVE);

            editors[0].addCommand(paletteCommand);
            editors[1].addCommand(paletteCommand);

            editors[0].setItemCommandListener(this);
            editors[1].setItemCommandListener(this);

            append(editors[0]);
            append(editors[1]);
        } else if (type == 1) {
            editors = new TextField[3];
            editors[0] = new TextField(
                    LocaleStrings.strings[29],
                    Integer.toHexString(((FloodFill) filter).getFillColor())
                            .toUpperCase(), 8, TextField.NON_PREDICTIVE);
            // The fractions are shown as decimal text of up to 20 characters. Only the color field
            // at index 0 gets the palette command.
            editors[1] = new TextField(
                    Element.propertyLabel(2, -1),
                    Float.toString(((FloodFill) filter).getFractionX()), 20,
                    TextField.DECIMAL);
            editors[2] = new TextField(
                    Element.propertyLabel(3, -1),
                    Float.toString(((FloodFill) filter).getFractionY()), 20,
                    TextField.DECIMAL);

            editors[0].addCommand(paletteCommand);

            editors[0].setItemCommandListener(this);

            append(editors[0]);
            append(editors[1]);
            append(editors[2]);
        } else if (type == 2) {
            editors = new TextField[1];
            editors[0] = new TextField(LocaleStrings.strings[29],
                    Integer.toHexString(((ColorKeyFilter) filter).getKeyColor())
                            .toUpperCase(), 8, TextField.NON_PREDICTIVE);

            editors[0].addCommand(paletteCommand);

            editors[0].setItemCommandListener(this);

            append(editors[0]);
        } else if (type == 3) {
            editors = new Item[5];
            // Both gauges range 0..3 and start at 0; their values pick the matrix row and column.
            editors[0] = new Gauge(LocaleStrings.strings[119], true, 3, 0);
            editors[1] = new Gauge(LocaleStrings.strings[120], true, 3, 0);
            // These three fields start empty and are filled by the itemStateChanged calls below.
            editors[2] = new TextField(LocaleStrings.strings[113],
                    "", 20, TextField.NUMERIC);
            editors[3] = new TextField(LocaleStrings.strings[114],
                    "", 20, TextField.NUMERIC);
            editors[4] = new TextField(LocaleStrings.strings[115],
                    "", 20, TextField.NUMERIC);

            append(editors[0]);
            append(editors[1]);
            append(editors[2]);
            append(editors[3]);
            append(editors[4]);

            // Order matters: the editors[0] call reads the cell using whatever column index an
            // earlier load left behind. The editors[1] call then sets the column to 0 and rewrites
            // cell, divisor and offset, so the final text matches entry (0,0).
            itemStateChanged(editors[0]);
            itemStateChanged(editors[1]);
        } else if (type == 4) {
            editors = new Item[7];
            editors[0] = new Gauge(LocaleStrings.strings[108], true, 3, 0);
            editors[1] = new TextField(LocaleStrings.strings[114],
                    "", 20, TextField.NUMERIC);
            editors[2] = new TextField(LocaleStrings.strings[115],
                    "", 20, TextField.NUMERIC);
            editors[3] = new TextField(LocaleStrings.strings[118],
                    Integer.toString(((ConvolutionFilter) filter).getSize()), 2,
                    TextField.NUMERIC);
            // The position gauges run from 0 to size-1 and start centred. For example, size 5
            // gives a range of 0..4 starting at 2.
            editors[4] = new Gauge(LocaleStrings.strings[116],
                    true, ((ConvolutionFilter) filter).getSize() - 1,
                    ((ConvolutionFilter) filter).getSize() / 2);
            editors[5] = new Gauge(LocaleStrings.strings[117],
                    true, ((ConvolutionFilter) filter).getSize() - 1,
                    ((ConvolutionFilter) filter).getSize() / 2);

            editors[6] = new TextField(LocaleStrings.strings[113],
                    "", 20, TextField.NUMERIC);

            append(editors[0]);
            append(editors[1]);
            append(editors[2]);
            append(editors[3]);
            append(editors[4]);
            append(editors[5]);

            append(editors[6]);

            kernelCell = 0; // the cell of the last filter may lie outside this kernel
            // The editors[0] call sets the row label and fills divisor, offset and kernel from
            // cell 0. The next two calls then compute the real cell from the centred gauges and
            // refresh the kernel field.
            itemStateChanged(editors[0]);
            itemStateChanged(editors[4]);
            itemStateChanged(editors[5]);
        } else if (type == 5) {
            editors = new Item[2];

            // A popup with three entries, so getOperation must return 0..2 for the selection below
            // to be valid.
            editors[0] = new ChoiceGroup(LocaleStrings.strings[35],
                    Choice.POPUP);
            ((ChoiceGroup) editors[0]).append(LogicOperation.OPERATIONS[0],
                    null);
            ((ChoiceGroup) editors[0]).append(LogicOperation.OPERATIONS[1],
                    null);
            ((ChoiceGroup) editors[0]).append(LogicOperation.OPERATIONS[2],
                    null);

            ((ChoiceGroup) editors[0]).setSelectedIndex(
                    ((LogicOperation) filter).getOperation(), true);

            editors[1] = new TextField(LocaleStrings.strings[121],
                    Integer.toHexString(
                            ((LogicOperation) filter).getOperand()).toUpperCase(),
                    8, TextField.NON_PREDICTIVE);

            editors[1].addCommand(paletteCommand);

            editors[1].setItemCommandListener(this);

            append(editors[0]);

            append(editors[1]);
        }
    }

    /**
     * The name and flag items are handled for every type; any other item is dispatched by type and
     * then by slot. When text fails to parse, the catch leaves the filter unchanged while the
     * field keeps the rejected text.
     */
    public void itemStateChanged(Item item) {
        if (item == nameField) {
            filter.setName(nameField.getString());
        } else if (item == flagGroup) {
            filter.setHidden(flagGroup.isSelected(0));
        } else if (type == 0) {
            if (item == editors[0]) {
                // Long.parseLong followed by an int cast accepts eight hex digits above
                // Integer.MAX_VALUE. For example, "FFFFFFFF" parses to 4294967295 and casts to -1,
                // keeping the low 32 bits, where Integer.parseInt would throw.
                try {
                    ((ColorSwap) filter).setFromColor((int) Long.parseLong(
                            ((TextField) editors[0]).getString(),
                            16));
                } catch (NumberFormatException nfe) {
                }
            } else if (item == editors[1]) {
                try {
                    ((ColorSwap) filter).setToColor((int) Long.parseLong(
                            ((TextField) editors[1]).getString(),
                            16));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (type == 1) {
            if (item == editors[0]) {
                try {
                    ((FloodFill) filter).setFillColor((int) Long.parseLong(
                            ((TextField) editors[0]).getString(),
                            16));
                } catch (NumberFormatException nfe) {
                }
            } else if ((item == editors[1])
                    || (item == editors[2])) {
                // Both fields are parsed before setFraction runs, so if either text is invalid
                // neither fraction changes.
                try {
                    ((FloodFill) filter).setFraction(
                            Float.parseFloat(((TextField) editors[1]).getString()),
                            Float.parseFloat(((TextField) editors[2]).getString()));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (type == 2) {
            if (item == editors[0]) {
                try {
                    ((ColorKeyFilter) filter).setKeyColor((int) Long.parseLong(
                            ((TextField) editors[0]).getString(), 16));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (type == 3) {
            if (item == editors[0]) {
                // The switch covers exactly 0..3, matching the gauge maximum of 3, and appends a
                // per-value suffix to the label.
                gaugeRowIndex = ((Gauge) editors[0]).getValue();
                switch (gaugeRowIndex) {
                    case 0:
                        editors[0].setLabel(LocaleStrings.strings[119]
                                + ": "
                                + LocaleStrings.strings[109]);
                        break;
                    case 1:
                        editors[0].setLabel(LocaleStrings.strings[119]
                                + ": "
                                + LocaleStrings.strings[110]);
                        break;
                    case 2:
                        editors[0].setLabel(LocaleStrings.strings[119]
                                + ": "
                                + LocaleStrings.strings[111]);
                        break;
                    case 3:
                        editors[0].setLabel(LocaleStrings.strings[119]
                                + ": "
                                + LocaleStrings.strings[112]);
                        break;
                }
                ((TextField) editors[2]).setString(Integer.toString(
                        ((ColorTransform) filter).getMatrixCell(gaugeRowIndex,
                        gaugeColumnIndex)));
            } else if (item == editors[1]) {
                // Divisor and offset are indexed by column in this type, so a column change
                // refreshes all three fields, while a row change only refreshes the cell.
                gaugeColumnIndex = ((Gauge) editors[1]).getValue();
                switch (gaugeColumnIndex) {
                    case 0:
                        editors[1].setLabel(LocaleStrings.strings[120]
                                + ": "
                                + LocaleStrings.strings[109]);
                        break;
                    case 1:
                        editors[1].setLabel(LocaleStrings.strings[120]
                                + ": "
                                + LocaleStrings.strings[110]);
                        break;
                    case 2:
                        editors[1].setLabel(LocaleStrings.strings[120]
                                + ": "
                                + LocaleStrings.strings[111]);
                        break;
                    case 3:
                        editors[1].setLabel(LocaleStrings.strings[120]
                                + ": "
                                + LocaleStrings.strings[112]);
                        break;
                }
                ((TextField) editors[2]).setString(Integer.toString(
                        ((ColorTransform) filter).getMatrixCell(gaugeRowIndex,
                        gaugeColumnIndex)));
                ((TextField) editors[3]).setString(Integer.toString(
                        ((ColorTransform) filter).getDivisor(gaugeColumnIndex)));
                ((TextField) editors[4]).setString(Integer.toString(
                        ((ColorTransform) filter).getOffset(gaugeColumnIndex)));
            } else if (item == editors[2]) {
                // Writes the cell at the current row and column indices kept from the gauge
                // events.
                try {
                    ((ColorTransform) filter).setMatrixCell(gaugeRowIndex,
                            gaugeColumnIndex, Integer.parseInt(
                            ((TextField) editors[2]).getString()));
                } catch (NumberFormatException nfe) {
                }
            } else if (item == editors[3]) {
                try {
                    ((ColorTransform) filter).setDivisor(gaugeColumnIndex,
                            Integer.parseInt(((TextField) editors[3]).getString()));
                } catch (NumberFormatException nfe) {
                }
            } else if (item == editors[4]) {
                try {
                    ((ColorTransform) filter).setOffset(gaugeColumnIndex,
                            Integer.parseInt(((TextField) editors[4]).getString()));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (type == 4) {
            if (item == editors[0]) {
                // In this type the row gauge selects the divisor, offset and kernel set, so all
                // three fields are refreshed, the kernel value at the current kernelCell.
                gaugeRowIndex = ((Gauge) editors[0]).getValue();
                switch (gaugeRowIndex) {
                    case 0:
                        editors[0].setLabel(LocaleStrings.strings[108]
                                + ": "
                                + LocaleStrings.strings[109]);
                        break;
                    case 1:
                        editors[0].setLabel(LocaleStrings.strings[108]
                                + ": "
                                + LocaleStrings.strings[110]);
                        break;
                    case 2:
                        editors[0].setLabel(LocaleStrings.strings[108]
                                + ": "
                                + LocaleStrings.strings[111]);
                        break;
                    case 3:
                        editors[0].setLabel(LocaleStrings.strings[108]
                                + ": "
                                + LocaleStrings.strings[112]);
                        break;
                }
                ((TextField) editors[1]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getDivisor(gaugeRowIndex)));
                ((TextField) editors[2]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getOffset(gaugeRowIndex)));
                ((TextField) editors[6]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getKernel(gaugeRowIndex,
                        kernelCell)));
            } else if (item == editors[1]) {
                try {
                    ((ConvolutionFilter) filter).setDivisor(gaugeRowIndex,
                            Integer.parseInt(((TextField) editors[1]).getString()));
                } catch (NumberFormatException nfe) {
                }
            } else if (item == editors[2]) {
                try {
                    ((ConvolutionFilter) filter).setOffset(gaugeRowIndex,
                            Integer.parseInt(((TextField) editors[2]).getString()));
                } catch (NumberFormatException nfe) {
                }
            } else if (item == editors[3]) { // size changed: reset the kernel position gauges
                // setSize may not accept the parsed value, so the field is rewritten from getSize
                // and always shows the effective size, replacing empty or invalid text. The
                // position gauges are then re-ranged and recentred, and divisor and offset are
                // refreshed.
                try {
                    ((ConvolutionFilter) filter).setSize(
                            Integer.parseInt(
                            ((TextField) editors[3]).getString()));
                } catch (NumberFormatException nfe) {
                }

                ((TextField) editors[3]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getSize()));

                ((Gauge) editors[4]).setMaxValue(
                        ((ConvolutionFilter) filter).getSize() - 1);
                ((Gauge) editors[5]).setMaxValue(
                        ((ConvolutionFilter) filter).getSize() - 1);
                ((Gauge) editors[4]).setValue(
                        ((ConvolutionFilter) filter).getSize() / 2);
                ((Gauge) editors[5]).setValue(
                        ((ConvolutionFilter) filter).getSize() / 2);

                ((TextField) editors[1]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getDivisor(gaugeRowIndex)));
                ((TextField) editors[2]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getOffset(gaugeRowIndex)));

                // These calls recompute the labels and kernelCell for the new size; the old cell
                // index may lie outside the resized kernel.
                itemStateChanged(editors[4]); // column
                itemStateChanged(editors[5]); // row

            } else if (item == editors[4]) {
                // The label shows the gauge value minus getRadius. For example, with a radius of
                // 1, gauge values 0, 1 and 2 display -1, 0 and 1.
                editors[4].setLabel(LocaleStrings.strings[116]
                        + ": "
                        + Integer.toString(((Gauge) editors[4]).getValue()
                        - ((ConvolutionFilter) filter).getRadius()));

                // Row-major index: with size 3, column 2 and row 1, this gives 2 + 3 * 1 = 5.
                kernelCell = ((Gauge) editors[4]).getValue()
                        + ((ConvolutionFilter) filter).getSize() * (
                        ((Gauge) editors[5]).getValue());

                ((TextField) editors[6]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getKernel(gaugeRowIndex,
                        kernelCell)));
            } else if (item == editors[5]) { //row
                // Same signed label and cell computation as the column gauge, triggered by the row
                // gauge instead.
                editors[5].setLabel(LocaleStrings.strings[117]
                        + ": "
                        + Integer.toString(((Gauge) editors[5]).getValue()
                        - ((ConvolutionFilter) filter).getRadius()));

                kernelCell = ((Gauge) editors[4]).getValue()
                        + ((ConvolutionFilter) filter).getSize() * (
                        ((Gauge) editors[5]).getValue());

                ((TextField) editors[6]).setString(Integer.toString(
                        ((ConvolutionFilter) filter).getKernel(gaugeRowIndex,
                        kernelCell)));
            } else if (item == editors[6]) { // kernel
                // Writes into the kernel set chosen by the row gauge, at the cell last computed
                // from the position gauges.
                try {
                    ((ConvolutionFilter) filter).setKernel(gaugeRowIndex,
                            kernelCell, Integer.parseInt(
                            ((TextField) editors[6]).getString()));
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (type == 5) {
            // The popup's selected index is stored directly as the operation, so entry order must
            // match the operation numbering.
            if (item == editors[0]) {
                ((LogicOperation) filter).setOperation(
                        ((ChoiceGroup) editors[0]).getSelectedIndex());
            } else if (item == editors[1]) {
                try {
                    ((LogicOperation) filter).setOperand((int) Long.parseLong(
                            ((TextField) editors[1]).getString(), 16));
                } catch (NumberFormatException nfe) {
                }
            }
        }
    }

    /**
     * Parses the field's current hex text as the palette's starting color. If the text is invalid,
     * no palette opens and activeField keeps its previous value, because it is assigned only after
     * openPalette returns normally.
     */
    public void commandAction(Command c, Item item) {
        if ((c == paletteCommand) && (item instanceof TextField)) {
            try {
                AppController.openPalette(this,
                        (int) Long.parseLong(((TextField) item).getString(), 16),
                        false);
                activeField = (TextField) item;
            } catch (NumberFormatException nfe) {
            }
        }
    }

    /**
     * Receives commands from the palette and color picker screens, which were opened with this
     * form as their listener, and from the form's own back command.
     */
    public void commandAction(Command c, Displayable d) {
        if (d instanceof SceneCanvas) {
            Scene scene = ((SceneCanvas) d).getScene();
            if (scene instanceof PaletteScreen) {
                switch (c.getCommandType()) {
                    case Command.OK:
                        // setString does not notify the listener, so itemStateChanged is called
                        // explicitly to push the new color into the filter before the screen is
                        // closed.
                        activeField.setString(Integer.toHexString(
                                ((PaletteScreen) scene).getSelectedColor()).
                                toUpperCase());
                        itemStateChanged(activeField);
                        AppController.closeEditor(null);
                        break;
                    // Any command type other than OK and ITEM closes the screen and leaves the
                    // field unchanged.
                    default:
                        AppController.closeEditor(null);
                        break;
                    // Switches to the color picker, seeded with the palette's selection.
                    // activeField is kept, so the later result still lands in the same field. This
                    // is the last case, so no break is needed.
                    case Command.ITEM:
                        AppController.openColorPicker(this,
                                ((PaletteScreen) scene).getSelectedColor());
                }
            } else if (scene instanceof ColorPicker) {
                switch (c.getCommandType()) {
                    case Command.OK:
                        activeField.setString(Integer.toHexString(
                                ((ColorPicker) scene).getColor()).toUpperCase());
                        itemStateChanged(activeField);
                        AppController.closeEditor(null);
                        break;
                    default:
                        AppController.closeEditor(null);
                        break;
                    case Command.ITEM:
                        // The opposite switch, from the picker back to the palette, seeded with
                        // the picker's current color.
                        AppController.openPalette(this,
                                ((ColorPicker) scene).getColor(), true);
                }
            }
        } else if (d == this) {
            // The only command added to the form itself is the back command, so this leaves the
            // editor for the layer view.
            AppController.showLayers(0);
        }
    }
}
