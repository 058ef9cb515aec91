/*
 * Opens the device camera, feeds each preview frame to a ZBar ImageScanner, and finishes the
 * hosting activity with the first decoded barcode as its result. onViewCreated marks the result
 * canceled, opens the camera and attaches a CameraPreview wired to the frame and autofocus
 * callbacks. A frame that decodes stops the preview and returns the symbol text. onPause releases
 * the camera and onResume reopens it. The frame callback, the release path and the autofocus loop
 * all share mPreviewing, and the loop refocuses only while it is true.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.BarScanModalActivity;
import it.jalvono.mainapp.view.CameraPreview;


import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarScanFragment extends Fragment {
	/**
	 * Key under which the decoded text is put in the result Intent.
	 */
	public static final String EXTRA_BARCODE = BarScanModalActivity.class.getPackage() + ".barcode";
	public static final int BARSCAN_REQUEST_CODE = 1001;

	/**
	 * Cleared when the native library fails to load; onViewCreated then refuses to scan and closes
	 * the activity.
	 */
	private static boolean sLibraryLoaded = true;
	static {
	    try {
	        System.loadLibrary("iconv");
	    } catch (Throwable e) {
	    	sLibraryLoaded = false;
        }
    }

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler mAutoFocusHandler;

	private boolean mBarcodeScanned = false;
	private boolean mPreviewing = true;

	private ImageScanner mImageScanner;

	public BarScanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_barscan, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set before anything else so that leaving without a scan, including the camera-failure
		// branch below, reports RESULT_CANCELED.
		getActivity().setResult(Activity.RESULT_CANCELED);

		// create the autofocus handler object
		mAutoFocusHandler = new Handler();

		mCamera = getCameraInstance();
		// Scanning needs both the camera and the native library; if either is missing the user
		// sees a toast and the activity closes.
		if (mCamera != null && sLibraryLoaded) {
			// Instance of ZBar scanner
			mImageScanner = new ImageScanner();
			// scan density 3 in both directions
			mImageScanner.setConfig(0, 256, 3);
			mImageScanner.setConfig(0, 257, 3);
			// disable symbology 25
			mImageScanner.setConfig(25, 0, 0);

			// Create our Camera Preview
			mPreview = new CameraPreview(view.getContext(), mCamera, mPreviewCb, mAutoFocusCB);
			FrameLayout preview = (FrameLayout) view.findViewById(R.id.barscan_camera_preview);
			preview.addView(mPreview);
		} else {
			Toast.makeText(view.getContext(), "Impossibilire usare la fotocamera", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause released the camera: a screen that had its preview opens it again in a new one.
		if (mCamera == null && mPreview != null) {
			mCamera = getCameraInstance();
			mPreview = new CameraPreview(getActivity(), mCamera, mPreviewCb, mAutoFocusCB);
			FrameLayout preview = (FrameLayout) getView().findViewById(R.id.barscan_camera_preview);
			preview.removeAllViews();
			preview.addView(mPreview);
			mPreviewing = true;
		}

		// Restarts scanning on a camera that still holds the scanned state: clears the flag,
		// reattaches the frame callback, restarts the preview and starts the autofocus loop again.
		if (mBarcodeScanned) {
			mBarcodeScanned = false;
			Log.d("ZBAR", "Scanning...");
			mCamera.setPreviewCallback(mPreviewCb);
			mCamera.startPreview();
			mPreviewing = true;
			mCamera.autoFocus(mAutoFocusCB);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		releaseCamera(); // release the camera immediately on pause event
	}

	/**
	 * The order matters: mPreviewing goes false first so a pending mDoAutoFocus does nothing, and
	 * the frame callback is detached so no frame reaches mPreviewCb after release. mCamera is then
	 * nulled, which is how onResume knows to open a new one.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mPreviewing = false;
			mCamera.setPreviewCallback(null);
			// No preview was made when the scanner library is missing.
			if (mPreview != null)
				mPreview.getHolder().removeCallback(mPreview);
			mCamera.release();
			mCamera = null;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	private Camera getCameraInstance() {
		// Returns null when Camera.open throws, for example when the camera is held elsewhere;
		// callers check for null.
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c;
	}

	private Runnable mDoAutoFocus = new Runnable() {
		public void run() {
			// Keeps the loop alive only while previewing; once a barcode is found or the camera is
			// released, focusing stops being rescheduled.
			if (mPreviewing)
				mCamera.autoFocus(mAutoFocusCB);
		}
	};

	Camera.PreviewCallback mPreviewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Wraps the raw preview bytes as a ZBar image in "Y800" format, sized from the
			// camera's current preview size, so the scanner reads them directly.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = mImageScanner.scanImage(barcode);

			// scanImage returns how many symbols it found. Any non-zero count stops the preview
			// and detaches this callback before results are read, so no further frame is scanned.
			if (result != 0) {
				mPreviewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = mImageScanner.getResults();
				// Only the first symbol is used: its text goes into the result Intent with
				// RESULT_OK, the activity finishes and the loop breaks.
				for (Symbol sym : syms) {
					Log.d("ZBAR", "barcode result " + sym.getData());

					mBarcodeScanned = true;

					Activity act = getActivity();
					Intent resultIntent = new Intent();
					resultIntent.putExtra(EXTRA_BARCODE, sym.getData());
					act.setResult(Activity.RESULT_OK, resultIntent);
					act.finish();

					break;
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback mAutoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Schedules the next focus one second later whether or not this attempt succeeded;
			// mDoAutoFocus then decides whether to run.
			mAutoFocusHandler.postDelayed(mDoAutoFocus, 1000);
		}
	};
}
