/*
 * Scenario item that starts in SCENARIO_READY_FOR_START and keeps an active flag and a numeric
 * type beside its inherited state. Both setters return true only when the value really changes, so
 * callers can tell whether anything needs refreshing.
 */
package ua.zalvovik.control_core.models;

public class Scenario extends SystemItem {
    private boolean isActive;
    private int type;

    public static Scenario createInstance(String title, SystemState state) {
        return new Scenario(title, StateEnum.SCENARIO_READY_FOR_START, state);
    }

    private Scenario(String title, StateEnum state, SystemState systemState) {
        super(title, state, SystemItemType.SCENARIOS, systemState);
    }

    public boolean setActive(boolean isActive) {
        if (this.isActive != isActive) {
            this.isActive = isActive;
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean setScenarioType(int type) {
        if (this.type != type) {
            this.type = type;
            return true;
        }
        return false;
    }

    public int getScenarioType() {
        return type;
    }

}
