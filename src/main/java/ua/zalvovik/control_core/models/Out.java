/*
 * Output item whose fault is encoded in its state rather than in the shared fault field. getFault
 * derives 0 or 1 from whether the state is one of the two FAILED switch states. setFault moves to
 * the matching FAILED or NOT_FAILED variant and keeps the on/off part. The item also tracks a
 * module id, whose setter reports changes. Items built without a state start switched off and not
 * failed.
 */
package ua.zalvovik.control_core.models;

public class Out extends SystemItem {
    private int moduleId;

    private Out(String title, StateEnum state, SystemState systemState) {
        super(title, state, SystemItemType.OUT, systemState);
    }

    public static Out createInstance(String title, StateEnum state, SystemState systemState) {
        return new Out(title, state, systemState);
    }

    public static Out createInstance(String title, SystemState systemState) {
        return Out.createInstance(title, StateEnum.SWITCH_OFF_NOT_FAILED, systemState);
    }

    @Override
    public int getFault() {
        // Ignores the base mFault. A failed state yields 1, not the base FAULT value of -1, so
        // compare the result with NO_FAULT.
        return (getState() == StateEnum.SWITCH_OFF_FAILED || getState() == StateEnum.SWITCH_ON_FAILED) ? 1 : 0;
    }

    @Override
    public boolean setFault(int fault) {
        // Only a positive value counts as a fault; zero and negatives, including FAULT, clear it.
        // For example, SWITCH_ON_NOT_FAILED with setFault(1) becomes SWITCH_ON_FAILED and returns
        // true. A state outside the four switch states matches no case and returns false.
        if (fault > NO_FAULT) {
            switch (getState()) {
                case SWITCH_OFF_FAILED:
                case SWITCH_ON_FAILED:
                    break;
                case SWITCH_OFF_NOT_FAILED:
                    return setState(StateEnum.SWITCH_OFF_FAILED);
                case SWITCH_ON_NOT_FAILED:
                    return setState(StateEnum.SWITCH_ON_FAILED);
            }
        } else {
            switch (getState()) {
                case SWITCH_OFF_NOT_FAILED:
                case SWITCH_ON_NOT_FAILED:
                    break;
                case SWITCH_OFF_FAILED:
                    return setState(StateEnum.SWITCH_OFF_NOT_FAILED);
                case SWITCH_ON_FAILED:
                    return setState(StateEnum.SWITCH_ON_NOT_FAILED);
            }
        }
        return false;
    }

    /**
     * Returns true only when the id actually changes. The id starts at 0.
     */
    public boolean setModuleId(int moduleId) {
        if (moduleId != this.moduleId) {
            this.moduleId = moduleId;
            return true;
        }
        return false;
    }

    public int getModuleId() {
        return moduleId;
    }

}
