/*
 * Carries one ball hand-off between devices: a time, an edge distance, a velocity and a direction
 * flag, written as colon-separated fields by toString.
 */
package com.lordedex.sprite;

/**
 * A class to represent the contents of a ball interaction message
 * that is sent from one device to the other. 
 *
 */
public class BallShot {
	
	private int width;
	private int ballWidth;
	private long time;
	private int distance;
	private Vector2D velocity;
	private boolean forward;
	
	public BallShot(int areaWidth, int ballWidth, long time, int distance, Vector2D velocity, boolean forward) {
		this.width = areaWidth;
		this.ballWidth = ballWidth;
		this.time = time;
		this.distance = distance;
		this.velocity = velocity;
		this.forward = forward;
	}
	
	public BallShot(int areaWidth, int ballWidth, String[] tokens) {
		this.width = areaWidth;
		this.ballWidth = ballWidth;
		// Index 0 holds the message code, so shot fields start at index 1, in toString's order.
		this.time = Long.parseLong(tokens[1]);
		this.distance = Integer.parseInt(tokens[2]);
		this.velocity = new Vector2D(Float.parseFloat(tokens[3]), Float.parseFloat(tokens[4]));
		// Any token containing "1" counts as forward.
		this.forward = tokens[5].contains("1");
	}
	
	public long getTime() {
		return time;
	}
	
	public int getEdgeDistance() {
		// Mirrors the distance across the area: width 800, ball 40 and distance 100 put the ball's
		// left edge at 660.
		return width - ballWidth - distance;
	}
	
	public boolean isForward() {
		return forward;
	}

	public Vector2D getReturnVelocity() {
		return new Vector2D(-velocity.getX(), -velocity.getY());
	}

	@Override
	public String toString() {
		return time + ":" + distance + ":" + velocity.getX() + ":" + velocity.getY() + ":" + (forward ? "1" : "0");
	}
	
}
