package ua.garsaza.control8plus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ua.zalvovik.nova";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "flavor_prod";
    public static final int VERSION_CODE = 287;
    public static final String VERSION_NAME = "1.9.3";
    public static final boolean IS_TEST = false;
}
