/*
 * Contract for a device identified by an id and a session id.
 */
package ua.zalvovik.control_core;

public interface IDevice {
    String getId();
    String getSessionId();
}
