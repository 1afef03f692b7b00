package com.lordedex.sprite;

import android.graphics.drawable.Drawable;

import java.util.LinkedList;

/**
 * A list of Drawables that can be used to represent the
 * various positions and animations of sprites in the application.
 * It simply subclasses LinkedList to indicate class Drawable
 * objects.
 *
 */
public class DrawableList extends LinkedList<Drawable> {	
}
