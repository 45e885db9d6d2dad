package com.quatevia.sharkfest;

/**
 * Wrapper class for permission names, used for GCM support.
 */
public final class Manifest {

    public static final class permission {

        /**
         * C2D_MESSAGE permission for this package, used for GCM purposes.
         * It must match the declared permission in AndroidManifest.xml .
         */
        public static final String C2D_MESSAGE="com.quatevia.sharkfest.permission.C2D_MESSAGE";
    }

}
