package app.ui;

/** Interface for reacting to main-menu item selection. */
public interface SelectionListener {
    void onSelected(int selectedItemId);
}
