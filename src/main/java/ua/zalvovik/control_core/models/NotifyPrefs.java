/*
 * Immutable holder of an integer mask and a loop flag, both set once in the constructor and only
 * read afterwards.
 */
package ua.zalvovik.control_core.models;

public class NotifyPrefs {

    private final int mask;
    private final boolean isLooped;

    public NotifyPrefs(int mask, boolean isLooped) {
        this.mask = mask;
        this.isLooped = isLooped;
    }

    public int getMask() {
        return mask;
    }

    public boolean isLooped() {
        return isLooped;
    }
}
