/*
 * Read-only view of a state: alarm checks, display resource ids, numeric code.
 */
package ua.zalvovik.control_core.models;

public interface State {
    boolean isAlarmed();
    boolean isArmed();
    boolean isDisarmed();
    int getText();
    int getIcon();
    int getColor();
    int getStateCode();
}
