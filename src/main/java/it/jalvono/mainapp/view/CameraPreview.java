/*
 * Binds an already opened camera to this view's surface. The view registers itself for surface
 * events. When the surface is created, and again after each size change once the old preview is
 * stopped, it sets the display, orientation and frame callback, starts the preview and asks for
 * one focus pass. Errors are only logged, so a failed start leaves the screen without a preview
 * and the owner is not told.
 */
package it.jalvono.mainapp.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview. When the surface is ready it starts the preview, feeds the frames to
 * the preview callback and starts the first autofocus pass; the owner re-arms focus from the
 * autofocus callback. The owner removes this callback before it releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private final Camera mCamera;
    private final Camera.PreviewCallback mPreviewCallback;
    private final Camera.AutoFocusCallback mAutoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        mCamera = camera;
        mPreviewCallback = previewCallback;
        mAutoFocusCallback = autoFocusCallback;
        // Without this registration none of the surface methods below would be called and the
        // preview would never start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts on the new surface. Stopping also drops the pending focus pass, so only one
        // autofocus loop runs.
        try {
            // On the first change after creation the preview is already running, so it is stopped
            // here; a failure to stop is logged and the restart still goes ahead.
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "Cannot stop the preview", e);
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The owner stops and releases the camera.
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // The display is set before startPreview, and autofocus is only valid while the
            // preview runs, so these steps keep this order. A throw at any step skips all the
            // steps after it.
            mCamera.setPreviewDisplay(holder);
            // The scanner screen is portrait.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            Log.e(TAG, "Cannot start the preview", e);
        }
    }
}
