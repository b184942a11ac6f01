/*
 * Callback run when an operation succeeds; takes nothing, returns nothing.
 */
package ua.zalvovik.control_core.callbacks;

public interface SuccessCallback {
    void onSuccess();
}
