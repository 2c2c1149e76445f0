/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixbevo.universalreader;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.ixbevo.universalreader.permission.C2D_MESSAGE";
    }
}
