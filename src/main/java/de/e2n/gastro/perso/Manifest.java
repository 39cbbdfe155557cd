package de.e2n.gastro.perso;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name the GCM setup uses so that only this package receives its messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="de.e2n.gastro.perso.gcm.permission.C2D_MESSAGE";
    }
}
