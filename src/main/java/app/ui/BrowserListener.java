/*
 * Callback contract: implementers receive a paged list view plus an integer event type and update
 * their commands.
 */
package app.ui;

public interface BrowserListener {
    void updateCommands(PagedListView listView, int eventType);
}
