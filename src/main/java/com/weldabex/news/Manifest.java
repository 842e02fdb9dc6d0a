/*
 * Holds the app's custom message permission name as a string constant.
 */
package com.weldabex.news;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.weldabex.news.permission.C2D_MESSAGE";
    }
}
