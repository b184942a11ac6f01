/*
 * Lets callers refresh the drawer header from credentials and highlight a row.
 */
package ua.garsaza.control8plus.ui.fragments.drawer;

import ua.zalvovik.control_core.models.UserCredentials;

public interface MenuDrawerUpdater {
    void updateDrawer(UserCredentials credentials);
    void updateSelectedItem(MenuDrawerController.Group selected);
}
