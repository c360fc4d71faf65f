package eu.renlanix.bubbles;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
