package com.lordedex.demo.pong;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import com.lordedex.pong.R;
import com.lordedex.service.LordedexService;
import com.lordedex.sprite.BallShot;
import com.lordedex.sprite.DrawableList;
import com.lordedex.sprite.ServeGenerator;
import com.lordedex.sprite.Sprite;
import com.lordedex.sprite.Vector2D;

public class GameThread extends Thread {
	private LordedexService service;

	public int state;
	private int previousState;
	private final SurfaceHolder surfaceHolder;
	private Handler handler;
	private boolean running;
	private int width;  // width of canvas
	private int height; // height of canvas
	
	private Bitmap background;
	
	private PongScheduler ball; 
	private Sprite bat;
	private ScoreKeeper score;

	private boolean terminatorActive;
	private boolean leftSide;

	private float countdown;
	private long startTime;
	private long targetTime;

	private boolean showFps;
	private float frameSeconds;

	private float bounceOffset;
	private boolean batTouching;
	

	public GameThread(SurfaceHolder surfaceHolder, Context context, boolean leftSide, long startTime, Handler handler) {
		this.targetTime = -1;
		this.countdown = 0;
		// State codes used here: 1 is paused and 2 is running. 3 is set when the ball leaves this
		// screen or waits for the other side to serve. The loop advances play only in state 2.
		this.state = 1; // paused
		this.previousState = 1;
		this.showFps = false;
		this.frameSeconds = 0;
		this.bounceOffset = 0;
		this.batTouching = false;
		this.terminatorActive = false;
		
		/*
		 * get handle to surface holder
		 * used in synchronized blocks to ensure thread safety
		 */
		this.surfaceHolder = surfaceHolder;
		
		/*
		 * set handler for updating views from thread
		 */
		this.handler = handler;
		
		/*
		 * is this a left or right side thread?
		 */
		this.leftSide = leftSide;
		
		/*
		 * set start time
		 */
		this.startTime = startTime;
		
		/*
		 * we'll need access to resources
		 */
		Resources res = context.getResources();

		/*
		 * set background as appropriate
		 */
		if (leftSide) {
			this.background = BitmapFactory.decodeResource(res,
				R.drawable.pong_background_left);
		} else {
			this.background = BitmapFactory.decodeResource(res,
				R.drawable.pong_background_right);
		}			
		
		/*
		 * create the ball and set attributes
		 */
		DrawableList ballFrames = loadBallFrames(res);
		// width and height are still 0 here. setSize supplies the real area and moves the bat
		// afterwards.
		ball = new PongScheduler(ballFrames,
				width, height, new ServeGenerator());
		ball.setFrame(0);
		ball.setScaled(false);
		ball.layout();

		/*
		 * create the bat and set attributes
		 */
		DrawableList batFrames = new DrawableList();
		batFrames.add(res.getDrawable(R.drawable.bat));
		bat = new Sprite(batFrames,width, height, 0, false);
		bat.setFrame(0);
		bat.setScaled(false);
		bat.layout();
		
		/*
		 * set the score model to pong score card
		 */
		score = new ScoreKeeper(10);
		
		/*
		 * set initial positions 
		 */
		resetPositions();

		/*
		 * initialize sound manager and load our sounds
		 */
		SoundManager.getInstance();
		// init must run before loadSounds, because loadSounds fills the pool and map that init
		// creates.
		SoundManager.init(context);
		SoundManager.loadSounds();
	}

	private DrawableList loadBallFrames(Resources res) {
		DrawableList frames = new DrawableList();
		frames.add(res.getDrawable(R.drawable.ball1));
		frames.add(res.getDrawable(R.drawable.ball2));
		frames.add(res.getDrawable(R.drawable.ball3));
		frames.add(res.getDrawable(R.drawable.ball4));
		frames.add(res.getDrawable(R.drawable.ball5));
		frames.add(res.getDrawable(R.drawable.ball6));
		frames.add(res.getDrawable(R.drawable.ball7));
		frames.add(res.getDrawable(R.drawable.ball8));
		frames.add(res.getDrawable(R.drawable.ball9));
		frames.add(res.getDrawable(R.drawable.ball10));
		frames.add(res.getDrawable(R.drawable.ball11));
		frames.add(res.getDrawable(R.drawable.ball12));
		return frames;
	}

	/**
	 * Draws the screen elements to a surface canvas
	 * @param canvas surface canvas to be drawn to
	 */
	private void drawFrame(Canvas canvas) {
		if (canvas != null) {
			canvas.drawBitmap(background, 0, 0, null);
			ball.draw(canvas);
			bat.draw(canvas);
		}
	}
	
	/**
	 * Apply a ball shot from the other device
	 * @param data shot data give time offset, position offset, and velocity.
	 */
	private void applyRemoteShot(String[] data) {
		BallShot hit = new BallShot(
			width, ball.getWidth(), data);
		// targetTime is in microseconds on the elapsedRealtime clock. The game loop turns it into
		// a countdown in seconds on its next frame.
		targetTime = startTime + hit.getTime();
		// A y of minus the ball height puts the ball just above the top edge, so it enters from
		// the top.
		ball.setPosition(hit.getEdgeDistance(), -ball.getHeight());
		ball.setVelocity(hit.getReturnVelocity());
		ball.setForward(hit.isForward());
		if (ball.isHidden()) {
			ball.show();
		}
		// Saving the old state lets resumeGame and restoreState return to it later.
		previousState = state;
		setState(2); // running
	}
		
	/*
	 * Send the specified string to the main Activity's handler to
	 * display the string in a Toast. 
	 */
	private void showToast(String toastText) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("toast", toastText);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Position the bat at the bottom edge.
	 */
	private void positionBat() {
		bat.centerX();
		// Multiplying before dividing keeps integer precision. For example, height 1000 and bat
		// height 40 place the bat top at 900 - 40 = 860.
		bat.setY(height * 90/100 - bat.getHeight());		
	}

	/**
	 * Send score to main Activity so it may be drawn.
	 */
	private void sendScore() {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		String s = score.getScoreText();
		if (showFps) {
			// For example, 0.016 s per frame shows 62 FPS. A zero frame time gives infinity, which
			// the int cast turns into Integer.MAX_VALUE.
			float fps = 1/frameSeconds;
			s += " FPS: " + (int)fps;
		}
		b.putString("text", s);
		b.putInt("viz", View.VISIBLE);
		msg.setData(b);
		handler.sendMessage(msg); 
	}
	
	/**
	 * Perform updates on the ball when the game status is "running".
	 * Specifically, if the ball has hit a side wall, either deflect or adjust position such that
	 * it is not captured within the wall. If the ball has hit the top or bottom walls initiate new game
	 * or synchronize devices so new ball service takes place. Send changes to remote device.
	 */
	private void updateBall() {
		// The offset is computed before the ball moves, so advanceBall can apply it in this same
		// frame.
		bounceOffset = ball.wallBounceOffset(frameSeconds);
		if (bounceOffset != 0) {
			ball.bounceOffWall();
			SoundManager.playSound(1, 2);
		}
		
		// Passing the limit below the bat means the opponent scores. Only the left side serves;
		// the right side switches to state 3 and waits.
		if (ball.reachedLimit(frameSeconds)) {
			score.opponentScored();
			if (score.isGameOver()) {
				endGame();
			} else {
				if (leftSide) {
					serveBall();					
				} else {
					previousState = state;
					setState(3);
				}
			}
			// The peer handles code 20 by counting a point for itself. This is sent even when the
			// game has just ended.
			service.sendCommandToFirstPeer("20:" + score.getOpponentScore());
		} else if (ball.hasExitedTop(frameSeconds)) {
			previousState = state;
			setState(3);
		}
	}

	/**
	 * End play and do clean up.
	 */
	private void endGame() {
		SoundManager.playSound(3, 1);					
		setState(1); // paused
		showToast(score.getResultText());
		showToast("Select Menu for a new game.");
		resetPositions();
	}

	/**
	 * Update the ball position. Order is important in order to avoid missing collision
	 * with a bat or adjusting for a wall collision when not on an intercept course.
	 */
	private void advanceBall() {
		ball.move(frameSeconds, bounceOffset);
	}

	/**
	 * Adjust ball position and velocity as approprate when intercepted by bat.
	 */
	private void checkBatCollision() {
		// The flag clears only once the ball's bottom rises above the bat's top, so one contact
		// spanning several frames counts as one hit.
		if (batTouching && ball.getY() + ball.getHeight() < bat.getY()) {
			batTouching = false;
		}
		if (!batTouching && bat.collidesWith(ball)) {
			ball.stepMotion();
			batTouching = true;
			sendBallState();
			SoundManager.playSound(1, 1);
		}
	}

	/**
	 * Send ball position and velocity to remote device.
	 */
	private void sendBallState() {
		BallShot shot = ball.predictShot(
				leftSide, startTime, 0, frameSeconds);
		service.sendCommandToFirstPeer("30:" + shot.toString());
	}
	
	private void resetPositions() {
		ball.setRunning(leftSide);
		ball.setMotionEnabled(leftSide);
		positionBat();
		stopBat();
		score.reset();
	}
	
	private void stopBat() {
		bat.setVelocity(new Vector2D(0,0));
	}

	/**
	 * Start a new game: reset positions and serve the ball.
	 */
	public void startRound() {
		synchronized (surfaceHolder) {
			// previousState is set to running so a later restoreState or resumeGame returns to
			// play.
			previousState = 2;
			resetPositions();
			serveBall();
		}
	}
	
	/**
	 * Set the game loop to run or pause.
	 * 
	 * @param run True starts game loop. Flase pauses loop.
	 */
	public void setRunning(boolean run) {
		running = run;
	}

	/**
	 * Is the touch point over the bat?
	 * 
	 * @param x Horizontal touch position.
	 * @param y Vertical touch position.
	 * @return True if points are over bat. False if not.
	 */
	public boolean isOverBat(float x, float y) {
		// Only x is tested. A touch anywhere in the bat's column counts.
		if (x < bat.getX() || x > bat.getX() + bat.getWidth()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Changes state to paused and saves the current state; pausing a paused game keeps the state
	 * saved before the first pause.
	 */
	public void pauseGame() {
		synchronized (surfaceHolder) {
			if (state != 1) {
				previousState = state;
			}
			setState(1); // paused
		}
	}
			
	/**
	 * Move the bat center to the x position selected. Make sure the range
	 * stays between left and right walls.
	 * 
	 * @param x The x screen coordinate for the bat's center.
	 */
	public void moveBat(float x, float y) {
		// target is the bat's left edge. For example, x 300 with bat width 100 gives 250. It is
		// clamped to 0 through width minus bat width.
		int target = (int)(x - bat.getWidth() / 2.f);
		if (target < 0) {
			bat.setX(0);
		} else if (target > width - this.bat.getWidth()) {
			bat.setX(width - this.bat.getWidth());
		} else {
			bat.setX(target);
		}
	}

	/**
	 * If paused, return to the state saved before pausing.
	 */
	public void resumeGame() {
		synchronized (surfaceHolder) {
			// Only a paused game resumes; any other state is left as it is.
			if (state == 1) {
				setState(previousState);
			}
		}
	}

	/**
	 * Game loop: while running, advances play and draws a frame.
	 */
	@Override
	public void run() {
		long lastTime = SystemClock.uptimeMillis();
		long now;
		
		while (running) {
			Canvas c = null;
			try {
				c = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder) {
					now = SystemClock.uptimeMillis();
					// The first frame measures from the time the thread started.
					frameSeconds = (now - lastTime)/1000.0f;
				
					// -1 means no remote shot is pending. The target is consumed once, so a countdown
					// started here is not reset on later frames.
					if (targetTime != -1) {
						countdown = (targetTime - SystemClock.elapsedRealtimeNanos()/1000L)/1e6f;
						targetTime = -1;
					}
				
					/*
					 * If in game play and the countdown has elapsed, we may advance the
					 * ball position, check for collisions, compute new ball trajectory,
					 * and communicate this information to remote device.
					 */
					if (state == 2) {
						// A countdown within half a frame counts as elapsed. For example, with 0.016 s
						// frames a remaining 0.007 s starts play now.
						if (countdown <= frameSeconds/2) {
							countdown = 0;
							// Collision is checked before the wall and limit tests and before the
							// move, so a hit changes the path before the ball advances.
							checkBatCollision();
							updateBall();
							advanceBall();
						} else {
							countdown -= frameSeconds;
						}
					}
					/*
					 * Update scoreboard (and fps)
					 * Draw frame then release surface canvas
					 */
					sendScore();
					drawFrame(c);
				}
			} finally {
				// The canvas is unlocked in finally, so an exception in update or draw still
				// releases the surface. A failed lock returns no canvas to unlock.
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			lastTime = now;
		}
	}

	/**
	 * Set the canvas width and height held in the game thread
	 * and resize the background and other sprites to new dimensions.
	 * 
	 * @param width Canvas width.
	 * @param height Canvas height.
	 */
	public void setSize(int width, int height) {
		// synchronized to make sure these all change atomically
		synchronized (surfaceHolder) {
			this.width = width;
			this.height = height;
			// This scales the current background. Repeated resizes rescale the already scaled
			// bitmap.
			this.background = Bitmap.createScaledBitmap(this.background, width, height, true);
			ball.setArea(width, height);
			bat.setArea(width, height);
			positionBat();
			ball.setRunning(leftSide);
			// The limit is the bat's bottom edge. The ball must pass below it before a point is
			// lost.
			ball.setLimit(bat.getY() + bat.getHeight());
		}
	}

	/**
	 * Handle the message from Lordedex service.
	 * 
	 * @param aMessage The message from Service Manager.
	 */
	public void handleMessage(String aMessage) {
		// Messages are "code:fields". Code 30 carries the five fields that BallShot reads from
		// index 1. A non-numeric code throws NumberFormatException, and unknown codes are ignored.
		String[] tokens = aMessage.split(":");
		synchronized (surfaceHolder) {
			switch (Integer.parseInt(tokens[0])) {
			case 20: // scored!
				showToast("Scored!");
				score.myScored();
				if (score.isGameOver()) {
					endGame();
				} else {
					if (leftSide) {
						serveBall();
					}
				}
				break;
			case 30: // ball state
				applyRemoteShot(tokens);
				break;
			case 3: // hit the terminator
				terminatorActive = true;
				break;
			case 4: // missed terminator
				terminatorActive = false;
				break;
			}
		}
	}

	private void serveBall() {
		setState(2); // running
		ball.setRunning(leftSide);
		ball.setMotionEnabled(leftSide);
	    SoundManager.playSound(2, 1);
		// The serve waits 2 s, passed to predictShot as 2 * 1e6 = 2,000,000 microseconds.
		countdown = 2;
		BallShot shot = ball.predictShot(
				leftSide, startTime, (long)(countdown*1e6f), 0);
		service.sendCommandToFirstPeer("30:" + shot.toString());
	}

	/**
	 * Set pong thread reference to the Lordedex service.
	 * 
	 * @param manager Reference to Lordedex service client.
	 */
	public void setService(LordedexService manager) {
		service = manager;
	}

	/**
	 * Toggle display of FPS on scoreboard.
	 */
	public void toggleFps() {
		showFps = !showFps;
		// Toggling also returns to the state saved before the last pause.
		restoreState();
	}
	
	/**
	 * Toggle sound on and off.
	 */
	public void toggleSound() {
		SoundManager.toggleSound();
		restoreState();
	}
	
	/**
	 * Update thread to new state.
	 * @param state New state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Revert to previous state.
	 */
	public void restoreState() {
		setState(previousState);
	}
	
}
