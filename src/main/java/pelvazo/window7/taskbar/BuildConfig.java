package pelvazo.window7.taskbar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
