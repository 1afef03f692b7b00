package com.lordedex.sprite;

import java.util.Random;

/**
 * Generates velocity vectors for serving the ball. The random generator
 * uses a fixed seed, so the sequence of serves is repeatable.
 *
 */
public class ServeGenerator {
	
	/**
	 * The fixed seed makes every generator produce the same serve sequence on every run.
	 */
	private Random random = new Random(12313975);
	
	/**
	 * Constructor
	 */
	public ServeGenerator() {
		
	}
	
	private int randomSpeedY() {
		// The speed ranges from 800 to 2199 inclusive.
		return random.nextInt(1400) + 800;
	}
	
	private int randomSpeedX() {
		return random.nextInt(1400) + 800;
	}

	/**
	 * Fixed velocity for a serve.
	 * 
	 * @return Fixed vector for initiating a new serve.
	 */	
	public Vector2D getDefaultVelocity() {
		return new Vector2D(1000, -1000);
	}

	/**
	 * Randomize the x and y speeds, reversing x's direction relative to the
	 * given vector and forcing the velocity to remain upward.
	 * 
	 * @param vel The vector previously computed that we wish to update.
	 * @return An updated vector component with x and y forces applied.
	 */

	public Vector2D serveVelocity(Vector2D vel) {
		int absX = randomSpeedX();
		int absY = randomSpeedY();
		
		int x = 0;
		// The x direction is reversed. A zero x velocity gives a positive x.
		if (vel.x > 0) {
			x = -absX;
		} else {
			x = absX;
		}
		
		// Negative y moves up the screen, since y grows downward.
		return new Vector2D(x, -absY);
	}

}
