/*
 * Declares seven named int constants in a nested class, so code can refer to them by name.
 */
package com.google.android.gms.ads.d;

/**
 * Container for resource identifiers.
 */
public final class a {

    public static final class a_2 {

        /**
         * Values rise by one through s7 and, being compile-time constants, are inlined wherever
         * they are read.
         */
        public static final int s1 = 2131624041;

        public static final int s2 = 2131624042;

        public static final int s3 = 2131624043;

        public static final int s4 = 2131624044;
        public static final int s5 = 2131624045;
        public static final int s6 = 2131624046;
        public static final int s7 = 2131624047;
    }
}
