/*
 * Scans for a code through the old Camera API. onResume opens the camera and registers this
 * activity for preview frames, and surfaceCreated supplies the holder. startPreview runs only once
 * both exist, so whichever of the two arrives second starts the preview. Each frame's luminance
 * plane is decoded with one shared MultiFormatReader: a hit sets the result and finishes, and a
 * miss waits for the next frame. onPause detaches the frame callback before releasing the camera.
 * A camera that fails to open shows a dialog whose OK button and cancel both go to FinishListener.
 */
package com.company.zxinglibrary.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.company.h5container.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a QR code or barcode: the camera's preview frames are decoded with ZXing, and the first
 * text found is returned with RESULT_OK in the extra "codedContent".
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Key of the Intent extra that holds the decoded text; callers read the result under this
     * name.
     */
    public static final String CODED_CONTENT = "codedContent";

    /**
     * One reader serves every frame: decodeWithState reuses the reader state it was set up with,
     * and the finally block below resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A camera that cannot be opened or set up throws a RuntimeException, which the catch
            // turns into the error dialog.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            Log.e("CaptureActivity", "camera can't be opened", e);
            // Null marks that there is no usable camera, which both onPause and startPreview check
            // before touching it.
            camera = null;
            FinishListener finish = new FinishListener(this);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.camera_error)
                    .setPositiveButton(android.R.string.ok, finish)
                    .setOnCancelListener(finish)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before stopping and releasing, so onPreviewFrame is not called
        // for a released camera. Nulling the field makes a second pause do nothing.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        // This is called from both onResume and surfaceCreated and goes on only once both have
        // happened. Example: on first start onResume runs before the surface exists and returns
        // here; surfaceCreated then starts the preview.
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CaptureActivity", "preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Without a holder, a later onResume waits for surfaceCreated instead of attaching the
        // preview to a destroyed surface.
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The size comes from the camera that delivered the frame. The source uses the first
        // width*height bytes, the Y plane, with no crop (left 0, top 0, full size) and no
        // mirroring (false).
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra(CODED_CONTENT, text));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: the next one is tried
        } finally {
            // Runs on a hit and on a miss alike, so each frame starts from clean per-decode state.
            reader.reset();
        }
    }
}
