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
    private int level;
    private int mode;
    private int pendingIndex;
    private boolean dirty;
    private int trackBoundary;
    private int clipBoundary;
    private Group selectedPlaylist;
    private Element selectedTrack;
    private String playlistName;
    private String trackName;
    private String clipName;
    private Command okCommand;
    private Command openCommand;
    private Command viewCommand;
    private Command renameCommand;
    private Command newCommand;
    private Command deleteCommand;
    private Command moveCommand;
    private Command backCommand;
    private Command exitCommand;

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

    public final void showLevel(int level)
    {
        if (level != 0)
            this.level = level;

        screen.setTitle(LocaleStrings.strings[12]);
        screen.clearItems();

        if (this.level == 3 && selectedTrack == null)
            this.level = 2;

        if (this.level == 2 && selectedPlaylist == null)
            this.level = 1;

        if (this.level == 2)
        {
            screen.setSubtitle(selectedPlaylist.getName(), false);
            screen.clearItems();

            for (Enumeration e = selectedPlaylist.getChildren(); e.hasMoreElements(); )
                screen.addItem(((Element)e.nextElement()).getName());
            trackBoundary = screen.getItemCount();

            for (Enumeration e = selectedPlaylist.getAnimators(); e.hasMoreElements(); )
                screen.addItem(((Animator)e.nextElement()).getLabel());
            clipBoundary = screen.getItemCount();

            for (Enumeration e = selectedPlaylist.getFilters(); e.hasMoreElements(); )
                screen.addItem(((Filter)e.nextElement()).getName());

            screen.selectItem(trackName);
            screen.clearCommands();
            screen.addCommand(newCommand);
            screen.addCommand(backCommand);

            if (screen.getItemCount() > 0)
            {
                if (screen.getSelectedIndex() < trackBoundary)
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
            screen.setSubtitle(selectedTrack.getName(), false);
            screen.clearItems();

            for (Enumeration e = selectedTrack.getAnimators(); e.hasMoreElements(); )
                screen.addItem(((Animator)e.nextElement()).getLabel());

            screen.selectItem(clipName);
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

            screen.selectItem(playlistName);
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

            this.level = 1;
        }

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
                    selectedPlaylist = project.findLayer(screen.getItem(screen.getSelectedIndex()));
                    playlistName = selectedPlaylist.getName();
                    screen.setSubtitle(playlistName, false);
                    screen.clearItems();

                    for (Enumeration e = selectedPlaylist.getChildren(); e.hasMoreElements(); )
                        screen.addItem(((Element)e.nextElement()).getName());
                    trackBoundary = screen.getItemCount();

                    for (Enumeration e = selectedPlaylist.getAnimators(); e.hasMoreElements(); )
                        screen.addItem(((Animator)e.nextElement()).getLabel());
                    clipBoundary = screen.getItemCount();

                    for (Enumeration e = selectedPlaylist.getFilters(); e.hasMoreElements(); )
                        screen.addItem(((Filter)e.nextElement()).getName());

                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < trackBoundary)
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
                    selectedTrack = selectedPlaylist.findChild(screen.getItem(screen.getSelectedIndex()));
                    trackName = selectedTrack.getName();
                    screen.setSubtitle(trackName, false);
                    screen.clearItems();

                    for (Enumeration e = selectedTrack.getAnimators(); e.hasMoreElements(); )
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
                    screen.setSubtitle(selectedPlaylist.getName(), false);
                    screen.clearItems();

                    for (Enumeration e = selectedPlaylist.getChildren(); e.hasMoreElements(); )
                        screen.addItem(((Element)e.nextElement()).getName());
                    trackBoundary = screen.getItemCount();

                    for (Enumeration e = selectedPlaylist.getAnimators(); e.hasMoreElements(); )
                        screen.addItem(((Animator)e.nextElement()).getLabel());
                    clipBoundary = screen.getItemCount();

                    for (Enumeration e = selectedPlaylist.getFilters(); e.hasMoreElements(); )
                        screen.addItem(((Filter)e.nextElement()).getName());

                    screen.selectItem(trackName);
                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < trackBoundary)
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

                    screen.selectItem(playlistName);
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
                    Group group = new Group();
                    project.addLayer(group);
                    playlistName = group.getName();
                    AppController.editElement(group);
                }
                else if (level == 2)
                {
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
                    playlistName = group.getName();
                    AppController.editElement(group);
                }
                else if (level == 2)
                {
                    int index = screen.getSelectedIndex();

                    if (trackBoundary > 0 && index < trackBoundary)
                    {
                        Element element = selectedPlaylist.findChild(screen.getItem(index));
                        trackName = element.getName();
                        AppController.editElement(element);
                    }
                    else if (clipBoundary <= trackBoundary || index >= clipBoundary)
                    {
                        Filter filter = selectedPlaylist.findFilter(screen.getItem(index));
                        trackName = filter.getName();
                        AppController.editFilter(filter);
                    }
                    else
                    {
                        Animator animator = selectedPlaylist.findAnimator(screen.getItem(index));
                        trackName = animator.getLabel();
                        AppController.editAnimator(animator, project);
                    }
                }
                else if (level == 3)
                {
                    Animator animator = selectedTrack.findAnimator(screen.getItem(screen.getSelectedIndex()));
                    clipName = animator.getLabel();
                    AppController.editAnimator(animator, project);
                }
            }
            else if (command == deleteCommand)
            {
                if (level == 1)
                {
                    project.removeLayer(project.findLayer(screen.getItem(screen.getSelectedIndex())));
                    screen.removeItem(screen.getSelectedIndex());
                    AppController.setActiveGroup((Group)null);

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

                    if (trackBoundary > 0 && index < trackBoundary)
                    {
                        selectedPlaylist.removeChild(selectedPlaylist.findChild(screen.getItem(index)));
                        AppController.setActiveElement((Element)null);
                    }
                    else if (clipBoundary > trackBoundary && index < clipBoundary)
                        selectedPlaylist.removeAnimator(selectedPlaylist.findAnimator(screen.getItem(index)));
                    else
                        selectedPlaylist.removeFilter(selectedPlaylist.findFilter(screen.getItem(index)));
                    if (index < trackBoundary) trackBoundary--;
                    if (index < clipBoundary) clipBoundary--;

                    screen.removeItem(index);
                    screen.clearCommands();
                    screen.addCommand(newCommand);
                    screen.addCommand(backCommand);

                    if (screen.getItemCount() > 0)
                    {
                        if (screen.getSelectedIndex() < trackBoundary)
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
                    selectedTrack.removeAnimator(selectedTrack.findAnimator(screen.getItem(screen.getSelectedIndex())));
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
                if (level == 1)
                {
                    AppController.setActiveGroup(project.findLayer(screen.getItem(screen.getSelectedIndex())));
                    AppController.showEditor(false);
                }
                else if (level == 2)
                {
                    AppController.setActiveElement(selectedPlaylist.findChild(screen.getItem(screen.getSelectedIndex())));
                    AppController.showEditor(false);
                }
            }
            else if (command == moveCommand)
            {
                screen.clearCommands();
                screen.addCommand(viewCommand);
                screen.addCommand(backCommand);
                mode = 2;
                dirty = false;
            }
        }
        else if (mode == 1)
        {
            if (command.getCommandType() == Command.OK)
            {
                int index = screen.getSelectedIndex();
                trackBoundary = 32; // border between elements and animators
                clipBoundary = 57; // border between animators and filters

                if (level == 2)
                {
                    if (index < trackBoundary)
                    {
                        Element element = Element.create(index);
                        element.prepare();
                        selectedPlaylist.addChild(element);
                        trackName = element.getName();
                        AppController.editElement(element);
                    }
                    else if (index < clipBoundary)
                    {
                        Animator animator = new Animator(new ShapeParams(), index - trackBoundary, -1, project.frame, project.frame, 0, 0, 0);
                        selectedPlaylist.addAnimator(animator, false);
                        trackName = animator.getLabel();
                        AppController.editAnimator(animator, project);
                    }
                    else
                    {
                        Filter filter = Filter.create(index - clipBoundary);
                        selectedPlaylist.addFilter(filter);
                        trackName = filter.getName();
                        AppController.editFilter(filter);
                    }
                }
                else if (level == 3)
                {
                    Animator animator = new Animator(new ShapeParams(), index, -1, project.frame, project.frame, 0, 0, 0);
                    selectedTrack.addAnimator(animator, false);
                    clipName = animator.getLabel();
                    AppController.editAnimator(animator, project);
                }

                mode = 0;
            }
            else
                AppController.showScreen(0);
        }
        else if (mode == 2)
        {
            if (command == viewCommand)
            {
                pendingIndex = screen.getSelectedIndex();
                dirty = true;
                screen.removeCommand(viewCommand);
                screen.addCommand(okCommand);
            }
            else if (command == okCommand)
            {
                dirty = false;
                screen.removeCommand(okCommand);
                screen.addCommand(viewCommand);
            }
            else
            {
                if (level == 1)
                    playlistName = screen.getItem(screen.getSelectedIndex());
                else if (level == 2)
                    trackName = screen.getItem(screen.getSelectedIndex());
                else if (level == 3)
                    clipName = screen.getItem(screen.getSelectedIndex());

                showLevel(0);
            }
        }
    }

    public final void updateCommands(PagedListView alist, int scrollText)
    {
        if (mode == 0 && level == 2)
        {
            if (trackBoundary > 0 && alist.getSelectedIndex() < trackBoundary)
            {
                alist.addCommand(openCommand);
                alist.addCommand(viewCommand);
            }
            else
            {
                alist.removeCommand(openCommand);
                alist.removeCommand(viewCommand);
            }
        }
        else if (mode == 2 && scrollText == 0 && dirty)
        {
            if (level == 1)
                project.swapLayers(pendingIndex, alist.getSelectedIndex());
            else if (level == 2)
            {
                if ((pendingIndex < trackBoundary) != (alist.getSelectedIndex() < trackBoundary)
                        || (pendingIndex < clipBoundary) != (alist.getSelectedIndex() < clipBoundary))
                    alist.setSelectedIndex(pendingIndex); // an item moves among its own kind only
                else if (trackBoundary > 0 && pendingIndex < trackBoundary)
                    selectedPlaylist.swapChildren(pendingIndex, alist.getSelectedIndex());
                else if (clipBoundary > trackBoundary && pendingIndex < clipBoundary)
                    selectedPlaylist.swapAnimators(pendingIndex - trackBoundary, alist.getSelectedIndex() - trackBoundary);
                else
                    selectedPlaylist.swapFilters(pendingIndex - clipBoundary, alist.getSelectedIndex() - clipBoundary);
            }
            else if (level == 3)
                selectedTrack.swapAnimators(pendingIndex, alist.getSelectedIndex());

            String sel_label = alist.getItem(alist.getSelectedIndex());
            alist.setItem(alist.getItem(pendingIndex), alist.getSelectedIndex());
            alist.setItem(sel_label, pendingIndex);

            pendingIndex = alist.getSelectedIndex();
        }
    }
}
