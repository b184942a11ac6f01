/*
 * Fixed set of three target values: CONTROL, OLOADER and COMMON.
 */
package ua.zalvovik.control_core;

public enum TargetApp {
    CONTROL,
    OLOADER,
    COMMON
}
