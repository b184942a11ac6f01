/*
 * Callback that hands over the item a user clicked, typed by the item's kind.
 */
package ua.garsaza.control8plus.ui;

public interface ClickListener<T> {
    void onItemClicked(T object);
}
