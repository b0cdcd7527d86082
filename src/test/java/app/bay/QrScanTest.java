/*
 * Tests the QR scan screens. The first test fakes a back camera with a torch, then checks that the
 * scan screen starts the preview, toggles the torch and passes a preview frame of the chosen size
 * to the detector. The second revokes the camera permission and checks that the camera starts once
 * the permission request is answered. The third feeds the screen's processor a teller code twice
 * and checks that it moves on to WaitFragment only once.
 */
package app.bay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ca.tech1st.fourseasonscarwash.R;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class QrScanTest extends AppTest {

    @Test
    public void scannerPreviewsSwitchesTheTorchAndHandsFramesToTheDetector() throws Exception {
        // The device: one back camera, with a torch.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing, so CameraSource.cameraId finds it.
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        Camera.Parameters settings = device.getParameters();
        // Opens the camera just to list the supported flash modes; the later assertions read the
        // app's settings back through settings.
        shadowOf(settings).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.release();

        // Site 3, with no signed-in user, so no balance check runs at start.
        start(3, null);
        grantCamera();
        open(new QrPrepFragment());
        tap(R.id.btnSacn);
        assertTrue(screen() instanceof QrScanFragment);

        // The preview surface must exist before the screen starts the camera on it.
        SurfaceHolder holder = showPreview();
        Camera camera = ReflectionHelpers.getField(cameraSource(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertEquals(640, settings.getPreviewSize().width);

        // Both modes are in the supported list, so CameraSource.setFlashMode applies each one
        // right away.
        tap(R.id.btnLight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, settings.getFlashMode());
        tap(R.id.btnLight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, settings.getFlashMode());

        final Detector.Processor<Barcode> screensProcessor = barcodeProcessor();
        final AtomicReference<Detector.Detections<Barcode>> seen = new AtomicReference<>();
        // Records the detections, then forwards them to the screen's own processor, so the screen
        // still reacts as usual.
        cameraSource().detector.setProcessor(new Detector.Processor() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections detections) {
                seen.set(detections);
                screensProcessor.receiveDetections(detections);
            }
        });
        // 640*480*3/2 = 460800 bytes, the NV21 size of a 640x480 frame; the callback queues it on
        // CameraSource's frame thread.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // The detector runs on that frame thread, so the test polls until the processor has been
        // called.
        waitFor(() -> seen.get() != null);
        assertEquals(640, seen.get().getFrameMetadata().getWidth());
        assertEquals(480, seen.get().getFrameMetadata().getHeight());
        // A blank frame holds no code, so the scan screen stays.
        assertTrue(screen() instanceof QrScanFragment);

        tap(R.id.btnCancel2);
        assertTrue(screen() instanceof QrPrepFragment);
    }

    /**
     * The scan screen's preview surface comes up.
     */
    SurfaceHolder showPreview() {
        SurfaceView preview = view(R.id.camera_preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated, as when a real surface comes up.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    @Test
    public void cameraStartsOnceTheUserGrantsThePermission() {
        // The screen comes back without the permission, revoked in the settings meanwhile. A device
        // opens no camera for an app without it; here none is found until it is granted.
        start(3, null);
        open(new QrScanFragmentTwo());
        showPreview();
        // The screen's permission request shows up as an activity started for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera is registered only now, so no camera could have been found before the grant.
        ShadowCamera.addCameraInfo(0, back);
        grantCamera();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivering the granted result runs the screen's permission handling, which should start
        // the camera.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
        Camera camera = ReflectionHelpers.getField(cameraSource(), "camera");
        assertTrue(camera != null && shadowOf(camera).isPreviewing());
    }

    @Test
    public void tellersCodeMovesOnOnce() throws Exception {
        start(3, null);
        grantCamera();
        open(new QrPrepFragment());
        tap(R.id.btnSacn);
        Detector.Processor<Barcode> scanner = barcodeProcessor();
        scanner.receiveDetections(tellerCode());
        idle();
        Fragment waiting = screen();
        // The first teller code leaves the scan screen for WaitFragment.
        assertTrue(waiting instanceof WaitFragment);

        // The code stays in view: the scanner, gone from the screen, doesn't move on again.
        scanner.receiveDetections(tellerCode());
        idle();
        // assertSame shows that no second screen replaced the waiting one.
        assertSame(waiting, screen());
    }
}
