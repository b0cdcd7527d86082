/*
 * Shows a back-camera preview and watches it for one particular barcode value; the first match
 * replaces this screen with WaitingFragment. onCreateView wires the preview surface and buttons,
 * then startCamera builds the detector and camera source. The camera starts when the surface
 * exists and stops when the surface goes away. torchOn mirrors the flash mode last set by
 * toggleTorch, and scanStage makes the screen change happen once while frames keep arriving.
 */
package app.bay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import ca.tech1st.fourseasonscarwash.R;

public class QrScanFragmentTwo extends WashFragment {
    /**
     * Built in startCamera and used by the surface callbacks, toggleTorch, the permission result
     * and onDestroy.
     */
    private CameraSource cameraSource;
    SurfaceView previewView;
    /**
     * False at start because onCreateView passes useFlash false; each toggle flips it to match the
     * mode just requested.
     */
    boolean torchOn = false;
    /**
     * 0 until the first matching frame, then 1 for good, so later matching frames do not commit
     * another replacement.
     */
    int scanStage = 0;

    private void toggleTorch() {
        if (!torchOn) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            torchOn = true;
        } else {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            torchOn = false;
        }

    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getActivity().getApplicationContext();
        Detector<Barcode> barcodeDetector = new BarcodeDetector.Builder(context)
                .build();

        // A false autoFocus or useFlash passes null for that mode.
        cameraSource = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
        previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The request returns before the user answers. start is attempted anyway, and
                    // a failure is only printed; onRequestPermissionsResult starts it once granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    }
                    cameraSource.start(previewView.getHolder());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera whenever the preview surface is destroyed; surfaceCreated
                // starts it again if the surface returns.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if(barcodes.size()>0){
                    // Only the first detected item is compared; String.valueOf turns a null
                    // displayValue into "null", which fails the match instead of throwing.
                    if(String.valueOf(barcodes.valueAt(0).displayValue).equals("tech1stautoteller")){
                        if(scanStage == 0){
                            scanStage = 1;
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new WaitingFragment()).commit();

                        }
                    }
                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view=inflater.inflate(R.layout.fragment_qrscan, container, false);
        // Assigned before startCamera, which adds its callback to this view's holder.
        previewView = view.findViewById(R.id.camera_preview);

        final Button cancelButton = view.findViewById(R.id.btnCancel2);
        final Button lightButton = view.findViewById(R.id.btnLight);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new QrPrepCodeFragment()).commit();

            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTorch();
            }
        });

        // Continuous autofocus on and torch off, matching torchOn's initial false.
        startCamera(true,false);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the camera on any grant without checking requestCode; surfaceCreated asks through
        // the fragment's own requestPermissions, so the answer arrives here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(previewView.getHolder());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the detector held by cameraSource; stopping the camera is left to
        // surfaceDestroyed.
        cameraSource.detector.release();
    }
}
