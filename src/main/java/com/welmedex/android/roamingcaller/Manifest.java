/*
 * Holds this app's own C2D_MESSAGE permission name as a string constant.
 */
package com.welmedex.android.roamingcaller;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welmedex.android.roamingcaller.permission.C2D_MESSAGE";
    }
}
