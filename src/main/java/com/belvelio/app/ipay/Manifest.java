/*
 * Holds permission name strings as constants, so code can reference them instead of repeating the
 * literals.
 */
package com.belvelio.app.ipay;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String WALLET_ACTION="com.belvelio.app.ipay.permission.WALLET_ACTION";
        public static final java.lang.String C2D_MESSAGE="com.belvelio.app.ipay.permission.C2D_MESSAGE";
    }
}
