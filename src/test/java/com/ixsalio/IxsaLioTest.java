/*
 * Drives one IxsaLio engine per test on a 4 by 2 frame and checks what its getters report after
 * frames go in: pixels in each input format, frame counting, the licence flag and its text, the
 * point buffers and the text helpers. Most tests build the engine through engine(), whose listener
 * appends each processed frame's number to frames, so the order and count of callbacks can be
 * asserted. Where a result is needed without a licensed run, private fields are set by reflection.
 * processFrameCallback or setFlagText is then called directly to derive the public results from
 * those fields.
 */
package com.ixsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxsaLioTest {

    /**
     * Frame numbers in the order onFrameProcessed delivered them; JUnit makes a new test instance
     * per test, so each test starts with an empty list.
     */
    private final List<Integer> frames = new ArrayList<>();

    private IxsaLio engine(String key, int format) {
        // Width 4 and height 2 give eight pixels, so the frames below hold 8 ints, 32 RGBA bytes
        // or 12 NV21 bytes.
        IxsaLio mano = new IxsaLio(key, 4, 2, RuntimeEnvironment.getApplication(), IxsaLio.ANDROID_PLATFORM, format);
        mano.setFrameListener(new IxsaLio.IxsaLioFrameListener() {
            @Override
            public void onFrameProcessed(IxsaLio ixsaLio) {
                frames.add(ixsaLio.getFrameNumber());
            }

            @Override
            public void onFrameAvailable(Bitmap frame) {
            }
        });
        return mano;
    }

    @Test
    public void framesReachTheListenerWithTheirPixelsAndTheLicenceVerdict() {
        IxsaLio mano = engine("some-key", IxsaLio.RGB_FORMAT);
        int[] argb = {1, 2, 3, 4, 5, 6, 7, 0xFF102030};
        mano.processFrameI(argb);
        assertArrayEquals(argb, mano.getFrameRGBRaw());
        // Eight RGBA pixels of four bytes each. Only the first is set, so bytes 10 20 30 FF must
        // come back as ARGB 0xFF102030, with alpha moved from the last byte to the top; the
        // all-zero last pixel stays 0.
        byte[] rgba = new byte[32];
        rgba[0] = 0x10;
        rgba[1] = 0x20;
        rgba[2] = 0x30;
        rgba[3] = (byte) 0xFF;
        mano.processFrameB(rgba);
        assertEquals(0xFF102030, mano.getFrameRGBRaw()[0]);
        assertEquals(0, mano.getFrameRGBRaw()[7]);
        // Two frames are numbered 1 then 2: numbering starts at 1, and an int frame and a byte
        // frame each count once.
        assertEquals(Arrays.asList(1, 2), frames);
        // A key that is not recognised yields the access-denied flag and no contour, inner or
        // fingertip points.
        assertEquals(IxsaLio.FLAG_LICENSE_ACCESS_DENIED, mano.getFlag());
        assertEquals(IxsaLio.FLAG_TEXT_LICENSE_ACCESS_DENIED, mano.getFlagText());
        assertEquals(0, mano.getContourPoints().length + mano.getInnerPoints().length + mano.getFingerTips().length);
    }

    @Test
    public void withoutAListenerFramesAreKeptForTheGetters() {
        IxsaLio mano = new IxsaLio("some-key", 4, 2, RuntimeEnvironment.getApplication(), IxsaLio.ANDROID_PLATFORM, IxsaLio.RGB_FORMAT);
        // With no listener set, the frame is still processed and its pixels and number are kept.
        mano.processFrameI(new int[]{1, 2, 3, 4, 5, 6, 7, 8});
        assertEquals(1, mano.getFrameNumber());
        assertEquals(8, mano.getFrameRGBRaw()[7]);
    }

    @Test
    public void nv21FramesAreDecodedToArgb() {
        IxsaLio mano = engine("some-key", IxsaLio.YUV_FORMAT);
        // 4x2 pixels: Y of white on the left half, black on the right; neutral chroma
        byte[] nv21 = {(byte) 235, (byte) 235, 16, 16, (byte) 235, (byte) 235, 16, 16,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        mano.processFrameB(nv21);
        // Y 235 with neutral chroma 128 maps to full white and Y 16 to black, the two ends of the
        // video range. Pixel 0 is top left in the white half; pixel 7 is bottom right in the black
        // half.
        assertEquals(0xFFFFFFFF, mano.getFrameRGBRaw()[0]);
        assertEquals(0xFF000000, mano.getFrameRGBRaw()[7]);
    }

    @Test
    public void anEmptyOrMissingKeyIsNotFound() {
        // An empty string and null lead to the same key-not-found text.
        for (String key : new String[]{"", null}) {
            IxsaLio mano = engine(key, IxsaLio.RGB_FORMAT);
            mano.processFrameI(new int[8]);
            assertEquals(IxsaLio.FLAG_TEXT_LICENSE_KEY_NOT_FOUND, mano.getFlagText());
        }
    }

    @Test
    public void controlsAndResolutionChangeTheEngine() {
        IxsaLio mano = engine("some-key", IxsaLio.RGB_FORMAT);
        mano.selectHand(IxsaLio.LEFT_HAND);
        mano.setBackgroundMode(IxsaLio.BACKGROUND_AUTO);
        mano.changeResolution(IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT);
        assertEquals(IxsaLio.LEFT_HAND, mano.getHand());
        assertEquals(IxsaLio.BACKGROUND_AUTO, mano.getBackgroundMode());
        // After the resolution change, the colour and binary buffers both grow from 8 entries to
        // 76800, one per pixel of the default size.
        assertEquals(76800, mano.getFrameRGBRaw().length);
        assertEquals(76800, mano.getFrameBinaryRaw().length);
    }

    @Test
    public void thePointBufferIsSplitIntoInnerContourAndFingertips() {
        IxsaLio mano = engine("some-key", IxsaLio.RGB_FORMAT);
        // floats_array holds all points back to back: inner first, then contour, then fingertips,
        // and the three sizes decide where it is cut.
        float[] packed = ReflectionHelpers.getField(mano, "floats_array");
        for (int i = 0; i < 7; i++) {
            packed[i] = i;
        }
        ReflectionHelpers.setField(mano, "inner_size", 2);
        ReflectionHelpers.setField(mano, "contour_size", 4);
        ReflectionHelpers.setField(mano, "fingertips_size", 1);
        // With sizes 2, 4 and 1, the values 0 to 6 split into {0,1}, {2,3,4,5} and {6}.
        mano.processFrameCallback();
        assertArrayEquals(new float[]{0, 1}, mano.getInnerPoints(), 0);
        assertArrayEquals(new float[]{2, 3, 4, 5}, mano.getContourPoints(), 0);
        assertArrayEquals(new float[]{6}, mano.getFingerTips(), 0);
    }

    @Test
    public void textsNameTheFlagGestureClassAndHand() {
        IxsaLio mano = engine("some-key", IxsaLio.RGB_FORMAT);
        ReflectionHelpers.setField(mano, "flag", IxsaLio.WARNING_APPROACHING_UPPER_EDGE);
        ReflectionHelpers.setField(mano, "mano_gesture_continuous", IxsaLio.MANOGEST_CONT_OPEN_PINCH);
        ReflectionHelpers.setField(mano, "mano_class", IxsaLio.FAMILY_POINTING);
        // setFlagText turns the current warning flag into its text.
        mano.setFlagText();
        assertEquals(IxsaLio.FLAG_WARNING_TEXT_APPROACHING_UPPER_EDGE, mano.getFlagText());
        assertEquals("OPEN_PINCH", mano.getStringContGesture());
        assertEquals("Point", mano.getStringManoClass());
        // A licence-OK flag leaves the previous text in place rather than replacing it, as the
        // next assertion checks.
        ReflectionHelpers.setField(mano, "flag", IxsaLio.FLAG_LICENSE_OK);
        mano.setFlagText();
        assertEquals(IxsaLio.FLAG_WARNING_TEXT_APPROACHING_UPPER_EDGE, mano.getFlagText());
        mano.selectHand(IxsaLio.RIGHT_HAND);
        // toString joins the fields: the class reads Point, the hand Right, the zeroed positions
        // and sizes print as 0 or 0.0, and the warning text comes last.
        assertEquals("DG: null G: Point H: Right R: 0 S: 0 RelDep: 0.0 \nP: TL(0.0,0.0)PC(0.0,0.0) S: (0.0, 0.0) W: "
                + IxsaLio.FLAG_WARNING_TEXT_APPROACHING_UPPER_EDGE, mano.toString());
        // A class value without a name gives an empty string rather than an exception.
        ReflectionHelpers.setField(mano, "mano_class", 9);
        assertEquals("", mano.getStringManoClass());
    }
}
