package com.lordedex.sprite;

/**
 * A class representing a two dimensional velocity vector.
 * The vector is initially constructed with x velocity and
 * y velocity specified. Methods then compute x and y
 * positions given a time offset.
 *
 */
public class Vector2D {
	/**
	 * These are velocities in pixels per second, since positions advance by frame seconds.
	 */
	float x;
	float y;
	
	/**
	 * Constructor
	 * 
	 * Simply sets the initial x and y velocity components
	 * to the values indicated.
	 * 
	 * @param dx x velocity
	 * @param dy y velocity
	 */
	public Vector2D(float dx, float dy) {
		this.x = dx;
		this.y = dy;
	}
	
	/**
	 * Get the x position given an initial position.
	 * 
	 * @param x1 initial position
	 * @param t time offset
	 * 
	 * @return current x position
	 */
	public float xAt(float x1, float t) {
		// For example, x1 100, x velocity 1000 and t 0.016 give 116.
		return x1 + x*t;
	}
	
	/**
	 * Negate the x velocity.
	 */
	public void negateX() {
		// Only x is reversed; y is kept.
		x = -x;
	}
	
	/**
	 * Get the x velocity component.
	 * 
	 * @return x velocity component
	 */
	public float getX() {
		return x;
	}

	/**
	 * Get the y position given an initial position.
	 * 
	 * @param y1 initial position
	 * @param t time offset
	 * 
	 * @return current y position
	 */
	public float yAt(float y1, float t) {
		return y1 + y*t;
	}

	/**
	 * Get the y velocity component.
	 * 
	 * @return y velocity component
	 */	
	public float getY() {
		return y;
	}

}
