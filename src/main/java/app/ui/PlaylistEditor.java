/*
 * Drives a three-level list browser over a Movie. Level 1 lists the layers, level 2 lists one
 * layer's child elements followed by its animators and then its filters, and level 3 lists one
 * element's animators. showLevel and the open and back commands rebuild the shared PagedListView
 * and choose its commands, reselecting the last remembered name. commandAction dispatches on mode:
 * 0 is browsing, 1 waits for a type pick after New, and 2 reorders items. In mode 2,
 * updateCommands swaps the held item with each newly selected row, both in the model and in the
 * list labels.
 */
package app.ui;

import app.svg.Animator;
import app.svg.Element;
import app.svg.Filter;
import app.svg.Group;
import app.svg.Movie;
import app.svg.ShapeParams;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class PlaylistEditor implements BrowserListener, CommandListener
{
    private Movie project;
    private PagedListView screen;
    /**
     * Current depth: 1 shows layers, 2 the contents of selectedLayer, 3 the animators of
     * selectedElement.
     */
    private int level;
    /**
     * 0 while browsing, 1 after New until a type is picked, 2 while moving items; showLevel resets
     * it to 0.
     */
    private int mode;
    /**
     * Row of the item carried in move mode; it follows the item after each swap.
     */
    private int pendingIndex;
    /**
     * True between picking an item up with View and dropping it with OK in move mode.
     */
    private boolean holding;
    /**
     * At level 2, the first animator row, which equals the number of child rows; mode 1 overwrites
     * it with the chooser's border.
     */
    private int animatorStart;
    /**
     * At level 2, the first filter row, which equals children plus animators; it equals
     * animatorStart when the layer has no animators.
     */
    private int filterStart;
    private Group selectedLayer;
    private Element selectedElement;
    /**
     * Names remembered per level, so that a rebuilt list can reselect the row the user last worked
     * on.
     */
    private String layerName;
    private String itemName;
    private String animatorName;
    private Command okCommand;
    private Command openCommand;
    private Command viewCommand;
    private Command renameCommand;
    private Command newCommand;
    private Command deleteCommand;
    private Command moveCommand;
    private Command backCommand;
    private Command exitCommand;

    /**
     * Each command takes its label from the locale string table, and its priority sets its place
     * in the menu.
     */
    public PlaylistEditor(PagedListView screen)
    {
        this.screen = screen;

        okCommand = new Command(LocaleStrings.strings[7], Command.OK, 1);
        openCommand = new Command(LocaleStrings.strings[6], Command.ITEM, 1);
        viewCommand = new Command(LocaleStrings.strings[16], Command.OK, 2);
        newCommand = new Command(LocaleStrings.strings[18], Command.OK, 3);
        renameCommand = new Command(LocaleStrings.strings[17], Command.OK, 4);
        deleteCommand = new Command(LocaleStrings.strings[19], Command.OK, 5);
        moveCommand = new Command(LocaleStrings.strings[66], Command.OK, 6);
        backCommand = new Command(LocaleStrings.strings[8], Command.BACK, 7);
        exitCommand = new Command(LocaleStrings.strings[9], Command.EXIT, 8);
    }

    public final void setProject(Movie project)
    {
        this.project = project;
    }

    /**
     * Passing 0 keeps the current level. A level whose owner is not set falls back one step at a
     * time: showLevel(3) with no selected element shows level 2, or level 1 if no layer is
     * selected either.
     */
    public final void showLevel(int level)
    {
        if (level != 0)
            this.level = level;

        screen.setTitle(LocaleStrings.strings[12]);
        screen.clearItems();

        if (this.level == 3 && selectedElement == null)
            this.level = 2;

        if (this.level == 2 && selectedLayer == null)
            this.level = 1;

        if (this.level == 2)
        {
            screen.setSubtitle(selectedLayer.getName(), false);
            screen.clearItems();

            for (Enumeration e = selectedLayer.getChildren(); e.hasMoreElements(); )
                screen.addItem(((Element)e.nextElement()).getName());
            // Children fill rows 0 to animatorStart-1. For example, 2 children, 3 animators and 1
            // filter give animatorStart 2 and filterStart 5, so the filter sits at row 5.
            animatorStart = screen.getItemCount();

            for (Enumeration e = selectedLayer.getAnimators(); e.hasMoreElements(); )
                screen.addItem(((Animator)e.nextElement()).getLabel());
            filterStart = screen.getItemCount();

            for (Enumeration e = selectedLayer.getFilters(); e.hasMoreElements(); )
                screen.addItem(((Filter)e.nextElement()).getName());

            // Restores the selection to the last row touched at this level.
            screen.selectItem(itemName);
            screen.clearCommands();
            screen.addCommand(newCommand);
            screen.addCommand(backCommand);

            if (screen.getItemCount() > 0)
            {
                // Open and View are offered only for child rows, because only a child can be
                // opened to level 3 or shown in the editor.
                if (screen.getSelectedIndex() < animatorStart)
                {
                    screen.addCommand(openCommand);
                    screen.addCommand(viewCommand);
                }

                screen.addCommand(renameCommand);
                screen.addCommand(deleteCommand);
                screen.addCommand(moveCommand);
            }
        }
        else if (this.level == 3)
        {
            screen.setSubtitle(selectedElement.getName(), false);
            screen.clearItems();

            for (Enumeration e = selectedElement.getAnimators(); e.hasMoreElements(); )
                screen.addItem(((Animator)e.nextElement()).getLabel());

            screen.selectItem(animatorName);
            screen.clearCommands();
            screen.addCommand(newCommand);
            screen.addCommand(backCommand);

            if (screen.getItemCount() > 0)
            {
                screen.addCommand(renameCommand);
                screen.addCommand(deleteCommand);
                screen.addCommand(moveCommand);
            }
        }
        else
        {
            screen.setSubtitle(LocaleStrings.strings[20], false);
            for (Enumeration e = project.getLayers(); e.hasMoreElements(); )
                screen.addItem(((Group)e.nextElement()).getName());

            screen.selectItem(layerName);
            screen.clearCommands();
            screen.addCommand(newCommand);
            screen.addCommand(backCommand);

            if (screen.getItemCount() > 0)
            {
                screen.addCommand(openCommand);
                screen.addCommand(viewCommand);
                screen.addCommand(renameCommand);
                screen.addCommand(deleteCommand);
                screen.addCommand(moveCommand);
            }

            // This branch also catches any level other than 2 or 3 and sets it to 1.
            this.level = 1;
        }

        // Re-registering here makes this editor handle the screen's events again after another
        // screen had them; resetting the mode is how move mode ends.
        screen.setCommandListener(this);
        screen.setListener(this);
        mode = 0;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (mode == 0)
        {
            if (command == openCommand)
            {
                if (level == 1)
                {
                    // Layers are looked up by the display name of the selected row, so the name is
                    // what links a row to the model.
                    selectedLayer = project.findLayer(screen.getItem(screen.getSelectedIndex()));
                    layerName = selectedLayer.getName();
                    screen.setSubtitle(layerName, false);
                    screen.clearItems();

                    for (Enumeration e = selectedLayer.getChildren(); e.hasMoreElements(); )
                        screen.addItem(((Element)e.nextElement()).getName());
                    animatorStart = screen.getItemCount();

                    for (Enumeration e = selectedLayer.getAnimators(); e.hasMoreElements(); )
                        screen.addItem(((Animator)e.nextElement()).getLabel());
                    filterStart = screen.getItemCount();

                    for (Enumeration e = selectedLayer.getFilters(); e.hasMoreElements(); )
                        screen.addItem(((Filter)e.nextElement()).getName());

                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < animatorStart)
                        {
                            screen.addCommand(openCommand);
                            screen.addCommand(viewCommand);
                        }

                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }

                    level = 2;
                }
                else if (level == 2)
                {
                    // The selected row must be a child, since Open is offered only on child rows.
                    selectedElement = selectedLayer.findChild(screen.getItem(screen.getSelectedIndex()));
                    itemName = selectedElement.getName();
                    screen.setSubtitle(itemName, false);
                    screen.clearItems();

                    for (Enumeration e = selectedElement.getAnimators(); e.hasMoreElements(); )
                        screen.addItem(((Animator)e.nextElement()).getLabel());

                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }

                    level = 3;
                }
            }
            else if (command == backCommand)
            {
                if (level == 3)
                {
                    screen.setSubtitle(selectedLayer.getName(), false);
                    screen.clearItems();

                    for (Enumeration e = selectedLayer.getChildren(); e.hasMoreElements(); )
                        screen.addItem(((Element)e.nextElement()).getName());
                    animatorStart = screen.getItemCount();

                    for (Enumeration e = selectedLayer.getAnimators(); e.hasMoreElements(); )
                        screen.addItem(((Animator)e.nextElement()).getLabel());
                    filterStart = screen.getItemCount();

                    for (Enumeration e = selectedLayer.getFilters(); e.hasMoreElements(); )
                        screen.addItem(((Filter)e.nextElement()).getName());

                    screen.selectItem(itemName);
                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < animatorStart)
                        {
                            screen.addCommand(openCommand);
                            screen.addCommand(viewCommand);
                        }

                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }

                    level = 2;
                }
                else if (level == 2)
                {
                    screen.setSubtitle(LocaleStrings.strings[20], false);
                    screen.clearItems();

                    for (Enumeration e = project.getLayers(); e.hasMoreElements(); )
                        screen.addItem(((Group)e.nextElement()).getName());

                    // Returning to the layer list reselects the layer that was just left.
                    screen.selectItem(layerName);
                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        screen.addCommand(openCommand);
                        screen.addCommand(viewCommand);
                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }

                    level = 1;
                }
                else if (level == 1)
                    AppController.showEditor(false);
            }
            else if (command == exitCommand)
            {
                AppController.showEditor(false);
            }
            else if (command == newCommand)
            {
                if (level == 1)
                {
                    // The new layer is added before it is edited, and its name is recorded so the
                    // list can select it when rebuilt.
                    Group group = new Group();
                    project.addLayer(group);
                    layerName = group.getName();
                    AppController.editElement(group);
                }
                else if (level == 2)
                {
                    // mode 1 makes the next OK command act as a pick from the type chooser.
                    AppController.showTypeChooser(this, true, true, true, -1);
                    mode = 1;
                }
                else if (level == 3)
                {
                    AppController.showTypeChooser(this, false, true, false, -1);
                    mode = 1;
                }
            }
            else if (command == renameCommand)
            {
                if (level == 1)
                {
                    Group group = project.findLayer(screen.getItem(screen.getSelectedIndex()));
                    layerName = group.getName();
                    AppController.editElement(group);
                }
                else if (level == 2)
                {
                    // The row index decides the kind. With animatorStart 2 and filterStart 5, row
                    // 1 is a child, row 3 an animator and row 6 a filter; with no animators (both
                    // 2), row 2 goes straight to the filter branch.
                    int index = screen.getSelectedIndex();

                    if (animatorStart > 0 && index < animatorStart)
                    {
                        Element element = selectedLayer.findChild(screen.getItem(index));
                        itemName = element.getName();
                        AppController.editElement(element);
                    }
                    else if (filterStart <= animatorStart || index >= filterStart)
                    {
                        Filter filter = selectedLayer.findFilter(screen.getItem(index));
                        itemName = filter.getName();
                        AppController.editFilter(filter);
                    }
                    else
                    {
                        Animator animator = selectedLayer.findAnimator(screen.getItem(index));
                        itemName = animator.getLabel();
                        AppController.editAnimator(animator, project);
                    }
                }
                else if (level == 3)
                {
                    Animator animator = selectedElement.findAnimator(screen.getItem(screen.getSelectedIndex()));
                    animatorName = animator.getLabel();
                    AppController.editAnimator(animator, project);
                }
            }
            else if (command == deleteCommand)
            {
                if (level == 1)
                {
                    // The model is updated first, then the row is removed. The active group is
                    // cleared so the editor drops the layer it may have shown.
                    project.removeLayer(project.findLayer(screen.getItem(screen.getSelectedIndex())));
                    screen.removeItem(screen.getSelectedIndex());
                    AppController.setActiveGroup(null);

                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        screen.addCommand(openCommand);
                        screen.addCommand(viewCommand);
                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }
                }
                else if (level == 2)
                {
                    int index = screen.getSelectedIndex();

                    // The same index test as rename, written from the animator side: animators
                    // exist only when filterStart is above animatorStart.
                    if (animatorStart > 0 && index < animatorStart)
                    {
                        selectedLayer.removeChild(selectedLayer.findChild(screen.getItem(index)));
                        AppController.setActiveElement(null);
                    }
                    else if (filterStart > animatorStart && index < filterStart)
                        selectedLayer.removeAnimator(selectedLayer.findAnimator(screen.getItem(index)));
                    else
                        selectedLayer.removeFilter(selectedLayer.findFilter(screen.getItem(index)));
                    // A border shifts down when the removed row lay before it. Deleting child row
                    // 1 from 2/5 leaves 1/4, while deleting animator row 3 leaves 2/4.
                    if (index < animatorStart) animatorStart--;
                    if (index < filterStart) filterStart--;

                    screen.removeItem(index);
                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < animatorStart)
                        {
                            screen.addCommand(openCommand);
                            screen.addCommand(viewCommand);
                        }

                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }
                }
                else if (level == 3)
                {
                    // An element's list holds only animators, so no index split is needed here.
                    selectedElement.removeAnimator(selectedElement.findAnimator(screen.getItem(screen.getSelectedIndex())));
                    screen.removeItem(screen.getSelectedIndex());

                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        screen.addCommand(renameCommand);
                        screen.addCommand(deleteCommand);
                        screen.addCommand(moveCommand);
                    }
                }
            }
            else if (command == viewCommand)
            {
                // View makes the chosen layer or child active and goes back to the editor; level 3
                // has no View.
                if (level == 1)
                {
                    AppController.setActiveGroup(project.findLayer(screen.getItem(screen.getSelectedIndex())));
                    AppController.showEditor(false);
                }
                else if (level == 2)
                {
                    AppController.setActiveElement(selectedLayer.findChild(screen.getItem(screen.getSelectedIndex())));
                    AppController.showEditor(false);
                }
            }
            else if (command == moveCommand)
            {
                // Move mode starts with nothing held: View picks up the selected row, and Back
                // leaves the mode.
                screen.clearCommands();
                screen.addCommand(viewCommand);
                screen.addCommand(backCommand);
                mode = 2;
                holding = false;
            }
        }
        else if (mode == 1)
        {
            // Only an OK-type command counts as a pick; any other command returns to the layer
            // list.
            if (command.getCommandType() == Command.OK)
            {
                // The chosen row index is the type index, offset by the borders below.
                int index = screen.getSelectedIndex();
                // These values replace the level-2 row borders, so the borders no longer describe
                // the layer's list until it is rebuilt.
                animatorStart = 32; // border between elements and animators
                filterStart = 57; // border between animators and filters

                if (level == 2)
                {
                    // For example, pick 40 makes animator type 40-32=8 and pick 60 makes filter
                    // type 60-57=3.
                    if (index < animatorStart)
                    {
                        Element element = Element.create(index);
                        element.prepare();
                        selectedLayer.addChild(element);
                        itemName = element.getName();
                        AppController.editElement(element);
                    }
                    else if (index < filterStart)
                    {
                        // The new animator starts and ends at the movie's current frame.
                        Animator animator = new Animator(new ShapeParams(), index - animatorStart, -1, project.frame, project.frame, 0, 0, 0);
                        selectedLayer.addAnimator(animator, false);
                        itemName = animator.getLabel();
                        AppController.editAnimator(animator, project);
                    }
                    else
                    {
                        Filter filter = Filter.create(index - filterStart);
                        selectedLayer.addFilter(filter);
                        itemName = filter.getName();
                        AppController.editFilter(filter);
                    }
                }
                else if (level == 3)
                {
                    // At level 3 the pick is used directly as the animator type, with no offset.
                    Animator animator = new Animator(new ShapeParams(), index, -1, project.frame, project.frame, 0, 0, 0);
                    selectedElement.addAnimator(animator, false);
                    animatorName = animator.getLabel();
                    AppController.editAnimator(animator, project);
                }

                mode = 0;
            }
            else
                AppController.showLayers(0);
        }
        else if (mode == 2)
        {
            if (command == viewCommand)
            {
                // Picks up the selected row; OK replaces View so the same menu slot drops it
                // again.
                pendingIndex = screen.getSelectedIndex();
                holding = true;
                screen.removeCommand(viewCommand);
                screen.addCommand(okCommand);
            }
            else if (command == okCommand)
            {
                holding = false;
                screen.removeCommand(okCommand);
                screen.addCommand(viewCommand);
            }
            else
            {
                // Back records the name of the selected row so the rebuilt list reselects the
                // moved item, then showLevel(0) rebuilds the current level and returns to mode 0.
                if (level == 1)
                    layerName = screen.getItem(screen.getSelectedIndex());
                else if (level == 2)
                    itemName = screen.getItem(screen.getSelectedIndex());
                else if (level == 3)
                    animatorName = screen.getItem(screen.getSelectedIndex());

                showLevel(0);
            }
        }
    }

    /**
     * Called by the list view on events. In browsing at level 2 it shows Open and View only on
     * child rows. In move mode, a type-0 event while holding moves the held item to the newly
     * selected row.
     */
    public final void updateCommands(PagedListView view, int eventType)
    {
        if (mode == 0 && level == 2)
        {
            if (animatorStart > 0 && view.getSelectedIndex() < animatorStart)
            {
                view.addCommand(openCommand);
                view.addCommand(viewCommand);
            }
            else
            {
                view.removeCommand(openCommand);
                view.removeCommand(viewCommand);
            }
        }
        else if (mode == 2 && eventType == 0 && holding)
        {
            // Each event moves the item by one swap, so walking the selection from row 1 to row 3
            // swaps rows 1 and 2, then rows 2 and 3.
            if (level == 1)
                project.swapLayers(pendingIndex, view.getSelectedIndex());
            else if (level == 2)
            {
                // Two rows are of the same kind only when both fall on the same side of both
                // borders.
                if ((pendingIndex < animatorStart) != (view.getSelectedIndex() < animatorStart)
                        || (pendingIndex < filterStart) != (view.getSelectedIndex() < filterStart))
                    view.setSelectedIndex(pendingIndex); // an item moves among its own kind only
                else if (animatorStart > 0 && pendingIndex < animatorStart)
                    selectedLayer.swapChildren(pendingIndex, view.getSelectedIndex());
                else if (filterStart > animatorStart && pendingIndex < filterStart)
                    selectedLayer.swapAnimators(pendingIndex - animatorStart, view.getSelectedIndex() - animatorStart);
                else
                    selectedLayer.swapFilters(pendingIndex - filterStart, view.getSelectedIndex() - filterStart);
            }
            else if (level == 3)
                selectedElement.swapAnimators(pendingIndex, view.getSelectedIndex());

            // The labels are swapped by hand so the list matches the model without a rebuild.
            String selectedLabel = view.getItem(view.getSelectedIndex());
            view.setItem(view.getItem(pendingIndex), view.getSelectedIndex());
            view.setItem(selectedLabel, pendingIndex);

            // The held item now sits at the selected row, so the next swap starts from there.
            pendingIndex = view.getSelectedIndex();
        }
    }
}
