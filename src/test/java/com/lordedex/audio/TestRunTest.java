/*
 * Gives an owner run (order 0) and a responder run (order 1) the same pair of detections and
 * checks that both reduce them to one chirp-1 instant on a shared frame scale.
 */
package com.lordedex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestRunTest {

    private static SyncResult heard(int frame) {
        return new SyncResult(0, 0, 0, 0, 0, 0, frame, frame, 4800, 4800, 0);
    }

    /**
     * One scene on a shared frame scale: the owner's recording starts at 10000 and the
     * responder's at 3000; chirp 0 leaves at 30000 and chirp 1 at 90000, with 48 frames of
     * flight between the phones.
     */
    @Test
    public void bothPhonesNameTheSameInstant() {
        TestRun owner = new TestRun(0);
        TestRun responder = new TestRun(1);
        for (TestRun run : new TestRun[] {owner, responder}) {
            assertTrue(run.isCurrent(0, 1) && run.isCurrent(1, 0));
            // The first result leaves the run open; the second, for the other order pair,
            // completes it, after which that pair is no longer current.
            assertFalse(run.addResult(0, 1, 768000, heard(20000), heard(80048)));
            assertTrue(run.addResult(1, 0, 768000, heard(27048), heard(87000)));
            assertFalse(run.isCurrent(1, 0));
        }
        // as AudioLoopback.getSignalTime: the owner adds the interval, the responder does not
        int ownerFrame = owner.getMessageOffset(0, 1) + owner.getCurrentTest().getInterval();
        int responderFrame = responder.getMessageOffset(1, 0);
        // On the shared scale the owner hears chirp 0 at 30000 and chirp 1 at 90048, and the
        // responder hears them at 30048 and 90000: 48 frames of flight each way.
        assertEquals(90000, 10000 + ownerFrame);
        assertEquals(90000, 3000 + responderFrame);
    }
}
