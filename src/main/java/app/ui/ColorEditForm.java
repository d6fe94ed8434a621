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
	private Movie palette; // movie the animator belongs to
	private ShapeParams colorData; // target values of the animator

	// Form components
	private TextField nameField;
	private TextField sizeField;
	private TextField minField;
	private TextField maxField;
	private TextField stepField;
	private ChoiceGroup modeChoice;
	private ChoiceGroup formatChoice;
	private TextField valueField;
	private ChoiceGroup pointChoice;
	private TextField[] channelFields;

	// Commands
	private Command applyCommand = new Command(LocaleStrings.strings[99], Command.ITEM, 1);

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
		sizeField = new TextField(LocaleStrings.strings[68], "", 20, TextField.NUMERIC);
		minField = new TextField(LocaleStrings.strings[69], "", 20, TextField.NUMERIC);
		maxField = new TextField(LocaleStrings.strings[70], "", 20, TextField.NUMERIC);
		stepField = new TextField(LocaleStrings.strings[71], "", 20, TextField.NUMERIC);

		// Initialize animation type options
		String[] properties = new String[5];
		properties[0] = LocaleStrings.strings[73];
		properties[1] = LocaleStrings.strings[74];
		properties[2] = LocaleStrings.strings[75];
		properties[3] = LocaleStrings.strings[76];
		properties[4] = LocaleStrings.strings[77];
		modeChoice = new ChoiceGroup(LocaleStrings.strings[72], Choice.POPUP, properties, null);

		// Initialize target properties options
		formatChoice = new ChoiceGroup(LocaleStrings.strings[23], Choice.POPUP);
		for (int i = 0; i <= 24; i++) {
			formatChoice.append(Element.propertyLabel(i, -1), null);
		}

		// Initialize value field
		valueField = new TextField(LocaleStrings.strings[24], "", 20, TextField.NUMERIC);

		// Initialize color point options
		String[] points = new String[4];
		points[0] = LocaleStrings.strings[36];
		points[1] = LocaleStrings.strings[37];
		points[2] = LocaleStrings.strings[38];
		points[3] = LocaleStrings.strings[39];
		pointChoice = new ChoiceGroup(LocaleStrings.strings[35], Choice.POPUP, points, null);

		// Initialize channel fields
		channelFields = new TextField[8];
		channelFields[0] = new TextField(Element.propertyLabel(17, -1), "", 20, TextField.DECIMAL);
		channelFields[1] = new TextField(Element.propertyLabel(18, -1), "", 20, TextField.DECIMAL);
		channelFields[2] = new TextField(Element.propertyLabel(19, -1), "", 20, TextField.DECIMAL);
		channelFields[3] = new TextField(Element.propertyLabel(20, -1), "", 20, TextField.DECIMAL);
		channelFields[4] = new TextField(Element.propertyLabel(21, -1), "", 20, TextField.DECIMAL);
		channelFields[5] = new TextField(Element.propertyLabel(22, -1), "", 20, TextField.DECIMAL);
		channelFields[6] = new TextField(Element.propertyLabel(23, -1), "", 20, TextField.NON_PREDICTIVE);
		channelFields[7] = new TextField(Element.propertyLabel(24, -1), "", 20, TextField.NON_PREDICTIVE);
		channelFields[6].setItemCommandListener(this);
		channelFields[7].setItemCommandListener(this);

		// Add commands and listeners
		addCommand(new Command(LocaleStrings.strings[7], Command.BACK, 1));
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

		// Set the palette
		palette = movie;

		// Load animator parameters

		model = animator;
		nameField.setString(model.getLabel());
		sizeField.setString(Integer.toString(model.getStart()));
		minField.setString(Integer.toString(model.getEnd()));
		maxField.setString(Integer.toString(model.getEaseIn()));
		stepField.setString(Integer.toString(model.getEaseOutLength()));
		modeChoice.setSelectedIndex(model.getMode(), true);
		formatChoice.setSelectedIndex(model.getProperty(), true);
		valueField.setString(Integer.toString(model.getIndex()));

		// Get the animator's target
		colorData = model.getTarget();

		// Load target parameters
		pointChoice.setSelectedIndex(colorData.kind, true);
		channelFields[0].setString(Float.toString(colorData.x1));
		channelFields[1].setString(Float.toString(colorData.y1));
		channelFields[2].setString(Float.toString(colorData.x2));
		channelFields[3].setString(Float.toString(colorData.y2));
		channelFields[4].setString(Float.toString(colorData.x3));
		channelFields[5].setString(Float.toString(colorData.y3));
		try {
			channelFields[6].removeCommand(applyCommand);
			removeCommand(applyCommand); // throws exception if not already added
		} catch (Exception e) {
		}
		try {
			channelFields[7].removeCommand(applyCommand);
			removeCommand(applyCommand); // throws exception if not already added
		} catch (Exception e) {
		}
		if (model.getProperty() == 1) {
			channelFields[6].setString(Integer.toHexString(colorData.intArg1).toUpperCase());
			channelFields[7].setString(Integer.toHexString(colorData.intArg2).toUpperCase());
			channelFields[6].addCommand(applyCommand);
			channelFields[7].addCommand(applyCommand);
		} else {
			channelFields[6].setString(Integer.toString(colorData.intArg1));
			channelFields[7].setString(Integer.toString(colorData.intArg2));
		}

		// Add all items to the form
		append(nameField);
		append(sizeField);
		append(minField);
		append(maxField);
		append(stepField);
		append(modeChoice);
		append(formatChoice);
		append(valueField);
		append(pointChoice);
		append(channelFields[0]);
		append(channelFields[1]);
		append(channelFields[2]);
		append(channelFields[3]);
		append(channelFields[4]);
		append(channelFields[5]);
		append(channelFields[6]);
		append(channelFields[7]);
	}

	public final void itemStateChanged(Item item) {
		try {
			if (item == nameField) {
				model.setLabel(nameField.getString());
			} else if (item == sizeField || item == minField || item == maxField || item == stepField) {
				model.setRangeWithEase(Integer.parseInt(sizeField.getString()),
						Integer.parseInt(minField.getString()),
						Integer.parseInt(maxField.getString()),
						Integer.parseInt(stepField.getString()));
			} else if (item == modeChoice) {
				model.setMode(modeChoice.getSelectedIndex());
			} else if (item == formatChoice) {
				model.setProperty(formatChoice.getSelectedIndex());
				model.setLabel(palette.peekGroupedId(model.getProperty(), model.getIndex()));
				nameField.setString(model.getLabel());
				try {
					channelFields[6].removeCommand(applyCommand);
					removeCommand(applyCommand); // throws exception if not already added
				} catch (Exception e) {
				}
				try {
					channelFields[7].removeCommand(applyCommand);
					removeCommand(applyCommand); // throws exception if not already added
				} catch (Exception e) {
				}
				if (model.getProperty() == 1) {
					channelFields[6].setString(Integer.toHexString(colorData.intArg1).toUpperCase());
					channelFields[7].setString(Integer.toHexString(colorData.intArg2).toUpperCase());
					channelFields[6].addCommand(applyCommand);
					channelFields[7].addCommand(applyCommand);
				} else {
					channelFields[6].setString(Integer.toString(colorData.intArg1));
					channelFields[7].setString(Integer.toString(colorData.intArg2));
				}
			} else if (item == valueField) {
				model.setIndex(Integer.parseInt(valueField.getString()));
				model.setLabel(palette.peekGroupedId(model.getProperty(), model.getIndex()));
				nameField.setString(model.getLabel());
			} else if (item == pointChoice) {
				colorData.kind = pointChoice.getSelectedIndex();
			} else if (item == channelFields[0]) {
				colorData.x1 = Float.parseFloat(channelFields[0].getString());
			} else if (item == channelFields[1]) {
				colorData.y1 = Float.parseFloat(channelFields[1].getString());
			} else if (item == channelFields[2]) {
				colorData.x2 = Float.parseFloat(channelFields[2].getString());
			} else if (item == channelFields[3]) {
				colorData.y2 = Float.parseFloat(channelFields[3].getString());
			} else if (item == channelFields[4]) {
				colorData.x3 = Float.parseFloat(channelFields[4].getString());
			} else if (item == channelFields[5]) {
				colorData.y3 = Float.parseFloat(channelFields[5].getString());
			} else if (item == channelFields[6]) {
				try {
					if (model.getProperty() == 1) {
						colorData.intArg1 = (int) Long.parseLong(channelFields[6].getString(), 16);
					} else {
						colorData.intArg1 = Integer.parseInt(channelFields[6].getString());
					}
				} catch (NumberFormatException e) {
				}
			} else if (item == channelFields[7]) {
				try {
					if (model.getProperty() == 1) {
						colorData.intArg2 = (int) Long.parseLong(channelFields[7].getString(), 16);
					} else {
						colorData.intArg2 = Integer.parseInt(channelFields[7].getString());
					}
				} catch (NumberFormatException e) {
				}
			}
		} catch (NumberFormatException nfe) {
		}
	}

	public final void commandAction(Command command, Item item) {
		if (command == applyCommand && item instanceof TextField) {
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
					AppController.openPalette(this, ((PaletteScreen) scene).getSelectedColor());
					return;
				case Command.OK:
					activeField.setString(Integer.toHexString(((PaletteScreen) scene).getSelectedColor()).toUpperCase());
					itemStateChanged(activeField);
					break;
				}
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
			palette.nextGroupedId(model.getProperty(), model.getIndex());
			AppController.showScreen(0);
		}
	}
}
