package com.lordedex.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

/**
 * A class that allows a Drawable or Bitmap to be moved about the
 * screen with velocity vector controlling direction. Any Bitmap can 
 * be scaled or rotated prior to drawing. An animation system
 * allows multiple frames of a spirte to be loaded an animated at
 * a fixed frame rate. The sprite can be scaled to fit a specific drawing
 * area in order to reduce memory use for when the image is for full screen
 * backgrounds.
 * 
 *
 */
public class Sprite {
	protected DrawableList frames;
	protected Vector2D velocity;
	protected Bitmap frameBitmap;
	protected boolean scaleToFit;
	protected int animMode = 0;
	protected boolean hidden = false;
	protected int frameIndex = 0;
	protected int areaWidth;
	protected int areaHeight;
	private int width;
	private int height;
	private int frameWidth;
	private int frameHeight;
	private int scaledWidth;
	private int scaledHeight;
	protected float frameRate;
	protected float rotation = 0;
	protected Matrix matrix = new Matrix();
	protected Bitmap transformedBitmap;
	protected long startTime;
	protected float x;
	protected float y;
	protected float bottomLimit;
	protected boolean forward;
	
	/**
	 * Constructor
	 * 
	 * @param frames List of Drawables for animation.
	 * @param areaWidth Width to fit image to if scaled is true.
	 * @param areaHeight Height to fit image to if scaled is true.
	 * @param frameRate Rate at which to cycle image frames. 
	 * @param forward Ball is either going forward (up) or down.
	 */
	public Sprite(DrawableList frames, int areaWidth, int areaHeight, int frameRate, boolean forward) {
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.frames = frames;
		// Frames per second are converted to frames per millisecond, for example 12 gives 0.012.
		// Zero turns off frame cycling in draw.
		this.frameRate = (float)frameRate / 1000.0f;
		this.forward = forward;
		this.startTime = SystemClock.uptimeMillis();
	}
	
	/**
	 * The specific frame index to display on the screen.
	 * 
	 * @return Returns the index to the frame to display.
	 */
	private int computeFrameIndex() {
		int frameCount = this.frames.size();
		long now = SystemClock.uptimeMillis();
		// For example, 12 frames at 12 fps after 2500 ms give 30 % 12 = 6.
		int frameIndex = (int)((now - this.startTime)*this.frameRate % frameCount);
		if (!forward) {
			// This reverses playback, mapping i to size - 1 - i, so 0 becomes 11 for 12 frames.
			frameIndex = frameCount - 1 - frameIndex; 
		}
		return frameIndex;
	}
	
	// This pixel detection strategy is inaccurate. The image
	// is scaled appropriately but the scaled pixels are not fully
	// checked
	private int pixelAt(int tx, int ty) {
		int x;
		if (tx > getX()) {
			x = tx - (int) getX();
		} else {
			x = (int) getX() - tx;
		}
		
		int y;
		if (ty > getY()) {
			y = ty - (int) getY();
		} else {
			y = (int) getY() - ty;
		}
		
		if (x >= this.frameWidth || y >= this.frameHeight) {
			return 1;  // need to check this!!!
		} else if (y < this.frameHeight && x < this.frameWidth) {
			// Any nonzero ARGB value counts as solid.
			return this.frameBitmap.getPixel(x, y);
		} else {
			return 0;
		}
	}
	
	/**
	 * Compute the new x position given a time offset.
	 * 
	 * @param t Time offset for determining position.
	 * 
	 * @return Next x position.
	 */
	public float xAt(float t) {
		return velocity.xAt(x, t);
	}
	
	public BallShot predictShot(boolean local, long startTime, long delay, float t) {
		final float nextX = this.xAt(t);
		float nextY = this.yAt(t);
		// This is the time until y reaches 0 at the current y velocity. For example, y 800 and vy
		// -1000 give 0.8 s. A zero y velocity makes it infinite or NaN.
		float endTime = -nextY/velocity.getY();
		// Times are in microseconds. endOffset is measured from startTime, and delay is added in
		// microseconds.
		long serveTime = SystemClock.elapsedRealtimeNanos()/1000L + (long)(endTime*1e6f);
		long endOffset = serveTime - startTime + delay; 
		
		int h;
		Vector2D v;
		boolean shotForward; 
		// The horizontal travel is folded between the walls. The span is areaWidth minus the
		// sprite width, and times counts the wall hits. An even count keeps the direction; an odd
		// count flips the x velocity and the forward flag.
		if (this.velocity.getX() > 0) {
			float travel = (velocity.getX() * endTime);
			int times = (int)(nextX + travel)/(areaWidth - getWidth());
			if (times%2 == 0) {
				h = (int)(nextX + travel - times*(areaWidth - getWidth()));
				v = velocity;
				shotForward = forward;
			} else {
				// For example, span 950, x 400 and travel 800 give a total of 1200. times is 1, so
				// h = 2 * 950 - 1200 = 700 after one bounce.
				h = (times + 1)*(areaWidth - getWidth()) - (int)(travel + nextX);
				v = new Vector2D(-velocity.getX(), velocity.getY());
				shotForward = !forward;
			}
		} else {
			float travel = velocity.getX() * -endTime;
			// For example, x 400 moving left 800 gives times 1, so h = 800 - 400 = 400 after
			// bouncing off the left wall.
			int times = travel < nextX ? 0 : 
				(int)(travel - nextX)/(areaWidth - getWidth()) + 1;
			if (times%2 == 0) {
				h = (int)(nextX - travel + times*(areaWidth - getWidth()));
				v = velocity;
				shotForward = forward;
			} else {
				h = (int)(travel - nextX - (times - 1)*(areaWidth - getWidth()));
				v = new Vector2D(-velocity.getX(), velocity.getY());
				shotForward = !forward;
			}
		}
		return new BallShot(areaWidth, this.getWidth(), endOffset, h, v, shotForward);
	}
	
	/**
	 * Adjust sprite position by the offset specified and the velocity
	 * for the time interval indicated.
	 * 
	 * @param t Time interval in seconds.
	 * @param xo Initial position offset.
	 */
	public void move(float t, float xo) {
		// xo is added after the move. It is the wall offset from wallBounceOffset.
		x = velocity.xAt(x,t) + xo;
		y = velocity.yAt(y,t);
	}
	
	/** 
	 * Select a specific frame in the sprite.
	 * 
	 * @param frameIndex The frame to select
	 */
	public void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
		if (this.frameIndex != -1) {
			// -1 means no frame. Frames must be BitmapDrawable, otherwise the cast throws.
			this.frameBitmap = ((BitmapDrawable)this.frames.get(this.frameIndex).getCurrent()).getBitmap();
			this.frameWidth = this.frameBitmap.getWidth();
			this.frameHeight = this.frameBitmap.getHeight();
		}
	}

	/**
	 * Set the screen area available for displaying the sprite.
	 * This area is only used for scaling the sprite when the 
	 * scale property is set to true.
	 * 
	 * @param width The width of the area in pixels.
	 * @param height The height of the area in pixels.
	 */
	public void setArea(int width, int height) {
		this.areaWidth = width;
		this.areaHeight = height;
	}
	
	/**
	 * Compute the new y position given a time offset.
	 * 
	 * @param t Time offset for determining position.
	 * 
	 * @return Next y position.
	 */
	public float yAt(float t) {
		return velocity.yAt(y,t);
	}
	
	/**
	 * Set the position of the sprite by changing its x coordinate.
	 * 
	 * @param x New x position.
	 */
	public void setX(int x) {
		this.x = x;
	}
	
	/**
	 * Set the sprite's position by defining its top corner coordiates.
	 * Coordinate origin is the upper left hand corner.
	 * 
	 * @param x Left side location to place the sprite
	 * @param y Top side location to place the sprite
	 */
	public void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}
	
	/**
	 * Get the rectangular bounds of the sprite within the screen area.
	 * 
	 * @return A Rectangle defining the sprites location.
	 */
	public Rect getBounds() {
		// width and height stay 0 until layout runs.
		return new Rect((int)x, (int)y, (int)x + width, (int)y + height);
	}
	
	/**
	 * Set the y location beyond which ends the current run.
	 * 
	 * @param y The y coordinate location of the limit.
	 */
	public void setLimit(float y) {
		bottomLimit = y;
	}
	
	/**
	 * Modify the sprite position by changing its y coordinate.
	 * 
	 * @param y New y position.
	 */
	public void setY(int y) {
		this.y = y;
	}
	
	/**
	 * Change direscion of the ball to go forward (up the screen)
	 * or backward (down the screen).
	 * 
	 * @param forward True if direction is up the screen, false
	 * if direction is down the screen. 
	 */
	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	/**
	 * Get the sprite's current x location.
	 * 
	 * @return The resulting x position.
	 */
	public float getX() {
		return x;
	}

	/**
	 * Change whether to scale the sprite image to fit an 
	 * indicated area.
	 * 
	 * @param scaleToFit Scaling is enabled if true; no scaling
	 * if false.
	 */
	public void setScaled(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public float wallBounceOffset(float t) {
		float adjust = 0;
		// The result is the distance from the current x to the wall the next position would cross,
		// or 0 if it stays inside. For example, area 1000, width 50 and x 940 give 10.
		if (xAt(t) < 0) {
			adjust = -x;
		} else if (xAt(t) + getWidth() >= areaWidth) {
			adjust = areaWidth - x - getWidth();
		}
		return adjust;
	}
	
	/**
	 * Get the sprite's current y location.
	 * 
	 * @return The resulting y position.
	 */
	public float getY() {
		return y;
	}
	
	public boolean reachedLimit(float t) {
		// y grows downward, so a larger y is lower on the screen.
		return yAt(t) >= this.bottomLimit;
	}
	
	/**
	 * Reverse the direction of the ball's motion. 
	 */
	public void reverseDirection() {
		forward = !forward;
	}

	/**
	 * Has the ball exited the screen after flipping?
	 * 
	 * @return True if has exited screen. False, still on screen.
	 */
	public boolean hasExitedTop(float t) {
		int y2 = (int)this.yAt(t);
		// This is true only once the sprite's bottom edge is at or above 0.
		return y2 + getHeight() <= 0;
	}
	
	/**
	 * Get the sprite's current width. Does not include scale factor.
	 * 
	 * @return Current width in pixels.
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Get the sprite's current height. Does not include scale factor.
	 * 
	 * @return Current height in pixels.
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Hide the sprite so it is not drawn on the screen.
	 * Mainly use this if removing for short time and you
	 * wish to restore it.
	 */
	public void hide() {
		this.hidden = true;
	}
	
	/**
	 * Show the sprite on the screen.
	 */
	public void show() {
		this.hidden = false;
	}
	
	/**
	 * Is the sprite hidden from view and possible collision detection.
	 * 
	 * @return True if hidden. False if is displayed.
	 */
	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * Scale and position the sprite on the screen. This should
	 * performed after setting the frame and screen area used for
	 * stretching the underlying sprite image.
	 */
	public void layout() {
		// Call after setFrame and setArea. Until then, width and height stay 0.
		if (this.frameIndex != -1) {
			if (this.scaleToFit) {
				computeScale();
				if (this.scaledHeight == this.areaHeight) {
					// center horizontally
					this.setPosition((this.areaWidth - this.scaledWidth)/2, 0);
				} else {
					// center vertical
					this.setPosition(0, (this.areaHeight - this.scaledHeight)/2);
				}
				this.width = this.scaledWidth;
				this.height = this.scaledHeight;
			} else {
				this.width = this.frameWidth;
				this.height = this.frameHeight;
			}
		}
	}

	/**
	 * Adjust width and height attributes dependent on the scale
	 * factor. This should be called once prior to drawing to the
	 * canvas unless scale property is changed. 
	 */
	public void computeScale() {
		// A wider area fits the height, otherwise the width. For example, area 1080x1920 with a
		// 100x50 frame gives 1080x540. An area height of 0 makes the ratio infinite or NaN.
		float ratioArea = (float)this.areaWidth/(float)this.areaHeight;
		float ratioFrame = (float)this.frameWidth/(float)this.frameHeight;
		if (ratioArea > ratioFrame) {
			// position horizontally
			this.scaledHeight = this.areaHeight;
			this.scaledWidth = (int)(this.scaledHeight * ratioFrame);
		} else {
			// position vertically
			this.scaledWidth = this.areaWidth;
			this.scaledHeight = (int)(this.scaledWidth/ratioFrame);
		}
	}

	/**
	 * Center the sprite relative to a full screen.
	 */
	public void center() {
	   centerX();
	   centerY();
	}
	
	/**
	 * Center the sprite horizontally on the screen.
	 */
	public void centerX() {
		// Integer halves are used. For example, 1080/2 - 101/2 = 540 - 50 = 490.
		setX(areaWidth/2 - getWidth()/2);
	}
	
	/**
	 * Center the sprite vertically on the screen.
	 */
	public void centerY() {
		setY(areaHeight/2 - getHeight()/2);
	}
	
	/**
	 * Draw the sprite onto a canvas. If motion is present we
	 * may need to complete scaling, rotating, and releasing
	 * memory used for previous calculations. Perform bitmap
	 * related modifications only once at each refresh cycle.
	 * 
	 * @param canvas The surface canvas to draw onto.
	 */
	public void draw(Canvas canvas) {
		if (!this.hidden) {
			if (this.frameIndex != -1) {
				// Modes other than 0 draw transformedBitmap, which must already be set.
				if (this.animMode == 0) {
					this.frames.get(frameIndex).setBounds(getBounds());
					this.frames.get(frameIndex).draw(canvas);
				} else if (animMode == 1 || animMode == 2) {
					canvas.drawBitmap(transformedBitmap, null, getBounds(), null);
				} else {
					canvas.drawBitmap(transformedBitmap, matrix, null);
				}
				// The index advances after drawing, so the next frame shows the new image.
				if (this.frameRate != 0) {
					this.frameIndex = this.computeFrameIndex();
				}
			}
		}
	}

	/**
	 * Set the sprite velocity for collision detection.
	 * 
	 * @param velocity New velocity vector.
	 */
	public void setVelocity(Vector2D velocity) {
		this.velocity = velocity;		
	}
	
	/**
	 * Determine if this sprite object is overlapped by another
	 * sprite. This uses a simple collision detection using a subset
	 * of pixels of each sprite when displayed accounting for scaling.
	 * The underlying pixel detection may not be as efficient as 
	 * desired.
	 * 
	 * @param other The other Sprite object to compare
	 * 
	 * @return True if one or more pixels from each sprite
	 * overlap, false if no overlap
	 */
	public boolean collidesWith(Sprite other) {
		// determine the area of potential collision
		int batLeft = (int)(x);
		int ballLeft = (int)(other.getX());
		int batRight = batLeft + this.getWidth();
		int ballRight = ballLeft + other.getWidth();
		
		int batTop = (int)y;
		int ballTop = (int)(other.getY());
		int batBottom = batTop + this.getHeight();
		int ballBottom = ballTop + other.getHeight();
		
		// Boxes whose edges only touch still pass to the pixel test.
		if (batBottom < ballTop) {
			return false;
		} else if (batTop > ballBottom) {
			return false;
		} else if (batRight < ballLeft) {
			return false;
		} else if (batLeft > ballRight) {
			return false;
		} else {
			// overlap exists; use pixel detection to determine
			// if collision occurs
			if (batBottom > ballBottom) {
				batBottom = ballBottom;
			}
			if (batTop < ballTop) {
				batTop = ballTop;
			}
			if (batLeft < ballLeft) {
				batLeft = ballLeft;
			}
			if (batRight > ballRight) {
				batRight = ballRight;
			}
			
			/* Loop through as two longer vectors so that
			 * any scaling from compression or stretching
			 * numerical interpolation errors takes place
			 * in the smaller vertical direction.
			 */
			for (int px = batLeft; px < batRight; px++) {
				for (int py = batTop; py < batBottom; py++) {
					int thisPixel = this.pixelAt(px, py);
					int otherPixel = other.pixelAt(px, py);
					// A collision requires both sprites to be solid at the same point.
					if (thisPixel != 0 && otherPixel != 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

}
