/*
 * Runs a Pong game in the activity on a fake 800 by 1000 surface, with the service's sync events
 * and start intent replayed by hand. It checks the controls, the commands sent to the peer, and
 * the collision and scoring rules. The shadow of sendCommandToFirstPeer captures the commands
 * instead of sending them. Peer messages arrive as local broadcasts with code 15. The game loop
 * runs on its own thread against the Robolectric clock, so tests move that clock and wait for the
 * loop's score posts. They stop the loop by destroying the surface before reading state that the
 * loop changes.
 */
package com.lordedex.demo.pong;

import static com.lordedex.demo.pong.PongScanTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lordedex.pong.R;
import com.lordedex.service.LordedexService;
import com.lordedex.sprite.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A game on the left side, on a 800 x 1000 surface (ball 32 x 32, bat 160 x 24 at y 876). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PongGameTest.ShadowPeerLink.class, instrumentedPackages = "com.lordedex.service")
public class PongGameTest {
    /** Records the commands that reach the service for the peer; carrying them on is P2P's part. */
    @Implements(LordedexService.class)
    public static class ShadowPeerLink {
        /**
         * Static because Robolectric makes the shadow instance itself; copy-on-write because the
         * game thread adds while the test thread reads. setUp clears it, since it outlives each
         * test.
         */
        static final List<String> sent = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void sendCommandToFirstPeer(String cmd) {
            sent.add(cmd);
        }
    }

    private final List<String> sent = ShadowPeerLink.sent;
    private PongActivity activity;
    private PongSurfaceView surface;
    private GameThread game;
    private Menu menu;
    private long w0;

    @Before
    public void setUp() throws InterruptedException {
        sent.clear();
        activity = PongScanTest.launch();
        surface = activity.findViewById(R.id.pongSurface);
        // Every callback on the fake holder is taken through creation and a change to 800 x 1000
        // in RGBA_8888, as a real surface would announce them.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 1000);
        }
        // the service's sync starts with this side as the left one (23), completes (24), then the start intent
        receive(new Intent("a").putExtra("d", 23).putExtra("n", true));
        receive(new Intent("a").putExtra("d", 24).putExtra("m", true));
        // Taken just before the start intent, so the peer shot times built below are microseconds
        // after this w0.
        w0 = SystemClock.elapsedRealtimeNanos() / 1000;
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(activity, PongActivity.class).putExtra("n", true).putExtra("p", 1).putExtra("w0", w0));
        // The game's state is read through pongController: in these tests 2 is running and 1 is
        // paused.
        game = ReflectionHelpers.getField(activity, "pongController");
        // A RoboMenu filled by onCreateOptionsMenu lets select find the items by their ids.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
    }

    /** Ends the game loop as a destroyed surface does. */
    private void stopGame() {
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
    }

    /**
     * Stops the game loop, then runs the main looper with frames drawn as they are asked for (each
     * score text relayouts its view), the pending one coming with the next tick.
     */
    private void drain() {
        stopGame();
        // Unpausing the choreographer and moving the clock 16 ms lets the one frame still waiting
        // be drawn as the looper idles.
        ShadowChoreographer.setPaused(false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the screen, which also takes its receiver off the local broadcasts that outlive a test. */
    @After
    public void tearDown() {
        // The loop is stopped before pause and stop, so it posts nothing to the main looper while
        // the activity goes down.
        stopGame();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    private void receive(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    private void receive(String message) {
        // Code 15 with the text in extra a is the form in which peer commands reach the screen.
        receive(new Intent("a").putExtra("d", 15).putExtra("a", message));
    }

    /**
     * The peer's ball at its left edge going up at 1000 px/s, due at the top in 10 ms; returns once
     * the game waits for it (a frame of no time on the top edge would count it as gone).
     */
    private void receiveShotAtTheLeftEdge() throws InterruptedException {
        // After 30 come the due time in microseconds after w0, then x, x speed and y speed, then a
        // final 1: here the ball is at x 0 going straight up, due 10000 microseconds from now.
        receive("30:" + (SystemClock.elapsedRealtimeNanos() / 1000 - w0 + 10000) + ":0:0:-1000:1");
        awaitFrame();
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    private void touch(int action, float x) {
        // Down time and event time are both 0, and y is fixed at 950; only the action and x vary.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 950, 0));
    }

    /** Waits until the game loop has run a whole frame after this call (each frame posts the score). */
    private void awaitFrame() throws InterruptedException {
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // A frame already under way when this is called may post once, so only a second new
        // message shows a whole frame that began after the call.
        int size = queue.internalGetSize();
        await(() -> queue.internalGetSize() > size + 1);
    }

    @Test
    public void theButtonServesFromTheLeftAndPausesAndResumes() {
        Button button = activity.findViewById(R.id.start_pause_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The serve's time, 2484000, is the 2 s wait (2000000 microseconds) plus 484000
        // microseconds of flight to the top.
        button.performClick();
        // From the centre (384, 484) at (1000, -1000) after the 2 s wait: the top in 0.484 s, at
        // x 868 past the right wall's 768, so back at 668 going left.
        assertEquals(Arrays.asList("30:2484000:668:-1000.0:-1000.0:0"), sent);
        // Each click after the serve toggles between state 1 and state 2, and the label between
        // Resume and Pause.
        assertEquals(2, game.state);
        button.performClick();
        assertEquals(1, game.state);
        assertEquals("Resume", button.getText().toString());
        button.performClick();
        assertEquals(2, game.state);
        assertEquals("Pause", button.getText().toString());
    }

    @Test
    public void theMenuStartsPausesAndResumes() {
        // The three menu items reach the same actions as the button.
        select(PongActivity.PONG_MENU_START);
        assertTrue(sent.get(0).startsWith("30:"));
        assertEquals(2, game.state);
        select(PongActivity.PONG_MENU_PAUSE);
        assertEquals(1, game.state);
        select(PongActivity.PONG_MENU_RESUME);
        assertEquals(2, game.state);
    }

    @Test
    public void resumeAfterTheMenusPauseRunsTheGameAgain() {
        select(PongActivity.PONG_MENU_START);
        // Each selection follows onMenuOpened, as when the options panel is opened, and resume
        // must still bring the game back to state 2.
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        select(PongActivity.PONG_MENU_PAUSE);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        select(PongActivity.PONG_MENU_RESUME);
        assertEquals(2, game.state);
    }

    @Test
    public void leavingTheScreenPausesTheGameAndTellsThePeerToStart() {
        select(PongActivity.PONG_MENU_START);
        // Pausing the activity pauses the game; stopping it makes 3 the last command sent to the
        // peer.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertEquals(1, game.state);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertEquals("3", sent.get(sent.size() - 1));
    }

    @Test
    public void aPeersShotReachesTheGameAfterTheScreenReturns() {
        // After a full stop-and-return cycle, a peer's shot must still reach the game and set it
        // running.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        receive("30:" + (SystemClock.elapsedRealtimeNanos() / 1000 - w0 + 10000) + ":0:0:-1000:1");
        assertEquals(2, game.state);
    }

    @Test
    public void theSoundItemTogglesTheServeSound() {
        // soundPool is a static field of SoundManager, read so that its shadow can report what was
        // played.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        // Item 11 toggles the serve sound. Serving once in each setting must differ in whether the
        // terminator sound played, whatever the starting setting was.
        select(11);
        select(PongActivity.PONG_MENU_START);
        boolean played = shadowOf(pool).wasResourcePlayed(R.raw.terminator);
        shadowOf(pool).clearPlayed();
        select(11);
        select(PongActivity.PONG_MENU_START);
        assertNotEquals(played, shadowOf(pool).wasResourcePlayed(R.raw.terminator));
    }

    @Test
    public void theInfoItemTogglesTheFps() throws InterruptedException {
        final List<String> scores = new ArrayList<String>();
        ((TextView) activity.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                scores.add(s.toString());
            }
        });
        // Item 10 toggles the FPS display: one frame with it on, one with it off, and then drain
        // lets the pending score texts reach the view.
        select(10);
        awaitFrame();
        select(10);
        awaitFrame();
        drain();
        assertTrue(scores.stream().anyMatch(s -> s.startsWith("Me 0 : You 0 FPS: ")));
        assertEquals("Me 0 : You 0", scores.get(scores.size() - 1));
    }

    @Test
    public void theBatDraggedPastTheRightWallReturnsTheMirroredBallEnteringFromTheTop() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 400);
        touch(MotionEvent.ACTION_MOVE, 5000);
        touch(MotionEvent.ACTION_UP, 5000);
        receiveShotAtTheLeftEdge();
        // From y = -32 the ball's top reaches 878, on the bat; a ball not from the top would pass it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(910));
        await(() -> !sent.isEmpty());
        stopGame();
        // Exactly one command, a return shot: the bat hit the ball, so no 20:1 score went out.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("30:"));
    }

    /** Only the round ball's clear corner lies on the bat's corner: no hit; a solid overlap is one. */
    @Test
    public void theBallsClearCornerOnTheBatIsNoHit() {
        // The loop is stopped first, so it cannot move the ball between setPosition and
        // collidesWith.
        stopGame();
        Sprite bat = ReflectionHelpers.getField(game, "bat");
        Sprite ball = ReflectionHelpers.getField(game, "ball");
        // At -29 the ball's box overlaps the bat's corner by 3 px each way (32 - 29), but the
        // circle's centre is 13 px off on both axes, about 18.4 px away, beyond its 16 px radius.
        // At -16 the centre sits on the corner itself.
        ball.setPosition((int) bat.getX() - 29, (int) bat.getY() - 29);
        assertFalse(bat.collidesWith(ball));
        ball.setPosition((int) bat.getX() - 16, (int) bat.getY() - 16);
        assertTrue(bat.collidesWith(ball));
    }

    /** A resize holds the surface holder's lock (setSize): the loop moves nothing until it is done. */
    @Test
    public void theBallStaysPutWhileAResizeHoldsTheSurface() throws InterruptedException {
        receiveShotAtTheLeftEdge();
        Sprite ball = ReflectionHelpers.getField(game, "ball");
        synchronized (surface.getHolder()) {
            float y = ball.getY();
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // The real sleep gives the game thread time to run after the clock has moved on; a
            // frame finished in that time would change y.
            Thread.sleep(100);
            assertEquals(y, ball.getY(), 0);
        }
    }

    @Test
    public void aMissedBallSendsTheOpponentsScore() throws InterruptedException {
        receiveShotAtTheLeftEdge();
        // A second after a shot due in 10 ms, with no touch to move the bat, the ball has gone
        // past and the peer is sent its score, 20:1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        await(() -> sent.contains("20:1"));
    }

    @Test
    public void theTenthPointEndsTheGameWithAToast() {
        stopGame();
        for (int i = 0; i < 9; i++) {
            receive("20");
        }
        drain();
        assertFalse(ShadowToast.showedToast("I won!"));
        receive("20");
        drain();
        assertTrue(ShadowToast.showedToast("I won!"));
    }
}
