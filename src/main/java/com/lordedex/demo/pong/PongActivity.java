/*
 * Runs one pong match with a peer device through LordedexService. onCreate starts the service,
 * fetches it on a worker thread and asks it for a pong demo session while a timed scan animation
 * plays. Service events arrive as local broadcasts with an int code in extra "d". They update the
 * progress text, log analytics events, pass game messages to the controller, and on sync start and
 * sync result fill the progress ring and show the alignment marker and, for the left side, the
 * start button. onNewIntent then reads the start time, sets the orientation for the side and
 * starts the game controller on the surface view. After that the button, the menu and the
 * lifecycle callbacks start, pause and resume the game.
 */
package com.lordedex.demo.pong;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordedex.pong.R;
import com.lordedex.screen.Screen;
import com.lordedex.service.LordedexService;
import com.lordedex.service.ServiceBinder;
import com.lordedex.utilities.CircularProgressDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Pairs with a peer through LordedexService. It scans, syncs, then hands the game to a controller
 * thread that starts once onNewIntent delivers the start time.
 */
public class PongActivity extends Activity {
	private FirebaseAnalytics analytics;
	// communicate with Lordedex service
	private LordedexService lordedexService;
	/**
	 * connectRunnable polls this until it returns the service. lordedexService is assigned on that
	 * worker thread and stays null until then, which is why several callers test it for null.
	 */
	private ServiceBinder serviceBinder;
	// control parameters
	private long startTimeMicros;
	// UI objects
	private Button alignmentMarker;
	private ImageView scanProgressView;
	private CircularProgressDrawable progressDrawable;
	/**
	 * Animator currently driving progressDrawable. Code that replaces it removes its listeners
	 * before cancel(), because cancel() also fires onAnimationEnd, which would call retryScan
	 * again.
	 */
	private Animator scanAnimator;
	/**
	 * Counts scan cycles that ended since beginScan; retryScan stops searching when it reaches 3.
	 */
	private int scanAttempts;
	private Button  startPauseButton;
	/**
	 * Set from extra "n" when sync starts. It picks the orientation and label, and decides whether
	 * the start button and the start/pause/resume menu items appear.
	 */
	private boolean isLeft;
	/**
	 * Stays null until onNewIntent starts the controller, so every game call is guarded by a null
	 * check.
	 */
	private GameThread pongController;
	// control parameters
	private boolean tutorialPending = true;
	private boolean connected = false;
	private boolean connecting = false;
	/**
	 * Set by event 11 and cleared by event 12. If event 12 arrives while it is set, the activity
	 * finishes; onRestart also reads it.
	 */
	private boolean syncing = false;
	private PongSurfaceView pongSurface = null;
	/**
	 * 0 before the first round, 1 while playing, 2 while paused, as kept by playPauseListener.
	 */
	private int playState = 0;
	private boolean paused = false;
	private boolean stopped = false;
	
	/**
	 * Reads flag "b" (default true), then writes false. tutorialPending is therefore true only
	 * while the flag has never been written, i.e. on the first run; on every later run it is
	 * false.
	 */
	private void loadSettings() {
		SharedPreferences pref = 
				getSharedPreferences(getString(R.string.settings_file), Context.MODE_PRIVATE);
		if(pref != null)
		{
			tutorialPending = pref.getBoolean("b", true);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("b", false);
			editor.commit();
		}
	}

	/**
	 * Below Jelly Bean the window fullscreen flag is used; from Jelly Bean on the system UI
	 * fullscreen flag is used and the action bar is hidden. onWindowFocusChanged calls this each
	 * time focus returns.
	 */
	private void hideSystemUi() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {

			int uiOptions = 
					View.SYSTEM_UI_FLAG_FULLSCREEN;
			
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	}	

	private void beginScan() {
		scanProgressView.setVisibility(View.VISIBLE);
		alignmentMarker.setVisibility(View.INVISIBLE);
		startPauseButton.setVisibility(View.INVISIBLE);
		
		// Resetting here gives each new search three full 20-second cycles.
		scanAttempts = 0;
		scanAnimator = createScanAnimator();
		if (scanAnimator != null)
			scanAnimator.start();
	}

	/**
	 * Called from the scan animator's end listener. Trace: the first two ends raise the count to 1
	 * and 2 and start a fresh cycle; the third end reaches 3, and showError stops the demo and
	 * resets the view.
	 */
	private void retryScan() {
		++scanAttempts;
		
		if (scanAttempts == 3) {
			showError(R.string.error_finding_device);
		} else {
			if (scanAnimator != null)
			{
				scanAnimator.removeAllListeners();
				scanAnimator.cancel();
			}
			scanAnimator = createScanAnimator();
			scanAnimator.start();
		}
	}
	
	/**
	 * When connected, the start button is shown only on the left side; on the right side its
	 * visibility is not changed here.
	 */
	private void resetScanView() {
		scanProgressView.setVisibility(View.INVISIBLE);
		alignmentMarker.setVisibility(View.VISIBLE);
		if (connected)
		{
			if (isLeft)
				startPauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			startPauseButton.setVisibility(View.INVISIBLE);
		}
		
		if (scanAnimator != null)
		{
			scanAnimator.removeAllListeners();
			scanAnimator.cancel();
		}
	}
	
	/**
	 * Replaces the scan with a 2-second fill from the current progress to 1 and adds no listener,
	 * so no retry follows. Example: at 0.3 after about 6 seconds of scanning, the remaining 0.7
	 * fills in 2 s.
	 */
	private void completeProgress() {
		if (scanAnimator != null)
		{
			scanAnimator.removeAllListeners();
			scanAnimator.cancel();
		}
		scanAnimator = ObjectAnimator.ofFloat(progressDrawable, "progress", 
				                              progressDrawable.getProgress(), 1f);
		scanAnimator.setDuration(2 * 1000);
		scanAnimator.start();
	}	
	
	/**
	 * Switches the drawable to wifi-bar mode with the scanning text. It then plays two 20-second
	 * animators together: progress from 0 to 1 and wifiBar from 0 to 40, the bar with a linear
	 * interpolator. Both natural end and cancel() reach the listener, which calls retryScan.
	 */
	private Animator createScanAnimator() {
		AnimatorSet scanAnimator = new AnimatorSet();
		
		progressDrawable.setIndeterminate(false);
		
		progressDrawable.setUseRotation(false);
		progressDrawable.setUseArc(false);
		progressDrawable.setUseAlpha(false);
		progressDrawable.setUseWifiBar(true);
		progressDrawable.setMessageText(getString(R.string.scanning));
		progressDrawable.setSuppText(getString(R.string.tap_to_stop));
		
		float sweep = 1f;
		long scan_anim_duration = 20 * 1000;
		Animator searchAnimator = ObjectAnimator.ofFloat(progressDrawable, "progress", 0f, sweep);
		searchAnimator.setDuration(scan_anim_duration);

		Animator wifiAnimator = ObjectAnimator.ofInt(progressDrawable, "wifiBar", 0, 40);
		wifiAnimator.setDuration(scan_anim_duration);
		wifiAnimator.setInterpolator(
				new LinearInterpolator());
		
		scanAnimator.playTogether(wifiAnimator, searchAnimator);

		scanAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				retryScan();
			}			
		});
		
		return scanAnimator;		
	}

	/**
	 * Dispatches on the int in extra "d". A missing extra gives -1, which falls to default and is
	 * ignored.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int cmd = intent.getIntExtra("d", -1);
			switch (cmd) {
			case 1:
				if (intent.getStringExtra("u") != null) {
				}
				break;
			case 11:
				syncing = true;
				progressDrawable.setMessageText(getString(R.string.syncing));
				break;
			case 12:
				// Finishes only when this stop follows an earlier event 11; otherwise it just
				// clears the flag.
				if (syncing)
					finish();
				syncing = false;
				break;
			case 13: 
				connecting = true;
				progressDrawable.setMessageText(getString(R.string.connecting));
				analytics.logEvent("ev_sync_connecting", null);
				break;
			// Forwards the string in extra "a" to the controller. It is dropped if the game has
			// not started yet.
			case 15: {
				String message = intent.getStringExtra("a");
				if (pongController != null) {
					pongController.handleMessage(message);
				}
				break;
			}
			case 17: 
				// A missing extra is logged as -1.
				int errorCode = intent.getIntExtra("a", -1);
				Bundle params = new Bundle();
				params.putInt("p2pErrorCode", errorCode);
				analytics.logEvent("ev_p2p_error", params);
				break;
			case 22:
				// A missing extra counts as success, so only an explicit false is logged as an
				// error.
				boolean success = intent.getBooleanExtra("m", true);
				if(!success) {
					analytics.logEvent("ev_sync_meas_error", null);
				}
				break;
			case 23: 
				// A nonzero audio state is logged as its own event before the sync start event.
				int audioError = lordedexService.getAudioState();
				if(audioError != 0) {
					params = new Bundle();
					params.putInt("audioTestError", audioError);
					analytics.logEvent("ev_audio_test_error", params);
				}				
				analytics.logEvent("ev_sync_start", null);
				isLeft = intent.getBooleanExtra("n", false);
				// Rebuilds the menu because onCreateOptionsMenu reads isLeft, which was just set.
				invalidateOptionsMenu();
				onSyncStarted();
				break;				
			case 24: 
				success = intent.getBooleanExtra("m", true);
				if(success) {
					analytics.logEvent("ev_sync_complete", null);
				} else {
					analytics.logEvent("ev_sync_error", null);
				}
				onSyncResult(success);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Fills the progress ring; this cancels the scan animator and its retry listener.
	 */
	public void onSyncStarted() {
		completeProgress();
	}

	/**
	 * Passing -1 skips the toast. Otherwise the same long toast is queued twice, so it stays up
	 * about twice as long.
	 */
	public void showError(int message) {
		if(lordedexService != null)
			lordedexService.stopDemo();
		resetScanView();
		if (message != -1) {
			for (int i = 0; i < 2; i++)
				Toast.makeText(this,
						message,
						Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Either outcome ends the scan view; resetScanView then shows the start button only if
	 * connected and on the left.
	 */
	public void onSyncResult(boolean success) {
		if (success) {

			connected = true;
		} 

		if (!success) {
			Toast.makeText(this,
					R.string.error_connecting,
					Toast.LENGTH_LONG).show();
			connected = false;
		}
		resetScanView();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Keeps the screen awake during scanning and play; onStop clears the flag and onRestart
		// sets it again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pong);

		// start service
		if(savedInstanceState == null)
		{
			// Started only on a fresh create; when recreated from saved state, the service is not
			// started again here.
			Intent intent = new Intent(this, LordedexService.class);
			startService(intent);
		}
		loadSettings();
		analytics = FirebaseAnalytics.getInstance(this);
		// connect to service
		serviceBinder = new ServiceBinder(this);
		
		// Runs on its own thread so that waiting for the binder does not block onCreate.
		new Thread(connectRunnable).start();
		alignmentMarker = (Button) findViewById(R.id.alignment_marker);
		alignmentMarker.setOnClickListener(scanClickListener);
		scanProgressView = (ImageView) findViewById(R.id.scan_circular_progress_view);
		scanProgressView.setOnClickListener(interruptClickListener);
		startPauseButton = (Button)findViewById(R.id.start_pause_button);
		startPauseButton.setOnClickListener(playPauseListener);
		Typeface tfHand = Typeface.createFromAsset(getAssets(), "fonts/armalite.ttf");
		startPauseButton.setTypeface(tfHand);
		
		int[] innerCircleColors = new int[]{
                getResources().getColor(R.color.start_button_start_color_pressed),
                getResources().getColor(R.color.start_button_end_color_pressed)
		}; 
		
		progressDrawable = new CircularProgressDrawable.Builder()
		.setRingWidth(10)
		.setInnerCircleScale(1.f)
		.setOutlineColor(getResources().getColor(R.color.dark_grey))
		.setRingColor(getResources().getColor(R.color.white))
		.setArcColor(getResources().getColor(android.R.color.holo_blue_dark))
		.setCenterGradient(innerCircleColors)
		.setWifiBarColor(getResources().getColor(R.color.blue))
		.setMessageSize((int) (10 * getResources().getDisplayMetrics().density))
		.setMessageColor(getResources().getColor(R.color.white))
		.create();
		
		scanProgressView.setImageDrawable(progressDrawable);
		
		pongSurface = (PongSurfaceView) findViewById(R.id.pongSurface);
		if(tutorialPending) {
			analytics.logEvent("tutorial_begin", null);
		}
		// The scan starts at once, even while connectRunnable may still be waiting for the
		// service.
		beginScan();
		
		// initialize broadcast receivers 
		LocalBroadcastManager.getInstance(this).registerReceiver(
				syncReceiver,
				new IntentFilter(
						"a"));		
	
	}

	/**
	 * Polls every 10 ms until the binder returns the service, then requests the pong session. If
	 * interrupted, it reports the exception and returns without starting a session.
	 */
	Runnable connectRunnable = new Runnable() {
		public void run() {
			while ((lordedexService = serviceBinder.getService()) == null) {
				try
				{
					Thread.sleep(10L);
				}
				catch(InterruptedException e)
				{
					FirebaseCrash.report(e);
					return;
				}
			}
			lordedexService.startDemoSession(true, Screen.PONG.getCode(), null);		
		}
	};

	View.OnClickListener scanClickListener = new View.OnClickListener()
	{
		// Only acts before a connection exists: it asks for a new session and restarts the
		// three-cycle scan.
		public void onClick(View v) {
			if(!connected) {
				lordedexService.startDemoSession(true, Screen.PONG.getCode(), null);
				beginScan();
			}
		}
	};

	View.OnClickListener interruptClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping the progress ring ends the search the same way a third failed scan does.
			showError(R.string.warning_search_interrupted);
		}
	
	};
	
	View.OnClickListener playPauseListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			if (pongController != null)
			{
				// The menu, onPause and a lost focus pause and resume the game too; the tap follows the game.
				if (playState != 0)
					playState = pongController.state == 1 ? 2 : 1;
				// Trace once a round exists: controller state 1 sets playState to 2 and the tap
				// resumes; any other state sets 1 and the tap pauses. The first tap, with
				// playState 0, starts a round.
				switch (playState) {
				case 0:
					pongController.startRound();
					playState = 1;
					startPauseButton.setText(R.string.pause);
					break;
				case 1:
					pongController.pauseGame();
					playState = 2;
					startPauseButton.setText(R.string.resume);
					break;
				case 2:
					pongController.resumeGame();
					playState = 1;
					startPauseButton.setText(R.string.pause);
					break;
				}
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Start, pause and resume items exist only on the left side. Sound (11) and info (10) are
		// added on both sides, and info calls toggleFps.
		if (isLeft) {
			menu.add(0, PONG_MENU_START, 0, R.string.menu_start);
			menu.add(0, PONG_MENU_PAUSE, 0, R.string.menu_pause);		
			menu.add(0, PONG_MENU_RESUME, 0, R.string.menu_resume);
		}
		menu.add(0, 11, 0, R.string.menu_sound);
		menu.add(0, 10, 0, R.string.menu_info);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the demo and unbinds before stopping the service. Any exception from
		// SoundManager.release is swallowed so super.onDestroy still runs.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(lordedexService != null)
			lordedexService.stopDemo();
		if (serviceBinder != null) {
			serviceBinder.unbind();
		}
		Intent intent = new Intent(this, LordedexService.class);
		stopService(intent);
		try
		{
			SoundManager.release();
		}
		catch(Exception e)
		{}
		super.onDestroy();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Any menu opening pauses the game. Returning true lets the menu show.
		if (pongController != null)
			pongController.pauseGame();
		super.onMenuOpened(featureId, menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Missing extras are reported and end the activity; a missing "w0" gives a start time of
		// -1.
		Bundle b = intent.getExtras();

		if(b == null)
		{
			FirebaseCrash.report(new Exception("PongActivity onNewIntent: wrong parameter"));
			finish();
		}
		else
		{
			startTimeMicros = b.getLong("w0", -1);
			// Left uses landscape and right uses reverse landscape, so the two devices face
			// opposite ways.
			if(isLeft)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			TextView messageView = (TextView) findViewById(R.id.text);
			Typeface tfHand = Typeface.createFromAsset(getAssets(), "fonts/armalite.ttf");
			messageView.setTypeface(tfHand);
			if (isLeft)
				messageView.setText(R.string.pong_left);
			else
				messageView.setText(R.string.pong_right);
			
			// Uses the surface size last reported by surfaceChanged. The returned thread receives
			// event 15 messages and UI commands.
			pongController 
			  = pongSurface.startController(lordedexService, isLeft, startTimeMicros, messageView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the controller exists no item is handled and false is returned.
		if (pongController != null) {
			switch (item.getItemId()) {
			case PONG_MENU_START:
				pongController.startRound();
				return true;
			case PONG_MENU_PAUSE:
				pongController.pauseGame();
				return true;
			case PONG_MENU_RESUME:
				pongController.resumeGame();
				return true;			
			case 11:
				pongController.toggleSound();
				return true;
			case 10:
				pongController.toggleFps();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the game whenever the activity loses the foreground.
		if (pongController != null)
			pongController.pauseGame();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return during a sync: with no peers the activity finishes; otherwise a stop command
		// is sent to the service.
		if (syncing) {
			if(!lordedexService.hasPeers()) {
				finish();
				return;
			} else {
				if(lordedexService != null)
					lordedexService.sendStopCommand();
			}
		}
		// Restores what onStop removed: the keep-screen-on flag and the broadcast receiver.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("a"));
		stopped = false;
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Warns on every resume while Wi-Fi is off, but carries on.
		if (!wifiManager.isWifiEnabled())
			Toast.makeText(this,
					R.string.error_wifi_off,
					Toast.LENGTH_LONG).show();
		if (pongController != null)
			pongController.restoreState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared when no longer visible and set again in onRestart.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The service is told to start when the activity leaves the screen. The receiver is
		// unregistered here, not in onDestroy, and registered again in onRestart.
		if(lordedexService != null)
			lordedexService.sendStartCommand();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		stopped = true;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Re-applies fullscreen each time the window regains focus.
      if (hasFocus) {
        hideSystemUi();
      }
    }	
	
	/**
	 * Item ids used with the ids 10 and 11 written inline in the menu code; all five differ.
	 */
	protected static final int PONG_MENU_START = 7;  
	protected static final int PONG_MENU_PAUSE = 4;
	protected static final int PONG_MENU_RESUME = 5;
}
