package com.lordedex.demo.pong;

import android.os.SystemClock;

import com.lordedex.sprite.BallShot;
import com.lordedex.sprite.DrawableList;
import com.lordedex.sprite.ServeGenerator;
import com.lordedex.sprite.Sprite;
import com.lordedex.sprite.Vector2D;

/**
 * Pong ball sprite that predicts where it will reach the far wall.
 */
public class PongScheduler extends Sprite {

	private ServeGenerator motion;
	
	/**
	 * Create the ball sprite.
	 *
	 * @param frames the frames of the sprite
	 * @param paneWidth width of the play area
	 * @param paneHeight height of the play area
	 * @param motion source of serve velocities
	 */
	public PongScheduler(DrawableList frames, int paneWidth, int paneHeight, ServeGenerator motion) {
		super(frames, paneWidth, paneHeight, 30, true);
		this.frames = frames;
		this.motion = motion;
	}

	/**
	 * timeOffsetSec is the time until y reaches 0, e.g. y = 300, vy = -600 gives 0.5 s.
	 * simulatedAt is in microseconds: now from elapsedRealtimeNanos / 1000, plus 500000, minus
	 * now, plus ballWallDelay.
	 */
	@Override
	public BallShot predictShot(boolean leftWall, long now, long ballWallDelay, float ballWallDelta) {
		float location = xAt(ballWallDelta);
		float timeOffsetSec = -yAt(ballWallDelta) / this.velocity.getY();
		long simulatedAt = (SystemClock.elapsedRealtimeNanos() / 1000) + (long) (timeOffsetSec * 1E06F) - now + ballWallDelay;

		int bounceCount;
		int edge;
		Vector2D v;
		boolean shotForward;
		if (this.velocity.getX() > 0) {
			float movement = this.velocity.getX() * timeOffsetSec;
			// x travels within areaWidth - getWidth(). Each full range is one bounce; an odd count
			// reverses the x direction. E.g. range 400, location 100, movement 900: count 2, edge
			// 200.
			bounceCount = (int) (location + movement) / (this.areaWidth - getWidth());
			if (bounceCount % 2 == 0) {
				edge = (int) (location + movement - (this.areaWidth - getWidth()) * bounceCount);
				v = this.velocity;
				shotForward = this.forward;
			} else {
				// Odd count mirrors the position, e.g. location 100, movement 500: count 1, edge
				// 800 - 600 = 200.
				edge = (bounceCount + 1) * (this.areaWidth - getWidth()) - (int) (location + movement);
				v = new Vector2D(-this.velocity.getX(), this.velocity.getY());
				shotForward = !this.forward;
			}
		} else {
			// movement is the leftward distance, positive here. It needs no bounce while it stays
			// below location.
			float movement = this.velocity.getX() * (-timeOffsetSec);
			// E.g. location 100, movement 300, range 400: count 1, edge 300 - 100 = 200.
			bounceCount = movement < location ? 0 : (int) (movement - location) / (this.areaWidth - getWidth()) + 1;
			if (bounceCount % 2 == 0) {
				edge = (int) (location - movement + (this.areaWidth - getWidth()) * bounceCount);
				v = this.velocity;
				shotForward = this.forward;
			} else {
				edge = (int) (movement - location - (bounceCount - 1) * (this.areaWidth - getWidth()));
				v = new Vector2D(-this.velocity.getX(), this.velocity.getY());
				shotForward = !this.forward;
			}
		}

		return new BallShot(this.areaWidth, getWidth(), simulatedAt, edge, v, shotForward);
	}

	/**
	 * Velocity and direction flip together, so forward stays consistent with the x sign.
	 */
	public void bounceOffWall() {
		velocity.negateX();
		reverseDirection();
	}

	/**
	 * Show the ball centered, or hide it.
	 */
	public void setRunning(boolean running) {
		if (running) {
			center();
		} else {
			hide();
		}
	}

	/**
	 * Take the next serve velocity from the generator.
	 */
	public void stepMotion() {
		// Replaces velocity with the generator's next serve, which may depend on the current one.
		velocity = motion.serveVelocity(velocity);
	}
	
	/***
	 * Set/reset motion
	 * 
	 * @param turnOn
	 */
	public void setMotionEnabled(boolean turnOn) {
		if(turnOn)
		{
			velocity = motion.getDefaultVelocity();
		}
		else
		{
			// Zero velocity freezes the ball in place.
			velocity = new Vector2D(0, 0);
		}
	}
}
