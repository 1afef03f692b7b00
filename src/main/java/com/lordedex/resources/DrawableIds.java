/*
 * Groups one fixed integer drawable resource identifier inside a nested class.
 */
package com.lordedex.resources;

public final class DrawableIds {
    public static final class drawable {
        public static final int person=0x7f02007b;
    }
}
