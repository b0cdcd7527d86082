/*
 * Shows a camera preview on a surface and passes each preview frame to the detector. The Builder
 * fills in the settings of a single instance. start opens the first camera with the requested
 * facing and picks the supported preview size and fps range closest to the request. It applies
 * focus and flash modes only when the camera lists them, then registers one NV21 callback buffer.
 * Each frame goes to a single-thread executor, which wraps the frame for the detector and hands
 * the buffer back only if that same camera is still open. start, stop, setFlashMode and the frame
 * callback all lock this instance, and stop clears camera so that late frames are dropped.
 */
package app.bay;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the camera preview on a surface and hands each preview frame to a detector.
 */
public class CameraSource {

    /**
     * Package-visible, so code in app.bay such as AppTest can reach the detector and its
     * processor.
     */
    final Detector<?> detector;
    /**
     * Compared with Camera.CameraInfo.facing in cameraId; the default 0 is the back camera, per
     * setFacing's Javadoc.
     */
    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    private float requestedFps;
    private String focusMode;
    private String flashMode;
    /**
     * Null while stopped; it is both the open flag and the identity that frame callbacks check
     * before using a frame.
     */
    private Camera camera;
    /**
     * A new executor is made on each start and shut down by stop.
     */
    private ExecutorService frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, or null to keep the camera's own.
         */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, or null to keep the camera's own.
         */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        /**
         * Returns the one instance made in the constructor, so calling build twice gives the same
         * object, and setter calls after build still change it.
         */
        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera facing as asked, applies the requested settings that it supports and starts
     * the preview on the holder. Does nothing while the camera is already open.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId());
        Camera.Parameters parameters = camera.getParameters();

        // Starts from the first supported size; the camera must list at least one, or get(0)
        // throws.
        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
            // Nearest by summed width and height difference: for a 640x480 request, 1280x720
            // scores 640+240=880 and 640x480 scores 0, so 640x480 wins; with strict less-than, the
            // earlier size wins a tie.
            if (Math.abs(supported.width - requestedWidth) + Math.abs(supported.height - requestedHeight)
                    < Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)) {
                size = supported;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        // NV21 is the format the callback buffer size and the Frame below both assume.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Ranges are in frames per 1000 seconds.
        int fps = (int) (requestedFps * 1000);
        int[] range = null;
        for (int[] supported : parameters.getSupportedPreviewFpsRange()) {
            if (range == null || Math.abs(supported[0] - fps) + Math.abs(supported[1] - fps)
                    < Math.abs(range[0] - fps) + Math.abs(range[1] - fps)) {
                range = supported;
            }
        }
        // With no supported range listed, the camera keeps its own fps range.
        if (range != null) {
            parameters.setPreviewFpsRange(range[0], range[1]);
        }
        // supports is false for a null mode, so a null focus or flash mode leaves the camera's
        // setting alone.
        if (supports(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        // Final copies, so the callbacks below capture the chosen size rather than the requested
        // one.
        final int width = size.width;
        final int height = size.height;
        // A single thread runs detector calls one at a time, off the thread that delivers camera
        // callbacks.
        frameThread = Executors.newSingleThreadExecutor();
        // One buffer: the camera skips frames while the detector is still busy with the last one.
        camera.addCallbackBuffer(new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, final Camera previewCamera) {
                // The identity check runs under the lock stop also holds, so a frame from a
                // released or replaced camera is dropped and is never queued on an executor that
                // stop has shut down.
                synchronized (CameraSource.this) {
                    if (camera != previewCamera) {
                        return;
                    }
                    frameThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs outside the lock, so a slow detector doesn't hold up stop or
                            // setFlashMode; ByteBuffer.wrap shares the callback array instead of
                            // copying it.
                            detector.receiveFrame(new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                    .build());
                            // The buffer goes back only after the detector is done with it, so the
                            // camera never overwrites data still being read; once stop has run it
                            // is simply dropped.
                            synchronized (CameraSource.this) {
                                if (camera == previewCamera) {
                                    previewCamera.addCallbackBuffer(data);
                                }
                            }
                        }
                    });
                }
            }
        });
        // setPreviewDisplay throws IOException, which start passes to its caller.
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        // shutdown lets a queued frame finish; that task then sees camera is null and keeps the
        // buffer.
        frameThread.shutdown();
        // The callback is cleared before stopPreview and release, so no new frame arrives for a
        // released camera.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Applies the flash mode now if the camera is open and supports it, else at the next start.
     */
    public synchronized void setFlashMode(String mode) {
        // Stored even when the open camera lacks the mode, so the next start tries it again.
        flashMode = mode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (supports(parameters.getSupportedFlashModes(), mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Returns the lowest camera id whose facing matches; the IOException with no match propagates
     * out of start before camera is set, leaving the source stopped.
     */
    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    /**
     * A null list means the camera lists no modes of that kind, which counts as unsupported.
     */
    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }
}
