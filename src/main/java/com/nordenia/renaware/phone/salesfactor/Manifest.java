/*
 * Holds a permission-name string constant for this package.
 */
package com.nordenia.renaware.phone.salesfactor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
