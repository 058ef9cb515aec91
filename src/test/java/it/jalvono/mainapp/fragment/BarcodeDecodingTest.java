/*
 * Tests the barcode scanner activity by feeding synthetic NV21 preview frames to the camera its
 * fragment opened. showCamera finds that camera by reflection and fires the preview surface's
 * callbacks. frame paints a ZXing-encoded EAN-13 into the luminance plane. Both helpers are
 * package-visible and are reused by the data-entry journey. A second test switches the fragment's
 * static library flag off to cover the failure path.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.activity.BarScanModalActivity;
import it.jalvono.mainapp.view.CameraPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner screen decodes camera frames through the ZBar stand-in: a frame without a code keeps
 * it open, a frame with an EAN-13 (held across the portrait screen, so upright in the sensor's
 * landscape frame) closes it with that code.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeDecodingTest {

    @Test
    public void scannerDecodesEan13FramesOnly() throws Exception {
        ActivityController<BarScanModalActivity> screen = Robolectric.buildActivity(BarScanModalActivity.class).setup();
        BarScanModalActivity scanner = screen.get();
        Camera camera = showCamera(scanner);
        // A frame of uniform grey holds no code, so the scanner must stay open.
        shadowOf(camera).invokePreviewCallback(frame(camera, null, false));
        assertFalse(scanner.isFinishing());
        // Leaving the screen frees the camera; coming back opens it again.
        screen.pause().resume();
        // After pause, the first camera's shadow must report it released; resume then opens a new
        // camera, which is fetched again below.
        assertTrue(shadowOf(camera).isReleased());
        camera = showCamera(scanner);
        // A decoded code finishes the activity with RESULT_OK and returns the digits in the
        // EXTRA_BARCODE extra of the result intent.
        shadowOf(camera).invokePreviewCallback(frame(camera, "8001234500016", true));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("8001234500016", shadowOf(scanner).getResultIntent().getStringExtra(BarScanFragment.EXTRA_BARCODE));
    }

    @Test
    public void withoutTheScannerLibraryTheScreenClosesAndFreesTheCamera() throws Exception {
        // The flag is private and static, so it is set by reflection, and the finally block must
        // restore it or later tests in the same class loader would see the library as missing.
        Field loaded = BarScanFragment.class.getDeclaredField("sLibraryLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        try {
            ActivityController<BarScanModalActivity> screen = Robolectric.buildActivity(BarScanModalActivity.class).setup();
            assertTrue(screen.get().isFinishing());
            assertEquals("Impossibilire usare la fotocamera", ShadowToast.getTextOfLatestToast());
            // Even on this failure path the fragment holds a camera, and destroying the screen
            // must release it.
            Camera camera = camera(screen.get());
            screen.pause().stop().destroy();
            assertTrue(shadowOf(camera).isReleased());
        } finally {
            loaded.set(null, true);
        }
    }

    /** Plays the host: the preview's surface comes up, and the camera the scanner opened previews. */
    static Camera showCamera(BarScanModalActivity scanner) throws Exception {
        // The preview view is the first child of the fragment's root view.
        BarScanFragment fragment = AppDriver.fragment(scanner, BarScanFragment.class);
        Camera camera = camera(scanner);
        CameraPreview preview = (CameraPreview) ((ViewGroup) fragment.getView()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so every registered surfaceCreated callback is
        // invoked by hand with the fake holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return camera;
    }

    /** The camera that the scanner holds. */
    private static Camera camera(BarScanModalActivity scanner) throws Exception {
        // mCamera is private, so it is read by reflection from the scanner's current fragment.
        Field field = BarScanFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(AppDriver.fragment(scanner, BarScanFragment.class));
    }

    /** An NV21 preview frame whose luminance shows the EAN-13 (across or along the frame), or nothing. */
    static byte[] frame(Camera camera, String ean, boolean across) throws Exception {
        // Uses the preview size the scanner configured, so the byte layout matches what the
        // decoder reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 is a w*h luminance plane followed by interleaved chroma of half that size, so 3/2
        // bytes per pixel; for 640x480 that is 460800 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        // The background is 200 everywhere and the bars are later set to 20 in the luminance plane
        // only, which gives the decoder strong contrast.
        Arrays.fill(data, (byte) 200);
        if (ean != null) {
            // The code is three quarters of the dimension it runs along and a quarter of the
            // other; with w=640 and h=480 drawn across, it is 360 wide and 160 high before
            // rotation.
            BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, (across ? h : w) * 3 / 4, (across ? w : h) / 4);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (!code.get(x, y)) continue;
                    // across: the code's rows run down the frame
                    int fx = across ? (w - code.getHeight()) / 2 + y : (w - code.getWidth()) / 2 + x;
                    int fy = across ? (h - code.getWidth()) / 2 + x : (h - code.getHeight()) / 2 + y;
                    // Row-major index into the luminance plane; the chroma bytes after w*h are
                    // never touched.
                    data[fy * w + fx] = 20;
                }
            }
        }
        return data;
    }
}
