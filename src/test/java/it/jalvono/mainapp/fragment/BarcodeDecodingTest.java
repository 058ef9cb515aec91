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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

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
        BarScanModalActivity scanner = Robolectric.buildActivity(BarScanModalActivity.class).setup().get();
        Camera camera = showCamera(scanner);
        shadowOf(camera).invokePreviewCallback(frame(camera, null, false));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "8001234500016", true));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("8001234500016", shadowOf(scanner).getResultIntent().getStringExtra(BarScanFragment.EXTRA_BARCODE));
    }

    /** Plays the host: the preview's surface comes up, and the camera the scanner opened previews. */
    static Camera showCamera(BarScanModalActivity scanner) throws Exception {
        BarScanFragment fragment = AppDriver.fragment(scanner, BarScanFragment.class);
        Field field = BarScanFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(fragment);
        CameraPreview preview = (CameraPreview) ((ViewGroup) fragment.getView()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return camera;
    }

    /** An NV21 preview frame whose luminance shows the EAN-13 (across or along the frame), or nothing. */
    static byte[] frame(Camera camera, String ean, boolean across) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, (byte) 200);
        if (ean != null) {
            BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, (across ? h : w) * 3 / 4, (across ? w : h) / 4);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (!code.get(x, y)) continue;
                    // across: the code's rows run down the frame
                    int fx = across ? (w - code.getHeight()) / 2 + y : (w - code.getWidth()) / 2 + x;
                    int fy = across ? (h - code.getWidth()) / 2 + x : (h - code.getHeight()) / 2 + y;
                    data[fy * w + fx] = 20;
                }
            }
        }
        return data;
    }
}
