/*
 * Edits one animator of a movie through an MIDP form. load copies the animator's timing, mode,
 * property, index and target values into text and choice items and appends them to the form. After
 * that, itemStateChanged writes each edit straight back to the animator or its target params. When
 * the property is 1, the last two integer params are shown and parsed as hexadecimal and carry a
 * palette command; the palette or colour picker result is typed into the remembered field and fed
 * back through itemStateChanged. load must run before any listener call, since model, target and
 * movie start null.
 */
package app.ui;

import app.core.Scene;
import app.core.SceneCanvas;
import app.svg.Animator;
import app.svg.Element;
import app.svg.Movie;
import app.svg.ShapeParams;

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
 * Form component for editing an animator and its color values.
 *
 */
public final class ColorEditForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {

	// Main components
	private Animator model; // animator being edited
	/**
	 * Used only to derive labels from property and index, and to advance the grouped id on Back.
	 */
	private Movie movie; // movie the animator belongs to
	/**
	 * Held so that field edits write into it directly; it is fetched again on every load.
	 */
	private ShapeParams target; // target values of the animator

	// Form components
	private TextField nameField;
	private TextField startField;
	private TextField endField;
	private TextField easeInField;
	private TextField easeOutField;
	private ChoiceGroup modeChoice;
	private ChoiceGroup propertyChoice;
	private TextField indexField;
	private ChoiceGroup kindChoice;
	/**
	 * Entries 0 to 5 map to x1, y1, x2, y2, x3 and y3 of the target, and entries 6 and 7 map to
	 * intArg1 and intArg2.
	 */
	private TextField[] paramFields;

	// Commands
	private Command paletteCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);

	/**
	 * Text field whose color is being chosen.
	 */
	private TextField activeField;

	/**
	 * Constructor.
	 */
	public ColorEditForm() {
		super(LocaleStrings.strings[67]);

		// Initialize name field
		nameField = new TextField(LocaleStrings.strings[22], "", 256, TextField.ANY);

		// Initialize timing fields
		startField = new TextField(LocaleStrings.strings[68], "", 20, TextField.NUMERIC);
		endField = new TextField(LocaleStrings.strings[69], "", 20, TextField.NUMERIC);
		easeInField = new TextField(LocaleStrings.strings[70], "", 20, TextField.NUMERIC);
		easeOutField = new TextField(LocaleStrings.strings[71], "", 20, TextField.NUMERIC);

		// Initialize animation type options
		String[] modes = new String[5];
		modes[0] = LocaleStrings.strings[73];
		modes[1] = LocaleStrings.strings[74];
		modes[2] = LocaleStrings.strings[75];
		modes[3] = LocaleStrings.strings[76];
		modes[4] = LocaleStrings.strings[77];
		modeChoice = new ChoiceGroup(LocaleStrings.strings[72], Choice.POPUP, modes, null);

		// Initialize target properties options
		propertyChoice = new ChoiceGroup(LocaleStrings.strings[23], Choice.POPUP);
		// Appends labels for properties 0 to 24, which is 25 entries, so a selected index equals
		// the property number that load and itemStateChanged use.
		for (int i = 0; i <= 24; i++) {
			propertyChoice.append(Element.propertyLabel(i, -1), null);
		}

		// Initialize index field
		indexField = new TextField(LocaleStrings.strings[24], "", 20, TextField.NUMERIC);

		// Initialize kind options
		String[] kinds = new String[4];
		kinds[0] = LocaleStrings.strings[36];
		kinds[1] = LocaleStrings.strings[37];
		kinds[2] = LocaleStrings.strings[38];
		kinds[3] = LocaleStrings.strings[39];
		kindChoice = new ChoiceGroup(LocaleStrings.strings[35], Choice.POPUP, kinds, null);

		// Initialize param fields
		paramFields = new TextField[8];
		paramFields[0] = new TextField(Element.propertyLabel(17, -1), "", 20, TextField.DECIMAL);
		paramFields[1] = new TextField(Element.propertyLabel(18, -1), "", 20, TextField.DECIMAL);
		paramFields[2] = new TextField(Element.propertyLabel(19, -1), "", 20, TextField.DECIMAL);
		paramFields[3] = new TextField(Element.propertyLabel(20, -1), "", 20, TextField.DECIMAL);
		paramFields[4] = new TextField(Element.propertyLabel(21, -1), "", 20, TextField.DECIMAL);
		paramFields[5] = new TextField(Element.propertyLabel(22, -1), "", 20, TextField.DECIMAL);
		// NON_PREDICTIVE with no other constraint leaves ANY input allowed, so these fields accept
		// the letters A to F of hex values as well as decimal digits.
		paramFields[6] = new TextField(Element.propertyLabel(23, -1), "", 20, TextField.NON_PREDICTIVE);
		paramFields[7] = new TextField(Element.propertyLabel(24, -1), "", 20, TextField.NON_PREDICTIVE);
		// Only these two fields get an item command listener, so the palette command reaches
		// commandAction(Command, Item) only from them.
		paramFields[6].setItemCommandListener(this);
		paramFields[7].setItemCommandListener(this);

		// Add commands and listeners
		addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));
		// The same method also handles commands from SceneCanvas screens whose scene is a palette
		// or colour picker.
		setCommandListener(this);
		setItemStateListener(this);
	}

	/**
	 * Loads the form fields from the specified animator.
	 * 
	 * @param animator
	 *            animator to edit
	 * @param movie
	 *            movie the animator belongs to
	 */
	public final void load(Animator animator, Movie movie) {

		// Set the movie
		this.movie = movie;

		// Load animator parameters

		model = animator;
		nameField.setString(model.getLabel());
		startField.setString(Integer.toString(model.getStart()));
		endField.setString(Integer.toString(model.getEnd()));
		easeInField.setString(Integer.toString(model.getEaseIn()));
		// The ease-out field shows getEaseOutLength, and itemStateChanged passes it back as the
		// fourth argument of setRangeWithEase.
		easeOutField.setString(Integer.toString(model.getEaseOutLength()));
		// The raw mode and property numbers are used as selected indices, so mode must be 0 to 4
		// and property 0 to 24, or setSelectedIndex throws.
		modeChoice.setSelectedIndex(model.getMode(), true);
		propertyChoice.setSelectedIndex(model.getProperty(), true);
		indexField.setString(Integer.toString(model.getIndex()));

		// Get the animator's target
		target = model.getTarget();

		// Load target parameters
		kindChoice.setSelectedIndex(target.kind, true);
		paramFields[0].setString(Float.toString(target.x1));
		paramFields[1].setString(Float.toString(target.y1));
		paramFields[2].setString(Float.toString(target.x2));
		paramFields[3].setString(Float.toString(target.y2));
		paramFields[4].setString(Float.toString(target.x3));
		paramFields[5].setString(Float.toString(target.y3));
		// Detaches the palette command from both fields first, so that it stays attached only
		// while the property is 1.
		try {
			paramFields[6].removeCommand(paletteCommand);
			removeCommand(paletteCommand); // throws exception if not already added
		} catch (Exception e) {
		}
		try {
			paramFields[7].removeCommand(paletteCommand);
			removeCommand(paletteCommand); // throws exception if not already added
		} catch (Exception e) {
		}
		if (model.getProperty() == 1) {
			// Integer.toHexString prints the unsigned bits, so -16777216 shows as FF000000, and
			// the long-based hex parse in itemStateChanged reads that back.
			paramFields[6].setString(Integer.toHexString(target.intArg1).toUpperCase());
			paramFields[7].setString(Integer.toHexString(target.intArg2).toUpperCase());
			paramFields[6].addCommand(paletteCommand);
			paramFields[7].addCommand(paletteCommand);
		} else {
			paramFields[6].setString(Integer.toString(target.intArg1));
			paramFields[7].setString(Integer.toString(target.intArg2));
		}

		// Add all items to the form
		append(nameField);
		append(startField);
		append(endField);
		append(easeInField);
		append(easeOutField);
		append(modeChoice);
		append(propertyChoice);
		append(indexField);
		append(kindChoice);
		append(paramFields[0]);
		append(paramFields[1]);
		append(paramFields[2]);
		append(paramFields[3]);
		append(paramFields[4]);
		append(paramFields[5]);
		append(paramFields[6]);
		append(paramFields[7]);
	}

	/**
	 * The form calls this after the user edits an item. Each branch writes back only the edited
	 * value, except the timing fields, which re-read all four. A NumberFormatException from empty
	 * or partial input is swallowed, so the model keeps its last valid value until the text parses
	 * again.
	 */
	public final void itemStateChanged(Item item) {
		try {
			if (item == nameField) {
				model.setLabel(nameField.getString());
			} else if (item == startField || item == endField || item == easeInField || item == easeOutField) {
				// Any of the four fields triggers this. If any one of them fails to parse, none of
				// the four values is applied.
				model.setRangeWithEase(Integer.parseInt(startField.getString()),
						Integer.parseInt(endField.getString()),
						Integer.parseInt(easeInField.getString()),
						Integer.parseInt(easeOutField.getString()));
			} else if (item == modeChoice) {
				model.setMode(modeChoice.getSelectedIndex());
			} else if (item == propertyChoice) {
				model.setProperty(propertyChoice.getSelectedIndex());
				// Renames the animator to the id the movie would give this property and index,
				// replacing any label the user typed.
				model.setLabel(movie.peekGroupedId(model.getProperty(), model.getIndex()));
				nameField.setString(model.getLabel());
				try {
					paramFields[6].removeCommand(paletteCommand);
					removeCommand(paletteCommand); // throws exception if not already added
				} catch (Exception e) {
				}
				try {
					paramFields[7].removeCommand(paletteCommand);
					removeCommand(paletteCommand); // throws exception if not already added
				} catch (Exception e) {
				}
				// Repeats load's formatting, so fields 6 and 7 switch between hex and decimal
				// display of the unchanged target values.
				if (model.getProperty() == 1) {
					paramFields[6].setString(Integer.toHexString(target.intArg1).toUpperCase());
					paramFields[7].setString(Integer.toHexString(target.intArg2).toUpperCase());
					paramFields[6].addCommand(paletteCommand);
					paramFields[7].addCommand(paletteCommand);
				} else {
					paramFields[6].setString(Integer.toString(target.intArg1));
					paramFields[7].setString(Integer.toString(target.intArg2));
				}
			} else if (item == indexField) {
				model.setIndex(Integer.parseInt(indexField.getString()));
				// As with the property, a new index replaces the label with the movie's peeked id.
				model.setLabel(movie.peekGroupedId(model.getProperty(), model.getIndex()));
				nameField.setString(model.getLabel());
			} else if (item == kindChoice) {
				target.kind = kindChoice.getSelectedIndex();
			} else if (item == paramFields[0]) {
				target.x1 = Float.parseFloat(paramFields[0].getString());
			} else if (item == paramFields[1]) {
				target.y1 = Float.parseFloat(paramFields[1].getString());
			} else if (item == paramFields[2]) {
				target.x2 = Float.parseFloat(paramFields[2].getString());
			} else if (item == paramFields[3]) {
				target.y2 = Float.parseFloat(paramFields[3].getString());
			} else if (item == paramFields[4]) {
				target.x3 = Float.parseFloat(paramFields[4].getString());
			} else if (item == paramFields[5]) {
				target.y3 = Float.parseFloat(paramFields[5].getString());
			} else if (item == paramFields[6]) {
				try {
					if (model.getProperty() == 1) {
						// Parsing as long and then narrowing accepts eight-digit colours above
						// Integer.MAX_VALUE. FF000000 gives 4278190080, whose low 32 bits are
						// -16777216; Integer.parseInt with radix 16 would throw for that text.
						target.intArg1 = (int) Long.parseLong(paramFields[6].getString(), 16);
					} else {
						target.intArg1 = Integer.parseInt(paramFields[6].getString());
					}
				} catch (NumberFormatException e) {
				}
			} else if (item == paramFields[7]) {
				try {
					if (model.getProperty() == 1) {
						target.intArg2 = (int) Long.parseLong(paramFields[7].getString(), 16);
					} else {
						target.intArg2 = Integer.parseInt(paramFields[7].getString());
					}
				} catch (NumberFormatException e) {
				}
			}
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Opens the palette on the field's hex value and remembers the field for the later result. If
	 * the text is not hex, parseLong throws before activeField changes and nothing opens.
	 */
	public final void commandAction(Command command, Item item) {
		if (command == paletteCommand && item instanceof TextField) {
			try {
				AppController.openPalette(this, (int) Long.parseLong(((TextField) item).getString(), 16), false);
				activeField = (TextField) item;
			} catch (NumberFormatException e) {
				return;
			}
		}
	}

	public final void commandAction(Command command, Displayable screen) {
		Scene scene;
		if (screen instanceof SceneCanvas) {
			scene = ((SceneCanvas) screen).getScene();
			if (scene instanceof PaletteScreen) {
				switch (command.getCommandType()) {

				case Command.ITEM:
					// ITEM switches between palette and picker, carrying the current colour, and
					// returns without closing the editor.
					AppController.openColorPicker(this, ((PaletteScreen) scene).getSelectedColor());
					return;
				case Command.OK:
					// setString does not notify the ItemStateListener, so itemStateChanged is
					// called directly to copy the chosen colour into the target.
					activeField.setString(Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
					itemStateChanged(activeField);
					break;
				}
				// Reached after OK and after any other command type; the others close without
				// changing the field.
				AppController.closeEditor(null);
			} else if (scene instanceof ColorPicker) {

				switch (command.getCommandType()) {
				case Command.ITEM:
					AppController.openPalette(this, ((ColorPicker) scene).getColor(), true);
					return;
				case Command.OK:
					activeField.setString(Integer.toHexString(((ColorPicker) scene).getColor()).toUpperCase());
					itemStateChanged(activeField);
					break;
				}
				AppController.closeEditor(null);
			}
			return;
		} else if (screen == this) {
			// Back advances the movie's grouped id for this property and index before showing the
			// layers.
			movie.nextGroupedId(model.getProperty(), model.getIndex());
			AppController.showLayers(0);
		}
	}
}
