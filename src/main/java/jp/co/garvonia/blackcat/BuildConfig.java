package jp.co.garvonia.blackcat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
