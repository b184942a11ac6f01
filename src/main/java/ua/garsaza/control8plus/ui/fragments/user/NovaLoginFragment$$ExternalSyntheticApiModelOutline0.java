/*
 * Declares an empty public final class with no fields, constructors or methods.
 */
package ua.garsaza.control8plus.ui.fragments.user;

public final class NovaLoginFragment$$ExternalSyntheticApiModelOutline0 {
}
