package de.e2n.gastro.perso;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
