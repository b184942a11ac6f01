package ua.zalvovik.control_core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "ua.zalvovik.control_core";
  public static final String BUILD_TYPE = "debug";
}
