package com.elnerel.MauMau;

public final class R {
    /**
     * Drawable resources
     */
    public static final class drawable {
        public static final int icon = 0x7f020000;
    }

    /**
     * Attribute resources
     */
    public static final class attr {
    }
}
