/*
 * Extends the immutable mask-and-loop notification preferences with an exclusions integer, which
 * is also fixed at construction.
 */
package ua.zalvovik.control_core.models;

public class NotifyGlobalPrefs extends NotifyPrefs {

    private final int exclusions;

    public NotifyGlobalPrefs(int mask, boolean isLooped, int exclusions) {
        super(mask, isLooped);
        this.exclusions = exclusions;
    }

    public int getExclusions() {
        return exclusions;
    }
}
