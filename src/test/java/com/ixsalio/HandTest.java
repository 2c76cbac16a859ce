/*
 * Checks that Hand returns points as scaled pairs. On a 1080 by 1920 screen, the finger pair 0.5,
 * 0.25 becomes 540, 480, and the pair 1, 0.1 becomes 1080, 192.
 */
package com.ixsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandTest {

    @Test
    public void pointsComeOutInPairsScaledByTheScreenSize() {
        Hand hand = new Hand(1080, 1920);
        hand.setFingers(new float[]{0.5f, 0.25f, 1f, 0.1f});
        hand.setContourPoints(new float[]{0f, 1f});
        hand.setInnerPoints(new float[0]);

        PointIterator fingers = hand.getFingers();
        assertTrue(fingers.hasNext());
        assertEquals(new Point(540, 480), fingers.next());
        assertEquals(new Point(1080, 192), fingers.next());
        // Four values form exactly two pairs, so the iterator ends after the second.
        assertFalse(fingers.hasNext());
        assertEquals(new Point(0, 1920), hand.getContourPoints().next());
        // An empty array gives an iterator with nothing to return.
        assertFalse(hand.getInnerPoints().hasNext());
    }
}
