/*
 * Turns a PagedListView into a file picker over a FileNavigator in one of three modes set by
 * setup. Mode 1 opens the chosen file through AppController. Mode 2 offers save and three export
 * commands. Other modes hand the chosen path to the TextSink; in mode 0, leaving returns null
 * through the same callback. setup fills the list with directories first and then files,
 * re-highlights the last chosen name and rebuilds the commands. commandAction then handles
 * navigation and actions, while updateCommands, the BrowserListener callback, keeps Open and
 * Select in step with the highlighted entry.
 */
package app.ui;

import app.svg.Element;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * File/directory browser with navigation and selection commands.
 */
public final class FileBrowserForm implements BrowserListener, CommandListener {

    private FileNavigator navigator;
    private TextSink callback;
    private PagedListView screen;
    /**
     * Set by setup: 1 open, 2 save/export, anything else returns a path through callback.
     */
    private int mode;
    /**
     * The name last taken with Select, kept so the next setup highlights it again.
     */
    private String selectedPath;

    private Command openCommand;
    private Command selectCommand;
    private Command saveCommand;
    private Command exportSvgCommand;
    private Command exportPngCommand;
    private Command exportGifCommand;
    private Command upCommand;
    private Command cancelCommand;

    public FileBrowserForm(FileNavigator navigator, PagedListView listView) {
        this.navigator = navigator;
        screen = listView;
        openCommand = new Command(LocaleStrings.strings[6],
                Command.ITEM, 1);
        selectCommand = new Command(LocaleStrings.strings[1],
                Command.OK, 2);
        saveCommand = new Command(LocaleStrings.strings[15],
                Command.OK, 2);
        exportSvgCommand = new Command(LocaleStrings.strings[103],
                Command.OK, 3);
        exportPngCommand = new Command(LocaleStrings.strings[104],
                Command.OK, 4);
        exportGifCommand = new Command(LocaleStrings.strings[128],
                Command.OK, 5);
        upCommand = new Command(LocaleStrings.strings[8],
                Command.BACK, 6);
        cancelCommand = new Command(LocaleStrings.strings[9],
                Command.CANCEL, 7);
    }

    public final void setup(TextSink callback, int mode) {
        this.callback = callback;
        this.mode = mode;
        if (mode == 1) {
            screen.setTitle(LocaleStrings.strings[1]);
        } else if (mode == 2) {
            screen.setTitle(LocaleStrings.strings[15]);
        } else {
            screen.setTitle(LocaleStrings.strings[122]);
        }
        // A null path means the list shows filesystem roots, so a fixed locale string replaces the
        // path.
        if (navigator.getPath() != null) {
            screen.setSubtitle(navigator.getPath(), true);
        } else {
            screen.setSubtitle(LocaleStrings.strings[10], false);
        }
        screen.clearItems();
        screen.addItems(FileNavigator.sortedEntries(navigator.listEntries()));
        screen.selectItem(selectedPath);
        screen.clearCommands();
        screen.addCommand(upCommand);
        screen.addCommand(cancelCommand);
        // An empty list gives "", which does not end in "/", so Open is left out.
        String selItem = screen.getItemCount() > 0 ? screen.getItem(screen.getSelectedIndex()) : "";
        if (selItem.endsWith("/")) {
            screen.addCommand(openCommand);
        }
        // At the root, mode 2 offers only Up and Cancel; save targets need a directory.
        if (mode == 2) {
            if (navigator.getPath() != null) {
                screen.addCommand(saveCommand);
                screen.addCommand(exportSvgCommand);
                screen.addCommand(exportPngCommand);
                screen.addCommand(exportGifCommand);
            }
        } else {
            screen.addCommand(selectCommand);
        }
        screen.setCommandListener(this);
        screen.setListener(this);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == openCommand) {
            // The selected directory name, ending in "/", is appended to the path; for example,
            // "root/" plus "docs/" gives "root/docs/".
            navigator.changeDirectory(screen.getItem(screen.getSelectedIndex()));
            screen.clearItems();
            screen.addItems(FileNavigator.sortedEntries(navigator.listEntries()));
            screen.setSubtitle(navigator.getPath(), true);
            if (mode == 2) {
                screen.addCommand(saveCommand);
                screen.addCommand(exportSvgCommand);
                screen.addCommand(exportPngCommand);
                screen.addCommand(exportGifCommand);
            }
        } else if (cmd == selectCommand) {
            // Entry names are relative, so the full path is the directory path plus the name.
            selectedPath = screen.getItem(screen.getSelectedIndex());
            if (mode == 1) {
                AppController.openFile(navigator.getPath() + selectedPath);
                return;
            }
            if (callback != null) {
                callback.accept(navigator.getPath() + selectedPath);
                return;
            }
        } else {
            if (cmd == saveCommand || cmd == exportSvgCommand
                    || cmd == exportPngCommand || cmd == exportGifCommand) {
                // 0 means plain save; 1 to 3 pick the export kind.
                int actionType = 0;
                if (cmd == exportSvgCommand) {
                    actionType = 1;
                } else if (cmd == exportPngCommand) {
                    actionType = 2;
                } else if (cmd == exportGifCommand) {
                    actionType = 3;
                }
                // A highlighted file is the target; with a directory highlighted or an empty list,
                // Element.defaultName() is used in the current directory.
                if (screen.getItemCount() > 0) {
                    String selItem = screen.getItem(screen.getSelectedIndex());
                    if (!selItem.endsWith("/")) {
                        AppController.saveFile(navigator.getPath() + selItem, actionType);
                        return;
                    }
                    AppController.saveFile(navigator.getPath() + Element.defaultName(), actionType);
                } else {
                    AppController.saveFile(navigator.getPath() + Element.defaultName(), actionType);
                }
                return;
            }
            if (cmd == upCommand) {
                String currentPath = navigator.getPath();
                // At the root there is nothing to climb to, so Up acts like Cancel.
                if (currentPath == null) {
                    if (mode == 0 && callback != null) {
                        callback.accept(null);
                    } else {
                        AppController.goBack();
                    }
                } else {
                    navigator.changeDirectory(null);
                    screen.clearItems();
                    screen.addItems(FileNavigator.sortedEntries(navigator.listEntries()));
                    // Re-highlights the directory just left; for example, "root/docs/" trims to
                    // "root/docs", then "docs/".
                    String trimmedPath = currentPath.substring(0, currentPath.length() - 1);
                    String dirName = trimmedPath.substring(trimmedPath.lastIndexOf('/') + 1) + "/";
                    screen.selectItem(dirName);
                    // Back at the root, the save commands that setup only adds inside a directory
                    // are removed again.
                    if (navigator.getPath() == null) {
                        screen.setSubtitle(LocaleStrings.strings[10], false);
                        screen.removeCommand(saveCommand);
                        screen.removeCommand(exportSvgCommand);
                        screen.removeCommand(exportPngCommand);
                        screen.removeCommand(exportGifCommand);
                    } else {
                        screen.setSubtitle(navigator.getPath(), true);
                    }
                }
            } else if (cmd == cancelCommand) {
                if (mode == 0 && callback != null) {
                    callback.accept(null);
                } else {
                    AppController.goBack();
                }
            }
        }
    }

    public final void updateCommands(PagedListView view, int eventType) {
        if (view.getItemCount() > 0) {
            String selItem = view.getItem(view.getSelectedIndex());
            if (selItem.endsWith("/")) {
                view.addCommand(openCommand);
            } else {
                view.removeCommand(openCommand);
            }
            // Save/export mode never offers Select.
            if (mode != 2) {
                view.addCommand(selectCommand);
            }
        } else {
            view.removeCommand(openCommand);
            view.removeCommand(selectCommand);
        }
    }
}
