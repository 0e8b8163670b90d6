/*
 * Holds one permission name as a string constant for lookup by code.
 */
package com.ralladex;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="com.ralladex.permission.MAPS_RECEIVE";
    }
}
