package com.lordedex.demo.pong;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordedex.service.LordedexService;

/**
 * View that draws, takes input and animates the game. The actual game runs
 * in the controller thread.
 */
public class PongSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Context context;
	private SurfaceHolder holder;

	/**
	 * Null until startController runs, so touch and focus handlers check for it.
	 */
	private GameThread controller = null;
	
	/**
	 * whether the current touch started over the bat
	 */
	private boolean touchActive = false;
	private long startTime;
	private TextView messageView;
	private int surfaceWidth;
	private int surfaceHeight;
	private boolean host;

	/**
	 * Constructor used when inflating from a layout.
	 */
	public PongSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/**
	 * Starts the controller; the TextView is used by the controller's handler
	 * to show messages.
	 */
	public GameThread startController(LordedexService service, boolean host, long startTime, TextView messageView) {
		this.host = host;
		this.startTime = startTime;
		this.messageView = messageView;
		this.controller = createController();
		// Uses the size from the last surfaceChanged; both stay 0 if that has not been called yet.
		this.controller.setSize(this.surfaceWidth, this.surfaceHeight);
		this.controller.setService(service);
		this.controller.setRunning(true);
		// A Thread can start only once. If start() throws, a fresh controller is built and
		// started.
		try
		{
			this.controller.start();
		}
		catch(Exception e)
		{
			this.controller = createController();
			this.controller.start();
			this.controller.setRunning(true);
		}
		return this.controller;
	}

	private GameThread createController()
	{
		// The Handler binds to the calling thread's looper, so messages reach the views on that
		// thread. "viz" sets visibility and text, "toast" shows a toast.
		return new GameThread(holder, context, host, startTime, new Handler() {
			
			@Override
			public void handleMessage(Message m) {
				Bundle data = m.getData();
				if(data.containsKey("viz"))
				{
					messageView.setVisibility(data.getInt("viz"));
					messageView.setText(data.getString("text"));
				}
				else if (data.containsKey("toast"))
				{
					Toast.makeText(context, data.getString("toast"),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first pointer is tracked.
		float x = event.getX(0);
		float y = event.getY(0);

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// see if starting to touch the bat
			if (controller != null)
				touchActive = controller.isOverBat(x, y);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchActive = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (controller != null && touchActive) {
				controller.moveBat(x, y);
			}
			break;				    
		}
		// Always consumed, so MOVE and UP events keep arriving.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus && controller != null) {
			controller.pauseGame();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Standard override to get notification that the surface is going away.
	 * We want the view's thread to stop execution at that point.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop, then waits for the thread to exit, retrying join on interrupts, so
		// nothing draws after the surface is gone.
		if (controller != null) {
			controller.setRunning(false);
			boolean retry = true;
			while (retry) {
				try {
					controller.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}


}
