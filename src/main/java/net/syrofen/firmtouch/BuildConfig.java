package net.syrofen.firmtouch;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.example.firmtouch.free";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "free";
    public static final int VERSION_CODE = 246;
    public static final String VERSION_NAME = "1.2-free";
    public static final String GIT_BRANCH = "master";
    public static final String GIT_HASH = "d5fe4e88e6b9c62dc6f602eb7b7586974cff31ea";
    public static final boolean IS_DEBUG = false;
}
