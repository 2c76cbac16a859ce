/*
 * Plays a Unity game's side against UnityBridge under Robolectric, with the bridge activity acting
 * as both context and activity. The camera permission is answered only once it is requested, and
 * init comes before Resume, so calibration preferences written in between already exist when
 * Resume runs. Frames named in the frames property are turned into pixels, encoded in the chosen
 * format and posted one at a time, each followed by a read of the bridge's results; the run ends
 * with Pause and destroy.
 */
package com.ixsalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraMetadata;

import com.ixsalio.IxsaLio;
import com.ixsalio.cameramanager.Camera2;
import com.ixsalio.unitymanager.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Does a Unity game's part under Robolectric: calls UnityBridge's static methods in the order a
 * game does and posts the frames given on the command line (see README). Surefire runs it only
 * when asked by name: mvn test -Dtest=UnityRun.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityRun {

    @Test
    public void run() throws IOException {
        String key = System.getProperty("key", "");
        int format = Integer.parseInt(System.getProperty("format", String.valueOf(IxsaLio.RGB_FORMAT)));
        Host.addCameras();
        UnityBridge game = Robolectric.buildActivity(UnityBridge.class).setup().get();

        UnityBridge.setContext(game);
        UnityBridge.setActivity(game);
        UnityBridge.requestPermissions();
        // Answered only if requestPermissions actually asked, since the shadow holds no request
        // otherwise.
        if (shadowOf(game).getLastRequestedPermission() != null) {
            Host.answerCameraPermission(game, true);
            System.out.println("permissions granted");
        }
        UnityBridge.init(key, format);
        String calibration = System.getProperty("calibration", "");
        if (!calibration.isEmpty()) {
            String[] parts = calibration.split(":");
            // The calibration property reads as minutes:mode, so "30:2" stores a timestamp
            // 1,800,000 ms before now and background mode 2. commit writes synchronously, so the
            // values are stored before Resume runs.
            game.getSharedPreferences("CalibrationData", Context.MODE_PRIVATE).edit()
                    .putLong("timestamp", System.currentTimeMillis() - Long.parseLong(parts[0]) * 60 * 1000)
                    .putInt("low_boundary", 0)
                    .putInt("background_mode", Integer.parseInt(parts[1]))
                    .commit();
        }
        UnityBridge.Resume();
        Host.printToast();
        printCamera();
        UnityBridge.switchCamera();
        printCamera();
        UnityBridge.setCameraMode(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_AUTO, false);
        UnityBridge.setPmdUsage(true);
        Host.printToast();
        UnityBridge.setPmdUsage(false);
        UnityBridge.activateARCore(true);
        // Printed before any frame is posted, to show what the bridge returns while it has no
        // frame data.
        System.out.println("getManoData before a frame: " + UnityBridge.getManoData());
        for (String frame : System.getProperty("frames", "").split(",")) {
            if (frame.trim().isEmpty()) {
                continue;
            }
            UnityBridge.postFrame(encode(read(frame.trim()), format));
            IxsaLio data = UnityBridge.getManoData();
            System.out.println("frame " + data.getFrameNumber() + " (" + frame.trim() + "): " + data.getFlagText()
                    + ", background " + data.getBackgroundMode()
                    + ", first pixel " + Integer.toHexString(UnityBridge.getFrameInput()[0])
                    + ", binary frame of " + UnityBridge.getBinaryFrameInput().length + " pixels\n  " + data);
        }
        UnityBridge.setBackgroundMode(IxsaLio.BACKGROUND_YELLOW);
        UnityBridge.selectHand(IxsaLio.LEFT_HAND);
        UnityBridge.Calibrate();
        System.out.println("calibrating " + UnityBridge.isCalibrating());
        UnityBridge.setFisheyeUsage(true);
        Host.printToast();
        IxsaLio data = UnityBridge.getManoData();
        if (data != null) {
            System.out.println("background " + data.getBackgroundMode() + ", hand " + data.getHand());
        }
        UnityBridge.Pause();
        UnityBridge.destroy();
        System.out.println("stopped");
    }

    private static void printCamera() {
        // The static field is read on each call, so after switchCamera the second call sees
        // whichever Camera2 is stored then.
        Camera2 cam2 = ReflectionHelpers.getStaticField(UnityBridge.class, "cam2");
        Host.await(() -> Host.capturingCamera(cam2) != null);
        System.out.println("camera " + Host.capturingCamera(cam2) + " capturing");
    }

    /** A frame of 320x240 ARGB pixels: a colour such as #FF8800, or an image file scaled to that size. */
    private static int[] read(String frame) throws IOException {
        int[] pixels = new int[IxsaLio.WIDTH_DEFAULT * IxsaLio.HEIGHT_DEFAULT];
        if (frame.startsWith("#")) {
            // Color.decode("#FF8800") carries no alpha byte, and getRGB returns it opaque as
            // 0xFFFF8800, which fills every pixel.
            Arrays.fill(pixels, Color.decode(frame).getRGB());
            return pixels;
        }
        BufferedImage image = new BufferedImage(IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, BufferedImage.TYPE_INT_ARGB);
        image.createGraphics().drawImage(ImageIO.read(new File(frame)), 0, 0, IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, null);
        return image.getRGB(0, 0, IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, pixels, 0, IxsaLio.WIDTH_DEFAULT);
    }

    /** RGBA bytes for RGB_FORMAT, NV21 for YUV_FORMAT. */
    private static byte[] encode(int[] argb, int format) {
        int w = IxsaLio.WIDTH_DEFAULT;
        int h = IxsaLio.HEIGHT_DEFAULT;
        // Any format other than YUV_FORMAT gives four bytes per pixel in R, G, B, A order, so
        // 0xFFFF8800 becomes FF 88 00 FF.
        if (format != IxsaLio.YUV_FORMAT) {
            byte[] rgba = new byte[argb.length * 4];
            for (int i = 0; i < argb.length; i++) {
                rgba[4 * i] = (byte) (argb[i] >> 16);
                rgba[4 * i + 1] = (byte) (argb[i] >> 8);
                rgba[4 * i + 2] = (byte) argb[i];
                rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
            }
            return rgba;
        }
        // NV21 holds a full-size luma plane followed by interleaved V and U at half resolution, so
        // w*h*3/2 bytes; a width of 320 and height of 240 would give 115,200.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = (argb[i] >> 16) & 0xFF, g = (argb[i] >> 8) & 0xFF, b = argb[i] & 0xFF;
            // Integer weights with a +128 rounding term and >>8 scaling: mid-grey 128,128,128
            // gives (28160+128)>>8 = 110, plus 16, so 126.
            nv21[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            // Only pixels on even rows and even columns carry chroma, one sample for each 2x2
            // block.
            if ((i / w) % 2 == 0 && i % 2 == 0) {
                // With width 320 and height 240, the pixel at row 2, column 4 is i = 644 and lands
                // at vu = 76800 + 1*320 + 4 = 77124; its V goes there and its U at the next byte.
                int vu = w * h + (i / w / 2) * w + i % w;
                nv21[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return nv21;
    }
}
