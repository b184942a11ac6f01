/*
 * Relay item that adds nothing to SystemItem beyond its type. The two-argument factory starts it
 * switched off and not failed.
 */
package ua.zalvovik.control_core.models;

public class Relay extends SystemItem {
    private Relay(String title, StateEnum state, SystemState systemState) {
        super(title, state, SystemItemType.RELAY, systemState);
    }

    public static Relay createInstance(String title, StateEnum state, SystemState systemState) {
        return new Relay(title, state, systemState);
    }

    public static Relay createInstance(String title, SystemState state) {
        return Relay.createInstance(title,StateEnum.SWITCH_OFF_NOT_FAILED,state);
    }

}
