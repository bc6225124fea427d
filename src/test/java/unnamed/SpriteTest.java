/*
 * Checks Sprite's timing against a small hand-built animation: a frame count, then a duration and
 * data offset for each frame, then one part per frame. Tests advance time with update, force it
 * with timeOffset, and switch frames with setAnimation and setFrame, checking the frame, the
 * finished state and the size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Frames by time, loops, finishing and holding, and the frame's size from its parts. */
public class SpriteTest {
    // three frames of 100, 200 and 100 ms; frame f is an 8 x 4 part at (f, -2)
    private static final short[] ANIMATION = {
            3, 100, 7, 200, 16, 100, 25,
            0, 1, 1, 0, 0, 0, -2, 8, 4,
            0, 1, 1, 0, 0, 1, -2, 8, 4,
            0, 1, 1, 0, 0, 2, -2, 8, 4 };

    @Test
    public void framesFollowTheirDurationsAndLoop() {
        Sprite sprite = new Sprite(ANIMATION, true);
        sprite.update(99);
        assertEquals(0, sprite.frame);
        sprite.update(1);
        assertEquals(1, sprite.frame);
        // Frame 1's header entry is 200, 16, and 16 is where its part row starts: after the seven
        // header shorts and frame 0's nine.
        assertEquals(16, sprite.shapeOffset());
        // 400 ms in all is one full loop of 100 + 200 + 100, which brings the sprite back to frame
        // 0.
        sprite.update(300);
        assertEquals(0, sprite.frame);
        sprite.timeOffset = 2350;
        // 2350 ms is 350 into a 400 ms loop, past the first 300, so the sprite is on frame 2;
        // looping, it is not finished.
        sprite.update(0);
        assertEquals(2, sprite.frame);
        assertFalse(sprite.isFinished());
    }

    @Test
    public void aSpritePlayedNTimesFinishesOnItsLastFrameAndSetFramePlaysItAgain() {
        Sprite sprite = new Sprite(new short[][] { ANIMATION, ANIMATION }, false);
        // Animation 1 is played twice without looping, 800 ms in all.
        sprite.setAnimation(1, 2, false);
        sprite.update(399);
        assertFalse(sprite.isFinished());
        sprite.update(401);
        // At 800 ms the sprite finishes and stays on its last frame, 2.
        assertTrue(sprite.isFinished());
        assertEquals(2, sprite.frame);
        sprite.update(1000);
        assertEquals(2, sprite.frame);
        sprite.setFrame(1);
        assertFalse(sprite.isFinished());
        // Frame 1 lasts 200 ms, so this reaches frame 2 again.
        sprite.update(200);
        assertEquals(2, sprite.frame);
        sprite.timeOffset = 10000;
        sprite.update(1);
        assertTrue(sprite.isFinished());
    }

    @Test
    public void aHeldFrameStaysAndItsPartsGiveTheSize() {
        Sprite sprite = new Sprite(ANIMATION, true);
        // Held on frame 2 with -1 for the count, so 5000 ms later the frame has not changed.
        sprite.setFrame(2, -1, true);
        sprite.update(5000);
        assertEquals(2, sprite.frame);
        assertEquals(8, sprite.getWidth());
        assertEquals(4, sprite.getHeight());
        // The part sits at (2, -2), and both offsets come back negated.
        assertEquals(-2, sprite.getOffsetX());
        assertEquals(2, sprite.getOffsetY());
        assertEquals(3, sprite.getFrameCount());
    }
}
