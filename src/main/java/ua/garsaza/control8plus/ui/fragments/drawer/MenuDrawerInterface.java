/*
 * Declares the navigation actions a drawer controller performs for its rows.
 */
package ua.garsaza.control8plus.ui.fragments.drawer;

public interface MenuDrawerInterface {
    void doUserClickedAction();

    void showManage();

    void showRemoteMonitoring();

    void openSettings();

    void changeObject();

    void showInfo();
}
