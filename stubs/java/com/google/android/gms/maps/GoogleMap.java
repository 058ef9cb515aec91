/* Stand-in for the Google Maps Android API's GoogleMap (not the real library). */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing: it keeps markers, the camera and listeners. Camera changes are
 * reported on the main thread, coalesced, and only once the map view has a size.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnCameraChangeListener mCameraListener;
    private OnMarkerClickListener mMarkerListener;
    private View mView;
    private boolean mChangePending;

    private final Runnable mReportChange = new Runnable() {
        @Override
        public void run() {
            if (mChangePending && mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
                mChangePending = false;
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(mCamera);
                }
            }
        }
    };

    private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            if (mChangePending) {
                mHandler.post(mReportChange);
            }
        }
    };

    /**
     * Called by SupportMapFragment with each view it creates.
     */
    void setView(View view) {
        if (mView != null) {
            mView.removeOnLayoutChangeListener(mLayoutListener);
        }
        mView = view;
        view.addOnLayoutChangeListener(mLayoutListener);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is accepted here, whereas the real map throws
        // IllegalArgumentException for one.
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // The position is stored as given, whereas the real map clamps zoom to its minimum and
        // maximum levels.
        mCamera = update.position;
        mChangePending = true;
        mHandler.post(mReportChange);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        if (mView == null) {
            return new Projection(mCamera, 0, 0, 1);
        }
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    /**
     * Test hook: the markers the map holds now, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * Test hook: plays a user's tap on a marker. Unless the click listener consumes it, the
     * camera centres on the marker, which reports a camera change.
     */
    public void performMarkerClick(Marker marker) {
        if (mMarkerListener == null || !mMarkerListener.onMarkerClick(marker)) {
            // No info window opens here, unlike the real default click handling.
            moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(marker.getPosition(), mCamera.zoom, mCamera.tilt, mCamera.bearing)));
        }
    }
}
