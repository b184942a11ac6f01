/*
 * Callback run when an operation fails; takes nothing, returns nothing.
 */
package ua.zalvovik.control_core.callbacks;

public interface FailureCallback {
    void onFailure();
}
